package com.calderen.flashnotification;

import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;

/**
 * One Robolectric sandbox runs many tests with a fresh Application each, while the app keeps
 * singletons in statics: each test starts with them put back.
 */
final class Statics {
	private Statics() {
	}

	static void reset() throws Exception {
		// frames run only as the clock moves, so an endless animation (the main screen's event
		// button) does not keep an idle looper busy
		ShadowChoreographer.setPaused(true);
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
}
