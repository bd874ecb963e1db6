package com.calderen.flashnotification;

import android.graphics.Color;
import android.os.Build;

public class Constant {
	public static final int ANDROID_VERSION = Build.VERSION.SDK_INT;

	// the grey of a switch that is off, as SetupActivity.setToggleView draws it
	public static final int TEXT_COLOR_GRAY = Color.rgb(166, 166, 166);
	// the name of a chosen app in the app list
	public static final int TEXT_COLOR_SELECTED = Color.rgb(29, 105, 171);

	/**
	 * The app whose notification is flashing, and the one whose notification repeats. Set by
	 * NotificationService, read by AlarmReceiver.
	 */
	public static AppInfoVO APP_INFO_VO;
	public static AppInfoVO REPEAT_APP_INFO_VO;

	// AdMob's published test units
	public static String getAdmobID() {
		return "ca-app-pub-3940256099942544/6300978111";
	}

	public static String getAdmobPopupID() {
		return "ca-app-pub-3940256099942544/1033173712";
	}
}
