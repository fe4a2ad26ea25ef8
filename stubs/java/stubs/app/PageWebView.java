/*
 * Stand-in for a web page and its in-page script agent, as Robolectric's WebView evaluates
 * nothing: the scripts this web view is given really run, in Rhino, over a small page that
 * defines document.readyState and the agent object with the two functions the automateWeb
 * handler calls. It answers as Android's evaluateJavascript does: later, on the UI thread, with
 * the value JSON-encoded, and "null" where the script throws.
 */
package stubs.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class PageWebView extends WebView {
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

    private final Scriptable mScope;

    public PageWebView(Context context) {
        super(context);
        org.mozilla.javascript.Context js = enter();
        try {
            mScope = js.initStandardObjects();
            js.evaluateString(mScope, PAGE, "page.js", 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Override
    public void evaluateJavascript(String script, final ValueCallback<String> resultCallback) {
        String value;
        org.mozilla.javascript.Context js = enter();
        try {
            Object json = NativeJSON.stringify(js, mScope, js.evaluateString(mScope, script, "script", 1, null), null, null);
            value = json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            value = "null";
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        if (resultCallback != null) {
            final String answer = value;
            new Handler(Looper.getMainLooper()).post(() -> resultCallback.onReceiveValue(answer));
        }
    }

    private static org.mozilla.javascript.Context enter() {
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        // Robolectric's class loader is no place for classes compiled on the fly.
        js.setInterpretedMode(true);
        return js;
    }
}
