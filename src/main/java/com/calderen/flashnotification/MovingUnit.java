/*
 * Turns the saved stop-button position into a Rect when constructed, then moves that Rect by each
 * finger movement, so the drawer always reads the current place.
 */
package com.calderen.flashnotification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * The stop button that MoveObject draws. It starts at the saved position "left#top#width#height"
 * and follows the finger while dragged.
 */
public class MovingUnit {
	private Bitmap image;
	private Rect rect;
	private int lastX, lastY;

	public MovingUnit(Context context, Bitmap image) {
		this.image = image;
		SettingInfo setting = SettingInfo.getInstance(context);
		setting.refreshInfo();
		// Fewer than four parts throw ArrayIndexOutOfBoundsException and a non-integer part throws
		// NumberFormatException; "10#20#50#60" gives Rect(10,20,60,80).
		String[] arrPos = setting.getForce_stop_position().split("#");
		int left = Integer.valueOf(arrPos[0]);
		int top = Integer.valueOf(arrPos[1]);
		rect = new Rect(left, top, left + Integer.valueOf(arrPos[2]), top + Integer.valueOf(arrPos[3]));
	}

	public void TouchProcess(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Only MOVE shifts the rect, so dragging from (100,100) to (130,90) moves it by (30,-10).
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			rect.offset(x - lastX, y - lastY);
		}
		lastX = x;
		lastY = y;
	}

	public Bitmap getImage() {
		return image;
	}

	public Rect getRect() {
		return rect;
	}
}
