/*
 * Checks that the application object is ActivityGlobal, that the package's launch intent names
 * MainActivity, and that MainActivity shows the version mark right after it is created.
 */
package com.valravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.valravik.activity.MainActivity;
import com.valravik.ui.ActivityGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsSplash() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ActivityGlobal);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// Only create() runs, so the splash is checked before start and resume could move on to
		// another screen.
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).create().get();
		assertEquals("V 1.0", ((TextView) main.findViewById(R.id.version_mark)).getText().toString());
	}
}
