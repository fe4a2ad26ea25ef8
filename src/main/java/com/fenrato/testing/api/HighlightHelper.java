/*
 * A single shared instance draws a green rectangular outline around one view at a time. There are
 * two ways to do it. The five-argument highlight adds a separate overlay window through
 * WindowManager at a given screen rectangle; when tracking is on, it moves that window to follow
 * the view on each pre-draw of the host. highlight(View) instead swaps the view's own background
 * for a layered one, and removeHighlight(View) restores it. Both modes share activeHighlight, so a
 * second highlight of either kind is refused until the first is removed. Tracking also needs
 * setDependencyProvider to be called first.
 */
package com.fenrato.testing.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.fenrato.testing.DependencyProvider;

public class HighlightHelper
{
  public final static HighlightHelper INSTANCE = new HighlightHelper();

  /**
   * Layer positions inside the LayerDrawable built by highlight(View): the marker is placed at
   * index 0 and the original background at index 1, and removeHighlight(View) depends on that
   * order.
   */
  private static final int IDX_BACKGROUND_HIGHLIGHT = 0;
  private static final int IDX_BACKGROUND_ORIGINAL = 1;
  private static final int STROKE_COLOR = 0xFF00FF00;
  private static final int STROKE_WIDTH_IN_DP = 4;
  /**
   * A single LayoutParams object is reused for every overlay; highlight and update overwrite its
   * gravity, position and size.
   */
  private final WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);

  private WindowManager windowManager;
  private View viewHighlight;

  /**
   * Returns {x, y, width, height}: getLocationOnScreen fills the first two slots. A 50x30 view at
   * screen point (100, 200) gives {100, 200, 50, 30}.
   */
  public static int[] extractRectData(View view)
  {
    int[] rectData = new int[] { 0,0,0,0 };
    view.getLocationOnScreen(rectData);
    rectData[2] = view.getWidth();
    rectData[3] = view.getHeight();
    return rectData;
  }

  /**
   * True while either kind of highlight is showing; it blocks a new highlight and gates both
   * remove methods and update.
   */
  private boolean activeHighlight = false;
  private boolean tracking = false;
  private DependencyProvider dependencyProvider;
  /**
   * hashCode of the highlighted view, matching the identifiers from ElementAutomation; 0 means no
   * view.
   */
  private int idHighlightedView;

  /**
   * Returns false and does nothing if a highlight is already active. The overlay is sized and
   * placed from the arguments, not from viewHost, which only serves for its context, its pre-draw
   * events and its stored identifier.
   */
  public boolean highlight(final View viewHost, int xLeft, int yTop, int width, int height)
  {
    boolean hadToHighlight = false;

    if(!activeHighlight)
    {
      Context context = viewHost.getContext().getApplicationContext();
      windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

      viewHighlight = new View(context);
      final View overlay = viewHighlight;

      ViewTreeObserver vto = viewHost.getViewTreeObserver();
      vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
      {
        @Override
        public boolean onPreDraw()
        {
          // Once its overlay is removed the listener goes too, so it never updates another one.
          if(overlay != viewHighlight)
          {
            viewHost.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
          }
          update();
          return true;
        }
      });

      GradientDrawable marker = createMarker(viewHighlight.getResources());
      setViewBackground(viewHighlight, marker);

      params.gravity = gravityFlag();
      params.x = xLeft;
      params.y = yTop;
      params.width = width;
      params.height = height;

      // Only the overlay created in this call is kept in viewHighlight, and the listener above
      // compares against it to detach itself once the overlay has been replaced or removed.
      windowManager.addView(viewHighlight, params);

      activeHighlight = true;
      // The id comes from the host, so when tracking is on, update follows the host view's
      // position.
      setIdHighlightedView(viewHost);

      hadToHighlight = true;
    }

    return hadToHighlight;
  }

  public boolean highlight(View view)
  {
    boolean success = true;

    // The outline is drawn by replacing the background, so no window is added and viewHighlight
    // stays unchanged.
    if(!activeHighlight)
    {
      Resources resources = view.getResources();
      GradientDrawable overlay = createMarker(resources);
      Drawable background = view.getBackground();

      Drawable layeredBackground;
      if(background != null)
      {
        Drawable[] layers = new Drawable[]{overlay, background};
        layeredBackground = new LayerDrawable(layers);
      }
      else
      {
        layeredBackground = overlay;
      }
      setViewBackground(view, layeredBackground);
      activeHighlight = true;
      setIdHighlightedView(view);
    }
    else
    {
      success = false;
    }

    return success;
  }

  /**
   * Removes only the overlay window from the five-argument highlight, because only that path sets
   * viewHighlight; a background highlight is left alone and false is returned.
   */
  public boolean removeHighlight()
  {
    boolean hadToRemove = false;

    if(viewHighlight != null && activeHighlight)
    {
      windowManager.removeView(viewHighlight);
      viewHighlight = null;
      activeHighlight = false;
      setIdHighlightedView(null);

      hadToRemove = true;
    }

    return hadToRemove;
  }

  public boolean removeHighlight(View view)
  {
    boolean success = true;

    // The background is replaced only if it looks like one set by highlight(View). Any other
    // background is left as it is, but the highlight state is still cleared.
    if(activeHighlight)
    {
      Drawable background = view.getBackground();

      if(background instanceof LayerDrawable)
      {
        background = ((LayerDrawable)background).getDrawable(IDX_BACKGROUND_ORIGINAL);
        setViewBackground(view, background);
      }
      else if(background instanceof GradientDrawable)
      {
        // A view without a background of its own was given the marker alone.
        setViewBackground(view, null);
      }

      activeHighlight = false;
      setIdHighlightedView(null);
    }
    else
    {
      success = false;
    }

    return success;
  }

  public void enableTracking(boolean enable)
  {
    tracking = enable;
  }

  public void setDependencyProvider(DependencyProvider provider)
  {
    dependencyProvider = provider;
  }

  private void update()
  {
    // Called from the host's pre-draw listener. It re-finds the view by its stored hash code and
    // moves and resizes the overlay to that view's current screen rectangle.
    if(tracking && activeHighlight)
    {
      ActivityWatcher activityWatcher = dependencyProvider.getSingleton(ActivityWatcher.class);
      Activity currentActivity = activityWatcher.getCurrentActivity();

      if(currentActivity != null)
      {
        ElementAutomation elementAutomation = dependencyProvider.getSingleton(ElementAutomation.class);
        View view = elementAutomation.findViewByIdentifier(idHighlightedView);

        if(view != null)
        {
          int[] rect = extractRectData(view);
          params.x = rect[0];
          params.y = rect[1];
          params.width = rect[2];
          params.height = rect[3];

          windowManager.updateViewLayout(viewHighlight, params);
          viewHighlight.invalidate();
        }
        else
        {
          // When the view or the activity is gone, the overlay is removed; the pre-draw listener
          // then sees viewHighlight change and detaches itself.
          removeHighlight();
        }
      }
      else
      {
        removeHighlight();
      }
    }
  }

  @SuppressLint("NewApi")
  private GradientDrawable createMarker(Resources resources)
  {
    GradientDrawable highlight = new GradientDrawable();
    highlight.setShape(GradientDrawable.RECTANGLE);
    highlight.mutate();
    highlight.setColor(Color.TRANSPARENT);
    highlight.setStroke(dp2px(STROKE_WIDTH_IN_DP, resources), STROKE_COLOR);

    return highlight;
  }

  @SuppressLint("NewApi")
  private GradientDrawable createMarker(Resources resources, int width, int height)
  {
    GradientDrawable highlight = new GradientDrawable();
    highlight.setShape(GradientDrawable.RECTANGLE);
    highlight.mutate();
    highlight.setColor(Color.TRANSPARENT);
    highlight.setStroke(dp2px(STROKE_WIDTH_IN_DP, resources), STROKE_COLOR);
    highlight.setSize(width, height);

    return highlight;
  }

  /**
   * Scales by display density and truncates: 4 dp at density 2.625 gives 10.5, which becomes 10
   * px.
   */
  private int dp2px(int dip, Resources resources)
  {
    float pixelDensity = resources.getDisplayMetrics().density;
    return (int)(dip*pixelDensity);
  }

  private int px2dp(int pixel, Resources resources)
  {
    float pixelDensity = resources.getDisplayMetrics().density;
    return (int)(pixel/pixelDensity);
  }

  private void setViewBackground(View view, Drawable background)
  {
    // setBackground exists only from Jelly Bean on; older releases need setBackgroundDrawable.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
      view.setBackground(background);
    }
    else
    {
      view.setBackgroundDrawable(background);
    }
  }

  private int gravityFlag()
  {
    int gravity;
    // Gravity.START is available only from Ice Cream Sandwich on; with top-left gravity, params.x
    // and params.y are offsets from the top-left corner of the screen.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      gravity = Gravity.TOP | Gravity.START;
    }
    else
    {
      gravity = Gravity.TOP | Gravity.LEFT;
    }

    return gravity;
  }

  private HighlightHelper()
  {
    super();
  }

  /**
   * A null view resets the id to 0, the value meaning that nothing is highlighted.
   */
  private void setIdHighlightedView(View view)
  {
    if(view != null)
    {
      idHighlightedView = view.hashCode();
    }
    else
    {
      idHighlightedView = 0;
    }
  }
}
