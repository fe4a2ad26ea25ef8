/*
 * Stand-in for a web page and its in-page script agent, as Robolectric's WebView evaluates
 * nothing: the scripts a web view is given really run, in Rhino, over a small page that defines
 * document.readyState and the agent object with the two functions the automateWeb handler calls.
 * It answers as Android's evaluateJavascript does: later, on the UI thread, with the value
 * JSON-encoded, and "null" where the script throws.
 */
package stubs.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private static final String PAGE = """
            var document = {
              readyState: 'complete',
              elements: [
                { tagName: 'H1', id: 'title', textContent: 'Welcome' },
                { tagName: 'INPUT', id: 'name', value: '' },
                { tagName: 'BUTTON', id: 'send', textContent: 'Send' }
              ]
            };
            var app_telerik_testing_js_agent = {
              find: function (query) {
                return document.elements.filter(function (element) {
                  return query.every(function (entry) {
                    return Object.keys(entry).every(function (key) { return element[key] === entry[key]; });
                  });
                })[0];
              },
              elementExists: function (query) { return this.find(query) !== undefined; },
              executeMessage: function (message) {
                var params = message.params || {};
                var element = this.find(params.query || []);
                if (!element) return { result: { code: 200, reason: 'Element not found' } };
                if (message.cmd === 'web.getProperty') {
                  return { result: { code: 100, reason: 'success' }, params: { value: element[params.property] } };
                }
                if (message.cmd === 'web.setProperty') {
                  element[params.property] = params.value;
                  return { result: { code: 100, reason: 'success' } };
                }
                return { result: { code: 200, reason: 'Unknown command: ' + message.cmd } };
              }
            };
            """;

    @RealObject
    private WebView mRealWebView;
    private Scriptable mScope;

    /**
     * Robolectric's provider answers null to toString, as no real one does, which JSON cannot
     * write where ctrl.getElements lists the web view's fields.
     */
    @Implementation
    @Override
    public void ensureProviderCreated() {
        super.ensureProviderCreated();
        final Object provider = ReflectionHelpers.getField(mRealWebView, "mProvider");
        ReflectionHelpers.setField(mRealWebView, "mProvider", Proxy.newProxyInstance(provider.getClass().getClassLoader(),
                provider.getClass().getInterfaces(),
                (proxy, method, args) -> "toString".equals(method.getName()) ? "WebViewProvider" : method.invoke(provider, args)));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, final ValueCallback<String> resultCallback) {
        String value;
        Context js = Context.enter();
        // Robolectric's class loader is no place for classes compiled on the fly.
        js.setInterpretedMode(true);
        try {
            if (mScope == null) {
                mScope = js.initStandardObjects();
                js.evaluateString(mScope, PAGE, "page.js", 1, null);
            }
            Object json = NativeJSON.stringify(js, mScope, js.evaluateString(mScope, script, "script", 1, null), null, null);
            value = json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            value = "null";
        } finally {
            Context.exit();
        }
        if (resultCallback != null) {
            final String answer = value;
            new Handler(Looper.getMainLooper()).post(() -> resultCallback.onReceiveValue(answer));
        }
    }
}
