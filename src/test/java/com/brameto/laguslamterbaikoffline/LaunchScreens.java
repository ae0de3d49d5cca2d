/*
 * Lists every launcher activity of the package and builds each one with Robolectric from a
 * launcher-style intent. It lets the screen's pending work finish through AndroidHost, then prints
 * the class name followed by the titles in the screen's list. It asserts nothing; the printed
 * output is its result.
 */
package com.brameto.laguslamterbaikoffline;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: opens each launcher screen as the launcher does, in Robolectric with
 * AndroidHost standing for Android, and prints the titles the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreens {
	@Test
	public void launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// asSubclass throws if a launcher entry is not an Activity, and the cast below assumes
			// every launcher screen is a ListActivity.
			Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			ListActivity activity = (ListActivity) Robolectric.buildActivity(screen, intent).setup().get();
			// Lists that are filled by background loading are complete only after this run.
			AndroidHost.run();
			System.out.println(info.activityInfo.name + ":");
			ListAdapter titles = activity.getListAdapter();
			// A screen with no adapter prints only its name.
			for (int i = 0; titles != null && i < titles.getCount(); i++) {
				System.out.println("  " + titles.getItem(i));
			}
		}
	}
}
