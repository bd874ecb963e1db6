/*
 * Shows installed apps in two tabs, non-system apps and all apps, and lets the user tick up to 12
 * of them. Ticks live in a package-name map loaded from and saved back to SettingInfo, and on API
 * 18+ they are also passed to NotificationService. MakeListViewTask runs makeListData off the UI
 * thread, which fills appInfoList from a per-tab cache or from PackageManager, then showList binds
 * it to a fresh AppListAdapter. The isDownload flag selects the tab and must be set before each
 * task starts; searchApps filters that tab's cached list into appInfoList. A header text explains
 * and opens the notification listener or accessibility settings screen.
 */
package com.calderen.flashnotification;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	private TabHost tabHost;

	private SettingInfo setting;
	/**
	 * True while the first tab (non-system apps) is shown; makeListData and searchApps read it to
	 * pick which cache and filter to use.
	 */
	private boolean isDownload = true;
	

	private TextView txt_access_explain;
	private TextView txt_ad_msg;
	private TextView txt_total_count;

	private PackageManager packageManager;
	/**
	 * Rows currently on screen, refilled by makeListData or searchApps; each new AppListAdapter
	 * takes its own copy of them.
	 */
	private ArrayList<AppInfoVO> appInfoList = null;
	/**
	 * Sorted cache of non-system apps, built on the first load of the first tab and null until
	 * then.
	 */
	private ArrayList<AppInfoVO> appInfoList_down = null;
	/**
	 * Sorted cache of all installed apps, built on the first load of the second tab and null until
	 * then.
	 */
	private ArrayList<AppInfoVO> appInfoList_all = null;

	/**
	 * Ticked apps keyed by package name; the same map object is handed to every adapter, saved
	 * through SettingInfo after each toggle, and its size enforces the 12-app limit.
	 */
	private HashMap<String, AppInfoVO> _CHECKED_APP_PKG;

	private ListView listView;

	// Comparator
	private Comparator<ApplicationInfo> myComparator = new Comparator<ApplicationInfo>() {
		// Collator orders labels by the default locale's rules rather than by raw UTF-16 code
		// values.
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(ApplicationInfo object1, ApplicationInfo object2) {

			// Labels are looked up through the activity's packageManager, which makeListData sets
			// before it sorts.
			return collator.compare(packageManager.getApplicationLabel(object1), packageManager.getApplicationLabel(object2));
		}
	};

	private ProgressDialog loadingDialog;

	private AdView admobView = null;

	private LinearLayout adLayout;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.access_app_list);

		setting = SettingInfo.getInstance(getApplicationContext());
		// This map is edited in place by onItemClick and handed back to setAppList after each
		// change.
		_CHECKED_APP_PKG = setting.getAppList();

		tabHost = (TabHost) findViewById(R.id.tab_host);
		tabHost.setup();
		
		TabHost.TabSpec ts1 = tabHost.newTabSpec("Tab1");
		ts1.setIndicator(getText(R.string.applist_btn_down));
		ts1.setContent(R.id.tab1);
		tabHost.addTab(ts1);
		
		TabHost.TabSpec ts2 = tabHost.newTabSpec("Tab2");
		ts2.setIndicator(getText(R.string.applist_btn_all));
		ts2.setContent(R.id.tab2);
		tabHost.addTab(ts2);

		tabHost.setCurrentTab(0);
		
		// Changing tabs sets isDownload before starting a new task, because makeListData reads the
		// flag to choose both the cache and the system-app filter.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				int tabIdx = tabHost.getCurrentTab();
				if(tabIdx == 0){
					isDownload = true;
					new MakeListViewTask().execute();
					
				}else if(tabIdx == 1){
					isDownload = false;
					new MakeListViewTask().execute();
				}
			}
		});

		txt_access_explain = (TextView) findViewById(R.id.txt_access_explain);
		setExplain();

		txt_access_explain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With power_notification set, or on API 18+, the settings screen opens directly;
				// below API 18 without it, an explanation dialog is shown first.
				if (setting.getPower_notification()) {
					goAccessibility();
				} else {
					if (Constant.ANDROID_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						goAccessibility();
					} else {
						goAccessibilityAlert();
					}
				}
			}
		});

		// listview click event
		listView = (ListView) findViewById(R.id.list_app);
		listView.setOnItemClickListener(this);

		// editbox event
		EditText inputS = (EditText) findViewById(R.id.inputSearch);
		// Any editor action from the search box, such as the keyboard's search or done key, runs
		// the same filter as the button; returning false leaves the default action in place.
		inputS.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (v.getId() == R.id.inputSearch) {
					searchApps();
				}
				return false;
			}
		});

		// button click event
		Button btn_search = (Button) findViewById(R.id.btn_serach);
		btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchApps();
				
			}
		});

		txt_ad_msg = (TextView) findViewById(R.id.txt_ad_msg);
		txt_total_count = (TextView) findViewById(R.id.txt_total_count);

		setAdMsg();

		// for first loading list
		new MakeListViewTask().execute();

		adLayout = (LinearLayout) findViewById(R.id.layout_ad_3);
		initAdmob();

	}

	
	/**
	 * Keeps the apps of the current tab whose names contain the typed word, ignoring case; for
	 * example "ca" keeps "Camera" and "Calendar", and an empty word keeps every app. The result
	 * replaces appInfoList and is bound to a new adapter.
	 */
	public void searchApps() {
		try {
			ArrayList<AppInfoVO> appSearchList = new ArrayList<AppInfoVO>();

			int size = 0;
			if(isDownload){
				size = appInfoList_down.size();
			}else{
				size = appInfoList_all.size();
			}

			EditText inputSearch = (EditText) findViewById(R.id.inputSearch);
			String word = inputSearch.getText().toString().toLowerCase();

			for (int i = 0; i < size; i++) {
				if(isDownload){
					if (appInfoList_down.get(i).getAppName().toLowerCase().indexOf(word) > -1) {
						appSearchList.add(appInfoList_down.get(i));
					}
				}else{
					if (appInfoList_all.get(i).getAppName().toLowerCase().indexOf(word) > -1) {
						appSearchList.add(appInfoList_all.get(i));
					}
				}
			}

			// hide keyboard for editbox
			if (inputSearch.isFocused()) {
				// Clearing focus and hiding the soft keyboard uncovers the filtered rows.
				inputSearch.clearFocus();
				InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), 0);
			}

			// The adapter on screen holds its own copy, so clearing and refilling this list does
			// not change the visible rows until the new adapter is set.
			appInfoList.clear();

			appInfoList.addAll(appSearchList);
			AppListAdapter adapter = new AppListAdapter(getApplicationContext(), R.layout.access_app_list_row, appInfoList, _CHECKED_APP_PKG);
			adapter.notifyDataSetChanged();
			listView.setAdapter(adapter);
			// add animation
			listViewAnimation();


		} catch (Exception e) {
			MyException.showErrorMsg(getApplicationContext(), e);
		}
	}

	private void dialogStart() {
		// Indeterminate, non-cancelable dialog shown while the list is built; dialogEnd closes it.
		loadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, false);
	}

	private void dialogEnd() {
		// If dismiss throws, hide is tried so the dialog still leaves the screen.
		try {
			loadingDialog.dismiss();
		} catch (Exception e) {
			MyException.showErrorMsg(AppListActivity.this, e);
			try {
				loadingDialog.hide();
			} catch (Exception e1) {
				MyException.showToastMsg(AppListActivity.this, "Fail to hide dialog, Try again");
			}

		}

	}

	private void showList() {
		try {
			AppListAdapter adapter = new AppListAdapter(getApplicationContext(), R.layout.access_app_list_row, appInfoList, _CHECKED_APP_PKG);
			adapter.notifyDataSetChanged();
			listView.setAdapter(adapter);
			listViewAnimation();

		} catch (Exception e) {
			MyException.showErrorMsg(AppListActivity.this, e);
		}

	}

	/**
	 * Builds the list data on a worker thread between opening and closing the loading dialog;
	 * onPostExecute binds the result on the UI thread.
	 */
	class MakeListViewTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialogStart();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				makeListData();
			} catch (Exception e) {
				MyException.showErrorMsg(getApplicationContext(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showList();
			dialogEnd();
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Rows fade in over 100 ms while sliding down from one own height above over 50 ms; the 0.5
	 * delay starts each row half an animation duration after the one before.
	 */
	private void listViewAnimation() {
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f
				, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		listView.setLayoutAnimation(controller);
	}

	/**
	 * Picks one of four explanations from the power_notification setting and whether the device
	 * runs API 18 or higher.
	 */
	private void setExplain() {
		TextView txt_access_explain = (TextView) findViewById(R.id.txt_access_explain);

		if (setting.getPower_notification()) {
			if (Constant.ANDROID_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				txt_access_explain.setText(R.string.access_enable_2);
			} else {
				txt_access_explain.setText(R.string.access_enable);
			}
		} else {
			if (Constant.ANDROID_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				txt_access_explain.setText(R.string.access_disable_2);
			} else {
				txt_access_explain.setText(R.string.access_disable);
			}

		}

	}

	/**
	 * Runs on every focus change, including the return from the settings screen opened by
	 * goAccessibility, so the explanation follows the current setting.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// reFlush data
		try {			
			setExplain();

		} catch (Exception e) {
			MyException.showErrorMsg(AppListActivity.this, e);
		}

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Fills appInfoList for the current tab. The first call creates the list and builds it from
	 * PackageManager; later calls copy the tab's cache and return early when that cache exists, so
	 * installed apps are read at most once per tab for each activity instance.
	 */
	private void makeListData() throws Exception {

		if (appInfoList == null) {
			appInfoList = new ArrayList<AppInfoVO>();
		} else {
			appInfoList.clear();
			if(isDownload){
				if (appInfoList_down != null) {
					appInfoList.addAll(appInfoList_down);
					return;
				}
			}else{
				if (appInfoList_all != null) {
					appInfoList.addAll(appInfoList_all);
					return;
				}
			}
			
		}

		if (packageManager == null) {
			packageManager = getPackageManager();
		}
	
		// GET_RECEIVERS only adds receiver data to each ApplicationInfo; below, only flags,
		// packageName and the label are used.
		List<ApplicationInfo> applist = packageManager.getInstalledApplications(PackageManager.GET_RECEIVERS);

		// download filter
		int appListSize = applist.size();

		List<ApplicationInfo> myArrayData = new ArrayList<ApplicationInfo>();
		// filter						
		for (int i = 0; i < appListSize; i++) {
			if (isDownload) {
				// An app goes into the first tab only when its FLAG_SYSTEM bit is clear.
				if ((applist.get(i).flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
					// download	
					myArrayData.add(applist.get(i));
				}
			} else {
				// all					
				myArrayData.add(applist.get(i));
			}
		}
		
		// Sorting by label before conversion keeps both caches in collator order.
		Collections.sort(myArrayData, myComparator);
		applist = myArrayData;
		
		// set arraylist
		int listSize = applist.size();
		for (int i = 0; i < listSize; i++) {
			ApplicationInfo apnInfo = applist.get(i);

			// Only the package name and label are filled; the other fields start as null and
			// zeros.
			AppInfoVO appInfoVo = new AppInfoVO(apnInfo.packageName, packageManager.getApplicationLabel(apnInfo), null, 0, 0, 0);

			appInfoList.add(appInfoVo);
		}
		
		// A separate copy is cached because appInfoList is cleared and refilled later by searches
		// and tab switches.
		if (isDownload) {
			appInfoList_down = new ArrayList<AppInfoVO>();
			appInfoList_down.addAll(appInfoList);
			
		}else{
			appInfoList_all = new ArrayList<AppInfoVO>();
			appInfoList_all.addAll(appInfoList);
		}
		
	}

	/**
	 * The row's checkbox takes no clicks, so the tap toggles it here and then applies the new
	 * state. A tick made when 12 apps are already chosen is undone and the paid-version dialog is
	 * shown instead; with 12 entries, a 13th tap leaves the map unchanged.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			TextView txt_app_name = (TextView) view.findViewById(R.id.txt_app_name);
			CheckBox chk_app = (CheckBox) view.findViewById(R.id.chk_app);
			// toggle
			chk_app.setChecked(!chk_app.isChecked());

			// build app entry
			AppInfoVO appInfoVO = appInfoList.get(position);
			String pkgName = appInfoVO.getPackageName();
			// A fresh entry with speed and duration of 0 is stored, not the row's own object.
			AppInfoVO appInfo = new AppInfoVO();
			appInfo.setPackageName(pkgName);
			appInfo.setSpeed(0);
			appInfo.setDuration(0);
			
			if (chk_app.isChecked()) {
				if(_CHECKED_APP_PKG.size() >= 12){
					alertPaidDialog(R.string.paid_alert_msg_applist);
					
					chk_app.setChecked(false);
					return;
				}
				
				txt_app_name.setTextColor(Constant.TEXT_COLOR_SELECTED);
				
				// Because the key is the package name, a package already in the map has its entry
				// replaced rather than duplicated.
				_CHECKED_APP_PKG.put(appInfo.getPackageName(), appInfo);
				
				// add to notification service on API 18+
				if(Constant.ANDROID_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2){
					NotificationService.addApp(appInfo);
				}
			} else {
				txt_app_name.setTextColor(Color.BLACK);
				_CHECKED_APP_PKG.remove(appInfo.getPackageName());
				
				// remove notification service
				if(Constant.ANDROID_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2){
					NotificationService.removeApp(appInfo.getPackageName());
				}
			}

			// make applist
			reMakeAppList();
			// The count and message are redrawn from the map's new size.
			setAdMsg();

		} catch (Exception e) {
			MyException.showErrorMsg(AppListActivity.this, e);
		}
	}

	/**
	 * Saves the whole ticked map through SettingInfo; onItemClick calls it after every toggle.
	 */
	private void reMakeAppList() throws Exception {
		setting.setAppList(_CHECKED_APP_PKG);
	}

	/**
	 * Explanation dialog whose single button continues to the settings screen.
	 */
	private void goAccessibilityAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(AppListActivity.this);
		alert.setMessage(R.string.service_description);
		alert.setNeutralButton(getText(R.string.txt_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				goAccessibility();
			}
		});
		alert.show();
	}

	private void goAccessibility() {
		Intent intent;
		if (Constant.ANDROID_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				// Notification listener settings are used from API 18 on; accessibility settings
				// are used below that or if the device has no listener settings screen to start.
				intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				startActivityForResult(intent, 0);
				return;
			} catch (Exception e) {
				intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
			}
		} else {
			intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
		}
		startActivityForResult(intent, 0);
	}

	/**
	 * Empties and drops the three lists and destroys the ad view before the base class tears down.
	 */
	@Override
	public void onDestroy() {

		if(appInfoList_down != null){
			appInfoList_down.clear();
			appInfoList_down = null;
		}
		
		if(appInfoList_all != null){
			appInfoList_all.clear();
			appInfoList_all = null;
		}
		
		if(appInfoList != null){
			appInfoList.clear();
			appInfoList = null;
		}

		if (admobView != null) {
			admobView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the slide-to-right transition as this screen closes.
		this.overridePendingTransition(R.anim.anim_enter_to_right, R.anim.anim_exit_to_right);
	}

	// total list
	private void setAdMsg() {
		try {
			// Shows the ticked count out of 12 and fills the @num@ placeholder in txt_ad_info. One
			// to four ticks give 2, five or more give the count minus 2, each in its own colour;
			// for example 7 ticks give 5. With no ticks the message is emptied.
			int size = _CHECKED_APP_PKG.size();
			
			txt_total_count.setText("(" + size + "/12)");

			String msg = getString(R.string.txt_ad_info);
			String colorMsg = msg;
			if (size == 0) {
				txt_ad_msg.setText("");
			} else {
				
				// max 12 start
				if(size >= 1 && size <= 4){
					int maxCount = 2;
					colorMsg = colorMsg.replaceAll("@num@", "<font color=\"#1d69ab\"><b>" + maxCount + "</b></font>");
					
				}else if(size >= 5){
					int maxCount = size - 2;
					colorMsg = colorMsg.replaceAll("@num@", "<font color=\"#FF5722\"><b>" + maxCount + "</b></font>");
				}
				
				
				// set text
				txt_ad_msg.setText(Html.fromHtml(colorMsg));
				
			}
		} catch (Exception e) {
			MyException.showErrorMsg(getApplicationContext(), e, false);
		}

	}

	// ADMOB
	private void initAdmob() {
		try {

			// Creates a smart-banner AdView, makes it the only child of the ad layout and requests
			// an ad; a failure is only logged, so the screen still works without an ad.
			admobView = new AdView(this);
			admobView.setAdUnitId(Constant.getAdmobID());
			admobView.setAdSize(AdSize.SMART_BANNER);

			// add
			adLayout.removeAllViewsInLayout();
			adLayout.addView(admobView);

			AdRequest adRequest = new AdRequest.Builder().build();
			admobView.loadAd(adRequest);

		} catch (Exception e) {
			MyException.showLog(e.toString());
		}
	}
}
