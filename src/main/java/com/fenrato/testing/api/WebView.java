/*
 * Wraps the view that a findable found, and runs JavaScript in it. The query is evaluated once, in
 * the constructor, so every later script goes to that same view. callJavascript posts
 * evaluateJavascript to the UI thread, then waits on its own latch for the callback, and turns the
 * JSON text of the answer into plain text.
 */
package com.fenrato.testing.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs scripts in the android.webkit.WebView that a query found. Call off the UI thread: the
 * answer arrives there.
 */
public class WebView
{
  /**
   * The wait for the answer is bounded, to ten seconds; the posting before it is not.
   */
  private static final long sScriptTimeoutMs = 10000;

  private final DependencyProvider mDependencyProvider;
  private final Findable mFindable;
  private final View mView;

  private WebView(DependencyProvider dependencyProvider, Findable findable)
  {
    mDependencyProvider = dependencyProvider;
    mFindable = findable;
    mView = findable.evaluateQuery();
  }

  public static class Builder
  {
    private final DependencyProvider mDependencyProvider;

    Builder(DependencyProvider dependencyProvider)
    {
      mDependencyProvider = dependencyProvider;
    }

    public WebView createWithFindable(Findable findable)
    {
      return new WebView(mDependencyProvider, findable);
    }
  }

  /**
   * The script's value as text: a string unquoted, null for null or undefined, anything else as
   * its JSON.
   *
   * @throws UnsupportedControlException where the found control is no web view.
   */
  public String callJavascript(final String script) throws JavascriptException, UnsupportedControlException
  {
    if (!(mView instanceof android.webkit.WebView))
    {
      throw new UnsupportedControlException("Target control is not a web view: " + mFindable, mFindable);
    }

    final android.webkit.WebView webView = (android.webkit.WebView) mView;
    final CountDownLatch answered = new CountDownLatch(1);
    final String[] answer = new String[1];
    // postSync returns once the script has been started, not answered, so the answer needs the
    // second latch below.
    mDependencyProvider.getSingleton(ThreadUtils.class).postSync(new Handler(Looper.getMainLooper()), new Runnable()
    {
      @Override
      public void run()
      {
        webView.evaluateJavascript(script, new ValueCallback<String>()
        {
          @Override
          public void onReceiveValue(String value)
          {
            answer[0] = value;
            answered.countDown();
          }
        });
      }
    });

    try
    {
      if (!answered.await(sScriptTimeoutMs, TimeUnit.MILLISECONDS))
      {
        throw new JavascriptException("The page did not answer within " + sScriptTimeoutMs + " ms", null);
      }
      if (answer[0] == null)
      {
        return null;
      }
      // The callback gives JSON text: script 'a' answers "a" with its quotes, which parses to the
      // string a and is returned bare, while 1+1 answers 2, which is not a string and is returned
      // as its text.
      Object value = new JSONTokener(answer[0]).nextValue();
      if (value == JSONObject.NULL)
      {
        return null;
      }
      return value instanceof String ? (String) value : answer[0];
    }
    catch (InterruptedException e)
    {
      throw new JavascriptException("Interrupted while waiting for the page", e);
    }
    catch (JSONException e)
    {
      // Text that does not start a JSON value ends here, with the raw answer in the message.
      throw new JavascriptException("The page gave no JSON value: " + answer[0], e);
    }
  }
}
