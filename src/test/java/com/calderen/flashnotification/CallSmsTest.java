/*
 * Checks the phone-call and SMS flashing end to end: call-state changes, the start delay, the
 * missed-call and unread-SMS repeat alarms, the screen-timeout Sleep activity, and the
 * accessibility service declaration. A test content provider backs call_log and sms so that the
 * repeat checks can count rows. Alarms are triggered by hand through fire().
 */
package com.calderen.flashnotification;

import static com.calderen.flashnotification.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallSmsTest {
	@Before
	public void setUp() throws Exception {
		reset();
		// The tables must exist before the providers are registered, because the repeat alarms
		// query them.
		Inbox.create();
		Robolectric.setupContentProvider(Inbox.class, "call_log");
		Robolectric.setupContentProvider(Inbox.class, "sms");
	}

	private ShadowTelephonyManager phone() {
		return shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** The phone rings: Android broadcasts PHONE_STATE, then the start delay passes. */
	private void ring() {
		phone().setCallState(TelephonyManager.CALL_STATE_RINGING);
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void ringingBlinksAtTheCallSpeedAfterTheDelayUntilAnswered() throws Exception {
		prefs().edit().putInt("int_flash_start_time", 2).putInt("int_flash_speed_time", 2).putBoolean("power_calling", true).commit();
		phone().setCallState(TelephonyManager.CALL_STATE_RINGING);
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		// PhoneStateChangeListener posts the flash after start time × 1000L, which is 2000 ms
		// here. So nothing is lit at 1.9 s, and the light is on by 2.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse("flashed before the start delay", flashing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(waitFor(() -> lit(FlashDefault.getInstance(app())), 4000));
		assertEquals("call speed", 2, field("_speed_time"));

		// OFFHOOK removes the pending callFlash, stops the active flash and releases the camera.
		// Because power_calling is true, it also marks the phone as calling.
		phone().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		idle();
		assertFalse(flashing());
		assertNull(FlashDefault.getInstance(app()).camera);
		// "no flash during a call": a notification during the call does not flash
		choose("com.example.chat", 2, 3, 0);
		NotificationService service = bindListener();
		service.onNotificationPosted(notification("com.example.chat"));
		fire("alarm.flash.noti");
		assertFalse(flashing());

		// answered: no missed-call repeat, and notifications flash again
		phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertNull(alarm("alarm.repeat.call"));
		service.onNotificationPosted(notification("com.example.chat"));
		fire("alarm.flash.noti");
		assertTrue(flashing());
		SMSLight.getInstance(app()).stopLightBell();
	}

	@Test
	public void callFlashGates() throws Exception {
		// With power_flash false the listener never posts callFlash, and with power_missed_call
		// false no repeat is scheduled on IDLE.
		prefs().edit().putBoolean("power_flash", false).putBoolean("power_missed_call", false).commit();
		ring();
		assertFalse("call flash off", flashing());
		phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();

		prefs().edit().putBoolean("power_flash", true).putBoolean("power_use_only_vib", true).commit();
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// With only-vibrate on, a normal ringer must block the flash, while vibrate mode lets it
		// through.
		ring();
		assertFalse("ringer on with only-vibrate", flashing());
		phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();

		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		ring();
		assertTrue("vibrate with only-vibrate", flashing());
		phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		// IDLE calls stopLightBell because the flash is active.
		assertFalse("hung up", flashing());
	}

	/**
	 * Adds a call_log row of type 3; the new flag decides whether it counts.
	 */
	private void missedCall(int isNew) {
		ContentValues call = new ContentValues();
		call.put("type", 3);
		call.put("new", isNew);
		Inbox.db.insert("calls", null, call);
	}

	@Test
	public void unansweredCallRepeatsWhileMissedCallsAreNew() throws Exception {
		prefs().edit().putBoolean("power_flash", false).putInt("int_flash_missed_call_repeat", 2).commit();
		ring();
		phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		// The repeat interval is (1000 × 60) × 2 = 120000 ms, and the max alarm is set 30 s plus
		// the maximum repeat time ahead.
		assertEquals(2 * 60 * 1000, alarm("alarm.repeat.call").getIntervalMs());
		assertNotNull(alarm("alarm.repeat.max.call"));

		missedCall(1);
		missedCall(1);
		missedCall(0);
		fire("alarm.repeat.call");
		// Only the two rows with new = 1 are counted; the row with new = 0 is skipped.
		assertEquals("Missed calls: 2", ShadowToast.getTextOfLatestToast());
		assertTrue(flashing());
		SMSLight.getInstance(app()).stopLightBell();

		// With no new missed calls left, the next repeat does not flash and cancels both alarms.
		Inbox.db.execSQL("UPDATE calls SET new = 0");
		fire("alarm.repeat.call");
		assertFalse(flashing());
		assertNull(alarm("alarm.repeat.call"));
		assertNull(alarm("alarm.repeat.max.call"));
	}

	@Test
	public void smsFlashesOnceAndRepeatsWhileUnread() throws Exception {
		prefs().edit().putBoolean("power_unread_sms", true).commit();
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		app().sendBroadcast(sms);
		idle();
		// The SMS flash alarm must land between 1 and 2 s ahead.
		long fromNow = alarm("alarm.flash.sms").getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(fromNow > 1000 && fromNow <= 2000);
		fire("alarm.flash.sms");
		assertTrue(flashing());
		SMSLight.getInstance(app()).stopLightBell();

		ContentValues unread = new ContentValues();
		unread.put("read", 0);
		Inbox.db.insert("inbox", null, unread);
		fire("alarm.repeat.sms");
		assertEquals("Unread messages: 1", ShadowToast.getTextOfLatestToast());
		assertTrue(flashing());
		SMSLight.getInstance(app()).stopLightBell();

		// The max alarm ends the repeat alarm even while a message is still unread.
		fire("alarm.repeat.max.sms");
		assertNull(alarm("alarm.repeat.sms"));

		app().sendBroadcast(sms);
		idle();
		// With every message read, the repeat neither flashes nor stays scheduled.
		Inbox.db.execSQL("UPDATE inbox SET read = 1");
		fire("alarm.repeat.sms");
		assertFalse(flashing());
		assertNull(alarm("alarm.repeat.sms"));
		assertNull(alarm("alarm.repeat.max.sms"));
	}

	@Test
	public void sleepTurnsTheScreenTimeoutDownAndRestoresIt() {
		android.content.ContentResolver cr = app().getContentResolver();
		Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		ActivityController<Sleep> sleep = Robolectric.buildActivity(Sleep.class).setup();
		// While Sleep is shown, the timeout is cut to 1000 ms; destroying it restores the saved
		// 30000.
		assertEquals(1000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0));
		sleep.get().findViewById(R.id.body).performClick();
		assertTrue(sleep.get().isFinishing());
		sleep.pause().stop().destroy();
		assertEquals(30000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0));

		// An unreadable saved value is expected to come back as 60000 when Sleep is destroyed.
		Settings.System.putString(cr, Settings.System.SCREEN_OFF_TIMEOUT, "unreadable");
		Robolectric.buildActivity(Sleep.class).setup().pause().stop().destroy();
		assertEquals(60000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 0));
	}

	@Test
	public void accessibilityServiceIsDeclaredWithItsDescription() throws Exception {
		Intent intent = new Intent("android.accessibilityservice.AccessibilityService").setPackage(app().getPackageName());
		List<ResolveInfo> services = app().getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
		assertEquals(Access.class.getName(), services.get(0).serviceInfo.name);
		assertEquals(R.xml.accessibilityservice, services.get(0).serviceInfo.metaData.getInt("android.accessibilityservice"));
		XmlResourceParser xml = app().getResources().getXml(R.xml.accessibilityservice);
		while (xml.getEventType() != XmlResourceParser.START_TAG) xml.next();
		assertEquals(R.string.service_description, xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "description", 0));
	}
}
