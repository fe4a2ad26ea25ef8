/*
 * Launches the app under test and hands it to the automation layer. onCreate reads the automation
 * action: an abort action ends at once with RESULT_CANCELED, and anything else forwards the
 * arguments to AutomationManager and calls start(), which leads to onStart. onStart listens for a
 * Cordova device-ready broadcast, subscribes the Application to the ActivityWatcher and launches
 * the target's launcher activity synchronously. If that activity looks like a Cordova one, it
 * waits up to 5 s for device-ready before passing the activity to AutomationManager. mShouldLaunch
 * carries the onCreate decision into onStart.
 */
package com.fenrato.testingextension;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ActivityWatcher;
import com.fenrato.testing.api.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MobileTestingInstrumentation extends Instrumentation {
    static final String TAG = "MobileTestingInstrumentation";
    static final boolean LOCAL_LOGV = true;
	MobileTestingInstrumentation(DependencyProvider dependencyProvider) {
		mDependencyProvider = dependencyProvider;
	}

	/**
	 * Android creates instrumentation through a public no-argument constructor, so this one builds
	 * its own provider.
	 */
	public MobileTestingInstrumentation() {
		mDependencyProvider = PluginDependencies
				.getDependencyProvider(this);
	}

	DependencyProvider mDependencyProvider;
	ActivityWatcher mActivityWatcher;
	/**
	 * Set in onCreate and read in onStart, which does nothing while it is false.
	 */
	private boolean mShouldLaunch;

	@Override
	public void onCreate(Bundle arguments) {
        if (LOCAL_LOGV) Log.v(TAG, "onCreate");
        
        if (LOCAL_LOGV) Log.v(TAG, "Dependency provider: " + mDependencyProvider);

		String automationAction = arguments.getString(RemoteAutomation.ARGUMENT_AUTOMATION_ACTION);
		Log.d(TAG, "Automation action: " + automationAction);
		
		if (RemoteAutomation.AUTOMATION_ACTION_ABORT_AUTOMATION.equals(automationAction)) {
			mShouldLaunch = false;
			Log.d(TAG, "Aborting app under test");
			// produces no results
			finish(Activity.RESULT_CANCELED, new Bundle());
		} else {
			mShouldLaunch = true;
			AutomationManager automationManager = mDependencyProvider.getSingleton(AutomationManager.class);
			automationManager.Instrument_OnCreate(arguments, this);
			start();
		}
	}

	@Override
	public void onStart() {
        if (LOCAL_LOGV) Log.v(TAG, "onStart");

		if (mShouldLaunch) {

			final Context targetContext = getTargetContext();

			// The receiver is registered before the app launches, so a broadcast sent during
			// startup still reaches the latch, which remembers a countDown that happens before
			// await.
			getContext().registerReceiver(
					cordovaReceiver,
					new IntentFilter(
							ACTION_CORDOVA_DEVICE_READY));

			// get the activity watcher
			mActivityWatcher = mDependencyProvider.getSingleton(ActivityWatcher.class);

			// subscribe the Application to the ActivityWatcher
			Application app = mDependencyProvider.getSingleton(Application.class);
			// The listener is added before watching starts, so the Application sees events from
			// the first activity.
			mActivityWatcher.addListener(app);

			mActivityWatcher.startWatchingActivitiesInContext(targetContext);

			String strTargetPackage = targetContext.getPackageName();
			Intent launch = targetContext.getPackageManager()
					.getLaunchIntentForPackage(strTargetPackage);
			
			// Blocks until the launched activity is running, so mainActivity is ready before it is
			// inspected.
			Activity mainActivity = this.startActivitySync(launch);

			// check if the app under test has been launched from Cordova
			if (isCordovaApp(mainActivity)) {
				if(LOCAL_LOGV)Log.i(TAG, "App on test is based on Cordova.");
				if(LOCAL_LOGV)Log.i(TAG, "Waiting for ACTION_CORDOVA_DEVICE_READY...");
				try {
					// The await result is ignored, so after 5000 ms without the broadcast the
					// start proceeds anyway.
					this.countDownLatch.await(5000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			AutomationManager automationManager = mDependencyProvider.getSingleton(AutomationManager.class);

			automationManager.Instrument_OnStart(mainActivity);

			// Unregistered only after the possible wait, so the broadcast can still arrive during
			// it.
			getContext().unregisterReceiver(cordovaReceiver);
		}
	}

	/**
	 * Count of one: a single device-ready broadcast releases the wait.
	 */
	private final CountDownLatch countDownLatch = new CountDownLatch(1);

	// making broadcast receiver so we could wait the cordova app to fire some
	// event if it is cordova based
	static final String ACTION_CORDOVA_DEVICE_READY = "com.fenrato.mobiletesting.android.cordova.deviceready";
	private final BroadcastReceiver cordovaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already limits delivery to this action; the check repeats it before
			// releasing the latch.
			if (intent.getAction().equals(
					ACTION_CORDOVA_DEVICE_READY)) {
				if (LOCAL_LOGV)Log.i(TAG, "ACTION_CORDOVA_DEVICE_READY received.");
				countDownLatch.countDown();
			}
		}
	};

	/**
	 * Returns true only when the activity's direct superclass is CordovaActivity and declares an
	 * appView field of type CordovaWebView; class MainActivity extends CordovaActivity passes,
	 * while one more subclass level fails. A reflection error or a null activity also yields
	 * false.
	 */
	private boolean isCordovaApp(Activity act) {
		Class<?> clsAct, clsField;
		try {
			clsAct = act.getClass().getSuperclass();
			clsField = clsAct.getDeclaredField("appView").getType();
			if (clsAct.getName().equals("org.apache.cordova.CordovaActivity")
					&& clsField.getName().equals(
							"org.apache.cordova.CordovaWebView"))
				return true;
		} catch (NoSuchFieldException e) {
		} catch (Exception e) {
		}

		return false;
	}
}
