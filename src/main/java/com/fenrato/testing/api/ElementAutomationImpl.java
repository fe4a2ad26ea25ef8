/*
 * Turns the content view tree of the current activity into JSON and finds views again later by the
 * identifiers placed in that JSON. Each node carries the view's class name, its superclass chain,
 * its hashCode as identifier, the values of every declared field read by reflection, and its
 * children. A navHash is added, built from the activity's class name and the class names of its
 * active fragments, which lets a client tell screens apart. findViewByIdentifier walks the same
 * tree and compares hash codes with the identifiers the snapshot gave out. Failures are caught:
 * getElements then returns an empty object and the lookup returns null.
 */
package com.fenrato.testing.api;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.fenrato.testing.DependencyProvider;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ElementAutomationImpl implements ElementAutomation
{
  private final static String TAG = "TestStudioAPI";
  private final DependencyProvider dependencyProvider;

  ElementAutomationImpl(DependencyProvider dependencyProvider)
  {
    this.dependencyProvider = dependencyProvider;
  }

  @Override
  public JSONObject getElements()
  {
    JSONObject result;

    try
    {
      // A null current activity or a missing content view throws here and ends in the catch, which
      // returns an empty JSONObject.
      ActivityWatcher activityWatcher = dependencyProvider.getSingleton(ActivityWatcher.class);
      Activity currentActivity = activityWatcher.getCurrentActivity();
      ViewGroup content = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);

      JSONObject elements = viewTreeToJson(content);

      JSONArray elementsArray = new JSONArray();
      elementsArray.put(elements);

      String navHash = NavHashGenerator.generate(currentActivity);

      // Shape of the result: {"elements": [rootNode], "navHash": hexString}, where elements always
      // holds exactly one root.
      result = new JSONObject();
      result.put(JsonFormat.Root.ARR_FIELD_ELEMENTS, elementsArray);
      result.put(JsonFormat.Root.STR_FIELD_NAVHASH, navHash);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      result = new JSONObject();
    }

    return result;
  }

  @Override
  public View findViewByIdentifier(int identifier)
  {
    View view = null;

    try
    {
      ActivityWatcher activityWatcher = dependencyProvider.getSingleton(ActivityWatcher.class);
      Activity currentActivity = activityWatcher.getCurrentActivity();
      ViewGroup content = currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);

      // The search starts at the same content root that getElements serializes, so any identifier
      // taken from a snapshot can be looked up while that view is still attached.
      view = findViewByIdentifier(content, identifier);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return view;
  }

  /**
   * Recurses depth first. viewToJson gives every node an empty children array, and for a ViewGroup
   * that array is filled at the same indexes as getChildAt.
   */
  private JSONObject viewTreeToJson(View view) throws JSONException
  {
    JSONObject result;

    if(view instanceof ViewGroup)
    {
      result = JsonFormat.viewToJson(view);
      JSONArray children = result.getJSONArray(JsonFormat.Element.ARR_FIELD_CHILDREN);
      int childCount = ((ViewGroup) view).getChildCount();
      for(int i = 0; i < childCount; i++)
      {
        View child = ((ViewGroup) view).getChildAt(i);
        children.put(i, viewTreeToJson(child));
      }
    }
    else
    {
      result = JsonFormat.viewToJson(view);
    }

    return result;
  }

  /**
   * Pre-order search that compares each view's hashCode with the identifier. If two views share a
   * hash code, the first one met in this order is returned.
   */
  private View findViewByIdentifier(View view, int identifier)
  {
    View result = null;

    if(view.hashCode() == identifier)
    {
      result = view;
    }
    else
    {
      if(view instanceof ViewGroup)
      {
        int childCount = ((ViewGroup) view).getChildCount();
        // The result == null condition stops the scan of siblings as soon as a deeper call has
        // found the view.
        for(int i = 0; i < childCount && result == null; i++)
        {
          View child = ((ViewGroup) view).getChildAt(i);
          result = findViewByIdentifier(child, identifier);
        }
      }
    }

    return result;
  }

  private static class JsonFormat
  {
    private static class Root
    {
      public static final String ARR_FIELD_ELEMENTS = "elements";
      public static final String STR_FIELD_NAVHASH = "navHash";
    }

    private static class Element
    {
      public static final String STR_FIELD_KEY = "platformKey";
      public static final String STR_FIELD_TYPE = "type";
      public static final String STR_FIELD_TYPE_CHAIN = "typeChain";
      public static final String INT_FIELD_IDENTIFIER = "identifier";
      public static final String ARR_FIELD_CHILDREN = "children";
      public static final String OBJ_FIELD_PROPERTIES = "properties";
    }

    /**
     * Builds one node with an empty children array. Only viewTreeToJson fills that array, so
     * calling this alone never includes children.
     */
    public static JSONObject viewToJson(View view) throws JSONException
    {
      JSONObject metadata = new JSONObject();
      StringBuilder typeChainBuilder = new StringBuilder();
      processView(view, metadata, typeChainBuilder);

      JSONObject viewJsonObj = new JSONObject();
      viewJsonObj.put(Element.STR_FIELD_KEY, "android");
      viewJsonObj.put(Element.STR_FIELD_TYPE, view.getClass().getName());
      viewJsonObj.put(Element.STR_FIELD_TYPE_CHAIN, typeChainBuilder.toString());
      // hashCode serves as the identifier that findViewByIdentifier and HighlightHelper later
      // match against.
      viewJsonObj.put(Element.INT_FIELD_IDENTIFIER, view.hashCode());
      viewJsonObj.put(Element.ARR_FIELD_CHILDREN, new JSONArray());
      viewJsonObj.put(Element.OBJ_FIELD_PROPERTIES, metadata);

      return viewJsonObj;
    }

    /**
     * Fills outViewAsJson with field name to value for the view's class and every superclass. A
     * superclass field with the same name as a subclass field is written later and replaces the
     * subclass value. By the org.json put rules, a field holding null leaves no key at all.
     */
    public static void processView(View inView, JSONObject outViewAsJson, StringBuilder outTypeChain) throws JSONException
    {
      Class<?> clazz = inView.getClass();
      outTypeChain.append(clazz.getName());

      /*
       * Collects the fields of the view's class and all of its super types until reaching Object.
       */
      while(!clazz.getName().equals("java.lang.Object"))
      {
        Field[] fieldList = clazz.getDeclaredFields();

        for (Field field : fieldList)
        {
          // setAccessible is needed so that private fields can be read as well.
          field.setAccessible(true);
          
          try
          {
            outViewAsJson.put(field.getName(), field.get(inView));
          }
          catch (IllegalAccessException e)
          {
            outViewAsJson.put(field.getName(), "-");
            e.printStackTrace();
          }
          catch (JSONException e)
          {
            // JSON holds no NaN, which views on newer Android keep in some fields.
            outViewAsJson.put(field.getName(), "-");
          }
        }

        // Swap type for class one level up.
        clazz = clazz.getSuperclass();
        // The chain always ends with java.lang.Object. A Button, for example, gives
        // android.widget.Button::android.widget.TextView::android.view.View::java.lang.Object.
        outTypeChain.append("::");
        outTypeChain.append(clazz.getName());
      }
    }
  }

  /**
   * Produces a hex string that identifies the activity together with its active fragments; any
   * reflection failure gives hash 0, shown as "0".
   */
  private static class NavHashGenerator
  {
    private final static String TAG = "NavHashGenerator";
    private final static String LOG_FRAGMENT_INCLUDED = "Fragment %s included in the navHash";

    public static String generate(Activity activity)
    {
      Log.d(TAG, "Generating navHash...");

      int navHash;

      // Support-library activities have their fragments read from the support FragmentManager; all
      // other activities use the platform one.
      if(activity instanceof FragmentActivity)
      {
        navHash = generateFromFragmentActivity((FragmentActivity)activity);
      }
      else
      {
        navHash = generateFromActivity(activity);
      }

      // Negative hashes come out as eight hex digits, so -1 becomes "ffffffff".
      String navHashStr = Integer.toHexString(navHash);
      Log.d(TAG, String.format("navHash %s", navHashStr));

      return navHashStr;
    }

    private static int generateFromActivity(Activity activity)
    {
      int hashCode = 0;

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
        FragmentManager fragmentManager = activity.getFragmentManager();
        try
        {
          StringBuilder activeFragments = new StringBuilder();
          activeFragments.append(activity.getClass().getName());

          // mActive is a private field of the FragmentManager implementation. If it is missing or
          // not a List, the exception leaves the hash at 0.
          Field mActive = fragmentManager.getClass().getDeclaredField("mActive");
          mActive.setAccessible(true);
          List list = (List) mActive.get(fragmentManager);

          // Entries that are not Fragments, such as null slots, are skipped. The class names are
          // appended in list order, so the same fragments in a different order give a different
          // hash.
          for (int i = 0; i < list.size(); i++)
          {
            Object fragment = list.get(i);
            if (fragment instanceof Fragment)
            {
              Log.d(TAG, String.format(LOG_FRAGMENT_INCLUDED, fragment.toString()));
              activeFragments.append(fragment.getClass().getName());
            }
          }

          hashCode = activeFragments.toString().hashCode();
        }
        catch (Exception e)
        {
          Log.e(TAG, "Unable to generate NavHash.", e);
        }
      }
      else
      {
        // Below API 11 only the activity class contributes to the hash
        hashCode = activity.getClass().getName().hashCode();
      }

      return hashCode;
    }

    private static int generateFromFragmentActivity(FragmentActivity activity)
    {
      int hashCode = 0;

      android.support.v4.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();

      try
      {
        StringBuilder activeFragments = new StringBuilder();
        activeFragments.append(activity.getClass().getName());
        // The same reflection as generateFromActivity, applied to the support FragmentManager and
        // support Fragment types.
        Field mActive = fragmentManager.getClass().getDeclaredField("mActive");
        mActive.setAccessible(true);
        List list = (List) mActive.get(fragmentManager);

        for (int i = 0; i < list.size(); i++)
        {
          Object fragment = list.get(i);
          if(fragment instanceof android.support.v4.app.Fragment)
          {
            Log.d(TAG, String.format(LOG_FRAGMENT_INCLUDED, fragment.toString()));
            activeFragments.append(fragment.getClass().getName());
          }
        }

        hashCode = activeFragments.toString().hashCode();
      }
      catch (Exception e)
      {
        Log.e(TAG, "Unable to generate NavHash.", e);
      }

      return hashCode;
    }
  }
}
