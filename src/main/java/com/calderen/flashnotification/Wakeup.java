/*
 * Shown over the lock screen and turns the display on to name the app behind an event. The
 * PKG_NAME extra picks the app whose icon and label are shown. An empty PKG_NAME shows the
 * launcher icon with the WAKE_MSG text instead, and an unknown package shows "(unknown)". The
 * static field activity points to the most recently created instance, so other code can reach it.
 */
package com.calderen.flashnotification;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class Wakeup extends Activity
{
	public static Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wakeup);
		activity = this;

		ImageView emp_img_app_icon = (ImageView) this.findViewById(R.id.emp_img_app_icon);
		TextView emp_txt_app_name = (TextView) this.findViewById(R.id.emp_txt_app_name);
		
		String pkgName = getIntent().getStringExtra("PKG_NAME");
		String wakeMsg = getIntent().getStringExtra("WAKE_MSG");

		PackageManager packageManager = this.getPackageManager();
		ApplicationInfo ai = null;
		
		// Only an empty string takes this branch; a missing extra gives null, which goes to the
		// package lookup instead.
		if("".equals(pkgName))
		{
			emp_img_app_icon.setBackgroundResource(R.drawable.ic_launcher);
			emp_txt_app_name.setText(wakeMsg);
		}
		else
		{
			try
			{
				// A lookup failure leaves ai null, which the next check turns into the "(unknown)"
				// label.
				ai = packageManager.getApplicationInfo(pkgName, PackageManager.GET_RECEIVERS);
			}
			catch(Exception e)
			{
				// package not found: handled below.
			}
			
			if(ai != null)
			{
				emp_img_app_icon.setImageDrawable(packageManager.getApplicationIcon(ai));
				emp_txt_app_name.setText(packageManager.getApplicationLabel(ai));
			}
			else
			{
				emp_txt_app_name.setText("(unknown)");
			}
		}

		// Lets the window show above the keyguard, turn the screen on and hide the status bar.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	private int cnt = 0;

}
