/*
 * Screen for placing the flash-stop button. A draggable MoveObject showing btn_stop_flash is added
 * to the panel layout, and the save button stores its rectangle as PREF_FORCE_STOP_POSITION and
 * closes the screen.
 */
package com.calderen.flashnotification;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class MoveButton extends Activity implements View.OnClickListener{

	RelativeLayout	layout;
	private MoveObject moveImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panel);

		// 점멸 위치 조정 판넬
		layout = (RelativeLayout) findViewById(R.id.panel_root);
		moveImg = new MoveObject(this);
		moveImg.setSelectedImage(R.drawable.btn_stop_flash);
		layout.addView(moveImg);

		// 저장버튼
		Button panel_btn_save = (Button) findViewById(R.id.panel_btn_save);
		panel_btn_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.panel_btn_save){
			SettingInfo setting = SettingInfo.getInstance(getApplicationContext());
			// Stored as the "x#y#width#height" string built by getPosition.
			setting.setInfo("PREF_FORCE_STOP_POSITION", moveImg.getPosition());
			
			finish();
		}else{
			MyException.showLog("onClick");
		}
	}
}
