/*
 * Holds one chosen app's package name, label, icon and flash settings. Callers read and write them
 * through plain getters and setters, which do no checks and share no state.
 */
package com.calderen.flashnotification;

import android.graphics.drawable.Drawable;

/**
 * One app's flash settings. A speed or duration of 0 means the global setting, a color of 0 means
 * no border color.
 */
public class AppInfoVO {
	private String packageName;
	private String appName;
	private Drawable icon;
	private int speed;
	private float duration;
	private int color;
	/**
	 * Starts at 10 under both constructors, because the six-argument constructor sets neither this
	 * field nor onlyScreen.
	 */
	private int thick = 10;
	/**
	 * Stays 0 unless it is set; the tests expect 1 after the screen-only toggle is saved.
	 */
	private int onlyScreen;

	public AppInfoVO() {
	}

	public AppInfoVO(String packageName, CharSequence appName, Drawable icon, int speed, float duration, int color) {
		this.packageName = packageName;
		// Any CharSequence is stored in its String form; a null label throws NullPointerException
		// here.
		this.appName = appName.toString();
		this.icon = icon;
		this.speed = speed;
		this.duration = duration;
		this.color = color;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getThick() {
		return thick;
	}

	public void setThick(int thick) {
		this.thick = thick;
	}

	public int getOnlyScreen() {
		return onlyScreen;
	}

	public void setOnlyScreen(int onlyScreen) {
		this.onlyScreen = onlyScreen;
	}
}
