/*
 * Shows a help text and a list of installed apps whose package name contains "tts" or "talkback",
 * or whose label contains "TTS", each with its enabled state; tapping a row opens that app's
 * system details screen. onCreate starts MakeListViewTask, which shows a progress dialog and fills
 * appInfoList on a worker thread through makeListData. Back on the UI thread it builds the adapter
 * and closes the dialog. onItemClick sets isGotoSetting after launching settings, and
 * onWindowFocusChanged uses that flag to reload the list once when the window regains focus.
 */
package com.calderen.flashnotification;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 도움말 액티비티
 * TTS/TalkBack 관련 어플 목록을 보여주고, 선택 시 해당 어플의 설정화면으로 이동한다.
 *
 */
public class HelpActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	// 화면 구성 인스턴스 선언
	private ListView	listView;
	private ProgressDialog loadingDialog;
	
	/**
	 * Set only after a settings screen was launched from a row, and cleared by
	 * onWindowFocusChanged, so the list reloads once on return and not on every focus change.
	 */
	private boolean isGotoSetting		= false;
	
	// 앱리스트 데이터
	private PackageManager packageManager;
	/**
	 * Written by makeListData on the worker thread and read by showList and onItemClick; row
	 * positions match indexes here because the adapter copies the list in order.
	 */
	private ArrayList<AppInfoVO> appInfoList = null;
	
	/*
	 * 도움말 화면을 구성하고 앱 목록을 불러온다.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		listView = (ListView)findViewById(R.id.list_app);
		listView.setOnItemClickListener(this);
		
		TextView txt_help=(TextView)findViewById(R.id.txt_help);
		// Newlines become <br/> and tabs become two non-breaking spaces before HTML parsing,
		// because HTML parsing would otherwise collapse that whitespace.
		txt_help.setText(Html.fromHtml(getString(R.string.help_msg).replaceAll("\n", "<br/>").replaceAll("\t", "&#160;&#160;")));

		new MakeListViewTask().execute();
	}
	
	private void dialogStart(){
		// The last two arguments make the dialog indeterminate and not cancelable, so the user
		// cannot close it while the list loads.
		loadingDialog=ProgressDialog.show(this, "", "Loading. Please wait...",true,false);
	}
	private void dialogEnd(){
		// If dismiss throws, the error is reported and hide is tried as a fallback so the dialog
		// at least leaves the screen.
		try{
			loadingDialog.dismiss();
		}catch(Exception e){
			MyException.showErrorMsg(this, e);
			try{loadingDialog.hide();}catch(Exception ex){MyException.showToastMsg(this, "Fail to hide dialog, Try again");}
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
	 * the worker only fills appInfoList, and views are touched after it finishes.
	 */
	class MakeListViewTask extends AsyncTask<Void, Void, Void>{
		protected void onPreExecute() {
			super.onPreExecute();
			dialogStart();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				// The error is caught here so onPostExecute still runs and closes the dialog,
				// possibly with a partly filled list.
				makeListData();
			}catch(Exception e){
				MyException.showErrorMsg(getApplicationContext(), e);
			}
			return null;
		}
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
		
		protected void onPostExecute(Void result) {
			showList();
			dialogEnd();
			
			super.onPostExecute(result);
		}
	}
	private void showList(){
		try{
			HelpListAdapter adapter	= 
					new HelpListAdapter(
							getApplicationContext(), 
							R.layout.help_list_row, 
							appInfoList);
			// The adapter holds its own copy of appInfoList, so each reload goes through showList
			// to attach a new adapter.
			adapter.notifyDataSetChanged();
			listView.setAdapter(adapter);
			
			listViewAnimation();
		}catch(Exception e){
			MyException.showErrorMsg(this, e);
		}
	}
	
	/**
	 * listview 애니메이션
	 */
	private void listViewAnimation() {
		// Each row fades in over 100 ms while sliding down from one row-height above its place
		// over 50 ms; the controller's 0.5 delay starts each row half the set's duration after the
		// previous one.
		AnimationSet set = new AnimationSet(true);

	    Animation animation = new AlphaAnimation(0.0f, 1.0f);
	    animation.setDuration(100);
	    set.addAnimation(animation);

	    animation = new TranslateAnimation(
	        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
	        0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
	        Animation.RELATIVE_TO_SELF, 0.0f
	    );
	    animation.setDuration(50);
	    set.addAnimation(animation);

	    LayoutAnimationController controller =
	        new LayoutAnimationController(set, 0.5f );

	    listView.setLayoutAnimation(controller);
	}
	
	private void makeListData() throws Exception{
		// Cleared rather than replaced on reloads, so the same list object is kept.
		if(appInfoList == null){
			appInfoList = new ArrayList<AppInfoVO>();
		}else{
			appInfoList.clear();
		}
		packageManager       = getPackageManager();
		List<ApplicationInfo> appList=packageManager.getInstalledApplications(PackageManager.GET_RECEIVERS);

		int size_2 = appList.size();				
		for(int i=0; i<size_2; i++){
			ApplicationInfo appInfo		= appList.get(i);
			// Matching is case-insensitive: the package name is checked for tts or talkback and
			// the label for TTS, so a package with "tts" in its name matches even if its label
			// lacks it.
			if(
				appInfo.packageName.toLowerCase().indexOf("tts")>-1
				|| appInfo.packageName.toLowerCase().indexOf("talkback")>-1
				|| packageManager.getApplicationLabel(appInfo).toString().toUpperCase().indexOf("TTS")>-1
			){
				// The fourth argument records the enabled state as 1 or 0; the last two are fixed
				// at 0.0f and 0.
				AppInfoVO appInfoVo	= 
						new AppInfoVO(
								appInfo.packageName,
								packageManager.getApplicationLabel(appInfo),
								packageManager.getApplicationIcon(appInfo),
								(appInfo.enabled? 1 : 0),0.0f,0
						);

				appInfoList.add(appInfoVo);
			}
		}
	}
	
	/*
	 * 리스트뷰의 아이템 클릭시 호출
	 * 클릭시 해당 어플의 디테일 설정화면으로 이동
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			AppInfoVO appInfoVO	= appInfoList.get(position);
			String pkgName		= appInfoVO.getPackageName();
			
			// 앱 정보 액션을 실행
			convertAppDetail(pkgName);
			// Set only after startActivity returns without throwing, so a failed launch does not
			// trigger a reload.
			isGotoSetting	= true;
		}catch(Exception e){
			MyException.showErrorMsg(this, e);				
		}		
	}
	
    private void convertAppDetail(String pkgName) throws Exception{
    	// From Gingerbread on, ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI opens the
    	// details screen. Older releases get an explicit intent to the Settings app's
    	// InstalledAppDetails, with the package name under two extra keys.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){    		
    		Uri packageURI       = Uri.parse("package:"+pkgName);
    		Intent intentSetting = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
    		
    		startActivity(intentSetting);

    	} else {
    		Intent intentSetting	= new Intent(Intent.ACTION_VIEW);
    		intentSetting.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
    		intentSetting.putExtra("com.android.settings.ApplicationPkgName", pkgName);
    		intentSetting.putExtra("pkg", pkgName);

    		startActivity(intentSetting);
    	}
    }
    
    /*
     * 디테일 설정화면에서 설정 변경후 헬프화면 초점이 다시 잡힐때
     * 해당 액티비티를 새로고침한다.(non-Javadoc)
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try{
			// The list reloads only when returning from settings and the window has gained focus.
			if(isGotoSetting){
				if(hasFocus){					
					new MakeListViewTask().execute();
					isGotoSetting = false;						
				}
			}
		}catch(Exception e){
			MyException.showErrorMsg(this, e);
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
}
