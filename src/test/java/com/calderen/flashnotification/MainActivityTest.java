package com.calderen.flashnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// frames run only as the clock moves, so the event button's endless animation does not
		// keep an idle looper busy
		ShadowChoreographer.setPaused(true);
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void launcherStartsMainScreenWithSummaryOfStoredSettings() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("power_flash", true).putInt("int_flash_start_time", 2).putInt("int_flash_speed_time", 4)
				.putString("work_time_start", "08:00").putString("work_time_end", "22:30").commit();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		main.onWindowFocusChanged(true);

		String summary = ((TextView) main.findViewById(R.id.txt_flash)).getText().toString();
		assertTrue(summary, summary.startsWith("● Call flash : ON"));
		assertTrue(summary, summary.contains("Start after 2 s"));
		assertTrue(summary, summary.contains("Speed 4 blinks/s"));
		assertTrue(summary, summary.contains("Work hours : 08:00~22:30"));
		assertEquals("Ver. 1.0", ((TextView) main.findViewById(R.id.txt_version)).getText().toString());
	}
}
