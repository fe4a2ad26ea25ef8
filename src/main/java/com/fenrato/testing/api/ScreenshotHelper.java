package com.fenrato.testing.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Draws an activity's window into a bitmap and encodes it for the agent. Call on the UI thread.
 */
public class ScreenshotHelper
{
  private static final String TAG = "TestStudioApi";

  private ScreenshotHelper()
  {
  }

  /**
   * Null where the window has not been laid out yet.
   */
  public static Bitmap takeScreenshot(Activity activity)
  {
    View decorView = activity.getWindow().getDecorView();
    if (decorView.getWidth() <= 0 || decorView.getHeight() <= 0)
    {
      return null;
    }
    Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
    decorView.draw(new Canvas(bitmap));
    return bitmap;
  }

  /**
   * A PNG in Base64 without line breaks, or null where there is no bitmap or it cannot be encoded.
   */
  public static String convertToBase64(Bitmap bitmap)
  {
    if (bitmap == null)
    {
      return null;
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png))
    {
      Log.w(TAG, "Unable to encode the screenshot");
      return null;
    }
    return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
  }
}
