/*
 * Runs the app's main screen: a summary of the saved settings, share buttons, a promoted-event
 * banner and a banner ad, plus the steps for asking the user for runtime permissions. onCreate
 * wires the buttons to onClick, which dispatches on view id to the share, store and setup helpers.
 * Each window focus change calls setExplain, which rereads SettingInfo and rebuilds the summary,
 * so changes made in SetupActivity show up on return. Permissions go in order: checkPermission
 * asks for three of them, onRequestPermissionsResult then calls checkPermissionDraw, and
 * onActivityResult warns if overlay drawing is still refused.
 */
package com.calderen.flashnotification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Read from app_name once in onCreate and passed as the link title in sendKakao.
	 */
	private String _APP_NAME;
	/**
	 * Set by checkDisplay; only the height is used, to pick the font size.
	 */
	private int _SCREEN_WIDTH;
	private int _SCREEN_HEIGHT;
	/**
	 * Base text size in sp, chosen by checkDisplay. The version label uses two less and the event
	 * text one more.
	 */
	private int _FONT_SIZE_2;
	/**
	 * Settings store fetched in onCreate. setExplain and toggleAllFlash call refreshInfo on it
	 * before reading, so values written elsewhere are seen.
	 */
	private SettingInfo setting;
	private TextView txt_flash;
	private TextView txt_version;
	private ToggleButton tb_power_all_flash;
	/**
	 * Kept so onDestroy can release the ad. It stays null until initAdmob builds it.
	 */
	private AdView admobView = null;
	private LinearLayout adLayout;

	/**
	 * Request code given to requestPermissions. onRequestPermissionsResult checks grant results
	 * only for this code.
	 */
	private final int MY_PERMISSIONS_REQUEST = 2201;
	/**
	 * Request code for the system overlay-permission screen, matched in onActivityResult.
	 */
	private final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 11111;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// All setup is in one try block, so the first failure skips every later step and is shown
		// through MyException.showErrorMsg.
		try
		{
			setContentView(R.layout.activity_main);
			setting = SettingInfo.getInstance(this.getApplicationContext());

			// Must run before the setTextSize calls below, because it sets _FONT_SIZE_2, which is
			// 0 until then.
			checkDisplay();

			_APP_NAME = this.getText(R.string.app_name).toString();

			txt_version = (TextView)findViewById(R.id.txt_version);
			txt_version.setTextSize(_FONT_SIZE_2 - 2);
			txt_flash = (TextView)findViewById(R.id.txt_flash);
			txt_flash.setTextSize(_FONT_SIZE_2);

			Button btn_setup = (Button)findViewById(R.id.btn_setup);
			btn_setup.setOnClickListener(this);
			Button btn_share_app = (Button)findViewById(R.id.btn_share_app);
			btn_share_app.setOnClickListener(this);

			ImageButton setup_btn_pop_kakao = (ImageButton)findViewById(R.id.setup_btn_pop_kakao);
			setup_btn_pop_kakao.setOnClickListener(this);
			ImageButton setup_btn_pop_twitter = (ImageButton)findViewById(R.id.setup_btn_pop_twitter);
			setup_btn_pop_twitter.setOnClickListener(this);
			ImageButton setup_btn_pop_facebook = (ImageButton)findViewById(R.id.setup_btn_pop_facebook);
			setup_btn_pop_facebook.setOnClickListener(this);
			ImageButton setup_btn_pop_touch123 = (ImageButton)findViewById(R.id.setup_btn_pop_touch123);
			setup_btn_pop_touch123.setOnClickListener(this);
			ImageButton setup_btn_pop_share = (ImageButton)findViewById(R.id.setup_btn_pop_share);
			setup_btn_pop_share.setOnClickListener(this);
			ImageButton setup_btn_pop_whatsapp = (ImageButton)findViewById(R.id.setup_btn_pop_whatsapp);
			setup_btn_pop_whatsapp.setOnClickListener(this);

			tb_power_all_flash = (ToggleButton)findViewById(R.id.power_all_flash);
			tb_power_all_flash.setOnClickListener(this);

			// Also sizes its text from _FONT_SIZE_2, so it has to come after checkDisplay.
			setEventMsg();

			adLayout = (LinearLayout)findViewById(R.id.layout_ad_1);
			// initAdmob catches its own errors, so a failing ad does not stop the permission check
			// that follows.
			initAdmob();

			// Starts the permission steps; on Android versions below M it does nothing.
			checkPermission();
		}
		catch(Exception ex)
		{
			MyException.showErrorMsg(this, ex);
		}
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			switch(v.getId())
			{
				case R.id.power_all_flash:
					// The ToggleButton has already flipped its checked state when the click
					// arrives, so writing back the negation restores the old state. For example:
					// off, tap, isChecked is true, setToggleView(false), and the switch stays off.
					ToggleButton MyToggleButton = (ToggleButton)v;
					boolean isChecked = MyToggleButton.isChecked();

					setToggleView(tb_power_all_flash, !isChecked);
					alertPaidDialog(R.string.paid_alert_msg);
					break;
				case R.id.setup_btn_pop_kakao: // btn_pop_kakao
					this.sendKakao();
					break;
				case R.id.setup_btn_pop_whatsapp: // btn_pop_whatsapp
					this.sendWhatsapp();
					break;
				case R.id.setup_btn_pop_twitter: // btn_pop_twitter
					this.sendTwitter();
					break;
				case R.id.setup_btn_pop_facebook: // btn_pop_facebook
					this.sendFacebook();
					break;
				case R.id.setup_btn_pop_share: // share
					this.sendShare();
					break;
				case R.id.setup_btn_pop_touch123: // OPEN MORE APP
					this.openMoreApp();
					break;
				case R.id.btn_share_app: // OPEN UPDATE APP
					// Opens the store listing of a different package from this app's own, not a
					// share sheet.
					this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calderen.flashnotification2")));
					break;
				case R.id.btn_setup: // setup
					this.openSetup();
					break;
				default:
					break;
			}
		}
		catch(Exception ex)
		{
			MyException.showErrorMsg(this, ex);
		}
	}

	/**
	 * Picks _FONT_SIZE_2 from the display height in pixels: 1280 or more gives 18, 1024 to 1279
	 * gives 17, 800 to 1023 gives 16, and anything lower gives 15. For example, a 1920-pixel-high
	 * screen gets 18 and a 960-pixel one gets 16. The height is measured in the current
	 * orientation, so rotating the device can move it to a different band.
	 */
	private void checkDisplay()
	{
		//화면 높이에 따라 FONTS SIZE 계산
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		_SCREEN_WIDTH = metrics.widthPixels;
		_SCREEN_HEIGHT = metrics.heightPixels;

		//폰에 맞게 재처리
		if(_SCREEN_HEIGHT >= 1280)
			_FONT_SIZE_2	= 18;
		else if(_SCREEN_HEIGHT >= 1024)
			_FONT_SIZE_2	= 17;
		else if(_SCREEN_HEIGHT >= 800)
			_FONT_SIZE_2	= 16;
		else if(_SCREEN_HEIGHT >= 600)
			_FONT_SIZE_2	= 15;
		else								//그 이하
			_FONT_SIZE_2	= 15;
	}

	/**
	 * Fills the version label and txt_flash from freshly reloaded settings, then sets the master
	 * switch to match power_all_flash. Each section is built as a plain string from resource text
	 * and later turned into HTML. A failed package lookup is thrown to the caller.
	 */
	private void setExplain() throws Exception
	{
		// Reloads first so values saved by SetupActivity or toggleAllFlash are shown.
		setting.refreshInfo();

		boolean power = setting.getPower_vib(); // vibration
		boolean power_flash = setting.getPower_flash(); // flash
		boolean power_shake = setting.getPower_shake(); //mode_gesture_flash
		boolean power_flash_sms = setting.getPower_flash_sms(); // sms_flash
		boolean bell_sound_increase = setting.getBell_sound_increase(); // bell_sound_increase
		boolean mode_silent = setting.getMode_silent(); // 진동, 무음, 발광 : 무음모드
		boolean mode_ringer = setting.getMode_ringer(); // 진동, 무음, 발광 : 벨소리모드
		boolean power_screen_off = setting.getPower_screen_off(); //screen_off
		boolean power_missed_call = setting.getPower_missed_call(); //missed_call_flash
		boolean power_unread_sms = setting.getPower_unread_sms(); //unread_sms_flash
		boolean power_repeat_noti = setting.getPower_repeat_noti();
		boolean power_calling = setting.getPower_calling();
		boolean power_shake_vib = setting.getPower_shake_vib();
		boolean power_use_only_vib = setting.getPower_use_only_vib();
		boolean power_speakerphone = setting.getPower_speakerphone();

		int int_bell_start_time = setting.getInt_bell_start_time(); // start_time
		int int_bell_volumn = setting.getInt_bell_volumn(); // volumn
		int int_flash_start_time = setting.getInt_flash_start_time(); // flash_start time
		int int_flash_speed_time = setting.getInt_flash_speed_time(); // speed_time
		int int_flash_sms_speed_time = setting.getInt_flash_sms_speed_time();
		float int_flash_duration_time = setting.getInt_flash_duration_time(); // duration time
		int int_shake_sensitive = setting.getInt_shake_sensitive(); // shake_sensitive
		int int_flash_missed_call_repeat = setting.getInt_flash_missed_call_repeat(); // missed_call_repeat
		int int_flash_max_repeat_time = setting.getInt_flash_max_repeat_time(); // max_repeat

		boolean power_notification = setting.getPower_notification(); //Noti
		String work_time_start = setting.getWork_time_start();
		String work_time_end = setting.getWork_time_end();

		String ON = this.getText(R.string.main_msg_on).toString();
		String OFF = this.getText(R.string.main_msg_off).toString();
		String ALWAYS = this.getText(R.string.main_msg_always).toString();
		String ENABLE = this.getText(R.string.main_msg_enable).toString();
		String DISABLE = this.getText(R.string.main_msg_disable).toString();

		PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
		String versionName = pInfo.versionName;
		txt_version.setText("Ver. " + versionName);

		String msg = "";

		/** vibration setting show **/
		if(power)
		{
			msg = this.getText(R.string.main_msg_2).toString() + " " + ON;

			if(mode_silent)
				msg = msg + this.getText(R.string.main_msg_33).toString() + " " + DISABLE;
			if(mode_ringer)
				msg = msg + this.getText(R.string.main_msg_34).toString() + " " + DISABLE;
			msg = msg + this.getText(R.string.main_msg_3).toString() + " " + int_bell_start_time + " " + this.getText(R.string.main_msg_4).toString();
			if(bell_sound_increase)
				msg = msg + this.getText(R.string.main_msg_5).toString() + " " + ON;
			else
			{
				msg = msg + this.getText(R.string.main_msg_5).toString() + " " + OFF;
				msg = msg + this.getText(R.string.main_msg_8).toString() + " " + int_bell_volumn;
			}
		}
		else
			msg = this.getText(R.string.main_msg_2).toString() + " " + OFF;

		// Html.fromHtml ignores raw newlines and collapses runs of whitespace, so each newline
		// becomes <br/> and each tab two non-breaking spaces to keep the indentation.
		msg = msg.replaceAll("\n", "<br/>");
		msg = msg.replaceAll("\t", "&#160;&#160;");

		/** flash setting show **/
		if(power_flash)
		{
			// The flash section starts a new string; from here on msg holds the text that goes
			// into txt_flash.
			msg = this.getText(R.string.main_msg_10).toString() + " " + ON;
			msg = msg + this.getText(R.string.main_msg_13).toString() + " " + int_flash_start_time + " " + this.getText(R.string.main_msg_4).toString();
			msg = msg + this.getText(R.string.main_msg_15).toString() + " " + int_flash_speed_time + " " + this.getText(R.string.main_msg_16).toString();
			// The wording is inverted: DISABLE when the only-vibrate option is on, ENABLE when it
			// is off.
			msg = msg + this.getText(R.string.main_msg_37).toString() + " " + (power_use_only_vib ? DISABLE : ENABLE);
		}
		else
			msg = this.getText(R.string.main_msg_10).toString() + " " + OFF;

		/** flash noti setting show **/
		if(power_notification)
		{
			msg = msg + this.getText(R.string.main_msg_24).toString() + " " + ON;
			// Adds each selected app's name on its own indented line. HashMap iteration order is
			// unspecified, so the order can change between runs; an empty map adds no lines.
			HashMap<String, AppInfoVO> appInfo = setting.getAppList();
			Set<String> keySet =  appInfo.keySet();
			Iterator<String> iterator = keySet.iterator();

			while(iterator.hasNext())
			{
				String key = iterator.next();
				// After the replacement below, "\n\t\t" becomes a line break followed by four
				// non-breaking spaces.
				msg = msg + "\n\t\t"+ "○" + " " + appInfo.get(key).getAppName();
			}
		}
		else
			msg = msg + this.getText(R.string.main_msg_24).toString() + " " + OFF;

		msg = msg + this.getText(R.string.main_msg_40).toString() + " " + (power_repeat_noti ? ON : OFF);

		// Shows the work-time window as start~end, using the stored strings as they are.
		msg = msg + this.getText(R.string.main_msg_38).toString() + " " +work_time_start+"~"+work_time_end;

		// The shared timing rows appear when any one of SMS flash, app-notification flash or
		// repeat notification is on.
		if(power_flash_sms || power_notification || power_repeat_noti)
		{
			msg = msg + this.getText(R.string.main_msg_31).toString();
			msg = msg + this.getText(R.string.main_msg_15).toString() + " " + int_flash_sms_speed_time + " " + this.getText(R.string.main_msg_16).toString();
			// Whole durations print without a fraction and smaller ones keep the float text. For
			// example, 2.0 shows as "2" and 0.5 as "0.5".
			msg = msg + this.getText(R.string.main_msg_26).toString() + " " + (int_flash_duration_time >= 1 ? Integer.toString((int)int_flash_duration_time) : int_flash_duration_time) + " " + this.getText(R.string.main_msg_4).toString();
			// Like the only-vibrate row, these two flags map on to DISABLE and off to ENABLE.
			msg = msg + this.getText(R.string.main_msg_27).toString() + " " + (power_screen_off ? DISABLE : ENABLE);
			msg = msg + this.getText(R.string.main_msg_35).toString() + " " + (power_calling ? DISABLE : ENABLE);
		}

		msg = msg.replaceAll("\n", "<br/>");
		msg = msg.replaceAll("\t", "&#160;&#160;");
		txt_flash.setText(Html.fromHtml(msg));

		/** gesture_flash setting show **/
		if(power_shake)
		{
			// Builds the gesture section from the shake sensitivity and the shake-vibration and
			// speakerphone flags.
			msg = this.getText(R.string.main_msg_17).toString() + " " + ON;
			msg = msg + this.getText(R.string.main_msg_18).toString() + " " + int_shake_sensitive;
			msg = msg + this.getText(R.string.main_msg_36).toString() + " " + (power_shake_vib ? ON : OFF);
			msg = msg + this.getText(R.string.main_msg_39).toString() + " " + (power_speakerphone ? ON : OFF);
		}
		else
			msg = this.getText(R.string.main_msg_17).toString() + " " + OFF;

		msg = msg.replaceAll("\n", "<br/>");
		msg = msg.replaceAll("\t", "&#160;&#160;");

		/** all switch setting show **/
		setToggleView(tb_power_all_flash, setting.getPower_all_flash());
	}

	//포커스 변경 시 호출되는 함수
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		try
		{
			// Focus changes fire on both gaining and losing focus, so the summary is rebuilt each
			// time. This includes coming back from SetupActivity or a dialog.
			setExplain();
		}
		catch(Exception ex)
		{
			MyException.showErrorMsg(this, ex);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	//setup 실행
	public void openSetup() throws Exception
	{
		// Opens the setup screen on top; the summary refreshes through onWindowFocusChanged when
		// this screen regains focus.
		Intent i = new Intent(this, SetupActivity.class);
		this.startActivity(i);
	}

	/**
	 * Shares through the KakaoLink helper, sending metadata that lets the receiving side install
	 * or launch this app. It only proceeds when isAvailableIntent is true; otherwise the tap does
	 * nothing. Any exception shows the err_msg_01 alert instead of the exception text.
	 */
	private void sendKakao()
	{
		try
		{
			ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();

			// The Hashtable starts with capacity 1 and grows as the four entries are added.
			// Hashtable rejects null keys and values.
			Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
			metaInfoAndroid.put("os", "android");
			metaInfoAndroid.put("devicetype", "phone");
			metaInfoAndroid.put("installurl", "market://details?id=com.calderen.flashnotification");
			metaInfoAndroid.put("executeurl", "flashnotificationExe://startActivity");

			metaInfoArray.add(metaInfoAndroid);

			KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext());
			if(kakaoLink.isAvailableIntent())
			{
				String msg = this.getString(R.string.main_msg_12);
				String linkImage = "http://goo.gl/r9wyk";
				kakaoLink.openKakaoAppLink(this, linkImage, msg, this.getPackageName(), getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName, _APP_NAME, "UTF-8", metaInfoArray);
			}
		}
		catch(Exception ex)
		{
			MyException.showAlertMsg(this, this.getString(R.string.err_msg_01));
		}
	}

	/**
	 * Opens a text-share link by URI scheme. If startActivity throws, for example when no
	 * installed app handles the scheme, it opens a store listing instead. A failure there goes to
	 * the caller.
	 */
	public void sendLine() throws Exception
	{
		try
		{
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/[Flash Notification for All App]\nhttp://goo.gl/hvZI1\n")));
		}
		catch(Exception ex)
		{
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
		}
	}

	/**
	 * Looks for an activity that accepts a plain-text ACTION_SEND and whose package starts with
	 * the client prefix, then targets it directly. If none is found, a web share page opens in the
	 * browser. Errors are reported through the application context.
	 */
	private void sendTwitter()
	{
		try
		{
			Intent tweetIntent = new Intent(Intent.ACTION_SEND);
			tweetIntent.putExtra(Intent.EXTRA_TEXT, "[Flash Notification for All App] http://goo.gl/hvZI1");
			tweetIntent.setType("text/plain");

			PackageManager packManager = getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities that declare the default category, which
			// are the ones an implicit startActivity could reach.
			List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

			boolean resolved = false;
			for(ResolveInfo resolveInfo : resolvedInfoList)
			{
				// The first match wins, and break stops the search there.
				if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android"))
				{
					tweetIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
					resolved = true;
					break;
				}
			}

			if(resolved)
			{
				startActivity(tweetIntent);
			}
			else
			{
				try
				{
					this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/share/?text=[Flash Notification]&url=http://goo.gl/hvZI1")));
				}
				catch(Exception ex)
				{
					MyException.showErrorMsg(this.getApplicationContext(), ex);
				}
			}
		}
		catch(Exception ex)
		{
			MyException.showErrorMsg(this.getApplicationContext(), ex);
		}
	}

	/**
	 * Works like sendTwitter, but it matches on the activity class name containing "facebook"
	 * instead of the package, and launches the match in a new task. If nothing matches, it falls
	 * back to a mobile web share page.
	 */
	private void sendFacebook()
	{
		try
		{
			Intent facebookIntent = new Intent(Intent.ACTION_SEND);
			facebookIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.calderen.flashnotification");
			facebookIntent.setType("text/plain");

			PackageManager packManager = getPackageManager();
			List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(facebookIntent, PackageManager.MATCH_DEFAULT_ONLY);

			boolean resolved = false;
			for(ResolveInfo resolveInfo : resolvedInfoList)
			{
				if(resolveInfo.activityInfo.name.contains("facebook"))
				{
					ActivityInfo activity = resolveInfo.activityInfo;
					ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					facebookIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// setFlags replaces any flags already on the intent instead of adding to them.
					facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
					facebookIntent.setComponent(name);
					resolved = true;
					break;
				}
			}

			if(resolved)
			{
				startActivity(facebookIntent);
			}
			else
			{
				try
				{
					this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/sharer.php?u=http://goo.gl/hvZI1")));
				}
				catch(Exception ex)
				{
					MyException.showErrorMsg(this.getApplicationContext(), ex);
				}
			}
		}
		catch(Exception ex)
		{
			MyException.showErrorMsg(this.getApplicationContext(), ex);
		}
	}

	/**
	 * Despite the variable name, the text goes to whichever app the user picks from the system
	 * chooser titled "Share".
	 */
	private void sendShare()
	{
		try
		{
			Intent facebookIntent = new Intent(Intent.ACTION_SEND);
			facebookIntent.putExtra(Intent.EXTRA_TEXT, "[Flash Notification for All App] https://play.google.com/store/apps/details?id=com.calderen.flashnotification");
			facebookIntent.setType("text/plain");

			startActivity(Intent.createChooser(facebookIntent, "Share"));
		}
		catch(Exception ex)
		{
			MyException.showErrorMsg(this.getApplicationContext(), ex);
		}
	}

	/**
	 * Same lookup as sendFacebook, matching activity class names that contain "whatsapp". If
	 * nothing matches, it opens that app's store listing.
	 */
	private void sendWhatsapp()
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.putExtra(Intent.EXTRA_TEXT, "[Flash Notification for All App] https://play.google.com/store/apps/details?id=com.calderen.flashnotification");
			intent.setType("text/plain");

			PackageManager packManager = this.getPackageManager();
			List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(intent,  PackageManager.MATCH_DEFAULT_ONLY);

			boolean resolved = false;

			for(ResolveInfo resolveInfo : resolvedInfoList)
			{
				if(resolveInfo.activityInfo.name.contains("whatsapp"))
				{
					ActivityInfo activity = resolveInfo.activityInfo;
					ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED );
					intent.setComponent(name);
					resolved = true;
					break;
				}
			}

			if(resolved)
			{
				startActivity(intent);
			}
			else
			{
				try
				{
					this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp")));
				}
				catch(Exception ex)
				{
					MyException.showErrorMsg(this.getApplicationContext(), ex);
				}
			}
		}
		catch(Exception ex)
		{
			MyException.showErrorMsg(this.getApplicationContext(), ex);
		}
	}

	/**
	 * Toggles the share panel with a 500 ms slide of 150 pixels. The hide path sets the panel to
	 * GONE only when its animation ends. The show path makes the panel VISIBLE before animating,
	 * because a GONE view is not drawn.
	 */
	private void openShare() throws Exception
	{
		LinearLayout layout_1 = (LinearLayout)findViewById(R.id.btn_group_share_inner);
		// A visible panel is hidden and a hidden or gone one is shown.
		int isVisible1 = layout_1.getVisibility();

		// 이미 보이는 경우 숨기는 효과를 적용해 준다.
		if(isVisible1 == View.VISIBLE)
		{
			// 패널이 숨겨지는 속도 등 각종 설정 값을 지정해준다.
			TranslateAnimation ani_share_box_gone = new TranslateAnimation(0, 0, 0, 150);

			ani_share_box_gone.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// Looks the panel up again and re-checks it, so a panel already hidden by
					// something else during the 500 ms is left as it is.
					LinearLayout layout_1 = (LinearLayout)findViewById(R.id.btn_group_share_inner);
					int isVisible1 = layout_1.getVisibility();

					// 아직 보이는 경우 숨김 처리한다.
					if(isVisible1 == View.VISIBLE)
					{
						layout_1.setVisibility(View.GONE);
					}
				}
			});

			ani_share_box_gone.setDuration(500);
			// With fill-after off, the view snaps back to its layout position when the slide ends,
			// which is why the listener must set GONE.
			ani_share_box_gone.setFillAfter(false);
			layout_1.startAnimation(ani_share_box_gone);
		}
		else
		{
			layout_1.setVisibility(View.VISIBLE); // 패널을 보이는 상태로 변경
			TranslateAnimation ani_share_box_visible = new TranslateAnimation(0, 0, 150, 0);
			ani_share_box_visible.setDuration(500);
			ani_share_box_visible.setFillAfter(false);
			layout_1.startAnimation(ani_share_box_visible);
		}
	}

	public void openMoreApp() throws Exception
	{
		// Exceptions, such as no app handling the market scheme, go to the caller; onClick catches
		// them.
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.manager.act")));
	}

	public void openTranslation() throws Exception
	{
		// Opens the page in a browser; a failure to start the activity is thrown to the caller.
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-host.example/vibratethenring/translation/index.php")));
	}

	@Override
	public void onDestroy()
	{
		// admobView is only set in initAdmob, so the null check covers the case where it was never
		// built.
		if(admobView != null)
			admobView.destroy();
		super.onDestroy();
	}

	/**
	 * Updates the switch first and then saves the value under key in SettingInfo, so if the save
	 * throws, the switch has still changed.
	 */
	public void setToggleValue(CompoundButton buttonView, boolean isChecked, String key) throws Exception
	{
		this.setToggleView(buttonView, isChecked);
		setting.setInfo(key, isChecked);
	}

	public void setToggleView(CompoundButton buttonView, boolean isChecked) throws Exception
	{
		buttonView.setChecked(isChecked);
	}

	/**
	 * Turning off saves the five flash flags into power_all_flash_his as a '#'-joined string, then
	 * clears all five. Turning on restores them from that string. For example,
	 * "true#false#true#true#false" turns flash, missed-call and unread-SMS flash back on. An empty
	 * string, or one with fewer than five parts, returns early with no changes and without calling
	 * setExplain.
	 */
	public void toggleAllFlash(boolean isChecked) throws Exception
	{
		setting.refreshInfo();

		if(isChecked)
		{
			String history = setting.getPower_all_flash_his();

			if("".equals(history))
				return;
			String[] arrHis = history.split("#");
			if(arrHis.length < 5)
				return;

			// Boolean.parseBoolean gives true only for "true" in any letter case; any other part
			// reads as false. The positions follow the order used when the string is written
			// below.
			setting.setInfo("power_flash", Boolean.parseBoolean(arrHis[0]));
			setting.setInfo("power_flash_sms", Boolean.parseBoolean(arrHis[1]));
			setting.setInfo("power_missed_call", Boolean.parseBoolean(arrHis[2]));
			setting.setInfo("power_unread_sms", Boolean.parseBoolean(arrHis[3]));
			setting.setInfo("power_repeat_noti", Boolean.parseBoolean(arrHis[4]));
		}
		else
		{
			String history = setting.getPower_flash() + "#" + setting.getPower_flash_sms() + "#" + setting.getPower_missed_call() + "#" + setting.getPower_unread_sms() + "#" + setting.getPower_repeat_noti();
			setting.setInfo("power_all_flash_his", history);

			setting.setInfo("power_flash", false);
			setting.setInfo("power_flash_sms", false);
			setting.setInfo("power_missed_call", false);
			setting.setInfo("power_unread_sms", false);
			setting.setInfo("power_repeat_noti", false);
		}
		// Redraws the summary and the master switch from the values just saved.
		setExplain();
	}

	/**
	 * Fills the event banner text, points its button at a store listing, starts an attention
	 * animation on the button, and then shows the event layout.
	 */
	private void setEventMsg()
	{
		/** EVENT TEXT **/
		TextView txt_event = (TextView)findViewById(R.id.event_msg);
		txt_event.setTextSize(_FONT_SIZE_2 + 1);
		String msg = this.getText(R.string.event_msg).toString();
		// Only newlines are converted here; other whitespace in the resource is collapsed by
		// Html.fromHtml.
		msg = msg.replaceAll("\n", "<br/>");
		txt_event.setText(Html.fromHtml(msg));

		/** EVENT BUTTON **/
		Button event_btn = (Button)findViewById(R.id.event_btn);
		event_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calderen.flashnotification2")));
			}
		});

		// Over 3 seconds the button fades in from transparent while shrinking around its centre
		// from 1.8 times its size to normal.
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(3000);

		ScaleAnimation scale = new ScaleAnimation(1.8f, 1.0f, 1.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(3000);

		ScaleAnimation blinking = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		blinking.setDuration(200);
		// The pulse, from 1.0 to 1.2 times size in 200 ms steps, starts 3100 ms in, just after the
		// 3000 ms intro ends.
		blinking.setStartOffset(3100);
		blinking.setRepeatMode( Animation.RESTART);
		blinking.setRepeatCount( AlphaAnimation.INFINITE);

		// true makes all three animations share the set's interpolator.
		AnimationSet aniSet = new AnimationSet(true);
		aniSet.addAnimation(alpha);
		aniSet.addAnimation(scale);
		aniSet.addAnimation(blinking);
		event_btn.startAnimation(aniSet);

		findViewById(R.id.event_layout).setVisibility(View.VISIBLE);
	}

	// [AD] admob ad
	private void initAdmob()
	{
		try
		{
			// Builds a smart-banner AdView using the unit id from Constant and makes it the only
			// child of adLayout. Failures are only logged, so the screen works without an ad.
			admobView = new AdView(this);
			admobView.setAdUnitId(Constant.getAdmobID());
			admobView.setAdSize(AdSize.SMART_BANNER);

			// Clears any earlier child so the layout never holds two ad views.
			adLayout.removeAllViewsInLayout();
			adLayout.addView(admobView);

			AdRequest adRequest = new AdRequest.Builder().build();
			admobView.loadAd(adRequest);
		}
		catch(Exception e)
		{
			MyException.showLog(e.toString());
		}
	}

	/**
	 * Overlay permission is granted on a system settings screen, not in a dialog. On return,
	 * canDrawOverlays is checked again and a toast is shown if it is still refused; the screen is
	 * not reopened. Lint's NewApi warning is suppressed because this request code is only sent
	 * after the Android M check in checkPermissionDraw.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
		{
			if(!Settings.canDrawOverlays(this))
			{
				MyException.showToastMsg(this, R.string.alert_permission_on);
			}
		}
	}

	/**
	 * For MY_PERMISSIONS_REQUEST, an empty result array means the request was interrupted, so it
	 * asks again and returns. Any denied entry shows a toast and ends the process. In every other
	 * case, including other request codes, it goes on to the overlay check.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case MY_PERMISSIONS_REQUEST:
				if(grantResults.length > 0)
				{
					for(int i = 0; i < grantResults.length; i++)
					{
						if(grantResults[i] == PackageManager.PERMISSION_DENIED)
						{
							MyException.showToastMsg(this, R.string.alert_permission_on);
							android.os.Process.killProcess(android.os.Process.myPid());
							break;
						}
					}
				}
				else
				{
					checkPermission();
					return;
				}
				break;
		}

		checkPermissionDraw();
	}

	/**
	 * Below Android M permissions come with the install, so nothing runs. If any of the three is
	 * missing, all three are requested together; if none is missing, it goes straight to the
	 * overlay check.
	 */
	public void checkPermission()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
					|| checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			{
				// No explanation needed, we can request the permission.
				requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST);
			}
			else
				checkPermissionDraw();
		}
	}

	/**
	 * If overlay drawing is not allowed, it opens the system settings page for this package, using
	 * the "package:" URI. The outcome comes back in onActivityResult. If overlay drawing is
	 * already allowed, nothing happens.
	 */
	public void checkPermissionDraw()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(Settings.canDrawOverlays(this))
			{

			}
			else
			{ // ACTION_MANAGE_OVERLAY_PERMISSION 요청
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
				startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
			}
		}
	}
}
