package com.calderen.flashnotification;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Calendar;

/**
 * Flashes while the phone rings, ends the flash when the call is answered or over, and schedules
 * the missed-call repeat for a call that rang and was never answered.
 */
public class PhoneStateChangeListener extends PhoneStateListener {
	private static PhoneStateChangeListener listener;
	private Context mContext;
	private Handler handler = new Handler();
	/** The last state seen. */
	public int CURRENT_STATE = TelephonyManager.CALL_STATE_IDLE;
	/** True from RINGING until the call is answered or over. */
	private boolean isRinging = false;

	private PhoneStateChangeListener(Context context) {
		mContext = context;
	}

	public static PhoneStateChangeListener getInstance(Context context) {
		if (listener == null) {
			listener = new PhoneStateChangeListener(context);
		}
		return listener;
	}

	private Runnable callFlash = new Runnable() {
		public void run() {
			try {
				// the call may have been answered or ended during the start delay
				if (CURRENT_STATE != TelephonyManager.CALL_STATE_RINGING) return;
				SMSLight smsLight = SMSLight.getInstance(mContext);
				smsLight.setIsExit(false);
				smsLight.callFlashStart(SettingInfo.getInstance(mContext).getInt_flash_speed_time());
			} catch (Exception e) {
				MyException.showErrorMsg(mContext, e, false);
			}
		}
	};

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		try {
			SettingInfo setting = SettingInfo.getInstance(mContext);
			setting.refreshInfo();
			SMSLight smsLight = SMSLight.getInstance(mContext);
			smsLight.setCallState(state);
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				isRinging = true;
				if (setting.getPower_flash() && CURRENT_STATE != TelephonyManager.CALL_STATE_RINGING) {
					handler.postDelayed(callFlash, setting.getInt_flash_start_time() * 1000L);
				}
			} else {
				handler.removeCallbacks(callFlash);
				// while a call is up, notifications flash only when "no flash during a call" is off
				smsLight.setIsCalling(state == TelephonyManager.CALL_STATE_OFFHOOK && setting.getPower_calling());
				if (smsLight.isActive) smsLight.stopLightBell();
				if (state == TelephonyManager.CALL_STATE_IDLE && isRinging && setting.getPower_missed_call()) {
					scheduleMissedCallRepeat(setting);
				}
				isRinging = false;
			}
		} catch (Exception e) {
			MyException.showErrorMsg(mContext, e, false);
		}
		CURRENT_STATE = state;
	}

	/**
	 * Same schedule as the SMS repeat: from 30 s on every N minutes, stopped after the maximum time.
	 */
	private void scheduleMissedCallRepeat(SettingInfo setting) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 30);
		AlarmUtil.insertAlarmRepeat(mContext, "alarm.repeat.call", 11, cal.getTimeInMillis(), (1000 * 60) * setting.getInt_flash_missed_call_repeat());
		cal.add(Calendar.MINUTE, setting.getInt_flash_max_repeat_time());
		AlarmUtil.insertAlarmOnce(mContext, "alarm.repeat.max.call", 21, cal.getTimeInMillis(), null);
	}
}
