/*
 * Shows an empty screen and sets the system screen-off timeout to one second, so the display turns
 * off shortly afterwards. The previous timeout is saved first and written back in onDestroy. Both
 * a tap and the activity leaving the foreground finish it, so the restore always runs through
 * onDestroy.
 */
package com.calderen.flashnotification;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

public class Sleep extends Activity 
{
	private boolean isClick = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		
		findViewById(R.id.body).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				isClick = true;
				finish();
			}
		});
		
		setScreenTimeoutOff();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// When the screen goes off or the user leaves, finishing here makes onDestroy restore the
		// saved timeout instead of leaving the one-second value in place.
		if(!isClick)
		{
			finish();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		restoreScreenTimeout();
		
		super.onDestroy();
	}
	
	/**
	 * Fallback of 60000 ms, used when the current timeout cannot be read.
	 */
	private int mPrevTimeout = 60000;
	
	private void restoreScreenTimeout()
	{
		ContentResolver cr = getContentResolver();
		
		Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, mPrevTimeout);
	}
	
	private void setScreenTimeoutOff()
	{
		ContentResolver cr = getContentResolver();
		
		try
		{
			mPrevTimeout = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT);
		}
		catch(Exception e)
		{
			mPrevTimeout = 60000;
		}
		
		// let the screen turn off after one second.
		Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 1000);
	}
}
