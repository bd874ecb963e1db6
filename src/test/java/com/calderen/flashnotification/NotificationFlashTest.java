/*
 * End-to-end tests of the notification flash: a bound NotificationService takes a posted
 * notification of a chosen app and schedules an alarm, and firing that alarm through Host runs
 * SMSLight, whose camera LED, border strips and overlay stop button the tests watch. Since the
 * flash runs on timers, the tests poll with waitFor, which idles the main looper between checks.
 * Each test starts from Host.reset() because SMSLight, the flash kinds and the service state are
 * static singletons that would otherwise carry over between tests in one sandbox.
 */
package com.calderen.flashnotification;

import static com.calderen.flashnotification.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationFlashTest {
	private static final String CHAT = "com.example.chat";

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * The running SMSLight, whose strip views and layout params the tests read directly.
	 */
	private SMSLight light() {
		return SMSLight.getInstance(app());
	}

	@Test
	public void chosenAppsNotificationBlinksTheLightThenReleasesTheCamera() throws Exception {
		// Speed 2 and a 3 s duration with no colour, so only the camera LED blinks.
		choose(CHAT, 2, 3, 0);
		NotificationService service = bindListener();
		// A package that was never chosen schedules no flash alarm.
		service.onNotificationPosted(notification("com.example.other"));
		assertNull(alarm("alarm.flash.noti"));

		service.onNotificationPosted(notification(CHAT));
		// fire() fails the test if the alarm is missing, then runs it and idles the looper.
		fire("alarm.flash.noti");

		FlashBase flash = FlashDefault.getInstance(app());
		// The 6 s wait covers the 3 s duration with room for the timer ticks.
		assertTrue("the light never came on", waitFor(() -> lit(flash), 4000));
		assertTrue("the flash never ended", waitFor(() -> !flashing(), 6000));
		// Once the flash ends the flash kind has released and cleared its camera.
		assertNull(flash.camera);
	}

	@Test
	public void anAppWithoutSpeedAndDurationBlinksAtTheDefaults() throws Exception {
		// These stored values are the fallbacks for an app stored with speed 0 and duration 0.
		prefs().edit().putInt("int_flash_sms_speed_time", 10).putFloat("float_flash_duration_time", 0.5f).commit();
		choose(CHAT, 0, 0, 0);
		bindListener().onNotificationPosted(notification(CHAT));
		fire("alarm.flash.noti");
		// field() reads SMSLight's private values, here showing 10 and 0.5 were taken from the
		// preferences.
		assertEquals(10, field("_speed_time"));
		assertEquals(0.5f, field("_duration_time"));
		assertTrue(waitFor(() -> !flashing(), 3000));
	}

	@Test
	public void aColouredAppBlinksFourBorderStripsAndScreenOnlyLeavesTheCamera() throws Exception {
		// Speed 1 for 10 s in red, long enough for the strips to be checked before the stop.
		AppInfoVO chat = choose(CHAT, 1, 10, Color.RED);
		chat.setThick(40);
		chat.setOnlyScreen(1);
		java.util.HashMap<String, AppInfoVO> apps = new java.util.HashMap<>();
		apps.put(CHAT, chat);
		// The changed object is saved again so the thickness and screen-only setting reach the
		// stored list.
		SettingInfo.getInstance(app()).setAppList(apps);
		bindListener().onNotificationPosted(notification(CHAT));
		fire("alarm.flash.noti");

		// The fourth strip having a parent means all four were added to the window.
		assertTrue(waitFor(() -> light().mViewLine_4 != null && light().mViewLine_4.getParent() != null, 5000));
		TextView top = light().mViewLine_1;
		// A thickness of 40 is the height of the top strip and the width of the third.
		assertEquals(40, light().mParams_1.height);
		assertEquals(40, light().mParams_3.width);
		// The colour is checked in a wait because it can be set on a later tick.
		assertTrue("the strips never took the colour", waitFor(() -> top.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) top.getBackground()).getColor() == Color.RED, 2000));
		light().stopLightBell();
		idle();
		assertNull(light().mViewLine_1);
		// A screen-only app never opened the camera, so it is still null after the stop.
		assertNull(FlashDefault.getInstance(app()).camera);
	}

	/**
	 * Reports whether SMSLight is active right after the alarm ran, which is where each gate is
	 * checked.
	 */
	private boolean flashesAfterNotification() throws Exception {
		bindListener().onNotificationPosted(notification(CHAT));
		fire("alarm.flash.noti");
		return flashing();
	}

	@Test
	public void gatesKeepTheLightOff() throws Exception {
		choose(CHAT, 1, 10, 0);

		// Each gate is set, checked and undone before the next, so exactly one gate blocks each
		// try.
		prefs().edit().putBoolean("power_all_flash", false).commit();
		assertFalse("master switch off", flashesAfterNotification());
		prefs().edit().putBoolean("power_all_flash", true).commit();

		// The work hours run from one to two hours after now, so now is always outside them; at
		// 23:30 they are 00:30 to 01:30.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		cal.add(Calendar.HOUR_OF_DAY, 1);
		String start = hhmm.format(cal.getTime());
		cal.add(Calendar.HOUR_OF_DAY, 1);
		prefs().edit().putString("work_time_start", start).putString("work_time_end", hhmm.format(cal.getTime())).commit();
		assertFalse("outside the work hours", flashesAfterNotification());
		assertEquals(app().getString(R.string.psc_msg_5), ShadowToast.getTextOfLatestToast());
		prefs().edit().remove("work_time_start").remove("work_time_end").commit();

		// A sticky battery broadcast at level 20 with the saver at 20% blocks, so the level being
		// equal to the saver value counts.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20));
		prefs().edit().putString("PREF_BATTERY_SAVER", "20%").commit();
		assertFalse("battery at the saver level", flashesAfterNotification());
		assertEquals(app().getString(R.string.psc_msg_8), ShadowToast.getTextOfLatestToast());
		prefs().edit().remove("PREF_BATTERY_SAVER").commit();

		// The Robolectric screen is on by default, so a screen-off-only setting blocks.
		prefs().edit().putBoolean("power_screen_off", true).commit();
		assertFalse("screen on with screen-off only", flashesAfterNotification());
		prefs().edit().putBoolean("power_screen_off", false).commit();

		// With every gate undone the same notification flashes.
		assertTrue(flashesAfterNotification());
		SMSLight.getInstance(app()).stopLightBell();
	}

	@Test
	public void aNotificationTurnedAwayLeavesNoScreenOnlyColourToTheNextSms() throws Exception {
		AppInfoVO chat = choose(CHAT, 1, 10, Color.RED);
		chat.setOnlyScreen(1);
		java.util.HashMap<String, AppInfoVO> apps = new java.util.HashMap<>();
		apps.put(CHAT, chat);
		SettingInfo.getInstance(app()).setAppList(apps);
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20));
		prefs().edit().putString("PREF_BATTERY_SAVER", "20%").commit();
		assertFalse(flashesAfterNotification());
		prefs().edit().remove("PREF_BATTERY_SAVER").commit();

		// The SMS broadcast schedules its own alarm, fired once the broadcast has been idled
		// through.
		app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		idle();
		fire("alarm.flash.sms");
		assertTrue("the SMS flash left the camera off", waitFor(() -> lit(FlashDefault.getInstance(app())), 4000));
		// No strips means the blocked notification's screen-only colour did not reach the SMS
		// flash.
		assertNull(light().mViewLine_1);
		light().stopLightBell();
	}

	@Test
	public void aStopButtonNeverAddedEndsTheFlashOnlyOnce() throws Exception {
		// Only x and y are stored for the stop button, 30#40, unlike the four values in the
		// screen-off case.
		prefs().edit().putBoolean("power_force_stop", false).putString("PREF_FORCE_STOP_POSITION", "30#40").commit();
		choose(CHAT, 1, 10, Color.BLUE);
		assertTrue(flashesAfterNotification());
		// The run created its stop button view even with this two-value position.
		assertNotNull(field("mPopupView"));
		light().stopLightBell();
		// the hide fails once and stops the run again; a button still held would fail every hide
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// At most 10 queued tasks are run, so a hide that keeps posting work cannot hold the loop.
		for (int i = 0; i < 10 && !main.isIdle(); i++) main.runOneTask();
		assertNull(field("mPopupView"));
	}

	@Test
	public void unboundListenerIgnoresNotifications() throws Exception {
		choose(CHAT, 5, 0.5f, 0);
		// The service is built and bound first so it is then unbound from a real bound state.
		org.robolectric.android.controller.ServiceController<NotificationService> controller =
				Robolectric.buildService(NotificationService.class).create().bind();
		controller.unbind();
		// the alarm of a notification that arrives while unbound does not flash
		controller.get().onNotificationPosted(notification(CHAT));
		// The alarm is still scheduled, so fire() finds it, but running it starts no flash.
		fire("alarm.flash.noti");
		assertFalse(flashing());
	}

	@Test
	public void screenOffOpensWakeupAndTheStopButtonEndsTheFlash() throws Exception {
		// Four values give x#y#width#height, which come back as the overlay's 30,40,120,90.
		prefs().edit().putBoolean("power_force_stop", false).putString("PREF_FORCE_STOP_POSITION", "30#40#120#90").commit();
		// With the screen off the flash starts the Wakeup screen.
		shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		choose(CHAT, 1, 10, Color.BLUE);
		bindListener().onNotificationPosted(notification(CHAT));
		fire("alarm.flash.noti");

		// Wakeup is started from the application context, so it is read from the application's
		// queue.
		Intent wake = shadowOf(app()).getNextStartedActivity();
		assertEquals(Wakeup.class.getName(), wake.getComponent().getClassName());
		// Building Wakeup from the started intent gives it that intent's extras; it shows the
		// package name because choose() installed the app with the package as its label.
		Wakeup wakeup = Robolectric.buildActivity(Wakeup.class, wake).setup().get();
		assertEquals(CHAT, ((TextView) wakeup.findViewById(R.id.emp_txt_app_name)).getText().toString());

		assertTrue(waitFor(() -> light().mViewLine_1 != null, 5000));
		View stop = (View) field("mPopupView");
		assertNotNull(stop.getParent());
		assertEquals("STOP", ((TextView) stop).getText().toString());
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) field("mParams");
		assertEquals("30,40,120,90", lp.x + "," + lp.y + "," + lp.width + "," + lp.height);
		long now = SystemClock.uptimeMillis();
		// A down touch at 5,5 falls inside the stop button.
		stop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// the speed-1 flash lasts 10 s; the touch ends it at the next 500 ms tick
		assertTrue(waitFor(() -> !flashing(), 1500));
		// Ending the flash also finishes the Wakeup screen.
		assertTrue(wakeup.isFinishing());
		assertTrue(waitFor(() -> light().mViewLine_1 == null, 1000));
	}

	@Test
	public void repeatFlashesAgainUntilTheNotificationGoesOrTheStopAlarm() throws Exception {
		// A 3-minute repeat with repeat on for notifications.
		prefs().edit().putBoolean("power_repeat_noti", true).putInt("int_flash_missed_call_repeat", 3).commit();
		choose(CHAT, 2, 3, 0);
		NotificationService service = bindListener();
		service.onNotificationPosted(notification(CHAT));
		// 3 minutes is 3 × 60 × 1000 = 180000 ms between repeats.
		assertEquals(3 * 60 * 1000, alarm("alarm.repeat.noti").getIntervalMs());
		assertNotNull(alarm("alarm.repeat.max.noti"));

		fire("alarm.repeat.noti");
		assertTrue(waitFor(() -> lit(FlashDefault.getInstance(app())), 4000));
		// Each repeat flash is stopped so the next step starts with no flash running.
		light().stopLightBell();

		// The max alarm cancels the repeat alarm.
		fire("alarm.repeat.max.noti");
		assertNull(alarm("alarm.repeat.noti"));

		service.onNotificationPosted(notification(CHAT));
		// Removing the notification cancels both the repeat and its max alarm.
		service.onNotificationRemoved(notification(CHAT));
		assertNull(alarm("alarm.repeat.noti"));
		assertNull(alarm("alarm.repeat.max.noti"));
	}

	@Test
	public void adPopupShowsItsFrameOnceLoadedAndCloses() {
		ActivityAds ads = Robolectric.buildActivity(ActivityAds.class).setup().get();
		// The frame is shown once the ad screen is set up.
		assertEquals(View.VISIBLE, ads.findViewById(R.id.layout_frame).getVisibility());
		ads.close(null);
		assertTrue(ads.isFinishing());
	}
}
