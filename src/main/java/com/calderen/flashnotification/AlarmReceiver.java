package com.calderen.flashnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;

public class AlarmReceiver extends BroadcastReceiver {
  
	private Context mContext;
	@Override
    public void onReceive(Context context, Intent intent) {
		try{
			mContext=context;
			String action = intent.getAction();
			
	    	try{
	    		if("alarm.flash.sms".equals(action)){ // sms 플래시
	    			try {
		    			SMSLight smsLight = SMSLight.getInstance(context);
	    				smsLight.setIsExit(false);
	    				smsLight.lightBellStart("SMS");
		            } catch (Exception e) {
		            	MyException.showErrorMsg(context, e, false);	
		            }
		    	}else if("alarm.repeat.sms".equals(action)){ // sms반복
		    		repeatUnreadSMS();
		    	}else if("alarm.repeat.max.sms".equals(action)){ // sms 반복 중지
		    		AlarmUtil.deleteAlarm(mContext, "alarm.repeat.sms", 12);
		    	}else if("alarm.flash.noti".equals(action)){ //앱별 등록된 플래시 즉, 푸시알람
		    		try{
		    			if(Constant.APP_INFO_VO != null){
		    				boolean isReboot = intent.getExtras().getBoolean("REBOOT");
		    				SMSLight smsLight = SMSLight.getInstance(context);
		    				smsLight.setIsExit(isReboot);
		    				smsLight.appFlashStart(Constant.APP_INFO_VO); // 푸시 플래시 수행
		    			}
		    		}catch(Exception e){
		    			MyException.showErrorMsg(context, e, false);
		            }
		    	}else if("alarm.repeat.noti".equals(action)){
		    		try{
		    			if(Constant.REPEAT_APP_INFO_VO != null){
		    				boolean isReboot = intent.getBooleanExtra("REBOOT", false); // the repeat alarm carries no extras
		    				SMSLight smsLight = SMSLight.getInstance(context);
		    				smsLight.setIsExit(isReboot);
		    				smsLight.appFlashStart(Constant.REPEAT_APP_INFO_VO); // 푸시 플래시 수행
		    			}
		    		}catch(Exception e){
		    			MyException.showErrorMsg(context, e, false);
		            }
		    	}else if("alarm.repeat.max.noti".equals(action)){
		    		AlarmUtil.deleteAlarm(mContext, "alarm.repeat.noti", 13);
		    	}else if("alarm.repeat.call".equals(action)){ // 부재중 반복  
		    		repeatMissedCall();
		    	}else if("alarm.repeat.max.call".equals(action)){ // 부재중 반복 중지
		    		AlarmUtil.deleteAlarm(mContext, "alarm.repeat.call", 11);
		    	}
	    	}catch(Exception e){ MyException.showErrorMsg(context, e); }
	    			
		}catch(Exception e){ MyException.showErrorMsg(context, e); }
  	}

    private void repeatMissedCall() {
    	try{
    		String[] projection = new String[] {
    				CallLog.Calls.CACHED_NAME
    				, CallLog.Calls.CACHED_NUMBER_LABEL
    				, CallLog.Calls.TYPE};

    		String where = CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE +
    				" AND " + CallLog.Calls.NEW + "=1";
    		Cursor c = mContext.getContentResolver().query( CallLog.Calls.CONTENT_URI, projection, where, null, null );

    		c.moveToFirst();
    		int newCount = c.getCount();

    		c.close();
    		if(newCount>0){
    			final String msg = mContext.getString(R.string.psc_msg_3).replaceAll("@num@", Integer.toString(newCount));

    			Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                    	MyException.showToastMsg(mContext, msg);
                    }
                });

    			try {
        			SMSLight smsLight = SMSLight.getInstance(mContext);
    				smsLight.setIsExit(false);
    				smsLight.lightBellStart("CALL");
	            } catch (Exception e) {
	            	MyException.showErrorMsg(mContext, e);	
	            }
    		}else{ // 부재중 전화가 없어서 스탑
    			AlarmUtil.deleteAlarm(mContext, "alarm.repeat.call", 11);
    			AlarmUtil.deleteAlarm(mContext, "alarm.repeat.max.call", 21);
    		}
    	}catch(Exception e){ MyException.showErrorMsg(mContext, e);	}
	}

	private void repeatUnreadSMS() { 
    	try{
    		Uri SMS_INBOX = Uri.parse( "content://sms/inbox" );
    		Cursor c = mContext.getContentResolver().query( SMS_INBOX, null, "read = 0", null, null );

    		int newCount = c.getCount();
    		c.close();

    		if(newCount>0){
    			final String msg = mContext.getString(R.string.psc_msg_4).replaceAll("@num@", Integer.toString(newCount));

    			Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                    	MyException.showToastMsg(mContext, msg);
                    }
                });

    			try {
        			SMSLight smsLight = SMSLight.getInstance(mContext);
    				smsLight.setIsExit(false);
    				smsLight.lightBellStart("SMS");
	            } catch (Exception e) {
	            	MyException.showErrorMsg(mContext, e);	
	            }
    		}else{ // 읽지 않은 sms가 없어서 스탑
    			AlarmUtil.deleteAlarm(mContext, "alarm.repeat.sms", 12);
    			AlarmUtil.deleteAlarm(mContext, "alarm.repeat.max.sms", 22);
    		}
    	}catch(Exception e){ MyException.showErrorMsg(mContext, e);	}
	}
}
