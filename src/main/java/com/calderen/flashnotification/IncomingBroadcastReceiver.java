/*
 * Reacts to SMS and call broadcasts. For an SMS it reloads settings and schedules flash alarms
 * through AlarmUtil: a single flash 2 seconds later and, if unread repeating is on, a repeating
 * alarm starting 30 seconds later plus a one-shot alarm that marks the end of the repeat window.
 * Any other action is treated as a phone-state change and drives the shared
 * PhoneStateChangeListener according to the current call state.
 */
package com.calderen.flashnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Calendar;

public class IncomingBroadcastReceiver extends BroadcastReceiver{
	private Context mContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			this.mContext		=context;
			String action = intent.getAction();
			if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) 
			{
				SettingInfo setting 			= SettingInfo.getInstance(context);
				// Refreshed before reading, so values changed since the singleton was created are
				// seen.
				setting.refreshInfo();

				boolean power_flash_sms 		= setting.getPower_flash_sms();
				boolean power_unread_sms 		= setting.getPower_unread_sms();

				// 한번 점멸이라면,
				if(power_flash_sms){
					Calendar cal = Calendar.getInstance();

					cal.add(Calendar.SECOND, 2);
					AlarmUtil.insertAlarmOnce(mContext, "alarm.flash.sms", 2, cal.getTimeInMillis(), null);
				}

				// 미확인 반복이라면
				if(power_unread_sms){
					int int_flash_missed_call_repeat= setting.getInt_flash_missed_call_repeat();
					int int_flash_max_repeat_time	= setting.getInt_flash_max_repeat_time();

					Calendar cal 					= Calendar.getInstance();

					cal.add(Calendar.SECOND, 30);
					// The interval is the missed-call repeat setting in minutes; for example, 3
					// gives 180000 ms between flashes.
					AlarmUtil.insertAlarmRepeat(mContext, "alarm.repeat.sms", 12, cal.getTimeInMillis(), (1000*60)*int_flash_missed_call_repeat);

					// This adds to the 30 seconds already applied, so a max repeat time of 10
					// makes the end alarm fire 10 minutes 30 seconds from now.
					cal.add(Calendar.MINUTE, int_flash_max_repeat_time);
					AlarmUtil.insertAlarmOnce(mContext, "alarm.repeat.max.sms", 22, cal.getTimeInMillis(), null);							
				}          
			}
			else
			{ //Call
				final TelephonyManager telephony = ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE));
				PhoneStateChangeListener customPhoneListener    =  PhoneStateChangeListener.getInstance(mContext);		

				if(telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING)
				{               
					// Unregistering first keeps the listener from being registered twice when
					// several ringing broadcasts arrive.
					telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_NONE);		
					telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);	
				}
				else if(telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE)
				{                
					telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_NONE);

					// After the listener stops, a final IDLE is delivered by hand if the listener
					// had not seen the call end, so its idle handling still runs.
					if(customPhoneListener.CURRENT_STATE != TelephonyManager.CALL_STATE_IDLE){
						customPhoneListener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
					}
				}
				else if(telephony.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
				{   
					// 통화 중에는 처리하지 않음
				}
			}
		} catch(Exception e){
			MyException.showErrorMsg(context, e);
		}
	}	
}
