/*
 * A view that draws one bitmap at the rectangle held by a MovingUnit, passes every touch event to
 * it, and then redraws. setSelectedImage must be called before the view is drawn or touched,
 * because MU is only created there.
 */
package com.calderen.flashnotification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class MoveObject extends View {

	private Context context;
	private MovingUnit MU;
	int Width;
	int Height;
	int X;
	int Y;

	public MoveObject(Context context) {
		super(context);
		this.context = context;
	}

	public void setSelectedImage(int res) {
		Bitmap Image = BitmapFactory.decodeResource(getResources(), res);
		MU = new MovingUnit(context, Image);
		invalidate();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MU.TouchProcess(event);
		invalidate();
		// Returning true claims the whole gesture, so move events keep arriving.
		return (true);
	}

	@Override
	public void draw(Canvas canvas){
		canvas.drawBitmap(MU.getImage(),null,MU.getRect(),null);
		super.draw(canvas);
	}

	/**
	 * 해당 개체의 위치 정보를리턴한다.
	 * position = START_X + "#" + START_Y + "#" + WIDTH + "#" + HEIGHT
	 * @return
	 */
	public String getPosition(){ 
		// For example, left 10, top 20, right 110 and bottom 70 give "10#20#100#50".
		Rect rect = this.MU.getRect();
		int startX = rect.left;
		int startY = rect.top;
		int width = rect.right - startX;
		int height = rect.bottom - startY;

		String position = String.valueOf(startX) + "#" + String.valueOf(startY) + "#" + String.valueOf(width) + "#" + String.valueOf(height);

		return position;
	}
}
