/*
 * Static helpers for user feedback: toasts at the top of the screen, error logging with an
 * optional generic error toast, and one-button alert dialogs. The toast, error and log helpers
 * catch their own failures and fall back to logging under the tag "err", so calling them from an
 * error handler does not throw again.
 */
package com.calderen.flashnotification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class MyException {
	/**
	 * 토스트 메세지 출력
	 * @param msg
	 */
	public static void showToastMsg(Context context, CharSequence msg){
		try{
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}catch(Exception ee){
			showLog(ee.getLocalizedMessage());
		}
	}
	
	public static void showToastMsg(Context context, int msgId){
		try{
			Toast toast = Toast.makeText(context, msgId, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}catch(Exception ee){
			showLog(ee.getLocalizedMessage());
		}
	}
	
	/**
	 * 에러 발생시 호출되어 로그를 남기고,
	 * 필요하면 에러 메세지를 토스트로 출력한다.
	 * @param e
	 * @param isToastView
	 */
	public static void showErrorMsg(Context context, Exception e, boolean isToastView){
		try{
			Log.e("err","-------- EXCEPTION OCCUR --------");
			e.printStackTrace();

			if(isToastView){
				// The toast shows the app name in brackets followed by the generic err_msg_01
				// text; the exception's own message is not shown.
				String msg = "["+context.getText(R.string.app_name).toString()+"]\n"+context.getText(R.string.err_msg_01).toString();
				Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
				toast.show();
			}
			
		}catch(Exception ee){
			showLog(ee.getLocalizedMessage());
		}
	}
	
	public static void showErrorMsg(Context context, Exception e){
		// This two-argument form always shows the toast.
		showErrorMsg(context, e, true);
	}

	
	public static void showLog(String msg){
		try{
			Log.e("err",msg);
		}catch(Exception e){
			
		}
	}
	
	public static void showAlertMsg(Context context, CharSequence msg){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Alert");
		alert.setMessage(msg);

		// The Close listener does nothing, because pressing the button already dismisses the
		// dialog.
		alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		alert.show();
	}
	
	public static void showAlertMsg(Context context, int msg){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Alert");
		alert.setMessage(msg);

		alert.setNeutralButton(R.string.btn_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		alert.show();
	}
}
