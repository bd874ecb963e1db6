/*
 * Runs a timed blink of the camera flash, of coloured bars along the screen edges, or of both,
 * when an SMS, an app notification or a call arrives. Each entry point reads its settings and
 * passes them to flashStart. flashStart checks work hours, battery and call state, then
 * doActionStart picks a flash backend, takes a wake lock and schedules a repeating LightTimerTask
 * plus a one-shot StopTimerTask. Each tick toggles _lightState between 2 and 1 until the flash
 * count passes its end. stopLightBell then cancels the timers, hides the overlays, releases the
 * camera and wake lock, and may end the process or show an ad. Overlay views change only through
 * stopHandler messages, because the ticks run on Timer threads.
 */
package com.calderen.flashnotification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One shared instance holds the state of a single run; the isActive, lightTimer and flashBase
 * guards in flashStart refuse a second start while one is held.
 */
public class SMSLight 
{
	private static SMSLight smsLight;
	private Context mContext;
	private WindowManager.LayoutParams mParams;
	public WindowManager.LayoutParams mParams_1,mParams_2,mParams_3,mParams_4;
	private WindowManager mWindowManager;
	public TextView mViewLine_1,mViewLine_2,mViewLine_3,mViewLine_4;
	private TextView mPopupView;
	private SettingInfo setting;
	/**
	 * lightTimer drives the toggle ticks and stopTimer fires once; both are null when no run is
	 * going, and flashStart refuses to start while lightTimer is set.
	 */
	Timer lightTimer,stopTimer;
	private LightTimerTask lightTimerTask;
	/**
	 * Tick state: 2 means the next tick turns on, 1 means it turns off, 8 is a requested or
	 * finished stop, and 9 is a failure, after which stopLightBell ends the process unless a call
	 * is on.
	 */
	private int _lightState=0;
	/**
	 * _COLOR_BLINK of 0 means no edge bars, otherwise it is the bar colour; _COLOR_THICK is the
	 * bar thickness given to the layout params; _ONLY_SCREEN of 1 skips the camera entirely.
	 */
	public int _COLOR_BLINK=0,_COLOR_THICK=10,_ONLY_SCREEN=0;
	private final int _COLOR_BLINK_BACKGROUND = Color.argb(20, 0, 0, 0);
	private String _PKG_NAME="",_WAKE_MSG="";
	private boolean _isStop=false;
	/**
	 * _flashCount counts turn-ons in the current run, and _endCount is how many are allowed before
	 * the run stops.
	 */
	private int _flashCount=0, _endCount=0;
	/**
	 * Set only by appFlashStart and read by showFullAD to choose the app ad rule over the SMS
	 * rule.
	 */
	private boolean _APP_FLASH_START=false;
	private FlashBase flashBase;
	private SurfaceView sSurfaceView = null;
	public boolean isActive=false;
	/**
	 * Static call flags set from outside; a set isCall blocks new starts and keeps stopLightBell
	 * from ending the process or showing an ad.
	 */
	private static boolean isCall=false;
	private static int callState=0;
	private int _speed_time=1;
	private float _duration_time=1;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private boolean isExit=false;
	
	/**
	 * Message codes for stopHandler, each naming one overlay step to run on the handler's thread.
	 */
	private final int CHANGE_COLOR_ON=1,CHANGE_COLOR_OFF=2,FORCE_STOP_HIDE=3,FORCE_STOP_SHOW=4,
			BLINK_SCREEN_HIDE=5,BLINK_SCREEN_SHOW=6;
	
	private SMSLight(Context context) {
		mContext = context;
		setting = SettingInfo.getInstance(mContext);
	}
	
    /**
     * Later calls return the first instance and keep the first caller's context.
     */
    public static SMSLight getInstance(Context context) {
        if (smsLight == null) {
        	smsLight = new SMSLight(context);
        }
        return smsLight;
    }
    
	@SuppressLint("NewApi")
	private void addSurfaceView()
	{
		if(sSurfaceView==null)
		{
			sSurfaceView=new SurfaceView(mContext);
			WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
		            1, 1, 0, 0,
		            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
		            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
		            PixelFormat.TRANSPARENT
		        	);
			localLayoutParams.gravity=8;
			WindowManager localWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			 try {
		        	localWindowManager.addView(sSurfaceView, localLayoutParams);
		        } catch (Exception e) {
		        	MyException.showErrorMsg(mContext,e,false);
		        }
		}
	}
	
	private void removeSurfaceView()
	{
		// The field is cleared only when removeView succeeds.
		if(sSurfaceView!=null)
		{
			try
			{
				WindowManager localWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
				localWindowManager.removeView(sSurfaceView);
				sSurfaceView=null;
			}
			catch(Exception e)
			{
				MyException.showErrorMsg(mContext,e,false);
			}
		}
	}
    
    /**
     * Picks the flash backend from the flash type setting and returns what initCam reports. Types
     * 1 to 5 each choose a backend and any other value falls back to the default. Type 2 below
     * Honeycomb returns false before a backend is chosen, and any exception also yields false,
     * which doActionStart answers with stopLightBell.
     */
    public boolean initLight()
    {
    	boolean result = false;
    	try
    	{
    		int type=setting.getInt_flash_type();
    		switch(type)
    		{
	    		case 1:
	    			flashBase=FlashDefault.getInstance(mContext);
	    			break;
	    		case 2:
	    			if(Constant.ANDROID_VERSION>=Build.VERSION_CODES.HONEYCOMB)
	    				flashBase=FlashSurfaceTexture.getInstance(mContext);
	    			else return result;
	    			break;
	    		case 3:
		    		flashBase=FlashSurfaceView.getInstance(mContext);
		    		addSurfaceView();
		    		flashBase.setSurfaceView(sSurfaceView);
		    		break;
	    		case 4:
	    			flashBase=FlashAutoFocus.getInstance(mContext);
	    			break;
	    		case 5:
	    			flashBase=FlashDroid.getInstance(mContext);
	    			break;
	    		default:
	    			flashBase=FlashDefault.getInstance(mContext);
	    			break;
    		}
    		result=flashBase.initCam();
    	}
    	catch(Exception e)
    	{
    		result = false;
    		MyException.showErrorMsg(mContext,e,false);
    	}
    	return result;
    }
    
    public synchronized void lightOnOff() throws Exception
	{
    	if(_isStop) return;
    	// A missing or invalid backend sets state 9, so the next tick calls stopLightBell, which
    	// then ends the process unless a call is on.
    	if(flashBase==null || flashBase.isValidate()==false)
    	{
    		_lightState=9;
    		return;
    	}
    	// Each turn-on counts one flash: with _endCount 6, turn-ons 1 to 6 light the flash and the
    	// seventh attempt stops the run, on the thirteenth tick.
    	if(_lightState==2)
		{
    		_lightState=1;
    		_flashCount++;
    		if(_flashCount>_endCount) stopLightBell();
    		else
    		{
    			flashBase.flashOn();
		    	// The colour change is queued, not applied here, because this runs on a Timer
		    	// thread.
		    	if(_COLOR_BLINK!=0)	stopHandler.sendEmptyMessage(CHANGE_COLOR_ON);
    		}
		}
    	else if(_lightState==1)
		{
    		_lightState=2;
    		flashBase.flashOff();
			if(_COLOR_BLINK!=0) stopHandler.sendEmptyMessage(CHANGE_COLOR_OFF);
		}
    	else stopLightBell();
	}
    
    /**
     * Same state machine and flash count as lightOnOff but without the camera, used when
     * _ONLY_SCREEN is 1; with _COLOR_BLINK 0 it only counts ticks until the end.
     */
    public synchronized void screenOnOff() throws Exception
	{
    	if(_isStop) return;
    	if(_lightState==2)
		{
    		_lightState=1;
    		_flashCount++;
    		if(_flashCount>_endCount) stopLightBell();
    		else
    		{
		    	if(_COLOR_BLINK!=0)	stopHandler.sendEmptyMessage(CHANGE_COLOR_ON);
    		}
		}
    	else if(_lightState==1)
		{
    		_lightState=2;
			if(_COLOR_BLINK!=0) stopHandler.sendEmptyMessage(CHANGE_COLOR_OFF);
		}
    	else stopLightBell();
	}
    
    /**
     * Starts a run with the global speed and duration and stores wakeMsg, which flashStart uses to
     * decide whether to open Wakeup. With the screen-off-only option it does nothing while the
     * screen is on; a failure in that check stops any run and still goes on to flashStart.
     */
    public void lightBellStart(String wakeMsg) throws Exception
   	{
   		if(isActive) return;
   		setting.refreshInfo();
   		try{if(setting.getPower_screen_off()){if(powerManager==null) powerManager=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
   		if(powerManager.isScreenOn()){ return;}}}catch(Exception e){MyException.showErrorMsg(mContext,e,false);stopLightBell();}
   		int int_flash_sms_speed_time = setting.getInt_flash_sms_speed_time();
   		float int_flash_duration_time = setting.getInt_flash_duration_time();
   		this._WAKE_MSG=wakeMsg;
   		flashStart(int_flash_sms_speed_time,int_flash_duration_time,true);	
   	}
    
    /**
     * Acts only when the notification option is on. Copies the app's colour, package, bar
     * thickness and screen-only flag into fields read later by doActionStart, showBlinkScreen and
     * Wakeup. A speed or duration of 0 is replaced by the global setting.
     */
    public void appFlashStart(AppInfoVO appInfo) throws Exception
	{
		if(isActive) return;
		setting.refreshInfo();
		if(setting.getPower_notification()){
		try{if(setting.getPower_screen_off()){if(powerManager==null) powerManager=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		if(powerManager.isScreenOn()){ return;}}}catch(Exception e){MyException.showErrorMsg(mContext,e,false);}
		int int_flash_sms_speed_time = appInfo.getSpeed();
		float int_flash_duration_time = appInfo.getDuration();
		this._COLOR_BLINK = appInfo.getColor();
		this._PKG_NAME = appInfo.getPackageName();
		this._COLOR_THICK=appInfo.getThick();
		this._ONLY_SCREEN=appInfo.getOnlyScreen();
		if(int_flash_sms_speed_time==0) int_flash_sms_speed_time=setting.getInt_flash_sms_speed_time();
		if(int_flash_duration_time==0) int_flash_duration_time=setting.getInt_flash_duration_time();
		this._APP_FLASH_START=true;
		flashStart(int_flash_sms_speed_time,int_flash_duration_time,true);
		// A start that flashStart turned away (work hours, battery, a call) leaves none of this
		// app's settings to the next SMS or call run.
		if(!isActive){_COLOR_BLINK=0;_PKG_NAME="";_ONLY_SCREEN=0;_APP_FLASH_START=false;}
		}
	}
    
    public void callFlashStart(int int_flash_speed_time) throws Exception
	{
		if(isActive) return;
		setting.refreshInfo();
		if(setting.getPower_use_only_vib())
		{
			AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			int ringMode = audioManager.getRingerMode();
			// With the vibrate-only option, the flash is skipped when ring volume is nonzero and
			// the ringer is neither silent nor vibrate.
			if( (currentVolume!=0) && (ringMode!=AudioManager.RINGER_MODE_VIBRATE) && (ringMode!=AudioManager.RINGER_MODE_SILENT) )
			{ return;}
		}
		this._WAKE_MSG="CALL";
		flashStart(int_flash_speed_time,40,true);
	}
   
    /**
     * Refuses while a run is active, a timer or backend is still held, or a call is on; the
     * work-hour and battery checks run only when timeCheck is true and may show toasts.
     */
    public void flashStart(int speed_time, float duration_time,boolean timeCheck) throws Exception
	{
		if(timeCheck && (timeCheck()==false || batteryCheck()==false)) return;
		if(isActive) return;
		if(lightTimer!=null) return;
		if(flashBase!=null) return;
		if(isCalling()) return;
		this._speed_time=speed_time;
		this._duration_time=duration_time;
		// CALL and SMS runs, and runs with no colour and no message, start at once; any other run
		// first opens Wakeup when the screen is off, passing the package and message.
		if("CALL".equals(_WAKE_MSG) || "SMS".equals(_WAKE_MSG)) {doActionStart();}
		else if(this._COLOR_BLINK==0 && "".equals(_WAKE_MSG)){doActionStart();}
		else
		{
			if(powerManager==null) powerManager=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			if(powerManager.isScreenOn()==false){
			Intent popupIntent = new Intent(mContext, Wakeup.class);
			popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			popupIntent.putExtra("PKG_NAME", _PKG_NAME);
			popupIntent.putExtra("WAKE_MSG", _WAKE_MSG);
			mContext.startActivity(popupIntent);
			}
			doActionStart();
		}
	}
    
    public void doActionStart() throws Exception
    {
    	
		// Screen-only runs skip the camera; a failed camera start ends the run before any timer
		// exists.
		if(_ONLY_SCREEN!=1 && initLight()==false){
			stopLightBell();
			return;
		}
		try
		{
			// The partial wake lock is taken only while the screen is off, keeping the CPU
			// ticking; stopLightBell releases it.
			if(powerManager==null) powerManager=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			if(powerManager.isScreenOn()==false){
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fls");
				wakeLock.acquire();
			}
		}
		catch(Exception e)
		{
        	MyException.showErrorMsg(mContext,e,false);
        }
		isActive=true;
		// StopTimerTask ends the run after the delay below even if the flash count has not reached
		// its end.
		stopTimer = new Timer();
		StopTimerTask stop = new StopTimerTask();
		stopTimer.schedule(stop, 60000);///60초
		if(_COLOR_BLINK != 0)
		{
			// Queued before any CHANGE_COLOR message, so the handler builds the bars before it
			// first recolours them.
			stopHandler.sendEmptyMessage(BLINK_SCREEN_SHOW);
		}
		// The STOP button is shown when the force stop setting is false.
		if(setting.getPower_force_stop()==false){
			stopHandler.sendEmptyMessage(FORCE_STOP_SHOW);
		}
		// _isStop stays true from the previous stopLightBell until this reset.
		_isStop=false;
		_lightState=2;
		_flashCount=0;
		// Speed 3 and duration 2 give _endCount 6 and a period of 500/3 = 166 ms in integer
		// division; 6 on-off pairs take 12 ticks, about 2 seconds, so duration is roughly in
		// seconds and a call run of 40 ends near 40 seconds.
		_endCount=(int)Math.ceil(_speed_time*_duration_time);
		lightTimer = new Timer();
		lightTimerTask = new LightTimerTask();
		int ratio = (int)(500/_speed_time*1f);
		// Below one second the period shrinks as well: speed 2 and duration 0.5 give 250 * 0.5 =
		// 125 ms and _endCount 1.
		if(_duration_time<1) ratio = (int)(500/_speed_time*1f*_duration_time);
		lightTimer.schedule(lightTimerTask, ratio, ratio);	
    }
	
	public void refreshInfo()
    {
    	setting.refreshInfo();
    }
	
	/**
	 * Returns whether the current time lies within the work hours, compared as HHmm integers, so
	 * 09:30 becomes 930.
	 */
	public boolean timeCheck()
	{
		boolean isStart=true;
		try
		{
			String TIME_START=setting.getWork_time_start().replaceAll(":", "");
			String TIME_END=setting.getWork_time_end().replaceAll(":", "");
			SimpleDateFormat dateFormat = new SimpleDateFormat ( "HHmm");
			Calendar cal = Calendar.getInstance();
			String hhmm = dateFormat.format(cal.getTime());
			int intTimeStart = Integer.valueOf(TIME_START);
			int intTimeEnd = Integer.valueOf(TIME_END);
			int intHhmm = Integer.valueOf(hhmm);
			// Same-day window, bounds inclusive: start 0900 and end 1800 allow 900 through 1800.
			if(intTimeStart<intTimeEnd)
			{
				if(intTimeStart<=intHhmm && intHhmm<=intTimeEnd) isStart=true;
				else isStart=false;
			}
			else
			{
				if(intTimeEnd<intHhmm && intHhmm<intTimeStart) isStart=false;
				else isStart=true;
			}
		}
		catch(Exception e){isStart=true;stopLightBell();}
		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat ( "yyyyMMdd");
			Calendar cal = Calendar.getInstance();
			String yyyyMMdd = dateFormat.format(cal.getTime());
			// The blocked toast shows at most once per day, with the date kept in
			// work_time_notice.
			if(isStart==false)
			{
				if(yyyyMMdd.equals(setting.getWork_time_notice())==false){
					setting.setInfo("work_time_notice", yyyyMMdd);
			    	MyException.showToastMsg(mContext,R.string.psc_msg_5);
				}
			}
		}
		catch(Exception e){ MyException.showErrorMsg(mContext,e,false);stopLightBell();}
		return isStart;
	}
	
	/**
	 * Reads the sticky battery intent without a receiver. A run is allowed when the saver is OFF
	 * or the level is strictly above the threshold: with 20% a level of 20 is refused with a toast
	 * and 21 is allowed. A missing level reads -1 and is refused, while a parse or other exception
	 * allows the run.
	 */
	public boolean batteryCheck()
	{
		boolean isStart=true;
		try
		{
			Intent batteryStatus = mContext.getApplicationContext().registerReceiver(null,
				    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int BATTERY_LEVEL=batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);	
			if("OFF".equals(setting.getBattery_saver())) isStart=true;
			else {
				int intBat= Integer.valueOf(setting.getBattery_saver().replaceAll("%", ""));
				if(intBat<BATTERY_LEVEL) isStart=true;
				else {isStart=false;MyException.showToastMsg(mContext,R.string.psc_msg_8);}
			}

		}
		catch(Exception e){ MyException.showErrorMsg(mContext,e,false);isStart=true;}
		return isStart;
	}
	
	/**
	 * Ends a run and may be called more than once, from ticks, the one-shot timer, the handler or
	 * failures. Each step has its own try so one failure does not skip the rest, and a failure in
	 * the early steps sets state 9.
	 */
	public synchronized void stopLightBell()
	{
		_isStop=true;
		try
		{
			if(lightTimer!=null)
			{
				lightTimerTask.cancel();
				lightTimerTask=null;
				lightTimer.cancel();
				lightTimer.purge();
				lightTimer=null;
			}
			if(stopTimer!=null)
			{
				stopTimer.cancel();
				stopTimer.purge();
				stopTimer=null;
			}
		}
		catch(Exception e){ _lightState=9;MyException.showErrorMsg(mContext,e,false);}
		try
		{
			// Whether to hide the bars is read before the finally below resets _COLOR_BLINK to 0.
			if(_COLOR_BLINK != 0)
				stopHandler.sendEmptyMessage(BLINK_SCREEN_HIDE);
		}
		catch(Exception e){_lightState=9;MyException.showErrorMsg(mContext,e,false);}
		finally
		{
			_COLOR_BLINK = 0;
			_PKG_NAME="";
			_ONLY_SCREEN=0;
		}
		try
		{
			stopHandler.sendEmptyMessage(FORCE_STOP_HIDE);
		}
		catch(Exception e){_lightState=9;MyException.showErrorMsg(mContext,e,false);}
		try
		{
			if(flashBase!=null) flashBase.camRelease();
		}
		catch(Exception e){_lightState=9;MyException.showToastMsg(mContext,"Fail of flash release");}
		finally
		{
			this.removeSurfaceView();
			flashBase=null;
			isActive=false;
		}
		try
		{
			if(Wakeup.activity!=null) Wakeup.activity.finish();
		}
		catch(Exception e){ MyException.showErrorMsg(mContext,e,false);}
		try
		{
			if(wakeLock!=null)
			{
				wakeLock.release();
				wakeLock=null;
			}
		}
		catch(Exception e){ MyException.showErrorMsg(mContext,e,false);}
		// During a call nothing more happens; with the exit flag or state 9 the process is ended;
		// otherwise the state becomes 8 and an ad may follow.
		if(isCalling()) {}
		else if(getIsExit() || _lightState==9) android.os.Process.killProcess(android.os.Process.myPid());
		else
		{
			_lightState=8;
			showFullAD();
		}
		// Cleared only after showFullAD, which reads it to pick the SMS ad rule.
		_WAKE_MSG="";
	}
	
	public void setIsExit(boolean isExit)
	{
		this.isExit=isExit;
	}
	
	private boolean getIsExit()
	{
		return this.isExit;
	}
	
	private boolean isCalling()
	{
		return this.isCall;
	}
	
	public void setIsCalling(boolean isCall)
	{
		this.isCall=isCall;
	}
	
	private int getCallState()
	{
		return this.callState;
	}
	
	public void setCallState(int callState)
	{
		this.callState=callState;
	}
	
	/**
	 * The argument is not read; any call sets state 8, so the next tick ends the run.
	 */
	public void setForceStop(boolean isForceStop)
	{
		_lightState=8;
	}
	
	/**
	 * Adds the STOP overlay at the stored position, left#top#width#height from the top-left
	 * corner; any other part count returns without adding it. The params are kept until
	 * hideForceStop, and a touch sets state 8 through mViewTouchListener.
	 */
	public void showForceStop() throws Exception
    {
		if (mPopupView == null)
		{
			mPopupView=new TextView(mContext);
			mPopupView.setBackgroundResource(R.drawable.btn_stop_flash);
			mPopupView.setText("STOP");
			mPopupView.setTextColor(Color.WHITE);
			mPopupView.setGravity(Gravity.CENTER);
			mPopupView.setOnTouchListener(mViewTouchListener);
		}
	    if (mParams == null)
	    {
	    	String[] arrPos=setting.getForce_stop_position().split("#");
	    	if(arrPos.length!=4) return;
	    	int left=Integer.valueOf(arrPos[0]);
	    	int top=Integer.valueOf(arrPos[1]);
	    	int width=Integer.valueOf(arrPos[2]);
	    	int height=Integer.valueOf(arrPos[3]);
	        mParams = new WindowManager.LayoutParams(
	        								width,
	        								height,
	        								left,
	        								top,
	        								WindowManager.LayoutParams.TYPE_PHONE,
	        								WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
	        								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	        								PixelFormat.TRANSLUCENT
	        								);
	        mParams.gravity = Gravity.TOP | Gravity.LEFT;
	    }
	    if(mWindowManager==null) mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    mWindowManager.addView(mPopupView, mParams);
    }
	
	private void hideForceStop() throws Exception
    {
		if (mWindowManager != null && mPopupView != null)
		{
			// Cleared even when removeView throws because the view was never added, so the stop
			// that this failure causes does not fail and stop again without end.
			try
			{
				mWindowManager.removeView(mPopupView);
			}
			finally
			{
				mPopupView = null;
				mParams=null;
			}
		}
    }
	
	/**
	 * Adds four bars along the top, bottom, left and right edges, each _COLOR_THICK thick. The
	 * params are built once per show and cleared on hide, so a new thickness from appFlashStart
	 * takes effect on the next run.
	 */
	public void showBlinkScreen() throws Exception
    {
		if (mViewLine_1 == null)
		{
			mViewLine_1 = new TextView(mContext);
			mViewLine_2 = new TextView(mContext);
			mViewLine_3 = new TextView(mContext);
			mViewLine_4 = new TextView(mContext);
		}
	    if (mParams_1 == null)
	    {
	        mParams_1 = new WindowManager.LayoutParams(
	        								WindowManager.LayoutParams.MATCH_PARENT,//폭
	        								_COLOR_THICK,//높이
	        								WindowManager.LayoutParams.TYPE_PHONE,
	        								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	        								PixelFormat.TRANSLUCENT
	        								);
	        mParams_1.gravity=Gravity.TOP;
	        
	        mParams_2 = new WindowManager.LayoutParams(
	        								WindowManager.LayoutParams.MATCH_PARENT,//폭
	        								_COLOR_THICK,//높이
	        								WindowManager.LayoutParams.TYPE_PHONE,
	        								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	        								PixelFormat.TRANSLUCENT
	        								);
	        mParams_2.gravity=Gravity.BOTTOM;
	        
	        mParams_3 = new WindowManager.LayoutParams(
	        								_COLOR_THICK,//폭
	        								WindowManager.LayoutParams.MATCH_PARENT,//높이
	        								WindowManager.LayoutParams.TYPE_PHONE,
	        								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	        								PixelFormat.TRANSLUCENT
	        								);
	        
	        mParams_3.gravity=Gravity.LEFT;
	        
	        mParams_4 = new WindowManager.LayoutParams(
					_COLOR_THICK,//폭
					WindowManager.LayoutParams.MATCH_PARENT,//높이
					WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT
					);
	        
	        mParams_4.gravity=Gravity.RIGHT;
	    }
	    if(mWindowManager==null) mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    mWindowManager.addView(mViewLine_1, mParams_1);
	    mWindowManager.addView(mViewLine_2, mParams_2);
	    mWindowManager.addView(mViewLine_3, mParams_3);
	    mWindowManager.addView(mViewLine_4, mParams_4);
    }
	
	private void hideBlinkScreen() throws Exception
    {
		// All four views and params are cleared together, so the next show rebuilds them.
		if (mWindowManager != null && mViewLine_1 != null)
		{
			mWindowManager.removeView(mViewLine_1);
			mWindowManager.removeView(mViewLine_2);
			mWindowManager.removeView(mViewLine_3);
			mWindowManager.removeView(mViewLine_4);
			mViewLine_1 = null;
			mViewLine_2 = null;
			mViewLine_3 = null;
			mViewLine_4=null;
			mParams_1=null;
			mParams_2=null;
			mParams_3=null;
			mParams_4=null;
		}
    }
	
	/**
	 * Created on the thread that builds the instance, whose Looper then runs every overlay change
	 * while Timer threads only post codes; any failure here ends the run.
	 */
	Handler stopHandler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
        	try{
        	// The message number picks the view step.
        	switch(msg.what)
        	{
        	case CHANGE_COLOR_ON:
        		changeColor(CHANGE_COLOR_ON);
        		break;
        	case CHANGE_COLOR_OFF:
        		changeColor(CHANGE_COLOR_OFF);
        		break;
        	case FORCE_STOP_HIDE:
        		hideForceStop();
        		break;
            case FORCE_STOP_SHOW:
            	showForceStop();
     		    break;
            case BLINK_SCREEN_HIDE:
            	hideBlinkScreen();
        		break;
            case BLINK_SCREEN_SHOW:
            	showBlinkScreen();
        	    break;
        	 }
        	}
        	catch (Exception e) {MyException.showErrorMsg(mContext,e,false);stopLightBell();}
            
        	super.handleMessage(msg);
        }
    };
    
    
    /**
     * Sets one colour on all four bars, relying on BLINK_SCREEN_SHOW having been handled first.
     */
    public void changeColor(int state)
	{
		int color=_COLOR_BLINK;
		// Any value other than CHANGE_COLOR_ON paints the bars a faint black (alpha 20 of 255)
		// instead of the blink colour.
		if(state!=CHANGE_COLOR_ON) color=_COLOR_BLINK_BACKGROUND;
		mViewLine_1.setBackgroundColor(color);
		mViewLine_2.setBackgroundColor(color);
		mViewLine_3.setBackgroundColor(color);
		mViewLine_4.setBackgroundColor(color);
	}
    
    /**
     * Returning false leaves the touch unconsumed; the state change alone stops the run at the
     * next tick.
     */
    private View.OnTouchListener mViewTouchListener = new View.OnTouchListener()
    {
		public boolean onTouch(View v, MotionEvent event) 
		{
			_lightState=8;
			return false;
		}
	};
    
    class LightTimerTask extends TimerTask 
    {
        public void run() 
        {
        	// Any exception sets state 9 before stopping, which ends the process unless a call is
        	// on.
        	try
        	{
        		// An answered call (off hook) ends the run on the next tick.
        		if(getCallState()==TelephonyManager.CALL_STATE_OFFHOOK){
        			stopLightBell();
        		}
        		else if(_lightState==1 || _lightState==2) 
        		{
        			if(_ONLY_SCREEN==1) screenOnOff();
        			else lightOnOff();
        		}
        		else {stopLightBell();}
        	}
        	catch(Exception e){ _lightState=9;stopLightBell();}
        }
    }
    
    
    /**
     * Fires once, after the delay set in doActionStart.
     */
    class StopTimerTask extends TimerTask
    {
        public void run() 
        {
        	stopLightBell();   	
        }
    }
    
	/**
	 * Picks an ad chance by run type: app runs and SMS runs each have their own rule, and call
	 * runs get none. Each daily count is stored as yyyyMMdd_count, and a new day restarts it at 1.
	 */
	private void showFullAD()
	{
		try
		{
			Random generator = new Random();
			int rndNum = generator.nextInt(100); ///0~99
			if(_APP_FLASH_START)
			{
				// rndNum from 0 to 99 must be at most the app count plus 10, so with 3 apps 14 of
				// 100 values pass; below Jelly Bean MR2 the count is taken as 2.
				if(rndNum<=(((Constant.ANDROID_VERSION>=Build.VERSION_CODES.JELLY_BEAN_MR2)?NotificationService.getAppSize():2)+10))
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat ( "yyyyMMdd");
					Calendar cal = Calendar.getInstance();
					String yyyyMMdd = dateFormat.format(cal.getTime());
					String ad_count_per_day=setting.getAd_count_per_day();
					String[] ad_count_arrs=ad_count_per_day.split("_");
					String ad_count_date=ad_count_arrs[0];
					int ad_count=Integer.valueOf(ad_count_arrs[1]);
					if(yyyyMMdd.equals(ad_count_date))
					{
						int adCount = 0;
						int appList = setting.getAppList().size();
						// Daily cap from the saved app list: 1 to 4 apps give 2, 7 apps give 5,
						// and an empty list leaves 0, so no ad.
						if(appList>=1 && appList<=4) adCount = 2;
						else if(appList>=5) adCount = appList - 2;
						if(ad_count>=adCount) return;
						setting.setInfo("PREF_AD_COUNT_PER_DAY", yyyyMMdd+"_"+(ad_count+1));
					}
					else
					{
						setting.setInfo("PREF_AD_COUNT_PER_DAY", yyyyMMdd+"_1");
					}
					Intent popupIntent = new Intent(mContext, ActivityAds.class);
					popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(popupIntent);
				}
			}
			else if("SMS".equals(_WAKE_MSG))
			{
				// 11 of 100 values pass, with at most 2 SMS ads a day.
				if(rndNum<=10)
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat ( "yyyyMMdd");
					Calendar cal = Calendar.getInstance();
					String yyyyMMdd = dateFormat.format(cal.getTime());
					String ad_count_per_day=setting.getAd_count_per_day2();
					String[] ad_count_arrs=ad_count_per_day.split("_");
					String ad_count_date=ad_count_arrs[0];
					int ad_count=Integer.valueOf(ad_count_arrs[1]);
					if(yyyyMMdd.equals(ad_count_date))
					{
						if(ad_count>=2) return;
						setting.setInfo("PREF_AD_COUNT_PER_DAY2", yyyyMMdd+"_"+(ad_count+1));
					}
					else
					{
						setting.setInfo("PREF_AD_COUNT_PER_DAY2", yyyyMMdd+"_1");
					}
					Intent popupIntent = new Intent(mContext, ActivityAds.class);
					popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(popupIntent);
				}
			}
		}
		catch(Exception e){ MyException.showErrorMsg(mContext,e,false);}
		// Cleared on every path, the daily cap's early return too, so that the next run's type
		// decides its ad.
		finally{_APP_FLASH_START=false;}
	}
	
	/**
	 * Opens the ad screen with no chance or daily cap and clears the app flag.
	 */
	private void testAD()
	{
		try
		{
			Intent popupIntent = new Intent(mContext, ActivityAds.class);
			popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(popupIntent);
		}
		catch(Exception e){ MyException.showErrorMsg(mContext,e,false);}
		_APP_FLASH_START=false;
	}
}
