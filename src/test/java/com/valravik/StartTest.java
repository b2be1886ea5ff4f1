package com.valravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	public void launcherShowsSplash() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof ActivityGlobal);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals("V 1.0", ((TextView) main.findViewById(R.id.version_mark)).getText().toString());
	}
}
