package com.calderen.flashnotification;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * The camera light that SMSLight blinks. The kinds differ only in how the LED is lit: the light
 * mode they set and what, if anything, they preview on.
 */
@SuppressWarnings("deprecation")
public abstract class FlashBase {
	protected Context mContext;
	protected Camera camera;
	protected SurfaceView surfaceView;

	protected FlashBase(Context context) {
		mContext = context;
	}

	/**
	 * Opens the camera, unless it is open already, and returns whether it can light.
	 */
	public boolean initCam() {
		try {
			if (camera == null) {
				camera = Camera.open();
				if (camera != null) startPreview();
			}
		} catch (Exception e) {
			MyException.showErrorMsg(mContext, e, false);
			camRelease();
		}
		return camera != null;
	}

	public boolean isValidate() {
		return camera != null;
	}

	public void flashOn() throws Exception {
		setFlashMode(getLightMode());
	}

	public void flashOff() throws Exception {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	public void camRelease() {
		if (camera != null) {
			try {
				camera.stopPreview();
			} finally {
				camera.release();
				camera = null;
			}
		}
	}

	public void setSurfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
	}

	/** The flash mode that lights the LED. */
	protected String getLightMode() {
		return Camera.Parameters.FLASH_MODE_TORCH;
	}

	/** Kinds that light only while previewing start the preview here. */
	protected void startPreview() throws Exception {
	}

	protected void startPreviewOnTexture() throws Exception {
		camera.setPreviewTexture(new SurfaceTexture(0));
		camera.startPreview();
	}

	protected void setFlashMode(String mode) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(mode);
		camera.setParameters(parameters);
	}
}
