package com.calderen.flashnotification;

import android.content.Context;

/**
 * Lights the torch with the preview running on the SurfaceView that SMSLight hands in.
 */
public class FlashSurfaceView extends FlashBase {
	private static FlashSurfaceView flash;

	private FlashSurfaceView(Context context) {
		super(context);
	}

	public static FlashSurfaceView getInstance(Context context) {
		if (flash == null) flash = new FlashSurfaceView(context);
		return flash;
	}

	@Override
	protected void startPreview() throws Exception {
		camera.setPreviewDisplay(surfaceView.getHolder());
		camera.startPreview();
	}
}
