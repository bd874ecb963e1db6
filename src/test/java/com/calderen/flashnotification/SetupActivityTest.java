/*
 * Robolectric tests of the settings screen: opening reads stored preferences into its toggles,
 * spinners, time fields and app grid; touches, spinner picks and time pickers write values back;
 * the master switch saves, clears and restores the flash switches; and the flash-type test button
 * lights each FlashBase kind. pick() touches a spinner before selecting because the screen saves
 * only selections that follow a touch. PhoneCamera, a camera shadow that refuses a second
 * autoFocus, is used by one test only through its Config. Each test clears the app's statics with
 * Host.reset() first.
 */
package com.calderen.flashnotification;

import static com.calderen.flashnotification.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
	/**
	 * The screen of the current test, set by open() and read by view(), shown() and started().
	 */
	private SetupActivity setup;

	@Before
	public void setUp() throws Exception {
		reset();
	}

	private SetupActivity open() {
		setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// Giving focus is when the screen reads the stored settings, as in the main screen tests.
		setup.onWindowFocusChanged(true);
		return setup;
	}

	/**
	 * The return type is inferred at each call, so a wrong view type fails with a
	 * ClassCastException there.
	 */
	private <T extends View> T view(int id) {
		return setup.findViewById(id);
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private void settle() {
		// One second of looper time lets the work posted by a toggle run before a group's
		// visibility is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The user touches a spinner and picks an entry. */
	private void pick(int id, int position) {
		Spinner spinner = view(id);
		long now = SystemClock.uptimeMillis();
		// Without this down touch the selection below would save nothing.
		spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		spinner.setSelection(position);
		idle();
	}

	private String started() {
		Intent intent = shadowOf(setup).getNextStartedActivity();
		// Explicit intents give their class name and the rest their data string, so a single
		// helper reads both screens and store pages.
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
	}

	@Test
	public void opensOnTheStoredSettingsWithTheirGroupsOpen() throws Exception {
		// Stored values and the positions they open on: flash type 2 at 1, start 3 at 3, speed 4
		// at 3, SMS speed 6 at 5, duration 1.5 at 2, repeat 9 at 4 after clamping to 5, max repeat
		// 60 at 3 and saver 30% at 3.
		prefs().edit().putInt("PREF_INT_FLASH_TYPE", 2).putInt("int_flash_start_time", 3).putInt("int_flash_speed_time", 4)
				.putInt("int_flash_sms_speed_time", 6).putFloat("float_flash_duration_time", 1.5f)
				.putInt("int_flash_missed_call_repeat", 9).putInt("int_flash_max_repeat_time", 60)
				.putString("PREF_BATTERY_SAVER", "30%").putBoolean("power_repeat_noti", true)
				.putString("work_time_start", "07:30").putString("work_time_end", "21:00").commit();
		// Five apps need two rows in a grid of four columns.
		for (int i = 0; i < 5; i++) choose("com.example.app" + i, 0, 0, 0);
		// A bound listener is needed for the notification group to show.
		bindListener();
		open();

		assertTrue(((ToggleButton) view(R.id.power_flash)).isChecked());
		assertTrue(((ToggleButton) view(R.id.power_notification)).isChecked());
		assertTrue(((ToggleButton) view(R.id.power_repeat_noti)).isChecked());
		int[][] spinners = { { R.id.int_flash_type, 1 }, { R.id.int_flash_start_time, 3 }, { R.id.int_flash_speed_time, 3 },
				{ R.id.int_flash_sms_speed_time, 5 }, { R.id.int_flash_duration_time, 2 }, { R.id.int_flash_missed_call_repeat, 4 },
				{ R.id.int_flash_max_repeat_time, 3 }, { R.id.battery_saver, 3 } };
		for (int[] s : spinners) {
			assertEquals(setup.getResources().getResourceEntryName(s[0]), s[1], ((Spinner) view(s[0])).getSelectedItemPosition());
		}
		// a repeat interval above 5 is clamped and saved back
		assertEquals(5, prefs().getInt("int_flash_missed_call_repeat", 0));
		assertEquals("07:30", ((TextView) view(R.id.work_time_start)).getText().toString());
		assertEquals("21:00", ((TextView) view(R.id.work_time_end)).getText().toString());
		for (int id : new int[] { R.id.frame_int_flash_start_time, R.id.frame_int_flash_sms_speed_time,
				R.id.frame_int_flash_missed_call_repeat, R.id.frame_notification_applist }) {
			assertTrue(setup.getResources().getResourceEntryName(id), shown(id));
		}

		ExpandGridView grid = view(R.id.grid_notification_applist);
		assertEquals(5, grid.getAdapter().getCount());
		// Measured 400 px wide with unbounded height, first not expanded to get one row's height,
		// then expanded.
		grid.setExpanded(false);
		grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int oneRow = grid.getMeasuredHeight();
		grid.setExpanded(true);
		grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertTrue("two rows of four", grid.getMeasuredHeight() >= 2 * oneRow);
	}

	@Test
	public void groupsStayClosedWhileTheirSwitchesAreOff() {
		// All three switches off, which keeps every group closed.
		prefs().edit().putBoolean("power_flash", false).putBoolean("power_flash_sms", false)
				.putBoolean("power_missed_call", false).commit();
		open();
		for (int id : new int[] { R.id.frame_int_flash_start_time, R.id.frame_int_flash_sms_speed_time,
				R.id.frame_int_flash_missed_call_repeat, R.id.frame_notification_applist }) {
			assertFalse(setup.getResources().getResourceEntryName(id), shown(id));
		}
	}

	@Test
	public void togglesSaveAndOpenOrCloseTheirGroups() {
		prefs().edit().putBoolean("power_flash_sms", false).putBoolean("power_missed_call", false).commit();
		open();
		// The call switch opens on, so one click saves false and closes its group.
		view(R.id.power_flash).performClick();
		settle();
		assertFalse(prefs().getBoolean("power_flash", true));
		assertFalse(shown(R.id.frame_int_flash_start_time));

		// The repeat switch opens the repeat and SMS speed groups even with SMS and missed call
		// off.
		view(R.id.power_repeat_noti).performClick();
		settle();
		assertTrue(prefs().getBoolean("power_repeat_noti", false));
		assertTrue(shown(R.id.frame_int_flash_missed_call_repeat));
		assertTrue(shown(R.id.frame_int_flash_sms_speed_time));

		// These switches open off and only save: one click stores true.
		int[] plain = { R.id.power_use_only_vib, R.id.power_screen_off, R.id.power_calling };
		String[] keys = { "power_use_only_vib", "power_screen_off", "power_calling" };
		for (int i = 0; i < plain.length; i++) {
			view(plain[i]).performClick();
			assertTrue(keys[i], prefs().getBoolean(keys[i], false));
		}
		// The force-stop switch opens on, so one click saves false.
		view(R.id.power_force_stop).performClick();
		assertFalse(prefs().getBoolean("power_force_stop", true));
	}

	@Test
	public void masterSwitchSavesClearsAndRestoresTheFlashesAndRefusesThemWhileOff() {
		prefs().edit().putBoolean("power_repeat_noti", true).commit();
		open();
		// The five switch states are saved joined by '#' before the flashes are cleared.
		view(R.id.power_all_flash_2).performClick();
		assertEquals("true#true#true#false#true", prefs().getString("power_all_flash_his", ""));
		for (String key : new String[] { "power_flash", "power_flash_sms", "power_missed_call", "power_repeat_noti" }) {
			assertFalse(key, prefs().getBoolean(key, true));
		}

		// While the master switch is off each flash switch stays off after a click and an alert
		// names the master switch.
		for (int id : new int[] { R.id.power_flash, R.id.power_notification, R.id.power_repeat_noti }) {
			view(id).performClick();
			assertFalse(((ToggleButton) view(id)).isChecked());
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
					.contains(setup.getString(R.string.alert_all_flash)));
		}
		assertFalse(prefs().getBoolean("power_flash", true));

		// Turning the master switch back on restores the saved states.
		view(R.id.power_all_flash_2).performClick();
		assertTrue(prefs().getBoolean("power_flash", false));
		assertTrue(prefs().getBoolean("power_missed_call", false));
		assertTrue(prefs().getBoolean("power_repeat_noti", false));
		// The default true shows power_unread_sms was written false by the restore.
		assertFalse(prefs().getBoolean("power_unread_sms", true));
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		// One chosen app and a bound listener give the grid exactly one entry.
		choose("com.example.chat", 0, 0, 0);
		bindListener();
		open();
		view(R.id.power_notification).performClick();
		assertEquals(AppListActivity.class.getName(), started());
		view(R.id.btn_choice_app).performClick();
		assertEquals(AppListActivity.class.getName(), started());
		view(R.id.power_notification_applist).performClick();
		Intent detail = shadowOf(setup).getNextStartedActivity();
		// The defaults in getIntExtra are the opposite of the expected values, so a missing extra
		// fails both checks.
		assertEquals(-1, detail.getIntExtra("LINK_INDEX", 0));
		GridView grid = view(R.id.grid_notification_applist);
		grid.performItemClick(null, 0, 0);
		detail = shadowOf(setup).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(0, detail.getIntExtra("LINK_INDEX", -1));

		view(R.id.img_force_stop_move).performClick();
		assertEquals(MoveButton.class.getName(), started());
		view(R.id.btn_i_like2).performClick();
		assertEquals("market://details?id=com.calderen.flashnotification", started());
		view(R.id.img_alarm_flash).performClick();
		assertEquals("market://details?id=com.calderen.alarmflash", started());
		view(R.id.power_flash_sms).performClick();
		assertEquals(setup.getString(R.string.alert_add_sms), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void alarmFlashLaunchesTheInstalledApp() {
		// Registering a launcher activity for the package makes the button launch it instead of
		// opening a page.
		install("com.calderen.alarmflash", "Alarm Flash");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.calderen.alarmflash");
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.calderen.alarmflash";
		info.activityInfo.name = "com.calderen.alarmflash.Main";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, info);
		open();
		view(R.id.img_alarm_flash2).performClick();
		assertEquals("com.calderen.alarmflash.Main", started());
	}

	@Test
	public void spinnersSaveWhatTheUserPicksAndPreviewTheFlash() {
		open();
		// Stored values come from positions: type and missed-call repeat are position + 1 (3 gives
		// 4, 2 gives 3), start time is the position (6), and max repeat position 4 gives 120.
		pick(R.id.int_flash_type, 3);
		assertEquals(4, prefs().getInt("PREF_INT_FLASH_TYPE", 0));
		pick(R.id.int_flash_start_time, 6);
		assertEquals(6, prefs().getInt("int_flash_start_time", 0));
		pick(R.id.int_flash_max_repeat_time, 4);
		assertEquals(120, prefs().getInt("int_flash_max_repeat_time", 0));
		pick(R.id.int_flash_missed_call_repeat, 2);
		assertEquals(3, prefs().getInt("int_flash_missed_call_repeat", 0));
		// None of these picks starts a preview.
		assertFalse(flashing());

		// Speed is position + 1, so 7 gives 8, and the pick also starts a preview flash.
		pick(R.id.int_flash_speed_time, 7);
		assertEquals(8, prefs().getInt("int_flash_speed_time", 0));
		assertTrue("speed preview", flashing());
		// Each preview is stopped so the next check sees only its own flash.
		SMSLight.getInstance(app()).stopLightBell();
		pick(R.id.int_flash_sms_speed_time, 1);
		assertEquals(2, prefs().getInt("int_flash_sms_speed_time", 0));
		assertTrue("SMS speed preview", flashing());
		SMSLight.getInstance(app()).stopLightBell();
		// Duration goes in steps of 0.5 s from 0.5 at position 0, so 1.5 sits at position 2.
		pick(R.id.int_flash_duration_time, 0);
		assertEquals(0.5f, prefs().getFloat("float_flash_duration_time", 0), 0);
		assertTrue("duration preview", flashing());
		SMSLight.getInstance(app()).stopLightBell();

		// Position 2 stores 20% with a toast, position 0 stores OFF.
		pick(R.id.battery_saver, 2);
		assertEquals("20%", prefs().getString("PREF_BATTERY_SAVER", ""));
		assertEquals("Battery saver: no flash at 20% battery or below.", ShadowToast.getTextOfLatestToast());
		pick(R.id.battery_saver, 0);
		assertEquals("OFF", prefs().getString("PREF_BATTERY_SAVER", ""));

		// a selection made by code, not by touch, saves nothing
		((Spinner) view(R.id.int_flash_start_time)).setSelection(1);
		idle();
		// Still 6 from the touched pick, not the 1 selected by code.
		assertEquals(6, prefs().getInt("int_flash_start_time", 0));
	}

	@Test
	public void workHoursArePickedOnTheShownTimeAndStoredAsHHmm() {
		prefs().edit().putString("work_time_start", "09:15").commit();
		open();
		// The picker opens on the stored 09:15.
		view(R.id.work_time_start).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The TimePicker inside the dialog is found through the platform's own view id.
		android.widget.TimePicker clock = picker.findViewById(android.content.res.Resources.getSystem().getIdentifier("timePicker", "id", "android"));
		assertEquals(9, (int) clock.getHour());
		assertEquals(15, (int) clock.getMinute());
		// 7:05 is saved and shown zero-padded as 07:05.
		picker.updateTime(7, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("07:05", prefs().getString("work_time_start", ""));
		assertEquals("07:05", ((TextView) view(R.id.work_time_start)).getText().toString());

		view(R.id.work_time_end).performClick();
		picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(18, 40);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("18:40", prefs().getString("work_time_end", ""));
	}

	@Test
	public void theTestButtonLightsEachFlashKindAndReleasesTheCamera() throws Exception {
		open();
		// The kinds are in type order, so type t is lit by kinds[t - 1].
		FlashBase[] kinds = { FlashDefault.getInstance(app()), FlashSurfaceTexture.getInstance(app()), FlashSurfaceView.getInstance(app()),
				FlashAutoFocus.getInstance(app()), FlashDroid.getInstance(app()) };
		for (int type = 1; type <= 5; type++) {
			// The type is committed before each click because the test button reads it then.
			prefs().edit().putInt("PREF_INT_FLASH_TYPE", type).commit();
			view(R.id.btn_flash_type).performClick();
			FlashBase kind = kinds[type - 1];
			assertTrue("flash type " + type, waitFor(() -> lit(kind), 3000));
			SMSLight.getInstance(app()).stopLightBell();
			// Stopping releases the camera of that kind before the next type is tried.
			assertNull(kind.camera);
		}
	}

	@Test
	public void flashType3PreviewsOnceAndroidCreatesTheSurface() throws Exception {
		prefs().edit().putInt("PREF_INT_FLASH_TYPE", 3).commit();
		open();
		view(R.id.btn_flash_type).performClick();
		FlashSurfaceView kind = FlashSurfaceView.getInstance(app());
		// The shadow of the camera the kind opened when the button was clicked.
		ShadowCamera camera = shadowOf(kind.camera);
		assertFalse("previewing before the surface exists", camera.isPreviewing());
		// the next layout pass creates the surface and tells the holder's callbacks
		SurfaceHolder holder = kind.surfaceView.getHolder();
		// Calling the fake holder's callbacks by hand creates the surface the preview waits for.
		for (SurfaceHolder.Callback callback : shadowOf(kind.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		assertTrue(camera.isPreviewing());
		// The camera previews into the surface view's own holder.
		assertSame(holder, camera.getPreviewDisplay());
		assertTrue(waitFor(() -> lit(kind), 3000));
		SMSLight.getInstance(app()).stopLightBell();
	}

	/** A phone's camera: a new autoFocus while one is still running fails. */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// A second autoFocus while the shadow still reports a requested focus throws, as a
			// busy phone camera does.
			if (hasRequestedAutoFocus()) throw new RuntimeException("autoFocus failed");
			super.autoFocus(callback);
		}
	}

	@Test
	@Config(shadows = PhoneCamera.class)
	public void flashType4KeepsBlinkingWhileAFocusIsStillRunning() throws Exception {
		prefs().edit().putInt("PREF_INT_FLASH_TYPE", 4).commit();
		open();
		view(R.id.btn_flash_type).performClick();
		FlashAutoFocus kind = FlashAutoFocus.getInstance(app());
		// Lit, then dark, then lit again shows the blink goes on after an autoFocus call has
		// failed.
		assertTrue(waitFor(() -> lit(kind), 3000));
		assertTrue(waitFor(() -> !lit(kind), 3000));
		assertTrue("the second flash lit", waitFor(() -> lit(kind), 3000));
		assertTrue(flashing());
		SMSLight.getInstance(app()).stopLightBell();
	}

	@Test
	public void theStopButtonIsDraggedFromItsSavedPlaceAndSavedOnlyBySave() {
		// The stored place is x#y#width#height.
		prefs().edit().putString("PREF_FORCE_STOP_POSITION", "10#20#100#80").commit();
		for (boolean save : new boolean[] { false, true }) {
			// A new panel is built for each pass, so the second starts from the stored place
			// again.
			MoveButton panel = Robolectric.buildActivity(MoveButton.class).setup().get();
			android.view.ViewGroup root = panel.findViewById(R.id.panel_root);
			// The draggable button is the last child of the panel's root.
			View button = root.getChildAt(root.getChildCount() - 1);
			long now = SystemClock.uptimeMillis();
			// Dragging from 30,30 to 80,100 moves it by 50,70, so 10#20 becomes 60#90 and the size
			// 100#80 stays.
			button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 30, 0));
			button.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 80, 100, 0));
			button.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 80, 100, 0));
			// the panel measures from the window's top left, as the overlay that takes the saved place does
			int[] origin = new int[2];
			button.getLocationOnScreen(origin);
			assertEquals("0,0", origin[0] + "," + origin[1]);
			// Only the save button stores the new place; finishing without it leaves 10#20#100#80.
			if (save) panel.findViewById(R.id.panel_btn_save).performClick();
			else panel.finish();
			assertTrue(panel.isFinishing());
			assertEquals(save ? "60#90#100#80" : "10#20#100#80", prefs().getString("PREF_FORCE_STOP_POSITION", ""));
		}
	}
}
