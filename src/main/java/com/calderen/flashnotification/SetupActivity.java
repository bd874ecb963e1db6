/*
 * A settings screen for flash notifications that keeps a group of toggle buttons and spinners in
 * step with the shared SettingInfo store. onCreate finds the views and fills each spinner from a
 * string array. It also builds the DURATION_VALUE and MAX_TIME_VALUE lookup arrays, then
 * initSetValue pushes the stored values into the views. User changes go back to the store through
 * onClick, the two selection listeners and the time picker, and some spinner changes also play a
 * flash preview through SMSLight. Groups of setting rows are expanded or collapsed by aniFrameON
 * and aniFrameOFF. The shared isTouch flag separates real user selections from selections set in
 * code.
 */
package com.calderen.flashnotification;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class SetupActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {

	/**
	 * Shared settings store for the whole screen; after writing through setInfo, the code calls
	 * refreshInfo before it reads the getters again.
	 */
	private SettingInfo setting;
	private ToggleButton tb_power_flash, tb_power_notification, tb_power_screen_off,
			tb_power_repeat_noti, tb_power_notification_applist, tb_power_all_flash, tb_power_calling,
			tb_power_use_only_vib, tb_power_force_stop;

	private Spinner sp_int_flash_start_time, sp_int_flash_speed_time, sp_int_flash_sms_speed_time, sp_int_flash_type,
			sp_int_flash_max_repeat_time, sp_int_flash_duration_time, sp_int_flash_missed_call_repeat, sp_battery_saver;

	private Button btn_flash_type, tb_power_flash_sms;

	private TextView tv_work_time_start, tv_work_time_end, tv_img_force_stop_move;

	private AdView admobView = null;
	private LinearLayout adLayout;

	/**
	 * Set by onTouch on any spinner and cleared by the selection listeners, so a selection is
	 * saved only when it follows a touch; setSelection calls made by setSpinnerView arrive with
	 * the flag false and are ignored.
	 */
	private boolean isTouch = false;

	/**
	 * Parallel to the entries of arr_flash_max_repeat_time: index i holds the integer parsed from
	 * the label at spinner position i.
	 */
	private int[] MAX_TIME_VALUE;
	/**
	 * Parallel to the entries of arr_flash_duration_time: index i holds the float parsed from the
	 * label at spinner position i, used to find the position of a stored duration.
	 */
	private float[] DURATION_VALUE;

	/**
	 * True until the first focus refresh; it is passed as isInit so the first layout shows or
	 * hides rows at once instead of animating them.
	 */
	private boolean isFirst = true;

	private AdapterView.OnItemSelectedListener batteryOnItemSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (isTouch) {
				isTouch = false;
				try {
					if (pos == 0) {
						parent.setBackgroundResource(R.drawable.toggle_off);
						((TextView) parent.getChildAt(0)).setTextColor(Constant.TEXT_COLOR_GRAY);
					} else {
						parent.setBackgroundResource(R.drawable.toggle_on);
						((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
						String msg = getString(R.string.psc_msg_9);
						msg = msg.replaceAll("@num@", parent.getItemAtPosition(pos).toString());
						MyException.showToastMsg(getApplicationContext(), msg);
					}
					String value = parent.getItemAtPosition(pos).toString();
					setting.setInfo("PREF_BATTERY_SAVER", value);
				} catch (Exception e) {
					MyException.showErrorMsg(getApplicationContext(), e, false);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			isTouch = false;
		}

	};
	/**
	 * Starts true so the first focus gain builds the notification group; openAppList and
	 * openAppDetail set it again so the group is rebuilt on return.
	 */
	boolean isOpenAppList = true;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		try {
			setContentView(R.layout.activity_setup);

			// The setting store must be loaded before any view is filled, since initSetValue and
			// the battery adapter below read from it.
			setting = SettingInfo.getInstance(getApplicationContext());
			setting.refreshInfo();

			tb_power_flash = (ToggleButton) findViewById(R.id.power_flash);
			tb_power_flash.setOnClickListener(this);

			tb_power_flash_sms = (Button) findViewById(R.id.power_flash_sms);
			tb_power_flash_sms.setOnClickListener(this);

			tb_power_notification = (ToggleButton) findViewById(R.id.power_notification);
			tb_power_notification.setOnClickListener(this);

			tb_power_screen_off = (ToggleButton) findViewById(R.id.power_screen_off);
			tb_power_screen_off.setOnClickListener(this);

			tb_power_repeat_noti = (ToggleButton) findViewById(R.id.power_repeat_noti);
			tb_power_repeat_noti.setOnClickListener(this);

			tb_power_notification_applist = (ToggleButton) findViewById(R.id.power_notification_applist);
			tb_power_notification_applist.setOnClickListener(this);

			tb_power_all_flash = (ToggleButton) findViewById(R.id.power_all_flash_2);
			tb_power_all_flash.setOnClickListener(this);

			tb_power_calling = (ToggleButton) findViewById(R.id.power_calling);
			tb_power_calling.setOnClickListener(this);

			tb_power_use_only_vib = (ToggleButton) findViewById(R.id.power_use_only_vib);
			tb_power_use_only_vib.setOnClickListener(this);

			tb_power_force_stop = (ToggleButton) findViewById(R.id.power_force_stop);
			tb_power_force_stop.setOnClickListener(this);

			btn_flash_type = (Button) findViewById(R.id.btn_flash_type);
			btn_flash_type.setOnClickListener(this);

			// Each spinner gets its entries from a string array and uses this activity as both
			// selection and touch listener, so isTouch is raised before a user choice arrives.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.arr_flash_start_time));
			sp_int_flash_start_time = (Spinner) findViewById(R.id.int_flash_start_time);
			sp_int_flash_start_time.setAdapter(adapter);
			sp_int_flash_start_time.setOnItemSelectedListener(this);
			sp_int_flash_start_time.setOnTouchListener(this);

			adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.arr_flash_speed_time));
			sp_int_flash_speed_time = (Spinner) findViewById(R.id.int_flash_speed_time);
			sp_int_flash_speed_time.setAdapter(adapter);
			sp_int_flash_speed_time.setOnItemSelectedListener(this);
			sp_int_flash_speed_time.setOnTouchListener(this);

			// Uses the same adapter instance as the speed spinner, so both spinners always show
			// the same list of entries.
			sp_int_flash_sms_speed_time = (Spinner) findViewById(R.id.int_flash_sms_speed_time);
			sp_int_flash_sms_speed_time.setAdapter(adapter);
			sp_int_flash_sms_speed_time.setOnItemSelectedListener(this);
			sp_int_flash_sms_speed_time.setOnTouchListener(this);

			// Each duration label is parsed to a float, so every entry must be numeric; otherwise
			// Float.valueOf throws, the catch in onCreate shows the error, and the rest of the
			// setup is skipped.
			String[] arrFlashDuration = getResources().getStringArray(R.array.arr_flash_duration_time);
			adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, arrFlashDuration);
			DURATION_VALUE = new float[arrFlashDuration.length];
			for (int i = 0; i < arrFlashDuration.length; i++) {
				DURATION_VALUE[i] = Float.valueOf(arrFlashDuration[i]);
			}
			sp_int_flash_duration_time = (Spinner) findViewById(R.id.int_flash_duration_time);
			sp_int_flash_duration_time.setAdapter(adapter);
			sp_int_flash_duration_time.setOnItemSelectedListener(this);
			sp_int_flash_duration_time.setOnTouchListener(this);

			adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.arr_flash_repeat_time));
			sp_int_flash_missed_call_repeat = (Spinner) findViewById(R.id.int_flash_missed_call_repeat);
			sp_int_flash_missed_call_repeat.setAdapter(adapter);
			sp_int_flash_missed_call_repeat.setOnItemSelectedListener(this);
			sp_int_flash_missed_call_repeat.setOnTouchListener(this);

			// Each max-repeat label is parsed to an int for MAX_TIME_VALUE, with the same rule as
			// the durations: a non-numeric entry aborts the rest of onCreate.
			String[] arrFlashMaxRepeatTime = getResources().getStringArray(R.array.arr_flash_max_repeat_time);
			adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, arrFlashMaxRepeatTime);
			MAX_TIME_VALUE = new int[arrFlashMaxRepeatTime.length];
			for (int i = 0; i < arrFlashMaxRepeatTime.length; i++) {
				MAX_TIME_VALUE[i] = Integer.valueOf(arrFlashMaxRepeatTime[i]);
			}
			sp_int_flash_max_repeat_time = (Spinner) findViewById(R.id.int_flash_max_repeat_time);
			sp_int_flash_max_repeat_time.setAdapter(adapter);
			sp_int_flash_max_repeat_time.setOnItemSelectedListener(this);
			sp_int_flash_max_repeat_time.setOnTouchListener(this);

			adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.arr_flash_type));
			sp_int_flash_type = (Spinner) findViewById(R.id.int_flash_type);
			sp_int_flash_type.setAdapter(adapter);
			sp_int_flash_type.setOnItemSelectedListener(this);
			sp_int_flash_type.setOnTouchListener(this);

			tv_work_time_start = (TextView) findViewById(R.id.work_time_start);
			tv_work_time_start.setOnClickListener(this);
			tv_work_time_start.setTextColor(Constant.TEXT_COLOR_GRAY);

			tv_work_time_end = (TextView) findViewById(R.id.work_time_end);
			tv_work_time_end.setOnClickListener(this);
			tv_work_time_end.setTextColor(Constant.TEXT_COLOR_GRAY);

			tv_img_force_stop_move = (TextView) findViewById(R.id.img_force_stop_move);
			tv_img_force_stop_move.setOnClickListener(this);

			// The closed view uses gray text when the stored value is "OFF" and white text
			// otherwise, while the dropdown rows always use spinner_item.
			adapter = new ArrayAdapter<String>(this, (("OFF".equals(setting.getBattery_saver())) ? R.layout.spinner_item_gray
					: R.layout.spinner_item_white), getResources().getStringArray(R.array.arr_battery));
			adapter.setDropDownViewResource(R.layout.spinner_item);
			sp_battery_saver = (Spinner) findViewById(R.id.battery_saver);
			sp_battery_saver.setAdapter(adapter);
			sp_battery_saver.setOnItemSelectedListener(batteryOnItemSelected);
			sp_battery_saver.setOnTouchListener(this);

			Button btn_i_like = (Button) findViewById(R.id.btn_i_like2);
			btn_i_like.setOnClickListener(this);

			Button btn_choice_app = (Button) findViewById(R.id.btn_choice_app);
			btn_choice_app.setOnClickListener(this);

			TextView img_alarm_flash = (TextView) findViewById(R.id.img_alarm_flash);
			img_alarm_flash.setOnClickListener(this);
			img_alarm_flash.setTextColor(Constant.TEXT_COLOR_GRAY);

			findViewById(R.id.img_alarm_flash2).setOnClickListener(this);

			// Reset before initSetValue(true) so that every group appears in its stored state
			// without animation.
			isFirst = true;
			initSetValue(true);

			// adLayout must be found before initAdmob runs, because initAdmob clears it and adds
			// the banner to it.
			adLayout = (LinearLayout) findViewById(R.id.layout_ad_4);

			initAdmob();

		} catch (Exception e) {
			MyException.showErrorMsg(this, e);
		}
	}

	/**
	 * Calls the enable methods first to show or hide the flash and missed-call groups and the
	 * shared group, then copies each stored flag and value into its view. Spinners are only set
	 * for groups that are switched on, and the enable methods also set them when a group opens.
	 * The notification group is not handled here; setRefresh and toggleAllFlash call
	 * enablePowerNotification.
	 */
	private void initSetValue(boolean isInit) throws Exception {
		enablePowerFlash(setting.getPower_flash(), isInit);
		enablePowerMissedCall(isInit);
		enableFlashCommonProperty(isInit);

		setToggleView(tb_power_flash, setting.getPower_flash());

		setToggleView(tb_power_notification, setting.getPower_notification());
		setToggleView(tb_power_screen_off, setting.getPower_screen_off());
		setToggleView(tb_power_repeat_noti, setting.getPower_repeat_noti());
		// The app-list toggle always shows unchecked because it works as a button that opens the
		// detail screen.
		setToggleView(tb_power_notification_applist, false);
		setToggleView(tb_power_all_flash, setting.getPower_all_flash());
		setToggleView(tb_power_calling, setting.getPower_calling());
		setToggleView(tb_power_use_only_vib, setting.getPower_use_only_vib());
		setToggleView(tb_power_force_stop, setting.getPower_force_stop());

		tv_work_time_start.setText(setting.getWork_time_start());
		tv_work_time_end.setText(setting.getWork_time_end());

		setSpinnerView(sp_int_flash_type, setting.getInt_flash_type());
		setSpinnerView(sp_battery_saver, setting.getBattery_saver());

		if (setting.getPower_flash()) {
			setSpinnerView(sp_int_flash_start_time, setting.getInt_flash_start_time());
			setSpinnerView(sp_int_flash_speed_time, setting.getInt_flash_speed_time());
		}
		if (setting.getPower_missed_call() || setting.getPower_unread_sms() || setting.getPower_repeat_noti()) {
			setSpinnerView(sp_int_flash_missed_call_repeat, setting.getInt_flash_missed_call_repeat());
			setSpinnerView(sp_int_flash_max_repeat_time, setting.getInt_flash_max_repeat_time());
		}
		if (setting.getPower_notification() || setting.getPower_repeat_noti()) {
			setSpinnerView(sp_int_flash_sms_speed_time, setting.getInt_flash_sms_speed_time());
			setSpinnerView(sp_int_flash_duration_time, setting.getInt_flash_duration_time());
		}
	}

	/**
	 * Acts only when isOpenAppList is set and the window has focus, so it runs once on the first
	 * focus and once after each return from the app list or detail screen. It rereads
	 * power_notification from the store, rebuilds the notification group, refreshes the shared
	 * group and then clears both flags, so later calls animate.
	 */
	private void setRefresh(boolean hasFocus) throws Exception {
		if (isOpenAppList) {
			if (hasFocus) {
				boolean power_notification = setting.getPower_notification();
				setToggleView(tb_power_notification, power_notification);
				enablePowerNotification(power_notification, isFirst);

				enableFlashCommonProperty(isFirst);
				isOpenAppList = false;
				isFirst = false;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// By the time the window gains focus the layout has been measured, so the getHeight calls
		// in the animation helpers return real sizes.
		try {
			setRefresh(hasFocus);
		} catch (Exception e) {
			MyException.showErrorMsg(this, e);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onDestroy() {
		// The banner is destroyed before super.onDestroy; a failure here is only logged, so it
		// cannot stop the activity from being torn down.
		try {
			if (admobView != null) {
				admobView.destroy();
			}
		} catch (Exception e) {
			MyException.showLog("admobView=" + e.toString());
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			switch (id) {
			case R.id.btn_flash_type:
				flashTypeTest();
				break;

			case R.id.power_flash_sms:
				MyException.showAlertMsg(SetupActivity.this, R.string.alert_add_sms);
				break;

			case R.id.img_force_stop_move:

				Intent i = new Intent(SetupActivity.this, MoveButton.class);
				startActivity(i);

				break;

			case R.id.work_time_start:
			case R.id.work_time_end:
				popupTimePicker(id);
				break;

			case R.id.img_alarm_flash2:
			case R.id.img_alarm_flash:

				openAlarmFlash();

				break;

			case R.id.btn_i_like2:

				openMyApp();

				break;

			case R.id.btn_choice_app:

				openAppList();

				break;

			default:

				CompoundButton tb_sender = ((CompoundButton) v);
				boolean bIsChecked = tb_sender.isChecked();

				// While the master all-flash switch is off, turning on flash, notification or
				// repeat is refused: the toggle is reset to unchecked, an alert is shown and
				// nothing is stored.
				if (!setting.getPower_all_flash()) {
					switch (id) {
					case R.id.power_flash:
					case R.id.power_notification:
					case R.id.power_repeat_noti:
						setToggleView(tb_sender, false);
						String str = getString(R.string.alert_all_flash);
						MyException.showAlertMsg(SetupActivity.this, str);
						return;
					}
				}

				switch (id) {
				case R.id.power_all_flash_2:
					// Stores the master switch first, then toggleAllFlash saves or restores the
					// sub-switches and redraws the screen.
					setToggleValue(tb_sender, bIsChecked, "power_all_flash");
					toggleAllFlash(bIsChecked);
					break;

				case R.id.power_flash:
					setToggleValue(tb_sender, bIsChecked, "power_flash");
					enablePowerFlash(bIsChecked, false);
					break;

				case R.id.power_use_only_vib:
					setToggleValue(tb_sender, bIsChecked, "power_use_only_vib");
					break;

				case R.id.power_flash_sms:
					setToggleValue(tb_sender, bIsChecked, "power_flash_sms");
					enableFlashCommonProperty(false);
					break;

				// The click state is not stored here; the app list screen is opened, and
				// setRefresh reads the stored notification flag back when focus returns.
				case R.id.power_notification:

					openAppList();

					break;

				case R.id.power_notification_applist:
					// Reset so the toggle keeps looking unchecked; index -1 is sent as LINK_INDEX
					// because no grid item was chosen.
					setToggleView(tb_sender, false);
					openAppDetail(-1);
					break;

				case R.id.power_repeat_noti:

					// Repeat notification needs API 18 or higher (JELLY_BEAN_MR2). On older
					// systems an alert is shown and false is stored, so the flag can never be on
					// there.
					if (Constant.ANDROID_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						setToggleValue(tb_sender, bIsChecked, "power_repeat_noti");

						// The store is reloaded after the write so that enablePowerMissedCall and
						// enableFlashCommonProperty see the new repeat flag.
						setting.refreshInfo();
						enablePowerMissedCall(false);
						enableFlashCommonProperty(false);
					} else {
						MyException.showAlertMsg(SetupActivity.this, getString(R.string.alert_version_43));
						setToggleValue(tb_sender, false, "power_repeat_noti");
					}

					break;

				case R.id.power_screen_off:
					setToggleValue(tb_sender, bIsChecked, "power_screen_off");
					break;

				case R.id.power_calling:
					setToggleValue(tb_sender, bIsChecked, "power_calling");
					break;

				case R.id.power_force_stop:
					setToggleValue(tb_sender, bIsChecked, "power_force_stop");
					break;

				}

			}
		} catch (Exception e) {
			MyException.showErrorMsg(this, e);
		}
	}

	private void enablePowerFlash(boolean isChecked, boolean isInit) throws Exception {
		// layout[0] is the header row that stays visible, and the later rows expand or collapse
		// beneath it. line_ids are the divider views shown only while the group is open.
		int[] ids = { R.id.frame_power_flash, R.id.frame_int_flash_start_time, R.id.frame_int_flash_speed_time, R.id.frame_power_use_only_vib };
		int[] line_ids = { R.id.frame_int_flash_start_time_line, R.id.frame_int_flash_speed_time_line, R.id.frame_power_use_only_vib_line };

		RelativeLayout[] layout = new RelativeLayout[ids.length];
		TextView[] line = new TextView[line_ids.length];

		for (int i = 0; i < layout.length; i++)
			layout[i] = (RelativeLayout) findViewById(ids[i]);

		for (int i = 0; i < line.length; i++)
			line[i] = (TextView) findViewById(line_ids[i]);

		// When switched on, the store is reloaded and both spinners are set before the group
		// opens, so the rows appear with their stored values. The header gets frame_top when open
		// and frame_all when it stands alone.
		if (isChecked) {

			setting.refreshInfo();
			setSpinnerView(sp_int_flash_start_time, setting.getInt_flash_start_time());
			setSpinnerView(sp_int_flash_speed_time, setting.getInt_flash_speed_time());

			aniFrameON(layout, line, R.drawable.frame_top, isInit);
		} else {
			aniFrameOFF(layout, line, R.drawable.frame_all, isInit);
		}
	}

	/**
	 * The shared speed, duration, screen-off and calling rows are shown while any of the five
	 * flags is on.
	 */
	private void enableFlashCommonProperty(boolean isInit) throws Exception {
		setting.refreshInfo();
		boolean power_flash_sms = setting.getPower_flash_sms();
		boolean power_notification = setting.getPower_notification();
		boolean power_missed_call = setting.getPower_missed_call();
		boolean power_unread_sms = setting.getPower_unread_sms();
		boolean power_repeat_noti = setting.getPower_repeat_noti();

		int[] ids = { R.id.frame_int_flash_sms_speed_time, R.id.frame_int_flash_duration_time, R.id.frame_power_screen_off, R.id.frame_power_calling };
		int[] line_ids = { R.id.frame_int_flash_duration_time_line, R.id.frame_power_screen_off_line, R.id.frame_power_calling_line, R.id.gap_1 };

		RelativeLayout[] layout = new RelativeLayout[ids.length];
		TextView[] line = new TextView[line_ids.length];

		for (int i = 0; i < layout.length; i++)
			layout[i] = (RelativeLayout) findViewById(ids[i]);

		for (int i = 0; i < line.length; i++)
			line[i] = (TextView) findViewById(line_ids[i]);

		if (!power_flash_sms && !power_notification && !power_missed_call && !power_unread_sms && !power_repeat_noti) {
			// A background of 0 makes aniFrameOFF hide every row, header included, because this
			// group has no header of its own.
			aniFrameOFF(layout, line, 0, isInit);
		} else {
			setSpinnerView(sp_int_flash_sms_speed_time, setting.getInt_flash_sms_speed_time());
			setSpinnerView(sp_int_flash_duration_time, setting.getInt_flash_duration_time());
			aniFrameON(layout, line, R.drawable.frame_top, isInit);
		}
	}

	/**
	 * Shows or hides the notification header, the app grid and its bottom row; this group has no
	 * divider lines, so an empty line array is used.
	 */
	private void enablePowerNotification(boolean power_notification, boolean isInit) throws Exception {
		int[] ids = { R.id.frame_power_notification, R.id.frame_notification_applist, R.id.frame_notification_applist_bottom };
		RelativeLayout[] layout = new RelativeLayout[ids.length];
		TextView[] line = new TextView[0];

		for (int i = 0; i < layout.length; i++)
			layout[i] = (RelativeLayout) findViewById(ids[i]);

		ExpandGridView gridNotificationApplist = (ExpandGridView) findViewById(R.id.grid_notification_applist);
		// Expanded mode is set before the adapter so the grid is laid out at full height.
		gridNotificationApplist.setExpanded(true);

		if (power_notification) {

			// Builds the grid from the stored app map. Each entry's icon is loaded from
			// PackageManager by package name, and getApplicationIcon throws for a package that is
			// no longer installed; that exception leaves this method and is handled by the
			// caller's catch.
			HashMap<String, AppInfoVO> appInfo = setting.getAppList();
			ArrayList<AppInfoVO> arrAppInfo = new ArrayList<AppInfoVO>();

			PackageManager packageManager = getPackageManager();
			if (appInfo.size() != 0) {
				Iterator<String> keys = appInfo.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();

					AppInfoVO appInfoVO = appInfo.get(key);

					appInfoVO.setIcon(packageManager.getApplicationIcon(appInfoVO.getPackageName()));
					appInfoVO.setAppName(appInfoVO.getAppName());

					arrAppInfo.add(appInfoVO);
				}
			}

			// Sorting fixes the grid order, and that order is the position later sent to the
			// detail screen.
			Collections.sort(arrAppInfo, myComparator);

			AppGridListAdapter adapter = new AppGridListAdapter(getApplicationContext(), R.layout.app_grid_list_row, arrAppInfo);
			gridNotificationApplist.setAdapter(adapter);
			gridNotificationApplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The grid position is sent as LINK_INDEX, and it refers to the sorted
						// list, not to the map order. Errors from opening the screen are swallowed
						// here.
						openAppDetail(position);
					} catch (Exception e) {
					}

				}

			});

			// Set here as well because aniFrameON returns early, without touching the background,
			// when the group is already open.
			layout[0].setBackgroundResource(R.drawable.frame_top);

			aniFrameON(layout, line, R.drawable.frame_top, isInit);

		} else {
			aniFrameOFF(layout, line, R.drawable.frame_all, isInit);
		}
	}

	/**
	 * The repeat rows are shown while missed call, unread SMS or repeat notification is on; the
	 * store is reloaded first so a flag written just before this call counts.
	 */
	private void enablePowerMissedCall(boolean isInit) throws Exception {
		setting.refreshInfo();
		boolean power_missed_call = setting.getPower_missed_call();
		boolean power_unread_sms = setting.getPower_unread_sms();
		boolean power_repeat_noti = setting.getPower_repeat_noti();

		int[] ids = { R.id.frame_power_repeat_noti, R.id.frame_int_flash_missed_call_repeat, R.id.frame_int_flash_max_repeat_time };
		int[] line_ids = { R.id.frame_int_flash_missed_call_repeat_line, R.id.frame_int_flash_max_repeat_time_line };
		RelativeLayout[] layout = new RelativeLayout[ids.length];
		TextView[] line = new TextView[line_ids.length];

		for (int i = 0; i < layout.length; i++)
			layout[i] = (RelativeLayout) findViewById(ids[i]);

		for (int i = 0; i < line.length; i++)
			line[i] = (TextView) findViewById(line_ids[i]);

		if (!power_missed_call && !power_unread_sms && !power_repeat_noti) {
			aniFrameOFF(layout, line, R.drawable.frame_all, isInit);
		} else {
			setSpinnerView(sp_int_flash_missed_call_repeat, setting.getInt_flash_missed_call_repeat());
			setSpinnerView(sp_int_flash_max_repeat_time, setting.getInt_flash_max_repeat_time());
			aniFrameON(layout, line, R.drawable.frame_top, isInit);
		}
	}

	private void openAppList() throws Exception {
		// Setting the flag before leaving makes the next focus gain rebuild the notification group
		// from the store.
		isOpenAppList = true;
		Intent i = new Intent(SetupActivity.this, AppListActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.anim_enter_to_left, R.anim.anim_exit_to_left);
	}

	private void openAppDetail(int pos) throws Exception {
		isOpenAppList = true;
		Intent i = new Intent(SetupActivity.this, AppDetailActivity.class);
		// Carries either a grid position or -1 from the app-list toggle.
		i.putExtra("LINK_INDEX", pos);
		startActivity(i);
		overridePendingTransition(R.anim.anim_enter_to_left, R.anim.anim_exit_to_left);
	}

	/**
	 * Only updates the view: the checked state, plus white text when on and gray when off. It does
	 * not write to the store; setToggleValue does both.
	 */
	public void setToggleView(CompoundButton buttonView, boolean isChecked) throws Exception {
		buttonView.setChecked(isChecked);
		if (isChecked) {
			buttonView.setTextColor(Color.WHITE);
		} else {
			buttonView.setTextColor(Constant.TEXT_COLOR_GRAY);
		}
	}

	/**
	 * Handles only the battery saver id and ignores any other spinner. The stored text is matched
	 * against arr_battery; when no entry matches, the selection stays as it was. The background
	 * follows the value, off only for "OFF".
	 */
	public void setSpinnerView(AdapterView<?> spinner, String value) throws Exception {
		int id = spinner.getId();
		switch (id) {
		case R.id.battery_saver:
			String[] arrBattery = getResources().getStringArray(R.array.arr_battery);
			for (int i = 0; i < arrBattery.length; i++) {
				if (arrBattery[i].equals(value)) {
					spinner.setSelection(i);
					break;
				}
			}
			if ("OFF".equals(value)) {
				spinner.setBackgroundResource(R.drawable.toggle_off);
			} else {
				spinner.setBackgroundResource(R.drawable.toggle_on);
			}
			break;
		}
	}

	/**
	 * Handles only the duration spinner. The stored float is compared exactly with DURATION_VALUE;
	 * this works because both come from parsing the same labels. A value not in the list leaves
	 * the selection unchanged.
	 */
	public void setSpinnerView(AdapterView<?> spinner, float value) throws Exception {
		int id = spinner.getId();
		switch (id) {
		case R.id.int_flash_duration_time:
			for (int i = 0; i < DURATION_VALUE.length; i++) {
				if (value == DURATION_VALUE[i]) {
					spinner.setSelection(i);
					break;
				}
			}
			break;
		}
	}

	/**
	 * The stored values are the spinner labels themselves. The type, speed, SMS speed and
	 * missed-call spinners assume the label at position p reads p+1, so stored speed 3 selects
	 * position 2. The start-time labels are assumed to read p, and the max-repeat value is looked
	 * up in MAX_TIME_VALUE.
	 */
	public void setSpinnerView(AdapterView<?> spinner, int value) throws Exception {
		int id = spinner.getId();
		switch (id) {
		case R.id.int_flash_type:
			spinner.setSelection(value - 1);
			break;
		case R.id.int_flash_start_time:
			spinner.setSelection(value);
			break;
		case R.id.int_flash_speed_time:
			spinner.setSelection(value - 1);
			break;

		case R.id.int_flash_missed_call_repeat:
			// Values above 5 are capped and written back, so a stored 8 becomes 5 and selects
			// position 4.
			if (value > 5) {
				value = 5;
				setting.setInfo("int_flash_missed_call_repeat", value);
			}
			spinner.setSelection(value - 1);
			break;

		case R.id.int_flash_max_repeat_time:
			for (int i = 0; i < MAX_TIME_VALUE.length; i++) {
				if (value == MAX_TIME_VALUE[i]) {
					spinner.setSelection(i);
					break;
				}
			}
			break;
		case R.id.int_flash_sms_speed_time:
			spinner.setSelection(value - 1);
			break;
		}
	}

	/**
	 * Keeps the view and the store in step by writing the same flag to both, the view first and
	 * then the key.
	 */
	public synchronized void setToggleValue(CompoundButton buttonView, boolean isChecked, String key) throws Exception {
		setToggleView(buttonView, isChecked);
		setting.setInfo(key, isChecked);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the spinner still handle the touch and open its dropdown; the only
		// effect is to mark the next selection as a user choice.
		isTouch = true;
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
		if (isTouch) {
			isTouch = false;
			try {
				float value2 = 0f;
				String strValue = "";
				int id = parent.getId();
				Object item = parent.getItemAtPosition(position);
				int value = 0;
				if (id == R.id.int_flash_duration_time) {
					// Labels must be numeric; a parse failure is caught below and shown as an
					// error, and nothing is stored.
					value2 = Float.valueOf(item.toString());
					setting.setInfo("float_flash_duration_time", value2);
				} else if (id != R.id.battery_saver) {// battery_saver is handled by its own listener
					value = Integer.valueOf(item.toString());
					switch (id) {
					case R.id.int_flash_type:
						setting.setInfo("PREF_INT_FLASH_TYPE", value);
						break;
					case R.id.int_flash_start_time:
						setting.setInfo("int_flash_start_time", value);
						break;
					case R.id.int_flash_speed_time:
						setting.setInfo("int_flash_speed_time", value);
						break;
					case R.id.int_flash_missed_call_repeat:
						setting.setInfo("int_flash_missed_call_repeat", value);
						setting.refreshInfo();
						break;

					case R.id.int_flash_max_repeat_time:
						strValue = item.toString();
						// The label's position in the adapter selects the MAX_TIME_VALUE entry to
						// store; for a label "10" at position 2, MAX_TIME_VALUE[2] is 10, so the
						// stored value matches the parsed label.
						ArrayAdapter<String> myAdap = (ArrayAdapter<String>) sp_int_flash_max_repeat_time.getAdapter();
						int pos = myAdap.getPosition(strValue);
						setting.setInfo("int_flash_max_repeat_time", MAX_TIME_VALUE[pos]);
						setting.refreshInfo();
						break;
					case R.id.int_flash_sms_speed_time:
						setting.setInfo("int_flash_sms_speed_time", value);
						break;
					case R.id.int_flash_duration_time:
						setting.setInfo("float_flash_duration_time", value);
						break;
					default:
						MyException.showToastMsg(SetupActivity.this, "Nothing Choice");
					}
				}

				// Preview the selected flash setting
				switch (id) {
				case R.id.int_flash_speed_time:

					// Previews the chosen flash speed for a fixed 3.0 duration, using the label
					// parsed again from the selected item.
					SMSLight demoLight = SMSLight.getInstance(getApplicationContext());
					demoLight.setIsExit(false);
					demoLight.refreshInfo();
					demoLight.flashStart(Integer.valueOf(item.toString()), 3.0f, false);

					break;
				case R.id.int_flash_sms_speed_time:
				case R.id.int_flash_duration_time:

					// The store is reloaded so the preview uses both the newly saved value and the
					// other spinner's current value, speed together with duration.
					setting.refreshInfo();
					int speed = setting.getInt_flash_sms_speed_time();
					float duration = setting.getInt_flash_duration_time();
					SMSLight demoLight2 = SMSLight.getInstance(getApplicationContext());
					demoLight2.setIsExit(false);
					demoLight2.refreshInfo();
					demoLight2.flashStart(speed, duration, false);

					break;
				}
			} catch (Exception e) {
				MyException.showErrorMsg(SetupActivity.this, e);
			}
		}
	}

	public void openMyApp() throws Exception {

		// Opens the store listing through the market scheme; with no app to handle it,
		// startActivity throws and the catch in onClick reports it.
		Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calderen.flashnotification"));
		startActivity(marketLaunch);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		isTouch = false;
	}

	/**
	 * Turning the master switch off saves the five sub-flags as a '#'-joined string, for example
	 * "true#false#true#false#false", and then clears them. Turning it on restores them from that
	 * string. An empty history, or one with fewer than five fields, returns at once and leaves the
	 * views as they are. power_notification is not part of the history.
	 */
	public void toggleAllFlash(boolean isChecked) throws Exception {
		setting.refreshInfo();
		if (isChecked) {
			String history = setting.getPower_all_flash_his();
			if ("".equals(history)) {
				return;
			} else {
				String[] arrHis = history.split("#");
				if (arrHis.length < 5) {
					return;
				} else {
					// parseBoolean gives true only for "true" in any letter case; any other field
					// restores as false.
					setting.setInfo("power_flash", Boolean.parseBoolean(arrHis[0]));
					setting.setInfo("power_flash_sms", Boolean.parseBoolean(arrHis[1]));
					setting.setInfo("power_missed_call", Boolean.parseBoolean(arrHis[2]));
					setting.setInfo("power_unread_sms", Boolean.parseBoolean(arrHis[3]));
					setting.setInfo("power_repeat_noti", Boolean.parseBoolean(arrHis[4]));
				}
			}
		} else {
			String history = setting.getPower_flash() + "#" + setting.getPower_flash_sms() + "#" + setting.getPower_missed_call() + "#" + setting.getPower_unread_sms()
					+ "#" + setting.getPower_repeat_noti();
			setting.setInfo("power_all_flash_his", history);
			setting.setInfo("power_flash", false);
			setting.setInfo("power_flash_sms", false);
			setting.setInfo("power_missed_call", false);
			setting.setInfo("power_unread_sms", false);
			setting.setInfo("power_repeat_noti", false);

		}
		// The store is reloaded after the writes so initSetValue and the notification group redraw
		// from the new values, with animation since isInit is false.
		setting.refreshInfo();
		initSetValue(false);

		enablePowerNotification(setting.getPower_notification(), false);
	}

	/**
	 * Plays a fixed preview flash: speed 3 for a 3.0 duration, independent of the spinner values.
	 */
	public void flashTypeTest() {
		setting.refreshInfo();
		try {
			SMSLight demoLight = SMSLight.getInstance(getApplicationContext());
			demoLight.setIsExit(false);
			demoLight.refreshInfo();
			demoLight.flashStart(3, 3.0f, false);
		} catch (Exception e) {
			MyException.showErrorMsg(getApplicationContext(), e, false);
		}
	}

	/**
	 * Expands a group. It returns early when the second row is already visible, so repeated calls
	 * do not replay the animation. With isInit the rows and lines simply become visible. Otherwise
	 * the lines stay hidden and each row i slides from -height*i, stacked under the header, to its
	 * place over 400 ms, with rows after the header fading in. With a header height of 60, row 2
	 * starts at -120, and the lines appear when the header animation ends.
	 */
	private void aniFrameON(RelativeLayout[] layout, TextView[] line, int backgroundResource, boolean isInit) {
		int size = layout.length;
		if (size >= 2 && layout[1].getVisibility() == View.VISIBLE)
			return;
		layout[0].setBackgroundResource(backgroundResource);
		for (int i = 0; i < size; i++)
			layout[i].setVisibility(View.VISIBLE);
		int size2 = line.length;
		if (isInit) {
			for (int i = 0; i < size2; i++)
				line[i].setVisibility(View.VISIBLE);
		} else {
			for (int i = 0; i < size2; i++)
				line[i].setVisibility(View.INVISIBLE);

			int height = layout[0].getHeight();

			Animation ani_alpha = new AlphaAnimation(0, 1);

			Animation[] ani_tran = new Animation[size];
			for (int i = 0; i < size; i++)
				ani_tran[i] = new TranslateAnimation(0, 0, -height * i, 0);

			AnimationSet[] aniSet = new AnimationSet[size];
			for (int i = 0; i < size; i++) {
				aniSet[i] = new AnimationSet(true);
				aniSet[i].addAnimation(ani_tran[i]);

				if (i != 0)
					aniSet[i].addAnimation(ani_alpha);

				aniSet[i].setDuration(400);
				aniSet[i].setFillAfter(false);
				aniSet[i].setZAdjustment(Animation.ZORDER_BOTTOM);
			}

			final TextView[] lineOnEnd = line;
			aniSet[0].setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					int size = lineOnEnd.length;
					for (int i = 0; i < size; i++)
						lineOnEnd[i].setVisibility(View.VISIBLE);
				}

			});

			for (int i = 0; i < size; i++)
				layout[i].startAnimation(aniSet[i]);
		}
	}

	/**
	 * Collapses a group. It returns early when the second row is already GONE. With isInit, rows
	 * and lines are hidden at once. Otherwise row i slides up to -height*i and fades out, and the
	 * same hiding is applied when the header animation ends. Background 0 hides every row, header
	 * included; any other value keeps the header and gives it that background.
	 */
	private void aniFrameOFF(RelativeLayout[] layout, TextView[] line, int backgroundResource, boolean isInit) {
		int size = layout.length;
		if (size >= 2 && layout[1].getVisibility() == View.GONE)
			return;

		if (isInit) {
			for (int i = 0; i < line.length; i++)
				line[i].setVisibility(View.GONE);

			if (backgroundResource == 0) {
				for (int i = 0; i < size; i++)
					layout[i].setVisibility(View.GONE);
			} else {
				for (int i = 1; i < size; i++)
					layout[i].setVisibility(View.GONE);

				layout[0].setBackgroundResource(backgroundResource);
			}
		} else {
			for (int i = 0; i < line.length; i++)
				line[i].setVisibility(View.INVISIBLE);

			int height = layout[0].getHeight();

			Animation ani_alpha = new AlphaAnimation(1, 0);

			Animation[] ani_tran = new Animation[size];
			for (int i = 0; i < size; i++)
				ani_tran[i] = new TranslateAnimation(0, 0, 0, -height * i);

			AnimationSet[] aniSet = new AnimationSet[size];
			for (int i = 0; i < size; i++) {
				aniSet[i] = new AnimationSet(true);
				aniSet[i].addAnimation(ani_tran[i]);

				if (i != 0)
					aniSet[i].addAnimation(ani_alpha);

				aniSet[i].setDuration(400);
				aniSet[i].setFillAfter(false);
				aniSet[i].setZAdjustment(Animation.ZORDER_BOTTOM);

			}

			// Final copies let the end listener apply the hiding after the animation, since the
			// rows must stay visible while they move.
			final RelativeLayout[] layoutOnEnd = layout;
			final TextView[] lineOnEnd = line;
			final int bgResource = backgroundResource;
			aniSet[0].setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					final int size = layoutOnEnd.length;

					if (bgResource == 0) {
						for (int i = 0; i < size; i++)
							layoutOnEnd[i].setVisibility(View.GONE);
					} else {
						for (int i = 1; i < size; i++)
							layoutOnEnd[i].setVisibility(View.GONE);

						layoutOnEnd[0].setBackgroundResource(bgResource);
					}

					int size2 = lineOnEnd.length;
					for (int i = 0; i < size2; i++)
						lineOnEnd[i].setVisibility(View.GONE);
				}

			});

			for (int i = 0; i < size; i++)
				layout[i].startAnimation(aniSet[i]);

		}
	}

	// Sorts apps by their display name using the locale's collation rules.
	private Comparator<AppInfoVO> myComparator = new Comparator<AppInfoVO>() {
		// A single Collator is created with the comparator and reused for every comparison, using
		// the default locale at the time the activity is built.
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(AppInfoVO object1, AppInfoVO object2) {
			return collator.compare(object1.getAppName(), object2.getAppName());
		}
	};

	/**
	 * Creates a smart-size banner, replaces whatever the ad layout held and starts loading. When
	 * an ad loads, the view is passed to animationAd. Any setup failure is only logged, so the
	 * screen works without ads.
	 */
	private void initAdmob() {

		try {
			admobView = new AdView(this);
			admobView.setAdUnitId(Constant.getAdmobID());
			admobView.setAdSize(AdSize.SMART_BANNER);

			adLayout.removeAllViewsInLayout();
			adLayout.addView(admobView);

			admobView.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					animationAd(admobView);
				}

			});

			AdRequest adRequest = new AdRequest.Builder().build();

			admobView.loadAd(adRequest);
		} catch (Exception e) {
			MyException.showLog(e.toString());
		}

	}

	// View id of the work time field being edited
	private int _resourceID;
	/**
	 * Writes the picked time to whichever field popupTimePicker recorded in _resourceID.
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			displayTime(_resourceID, hourOfDay, minute);
		}

	};

	private void popupTimePicker(int id) {
		// The id is recorded before showDialog so the time listener knows which field to update,
		// and the same id is passed to onCreateDialog.
		_resourceID = id;
		showDialog(id);
	}

	/* 
	 * Create a Dialog object and return it back
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		// The field text must be "H:M" with two integer parts; "07:30" gives hour 7 and minute 30.
		// Text without a colon or with non-numeric parts makes this method throw. The picker uses
		// 24-hour mode.
		String strTime = "";
		int hour = 0;
		int minute = 0;

		if (id == R.id.work_time_start) { // Check Resource ID
			strTime = tv_work_time_start.getText().toString();
		} else if (id == R.id.work_time_end) {
			strTime = tv_work_time_end.getText().toString();
		}

		String[] arrTime = strTime.split(":");

		hour = Integer.valueOf(arrTime[0]);
		minute = Integer.valueOf(arrTime[1]);

		return new TimePickerDialog(SetupActivity.this, timePickerListener, hour, minute, true);
	}

	/*
	 * Called from the time picker dialog's time set listener
	 */
	public void displayTime(int id, int hourOfDay, int minute) {
		String strHour = "";
		String strMin = "";
		String strTime = "";

		// Hours and minutes below 10 get a leading zero, so 9 and 5 become "09:05", the same form
		// onCreateDialog parses.
		if (hourOfDay < 10) {
			strHour = "0" + hourOfDay;
		} else {
			strHour = String.valueOf(hourOfDay);
		}

		if (minute < 10) {
			strMin = "0" + minute;
		} else {
			strMin = String.valueOf(minute);
		}

		strTime = strHour + ":" + strMin;

		// The time is stored under work_time_start or work_time_end and shown in the matching
		// field; any other id changes nothing.
		if (id == R.id.work_time_start) {
			setting.setInfo("work_time_start", strTime);
			tv_work_time_start.setText(strTime);
		} else if (id == R.id.work_time_end) {
			setting.setInfo("work_time_end", strTime);
			tv_work_time_end.setText(strTime);
		}
	}

	public void openAlarmFlash() throws Exception {
		try {

			// Starts the separate alarm-flash app when a launch intent exists for its package;
			// otherwise it opens that package's store listing, and any failure is shown as an
			// error.
			Intent intent = getPackageManager().getLaunchIntentForPackage("com.calderen.alarmflash");
			if (intent != null) {
				startActivity(intent);
			} else {
				try {
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calderen.alarmflash"));
					startActivity(marketLaunch);
				} catch (Exception e) {
					MyException.showErrorMsg(getApplicationContext(), e);
				}
			}

		} catch (Exception e) {
			MyException.showErrorMsg(getApplicationContext(), e);
		}
	}
}
