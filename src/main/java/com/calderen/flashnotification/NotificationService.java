/*
 * Listens for posted and removed notifications and triggers flashes for apps in a static
 * allow-list keyed by package name. The list and settings are loaded in onBind and onRebind; until
 * then the lookup on the null map throws, is caught, and the notification is ignored. A matching
 * post publishes the app through Constant.APP_INFO_VO and schedules a flash alarm carrying a
 * REBOOT flag. If repeating is on, it also schedules a repeating alarm and an end alarm, and
 * removing that app's notification cancels both. boolActive tracks binding for isActive.
 */
package com.calderen.flashnotification;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("NewApi")
public class NotificationService extends NotificationListenerService{
	// SYSTEM
	private static boolean boolReboot	= false;
	private static boolean boolActive	= false;
	/**
	 * Static so addApp, removeApp and getAppSize work from outside the service; addApp and
	 * removeApp do nothing until the map has been loaded.
	 */
	private static HashMap<String, AppInfoVO> _ACCEPT_APP;

	AppInfoVO appInfo;
	private SettingInfo setting;
	int count=0; // 알림 처리 횟수. 15회를 넘으면 REBOOT 플래그를 세운다.
	
	/**
	 * 알림을 처리할 앱을 추가한다.
	 * @param appInfo
	 */
	public static void addApp(AppInfoVO appInfo){
		if(_ACCEPT_APP != null){
			_ACCEPT_APP.put(appInfo.getPackageName(), appInfo);
		}
	}
	public static void removeApp(String packageName){
		if(_ACCEPT_APP != null){
			_ACCEPT_APP.remove(packageName);
		}
	}
	
	
	// 서비스가 바인드되어 있는지 여부
	public static boolean isActive(){
		return boolActive;
	}
	
	public static void doReboot(){
		boolReboot	= true;
	}
	
	public static int getAppSize(){
		return _ACCEPT_APP == null?0 : _ACCEPT_APP.size();
	}
	
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String pkgNM	= "";
		appInfo = null;
		try{
			pkgNM = sbn.getPackageName();
			appInfo = _ACCEPT_APP.get(pkgNM);
		}catch(Exception e){
			MyException.showLog("err " + e.toString());
		}
		
		
		// 설정된 패키지 명과 수신된 패키지명이 일치하는지 한번 더 비교한다.
		if(appInfo != null && pkgNM.equals(appInfo.getPackageName())){
			try{
				//broadcast receiver 에 전달할 Bundle 담아 무조건 플래시를 처리 하도록 한다.
				Constant.APP_INFO_VO = appInfo;
				
				Bundle bundle	= new Bundle();
				// count++ compares before incrementing, so the flag turns true from the 17th
				// matching notification on (count 16), or at once if doReboot has set boolReboot.
				bundle.putBoolean("REBOOT", boolReboot || (count++>15));
				// Uses key alarm.flash.noti with id 1, distinct from the repeat ids 13 and 23 that
				// onNotificationRemoved cancels.
				AlarmUtil.insertAlarmOnce(getApplicationContext(), "alarm.flash.noti", 1, 0, bundle);
				
				if(setting.getPower_repeat_noti()){
					repeatNoti();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 반복 설정에 따라 최대 횟수 반복 알람 실행
	 */
	private void repeatNoti(){	
		try{
			int int_flash_missed_call_repeat= setting.getInt_flash_missed_call_repeat();
			int int_flash_max_repeat_time	= setting.getInt_flash_max_repeat_time();

			Constant.REPEAT_APP_INFO_VO		= appInfo;
			Calendar cal 					= Calendar.getInstance();
			
			cal.add(Calendar.SECOND, 30);
			// The first repeat is 30 seconds from now and then every repeat setting in minutes;
			// the end alarm fires the max repeat time in minutes after that first repeat.
			AlarmUtil.insertAlarmRepeat(getApplicationContext(), "alarm.repeat.noti", 13, cal.getTimeInMillis(), (1000*60)*int_flash_missed_call_repeat);

			cal.add(Calendar.MINUTE, int_flash_max_repeat_time);
			AlarmUtil.insertAlarmOnce(getApplicationContext(), "alarm.repeat.max.noti", 23, cal.getTimeInMillis(), null);
		}catch(Exception e){
			// Logged without a toast.
			MyException.showErrorMsg(getApplicationContext(), e,false);
		}
	}
	
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		String pkgNM	= "";
		appInfo = null;
		try{
			pkgNM = sbn.getPackageName();
			appInfo = _ACCEPT_APP.get(pkgNM);
		}catch(Exception e){
			MyException.showLog("err " + e.toString());
		}
		
		
		// 설정된 패키지 명과 수신된 패키지명이 일치하는지 한번 더 비교한다.
		if(appInfo != null && pkgNM.equals(appInfo.getPackageName())){
			try{
				// 반복 알람 삭제
				AlarmUtil.deleteAlarm(getApplicationContext(), "alarm.repeat.noti", 13);
				AlarmUtil.deleteAlarm(getApplicationContext(), "alarm.repeat.max.noti", 23);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Set before loading, so isActive reports true as soon as the system binds.
		boolActive	= true;
		
		// 설정값을 불러온다.
		setting = SettingInfo.getInstance(this);
		setting.refreshInfo();		
		
		makeAppList();
		
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	@Override
	public void onRebind(Intent intent) {
		boolActive	= true;
		setting = SettingInfo.getInstance(this);
		setting.refreshInfo();
		makeAppList();
		super.onRebind(intent);
	}
	
	/**
	 * 알림을 처리할 앱 목록을 설정에서 다시 읽어 들인다.
	 */
	private void makeAppList(){
		// The old map is emptied and replaced by whatever setting.getAppList returns, so changes
		// made in settings take effect on the next bind or rebind.
		if(_ACCEPT_APP != null){
			_ACCEPT_APP.clear();
			_ACCEPT_APP = null;					
		}
		_ACCEPT_APP = setting.getAppList();

	}
	
	@Override
	public void onDestroy() {
		boolActive	= false;
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// The value returned by super tells the system whether to call onRebind on a later bind.
		boolActive	= false;
		return super.onUnbind(intent);
	}
}
