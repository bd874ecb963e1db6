package com.calderen.flashnotification;

import android.content.Context;

/**
 * For devices that light the torch only while previewing: the preview runs on a SurfaceTexture
 * (API 11+).
 */
public class FlashSurfaceTexture extends FlashBase {
	private static FlashSurfaceTexture flash;

	private FlashSurfaceTexture(Context context) {
		super(context);
	}

	public static FlashSurfaceTexture getInstance(Context context) {
		if (flash == null) flash = new FlashSurfaceTexture(context);
		return flash;
	}

	@Override
	protected void startPreview() throws Exception {
		startPreviewOnTexture();
	}
}
