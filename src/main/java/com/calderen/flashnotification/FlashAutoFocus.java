package com.calderen.flashnotification;

import android.content.Context;
import android.hardware.Camera;

/**
 * Lights the torch and runs an auto-focus, which wakes the LED on devices that need it.
 */
@SuppressWarnings("deprecation")
public class FlashAutoFocus extends FlashBase {
	private static FlashAutoFocus flash;

	private final Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
		}
	};

	private FlashAutoFocus(Context context) {
		super(context);
	}

	public static FlashAutoFocus getInstance(Context context) {
		if (flash == null) flash = new FlashAutoFocus(context);
		return flash;
	}

	@Override
	protected void startPreview() throws Exception {
		startPreviewOnTexture();
	}

	@Override
	public void flashOn() throws Exception {
		super.flashOn();
		// a focus still running makes the next autoFocus fail
		camera.cancelAutoFocus();
		camera.autoFocus(focusCallback);
	}
}
