package com.calderen.flashnotification;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Lights the torch with the preview running on the SurfaceView that SMSLight hands in. Android
 * creates the view's surface on the next layout pass, so the preview starts once it exists.
 */
public class FlashSurfaceView extends FlashBase implements SurfaceHolder.Callback {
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
		SurfaceHolder holder = surfaceView.getHolder();
		Surface surface = holder.getSurface();
		if (surface != null && surface.isValid()) surfaceCreated(holder);
		else holder.addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// the flash may have ended before the surface came
		if (camera == null) return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			MyException.showErrorMsg(mContext, e, false);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
