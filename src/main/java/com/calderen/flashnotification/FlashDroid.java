package com.calderen.flashnotification;

import android.content.Context;
import android.hardware.Camera;

/**
 * For Motorola Droid-type phones, which lack the torch mode: flash mode "on" while previewing.
 */
@SuppressWarnings("deprecation")
public class FlashDroid extends FlashBase {
	private static FlashDroid flash;

	private FlashDroid(Context context) {
		super(context);
	}

	public static FlashDroid getInstance(Context context) {
		if (flash == null) flash = new FlashDroid(context);
		return flash;
	}

	@Override
	protected String getLightMode() {
		return Camera.Parameters.FLASH_MODE_ON;
	}

	@Override
	protected void startPreview() throws Exception {
		startPreviewOnTexture();
	}
}
