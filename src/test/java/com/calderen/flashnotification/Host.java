package com.calderen.flashnotification;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * What the tests do as Android and the user would: install apps, store settings, bind the
 * notification listener, post notifications, fire alarms and watch the camera light.
 */
final class Host {
	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * One Robolectric sandbox runs many tests with a fresh Application each, while the app keeps
	 * singletons in statics: each test starts with them put back.
	 */
	static void reset() throws Exception {
		set(SettingInfo.class, "settingInfo", null);
		set(SMSLight.class, "smsLight", null);
		set(SMSLight.class, "isCall", false);
		set(SMSLight.class, "callState", 0);
		set(NotificationService.class, "_ACCEPT_APP", null);
		set(NotificationService.class, "boolActive", false);
		set(NotificationService.class, "boolReboot", false);
		set(Common.class, "packageManager", null);
		set(PhoneStateChangeListener.class, "listener", null);
		for (Class<?> flash : new Class<?>[] { FlashDefault.class, FlashSurfaceTexture.class, FlashSurfaceView.class, FlashAutoFocus.class, FlashDroid.class }) {
			set(flash, "flash", null);
		}
		Wakeup.activity = null;
		Constant.APP_INFO_VO = null;
		Constant.REPEAT_APP_INFO_VO = null;
	}

	private static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app().getPackageManager()).installPackage(info);
		shadowOf(app().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.GREEN));
	}

	/** Chooses an installed app for the notification flash, as the app list saves it. */
	static AppInfoVO choose(String pkg, int speed, float duration, int color) throws Exception {
		try {
			app().getPackageManager().getApplicationInfo(pkg, 0);
		} catch (android.content.pm.PackageManager.NameNotFoundException notInstalled) {
			install(pkg, pkg);
		}
		HashMap<String, AppInfoVO> apps = SettingInfo.getInstance(app()).getAppList();
		AppInfoVO info = new AppInfoVO();
		info.setPackageName(pkg);
		info.setSpeed(speed);
		info.setDuration(duration);
		info.setColor(color);
		apps.put(pkg, info);
		SettingInfo.getInstance(app()).setAppList(apps);
		return info;
	}

	static NotificationService bindListener() {
		return Robolectric.buildService(NotificationService.class).create().bind().get();
	}

	static StatusBarNotification notification(String pkg) {
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(), UserHandle.getUserHandleForUid(0), null, 0);
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarm of this action, or null. */
	static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
		}
		return null;
	}

	static void fire(String action) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
		assertTrue("no alarm " + action, alarm != null);
		alarms().fireAlarm(alarm);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, idling the main looper, until the condition holds; the flash runs on timers. */
	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(5);
		}
		return false;
	}

	/** Whether this kind of flash has the LED lit now. */
	@SuppressWarnings("deprecation")
	static boolean lit(FlashBase flash) {
		Camera camera = flash.camera;
		try {
			return camera != null && flash.getLightMode().equals(camera.getParameters().getFlashMode());
		} catch (RuntimeException released) {
			return false;
		}
	}

	/** A private field of the running SMSLight. */
	static Object field(String name) throws Exception {
		Field field = SMSLight.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(SMSLight.getInstance(app()));
	}

	static boolean flashing() {
		return SMSLight.getInstance(app()).isActive;
	}
}
