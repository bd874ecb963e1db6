/*
 * Holds the app's settings as one shared in-memory object and saves them through
 * SharedPreferences. refreshInfo copies every setting from the default preferences file into
 * fields, using a default for each missing key. The plain setters change only the cached field,
 * while setInfo writes one key to the store and commits at once, so callers keep the two in step
 * themselves, for example by calling refreshInfo after setInfo. The app list and contact list live
 * in a separate private file named "flashnotification" and are read and written there directly,
 * never cached. getInstance does not load anything, so fields hold false, 0 or "" until
 * refreshInfo has run.
 */
package com.calderen.flashnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;

public class SettingInfo 
{
	/**
	 * Created on the first getInstance call; the Context passed then is kept for the life of the
	 * class and later contexts are ignored.
	 */
	private static SettingInfo settingInfo = null;

	private Context mContext = null;
	
	/**
	 * Default preferences, fetched on first use by setInfo or refreshInfo and reused afterwards.
	 */
	private SharedPreferences preferences;
	
	// in settingActivity
	private boolean power_vib = false;
	private boolean power_flash = false;
	private boolean power_shake = false;
	private boolean power_flash_sms = false;
	private boolean bell_sound_increase = false;
	private boolean power_screen_off = false;
	private boolean power_missed_call = false;
	private boolean power_unread_sms = false;
	private boolean power_repeat_noti = false;
	
	// in permission activity
	private boolean power_notification = false;
	
	// call info
	private boolean mode_silent = false;
	private boolean mode_ringer = false;
	private boolean power_all_flash = false;
	private boolean power_calling = false;
	private boolean power_special_num = false;
	
	// shake type
	private boolean power_shake_vib = false;
	private boolean power_use_only_vib = false;
	
	private boolean power_speakerphone = false;
	private boolean power_force_stop = false;
	
	/**
	 * Despite its prefix, int_flash_duration_time is a float and is stored under the key
	 * "float_flash_duration_time".
	 */
	private int int_bell_start_time = 0;
	private int int_bell_volumn = 0;
	private int int_flash_start_time = 0;
	private int int_flash_speed_time = 0;
	private int int_flash_sms_speed_time = 0;
	private float int_flash_duration_time = 0;
	private int int_shake_sensitive = 0;
	private int int_flash_missed_call_repeat = 0;
	private int int_flash_max_repeat_time = 0;
	private int int_flash_type = 0;
	
	/**
	 * Filled by refreshInfo; the work time defaults are "00:00" and "23:59", and the setters
	 * accept any string without checking its format.
	 */
	private String power_all_flash_his = "";
	private String work_time_start = "";  // work time start
	private String work_time_end = "";  // work time end
	private String force_stop_position = "";  // force stop button position

	private String work_time_notice = "";
	private String battery_saver = "";
	private String ad_count_per_day = "";
	private String ad_count_per_day2 = "";
	
	/**
	 * Stores the context only; no preference is read until refreshInfo is called.
	 */
	private SettingInfo(Context context)
	{
		this.mContext = context;
	}
	
	/**
	 * When isMakeInfo is true, the fields are loaded from preferences straight away instead of
	 * waiting for an explicit refreshInfo call.
	 */
	private SettingInfo(Context context, boolean isMakeInfo)
	{
		this.mContext = context;
		if(isMakeInfo)
		{
			this.refreshInfo();
		}
	}

	/**
	 * Lazily creates the single instance without loading it, so a first-time caller should call
	 * refreshInfo before reading any getter.
	 */
	public static SettingInfo getInstance(Context context)
	{
		if(settingInfo == null)
		{
			settingInfo = new SettingInfo(context);
		}
		
		return settingInfo;
	}

	/**
	 * Writes one boolean to the default preferences with a synchronous commit and leaves the
	 * cached field untouched, so the getter still returns the old value until refreshInfo runs.
	 */
	public void setInfo(String key, boolean value)
	{
		if(preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// wait to send.
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putBoolean(key, value);
		
		// send.
		boolean result = prefEditor.commit();
		
		// if fail to commit
		if(!result)
		{
			// A failed commit is reported to the user as a toast and is not thrown, so the caller
			// cannot tell that it failed.
			MyException.showToastMsg(mContext, mContext.getText(R.string.commit_error));
		}
	}
	
	/**
	 * Same flow as the boolean overload; the key must be one that refreshInfo reads with getInt,
	 * or the next refresh fails with a ClassCastException.
	 */
	public void setInfo(String key, int value)
	{
		if(preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// wait to send.
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putInt(key, value);
		
		// send.
		boolean result = prefEditor.commit();
		
		// if fail to commit
		if(!result)
		{
			MyException.showToastMsg(mContext, mContext.getText(R.string.commit_error));
		}
	}
	
	/**
	 * Used for float settings such as "float_flash_duration_time", which refreshInfo reads with
	 * getFloat; storing that key through the int overload instead would make the next refresh
	 * throw.
	 */
	public void setInfo(String key, float value)
	{
		if(preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// wait to send.
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putFloat(key, value);
		
		// send.
		boolean result = prefEditor.commit();
		
		// if fail to commit
		if(!result)
		{
			MyException.showToastMsg(mContext, mContext.getText(R.string.commit_error));
		}
	}
	
	/**
	 * String counterpart; keys such as "PREF_BATTERY_SAVER" and "PREF_FORCE_STOP_POSITION" are
	 * read back with getString.
	 */
	public void setInfo(String key, String value)
	{
		if(preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// wait to send.
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putString(key, value);
		
		// send.
		boolean result = prefEditor.commit();
		
		// if fail to commit
		if(!result)
		{
			MyException.showToastMsg(mContext, mContext.getText(R.string.commit_error));
		}
	}

	/**
	 * Overwrites every cached field from the store, discarding any value set only through a plain
	 * setter.
	 */
	public void refreshInfo()
	{
		if(preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// The vibration flag is stored under the bare key "power", not "power_vib".
		this.power_vib = preferences.getBoolean("power", true);
		this.power_flash = preferences.getBoolean("power_flash", true);
		this.power_shake = preferences.getBoolean("power_shake", true);
		this.power_flash_sms = preferences.getBoolean("power_flash_sms", true);
		this.power_all_flash = preferences.getBoolean("power_all_flash", true);
		this.bell_sound_increase = preferences.getBoolean("bell_sound_increase", true);
		this.power_screen_off = preferences.getBoolean("power_screen_off", false);
		this.power_missed_call = preferences.getBoolean("power_missed_call", true);
		this.power_unread_sms = preferences.getBoolean("power_unread_sms", false);
		this.power_repeat_noti = preferences.getBoolean("power_repeat_noti", false);

		this.mode_silent = preferences.getBoolean("mode_silent", false);
		this.mode_ringer = preferences.getBoolean("mode_ringer", false);
		this.power_calling = preferences.getBoolean("power_calling", false);
		this.power_special_num = preferences.getBoolean("power_special_num", false);

		// shake type
		this.power_shake_vib = preferences.getBoolean("power_shake_vib", true);
		this.power_use_only_vib = preferences.getBoolean("power_use_only_vib", false);
		
		this.power_speakerphone = preferences.getBoolean("power_speakerphone", false);
		this.power_force_stop = preferences.getBoolean("power_force_stop", true);
		
		this.int_bell_start_time = preferences.getInt("int_bell_start_time", 5);
		this.int_bell_volumn = preferences.getInt("int_bell_volumn", 3);
		this.int_flash_start_time = preferences.getInt("int_flash_start_time", 0);
		this.int_flash_speed_time = preferences.getInt("int_flash_speed_time", 5);
		this.int_flash_sms_speed_time = preferences.getInt("int_flash_sms_speed_time", 5);
		this.int_flash_duration_time = preferences.getFloat("float_flash_duration_time", 3f);
		// Shake sensitivity defaults to 2500 when the key has never been written.
		this.int_shake_sensitive = preferences.getInt("int_shake_sensitive", 2500);
		this.int_flash_missed_call_repeat = preferences.getInt("int_flash_missed_call_repeat", 1);
		this.int_flash_max_repeat_time = preferences.getInt("int_flash_max_repeat_time", 30);
		// Flash type uses the upper-case key "PREF_INT_FLASH_TYPE", unlike the int_ keys above it.
		this.int_flash_type = preferences.getInt("PREF_INT_FLASH_TYPE", 1);
		
		this.power_all_flash_his = preferences.getString("power_all_flash_his", "");
		this.work_time_start = preferences.getString("work_time_start", "00:00");
		this.work_time_end = preferences.getString("work_time_end", "23:59");
		this.work_time_notice = preferences.getString("work_time_notice", "99991231");
		this.battery_saver = preferences.getString("PREF_BATTERY_SAVER", "OFF");
		// Default position is four '#'-separated numbers, "0#0#200#200".
		this.force_stop_position = preferences.getString("PREF_FORCE_STOP_POSITION", "0#0#200#200");
		this.ad_count_per_day = preferences.getString("PREF_AD_COUNT_PER_DAY", "99991231_1");
		this.ad_count_per_day2 = preferences.getString("PREF_AD_COUNT_PER_DAY2", "99991231_1");
	}

	
	// from notification.
	public boolean getPower_notification() 
	{
		// Only on API 18 and above is the flag re-read from NotificationService.isActive(); on
		// older versions it is never assigned, so it stays false and the method returns false.
		if(Constant.ANDROID_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2)  // android jellybean 4.3
		{
			this.power_notification= NotificationService.isActive();
		}
		
		// True only when the notification listener is active and the master switch power_all_flash
		// is on.
		return this.power_notification && this.power_all_flash;
	}

	/**
	 * Raw serialized app list from the private "flashnotification" file, or "" when it has never
	 * been saved.
	 */
	private String getAppListString()
	{
		return mContext.getSharedPreferences("flashnotification", Context.MODE_PRIVATE)
			.getString("APP_LIST", "");
	}
	
	/**
	 * Reads APP_LIST_NAME from the same private file; this class has no method that writes that
	 * key.
	 */
	public String getAppListName()
	{
		return mContext.getSharedPreferences("flashnotification", Context.MODE_PRIVATE)
			.getString("APP_LIST_NAME", "");
	}

	/**
	 * Replaces the whole APP_LIST value with a synchronous commit; unlike setInfo, it shows no
	 * toast when the commit returns false.
	 */
	private void setAppListString(String value)
	{
		SharedPreferences setting = mContext.getSharedPreferences("flashnotification", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = setting.edit();  // wait to send.

		// set value to Editor
		prefEditor.putString("APP_LIST", value);
		
		prefEditor.commit();  // send
	}
	
	/**
	 * Each map entry becomes "#package@speed@duration@color@thick@onlyScreen". The map keys are
	 * not written; the package name comes from each value. Entries come out in HashMap iteration
	 * order, so that order varies. An empty map stores only the leading placeholder entry.
	 */
	public void setAppList(HashMap<String, AppInfoVO> appPkg) throws Exception
	{
		// entries are separated by '#', fields of an entry by '@'
		StringBuffer newAppList = new StringBuffer();  // convert map to string.
		// Placeholder first entry; getAppList skips index 0, so this entry is never read back as
		// an app.
		newAppList.append("X@0@0@0@0@0");  // default value.
		for(Iterator<String> itr = appPkg.keySet().iterator(); itr.hasNext(); )
		{
			String key = itr.next();
			AppInfoVO appInfo = appPkg.get(key);
			newAppList.append("#")
				.append(appInfo.getPackageName())
				.append("@")
				.append(appInfo.getSpeed())
				.append("@")
				.append(appInfo.getDuration())
				.append("@")
				.append(appInfo.getColor()) 
				.append("@")
				.append(appInfo.getThick())
				.append("@")
				.append(appInfo.getOnlyScreen());
		}

		this.setAppListString(newAppList.toString());
	}
	
	public HashMap<String, AppInfoVO> getAppList()
	{
		HashMap<String, AppInfoVO> hashAppList = new HashMap<String, AppInfoVO>();
		
		try
		{
			String appListString = this.getAppListString();
			
			// convert string array to map object.
			String[] apps = appListString.split("#");
			
			int len = apps.length;
			for(int i = 1; i < len; i++)
			{
				// String.split drops trailing empty fields, so "p@5@@@@" yields only two fields
				// and none of the numeric setters below run for it.
				String[] arrAppInfo = apps[i].split("@");
				
				AppInfoVO appInfo = new AppInfoVO();
				
				if(arrAppInfo.length >= 1)
				{
					appInfo.setPackageName(arrAppInfo[0]);
					appInfo.setAppName(Common.findAppNameFromPkg(mContext, arrAppInfo[0]));
					// Drops apps that are no longer installed, so they disappear from the list the
					// next time setAppList saves it.
					if("(unknown)".equals(appInfo.getAppName()))
					{
						continue;  // if app not exist anymore.
					}
				}
				
				// Speed and duration are set only together; an entry with exactly two fields keeps
				// the AppInfoVO defaults for both.
				if(arrAppInfo.length >= 3)
				{
					appInfo.setSpeed("".equals(arrAppInfo[1]) ? 0 : Integer.valueOf(arrAppInfo[1]));
					appInfo.setDuration("".equals(arrAppInfo[2]) ? 0 : Float.valueOf(arrAppInfo[2]));
				}
				
				if(arrAppInfo.length >= 4)
				{
					appInfo.setColor("".equals(arrAppInfo[3]) ? 0 : Integer.valueOf(arrAppInfo[3]));
				}

				if(arrAppInfo.length >= 5)
				{
					// An empty thickness field maps to 10, while every other empty numeric field
					// maps to 0.
					appInfo.setThick("".equals(arrAppInfo[4]) ? 10 : Integer.valueOf(arrAppInfo[4]));
				}
				
				if(arrAppInfo.length >= 6)
				{
					appInfo.setOnlyScreen("".equals(arrAppInfo[5]) ? 0 : Integer.valueOf(arrAppInfo[5]));
				}
				
				// Keyed by package name, so a duplicate package later in the string replaces the
				// earlier entry.
				hashAppList.put(appInfo.getPackageName(), appInfo);
			}
		}
		catch(Exception e)
		{
			// Any parse error stops the loop, shows an error, and still returns the entries
			// already added.
			MyException.showErrorMsg(mContext, e);
		}

		return hashAppList;
	}
	
	/**
	 * The contact list is stored as one opaque string that this class never parses.
	 */
	public String getContactList()
	{
		return mContext.getSharedPreferences("flashnotification", Context.MODE_PRIVATE)
			.getString("CONTACT_LIST", "");
	}
	
	public String getContactListName()
	{
		return mContext.getSharedPreferences("flashnotification", Context.MODE_PRIVATE)
			.getString("CONTACT_LIST_NAME", "");
	}

	/**
	 * Replaces CONTACT_LIST with a synchronous commit; setContactListName stores the matching
	 * names under a separate key.
	 */
	public void setContactList(String value)
	{
		SharedPreferences setting = mContext.getSharedPreferences("flashnotification", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = setting.edit();  // wait to send.

		// set value to Editor
		prefEditor.putString("CONTACT_LIST", value);
		
		prefEditor.commit();  // send
	}

	public void setContactListName(String value)
	{
		SharedPreferences setting = mContext.getSharedPreferences("flashnotification", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = setting.edit();  // wait to send.

		// set value to Editor
		prefEditor.putString("CONTACT_LIST_NAME", value);
		
		prefEditor.commit();  // send
	}
	
	public boolean getPower_vib() 
	{
		return power_vib;
	}

	/**
	 * Changes only the cached flag; to persist it, call setInfo with the key "power", which
	 * refreshInfo reads back into this field.
	 */
	public void setPower_vib(boolean power_vib) 
	{
		this.power_vib = power_vib;
	}

	public boolean getPower_flash() 
	{
		return power_flash;
	}

	public void setPower_flash(boolean power_flash) 
	{
		this.power_flash = power_flash;
	}

	public boolean getPower_shake() 
	{
		return power_shake;
	}

	public void setPower_shake(boolean power_shake) 
	{
		this.power_shake = power_shake;
	}

	public boolean getPower_flash_sms() 
	{
		return power_flash_sms;
	}

	public void setPower_flash_sms(boolean power_flash_sms) 
	{
		this.power_flash_sms = power_flash_sms;
	}

	public boolean getBell_sound_increase() 
	{
		return bell_sound_increase;
	}

	public void setBell_sound_increase(boolean bell_sound_increase) 
	{
		this.bell_sound_increase = bell_sound_increase;
	}

	public boolean getPower_screen_off() 
	{
		return power_screen_off;
	}

	public void setPower_screen_off(boolean power_screen_off) 
	{
		this.power_screen_off = power_screen_off;
	}

	public boolean getPower_missed_call()
	{
		return power_missed_call;
	}

	public void setPower_missed_call(boolean power_missed_call) 
	{
		this.power_missed_call = power_missed_call;
	}

	public boolean getPower_unread_sms()
	{
		return power_unread_sms;
	}

	public void setPower_unread_sms(boolean power_unread_sms) 
	{
		this.power_unread_sms = power_unread_sms;
	}

	public int getInt_bell_start_time() 
	{
		return int_bell_start_time;
	}

	public void setInt_bell_start_time(int int_bell_start_time) 
	{
		this.int_bell_start_time = int_bell_start_time;
	}

	public int getInt_bell_volumn()
	{
		return int_bell_volumn;
	}

	public void setInt_bell_volumn(int int_bell_volumn) 
	{
		this.int_bell_volumn = int_bell_volumn;
	}

	public int getInt_flash_start_time()
	{
		return int_flash_start_time;
	}

	public void setInt_flash_start_time(int int_flash_start_time) 
	{
		this.int_flash_start_time = int_flash_start_time;
	}

	public int getInt_flash_speed_time()
	{
		return int_flash_speed_time;
	}

	public void setInt_flash_speed_time(int int_flash_speed_time) 
	{
		this.int_flash_speed_time = int_flash_speed_time;
	}

	public int getInt_flash_sms_speed_time()
	{
		return int_flash_sms_speed_time;
	}

	public void setInt_flash_sms_speed_time(int int_flash_sms_speed_time) 
	{
		this.int_flash_sms_speed_time = int_flash_sms_speed_time;
	}

	/**
	 * Returns a float despite the int_ name, because the value is read with getFloat.
	 */
	public float getInt_flash_duration_time()
	{
		return int_flash_duration_time;
	}

	public void setInt_flash_duration_time(float int_flash_duration_time) 
	{
		this.int_flash_duration_time = int_flash_duration_time;
	}

	public int getInt_shake_sensitive()
	{
		return int_shake_sensitive;
	}

	public void setInt_shake_sensitive(int int_shake_sensitive) 
	{
		this.int_shake_sensitive = int_shake_sensitive;
	}

	public int getInt_flash_missed_call_repeat()
	{
		return int_flash_missed_call_repeat;
	}

	public void setInt_flash_missed_call_repeat(int int_flash_missed_call_repeat) 
	{
		this.int_flash_missed_call_repeat = int_flash_missed_call_repeat;
	}
	
	public boolean getMode_silent()
	{
		return mode_silent;
	}

	public void setMode_silent(boolean mode_silent)
	{
		this.mode_silent = mode_silent;
	}

	public boolean getMode_ringer()
	{
		return mode_ringer;
	}

	public void setMode_ringer(boolean mode_ringer)
	{
		this.mode_ringer = mode_ringer;
	}
	
	/**
	 * This master flag also gates getPower_notification, which returns false whenever it is off.
	 */
	public boolean getPower_all_flash()
	{
		return power_all_flash;
	}

	public void setPower_all_flash(boolean power_all_flash)
	{
		this.power_all_flash = power_all_flash;
	}
	
	public String getPower_all_flash_his()
	{
		return this.power_all_flash_his;
	}

	public void setPower_all_flash_his(String power_all_flash_his)
	{
		this.power_all_flash_his = power_all_flash_his;
	}

	public boolean getPower_calling()
	{
		return power_calling;
	}

	public void setPower_calling(boolean power_calling)
	{
		this.power_calling = power_calling;
	}

	public boolean getPower_special_num()
	{
		return power_special_num;
	}

	public void setPower_special_num(boolean power_special_num)
	{
		this.power_special_num = power_special_num;
	}

	public boolean getPower_shake_vib()
	{
		return power_shake_vib;
	}

	public void setPower_shake_vib(boolean power_shake_vib)
	{
		this.power_shake_vib = power_shake_vib;
	}
	
	public boolean getPower_use_only_vib()
	{
		return power_use_only_vib;
	}

	public void setPower_use_only_vib(boolean power_use_only_vib)
	{
		this.power_use_only_vib = power_use_only_vib;
	}

	public String getWork_time_start() {
		return work_time_start;
	}

	public void setWork_time_start(String work_time_start) {
		this.work_time_start = work_time_start;
	}

	public String getWork_time_end() {
		return work_time_end;
	}

	public void setWork_time_end(String work_time_end) {
		this.work_time_end = work_time_end;
	}

	public boolean getPower_speakerphone() {
		return power_speakerphone;
	}

	public void setPower_speakerphone(boolean power_speakerphone) {
		this.power_speakerphone = power_speakerphone;
	}

	public boolean getPower_force_stop() {
		return power_force_stop;
	}

	public void setPower_force_stop(boolean power_force_stop) {
		this.power_force_stop = power_force_stop;
	}

	/**
	 * Cached string, by default "0#0#200#200"; this class stores it without parsing it.
	 */
	public String getForce_stop_position() {
		return force_stop_position;
	}

	public void setForce_stop_position(String force_stop_position) {
		this.force_stop_position = force_stop_position;
	}

	public String getWork_time_notice() {
		return work_time_notice;
	}

	public void setWork_time_notice(String work_time_notice) {
		this.work_time_notice = work_time_notice;
	}

	public String getAd_count_per_day() {
		return ad_count_per_day;
	}

	public void setAd_count_per_day(String ad_count_per_day) {
		this.ad_count_per_day = ad_count_per_day;
	}

	public int getInt_flash_max_repeat_time() {
		return int_flash_max_repeat_time;
	}

	public void setInt_flash_max_repeat_time(int int_flash_max_repeat_time) {
		this.int_flash_max_repeat_time = int_flash_max_repeat_time;
	}

	public boolean getPower_repeat_noti() {
		return power_repeat_noti;
	}

	public void setPower_repeat_noti(boolean power_repeat_noti) {
		this.power_repeat_noti = power_repeat_noti;
	}

	/**
	 * The persisted counterpart of this field lives under "PREF_INT_FLASH_TYPE" and defaults to 1.
	 */
	public int getInt_flash_type() {
		return int_flash_type;
	}

	public void setInt_flash_type(int int_flash_type) {
		this.int_flash_type = int_flash_type;
	}
	
	/**
	 * Defaults to the string "OFF" when the preference has never been saved.
	 */
	public String getBattery_saver() {
		return battery_saver;
	}

	public void setBattery_saver(String battery_saver) {
		this.battery_saver = battery_saver;
	}

	public String getAd_count_per_day2() {
		return ad_count_per_day2;
	}

	public void setAd_count_per_day2(String ad_count_per_day2) {
		this.ad_count_per_day2 = ad_count_per_day2;
	}

}
