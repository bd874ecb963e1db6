package com.calderen.flashnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class AlarmUtil {

	// 알람 저장
	// alarmID : 알람 코드
	// date : Mills
	public static void insertAlarmOnce(Context context, String action, int alarmID, long date, Bundle b ) {  
		try{
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction(action);
			if(b!=null)
				intent.putExtras(b);
			PendingIntent pender = PendingIntent.getBroadcast(context, alarmID, intent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, date==0?Calendar.getInstance().getTimeInMillis():date, pender); // 알람등록
		}catch(Exception e){	MyException.showErrorMsg(context, e); }
	}
	// date : Mills
	public static void insertAlarmRepeat(Context context, String action, int alarmID, long date, long interval) {
		try{
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction(action);
			PendingIntent pender = PendingIntent.getBroadcast(context, alarmID, intent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date==0?Calendar.getInstance().getTimeInMillis():date, interval, pender); // 알람등록
		}catch(Exception e){	MyException.showErrorMsg(context, e); }
	}
	// alarmID : 알람 코드
	public static void deleteAlarm(Context context, String action, int alarmID) {
		try{
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction(action);
			PendingIntent pender = PendingIntent.getBroadcast(context, alarmID, intent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pender);
		}catch(Exception e){	MyException.showErrorMsg(context, e); }
	}
}
