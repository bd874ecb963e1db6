package com.calderen.flashnotification;

import android.content.Context;

/**
 * Lights the torch through Camera.Parameters, with no preview.
 */
public class FlashDefault extends FlashBase {
	private static FlashDefault flash;

	private FlashDefault(Context context) {
		super(context);
	}

	public static FlashDefault getInstance(Context context) {
		if (flash == null) flash = new FlashDefault(context);
		return flash;
	}
}
