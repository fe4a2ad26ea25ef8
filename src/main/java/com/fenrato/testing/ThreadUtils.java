package com.fenrato.testing;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Moves work between the UI thread and background threads.
 */
public class ThreadUtils
{
  public boolean executingOnUIThread()
  {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /**
   * Runs on the thread pool rather than AsyncTask's serial executor, so a command that waits for
   * its control does not hold up the commands behind it.
   */
  @SafeVarargs
  public final <Params> void executeAsyncTask(AsyncTask<Params, ?, ?> task, Params... params)
  {
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
  }

  public void postToBackgroundThread(Runnable runnable)
  {
    AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
  }

  public void sleep(long millis) throws InterruptedException
  {
    Thread.sleep(millis);
  }

  /**
   * Runs the runnable on the handler's thread and returns once it has run. A RuntimeException it
   * throws is thrown again here, on the caller's thread.
   */
  public void postSync(Handler handler, final Runnable runnable)
  {
    if (handler.getLooper() == Looper.myLooper())
    {
      runnable.run();
      return;
    }

    final CountDownLatch done = new CountDownLatch(1);
    final RuntimeException[] failure = new RuntimeException[1];
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          runnable.run();
        }
        catch (RuntimeException e)
        {
          failure[0] = e;
        }
        finally
        {
          done.countDown();
        }
      }
    });

    try
    {
      done.await();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    if (failure[0] != null)
    {
      throw failure[0];
    }
  }
}
