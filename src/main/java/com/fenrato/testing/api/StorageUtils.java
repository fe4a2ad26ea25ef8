package com.fenrato.testing.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Files in the app's private storage.
 */
public class StorageUtils
{
  private static final String TAG = "TestStudioApi";

  private StorageUtils()
  {
  }

  /**
   * Failures are only logged, as the callers write these files for debugging.
   */
  public static void writePrivateFile(Context context, String name, String data, boolean append)
  {
    try (OutputStream out = context.openFileOutput(name, append ? Context.MODE_APPEND : Context.MODE_PRIVATE))
    {
      out.write(data.getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      Log.e(TAG, "Unable to write " + name, e);
    }
  }
}
