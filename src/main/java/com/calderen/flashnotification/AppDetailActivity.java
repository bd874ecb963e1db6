/*
 * Shows the apps picked for flash alerts as a grid or a list, and lets the user edit each app's
 * blink speed, duration, color, border thickness and screen-only flag in a settings panel that
 * slides in. onCreate wires the views and reads the global defaults and the per-app map from
 * SettingInfo. getAppList then resolves each saved package through PackageManager, sorts the apps
 * by label and builds display items. Each save, reset or removal writes the shared
 * _CHECKED_APP_PKG map back through reMakeAppList and rebuilds the list. Spinner touches and color
 * choices start a demo flash through SMSLight, and dragging the thickness bar shows four
 * live-sized overlay bars at the screen edges.
 */
package com.calderen.flashnotification;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * One instance handles clicks, touches, spinner selections, item clicks and seekbar changes, and
 * each callback dispatches on the id of the view that fired it.
 */
public class AppDetailActivity extends BaseActivity 
implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener  {
	private SettingInfo setting;
	private PackageManager packageManager;
	private ArrayList<AppInfoVO> listVo;
	private GridView listView;
	private ListView listView2;
	private ToggleButton pop_only_screen;
	private LinearLayout pop_app_detail_setting;
	private ImageView pop_img_app_icon;
	private TextView pop_txt_app_name;
	private TextView pop_int_color_blink;
	private Spinner pop_int_flash_speed_time;
	private Spinner pop_int_flash_duration_time;
	private Button pop_btn_remove;
	private Button pop_btn_init;
	private Button pop_btn_save;
	private Button btn_list;
	private Button btn_grid;
	private Button btn_add;
	/**
	 * Global default speed and duration from SettingInfo, used wherever an app's stored value is
	 * 0.
	 */
	private int int_flash_sms_speed_time;
	/**
	 * Parallel to the duration spinner's entries: index i holds entry i parsed as a float, so
	 * setSpinnerView can map a stored duration back to a spinner position.
	 */
	private float[] DURATION_VALUE;
	private float int_flash_duration_time;
	private AppInfoVO selectedAppInfoVO;
	private SeekBar pop_int_thick;
    /**
     * Thickness limits in pixels. The max is replaced in onCreate with half the display height,
     * and seekbar progress equals thickness minus the min.
     */
    private int _thick_min_value = 10;
	private int _thick_max_value = 500;
	private int _thick_current_value = 30;
    /**
     * Set by onTouch so onItemSelected demos only selections the user made, not the ones
     * setSpinnerView makes in code.
     */
    private boolean isTouch = false;
    /**
     * IS_LIST picks the ListView over the GridView. IS_FIRST skips the grid animation on the first
     * build only.
     */
    private boolean IS_LIST = false;
    private boolean IS_FIRST = true;
    private AdView admobView = null;
    private LinearLayout adLayout;
    
    
	/**
	 * Keyed by package name and loaded from and saved to SettingInfo. Values hold only stored
	 * settings, where a speed or duration of 0 means use the global default.
	 */
	private HashMap<String, AppInfoVO> _CHECKED_APP_PKG;
	/**
	 * Sorts by visible label with a locale-aware Collator. It reads the packageManager field, so
	 * it works only after getAppList has assigned that field.
	 */
	private Comparator<ApplicationInfo> myComparator = new Comparator<ApplicationInfo>() {
		private final Collator collator = Collator.getInstance();
		@Override
        public int compare(ApplicationInfo object1, ApplicationInfo object2) {
			return collator.compare(packageManager.getApplicationLabel(object1), packageManager.getApplicationLabel(object2));
		}
	};
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.access_app_detail);
		
		listView = (GridView) findViewById(R.id.app_list);
		listView.setOnItemClickListener(this);
        
		listView2 = (ListView) findViewById(R.id.app_list2);
		listView2.setOnItemClickListener(this);
		listView2.setVisibility(View.GONE);
        
		pop_app_detail_setting = (LinearLayout) findViewById(R.id.pop_app_detail_setting);
		pop_img_app_icon = (ImageView) findViewById(R.id.pop_img_app_icon);
		pop_txt_app_name = (TextView) findViewById(R.id.pop_txt_app_name);
        
		pop_int_flash_speed_time = (Spinner) findViewById(R.id.pop_int_flash_speed_time);
		pop_int_flash_speed_time.setAdapter(new ArrayAdapter<String> (this, R.layout.spinner_item, getResources().getStringArray(R.array.arr_flash_speed_time)));
        pop_int_flash_speed_time.setOnItemSelectedListener(this);
        pop_int_flash_speed_time.setOnTouchListener(this);
		
        // Each duration string is parsed with Float.valueOf, so a non-numeric entry throws here
        // and stops onCreate.
        String[] arrFlashDuration = getResources().getStringArray(R.array.arr_flash_duration_time);
		ArrayAdapter<String> durationAdapter = new ArrayAdapter<String> (this, R.layout.spinner_item, arrFlashDuration);
        DURATION_VALUE = new float[arrFlashDuration.length];
        for(int i=0; i< arrFlashDuration.length ;i++){
        	DURATION_VALUE[i] = Float.valueOf(arrFlashDuration[i]);
        }
		pop_int_flash_duration_time = (Spinner) findViewById(R.id.pop_int_flash_duration_time);
		pop_int_flash_duration_time.setAdapter(durationAdapter);
        pop_int_flash_duration_time.setOnItemSelectedListener(this);
        pop_int_flash_duration_time.setOnTouchListener(this);
		
        pop_int_color_blink = (TextView) findViewById(R.id.pop_int_color_blink);
        pop_int_color_blink.setOnClickListener(this);
        pop_only_screen = (ToggleButton) findViewById(R.id.pop_only_screen);
        pop_only_screen.setOnClickListener(this);
        
		DisplayMetrics displayMetrics = new DisplayMetrics();    
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Example: a display 1920 px tall gives a max thickness of 960, so the seekbar max becomes
		// 950.
		_thick_max_value = (int)(displayMetrics.heightPixels * 0.5f);

		pop_int_thick = (SeekBar) findViewById(R.id.pop_int_thick);
        pop_int_thick.setMax(_thick_max_value - _thick_min_value);
		pop_int_thick.setOnSeekBarChangeListener(this);
        
        pop_btn_save = (Button) findViewById(R.id.pop_btn_save);
        pop_btn_save.setOnClickListener(this);
        pop_btn_remove = (Button) findViewById(R.id.pop_btn_remove);
        pop_btn_remove.setOnClickListener(this);
        pop_btn_init = (Button) findViewById(R.id.pop_btn_init);
        pop_btn_init.setOnClickListener(this);
        
        btn_list = (Button) findViewById(R.id.btn_list);
        btn_list.setOnClickListener(this);
        btn_grid = (Button) findViewById(R.id.btn_grid);
        btn_grid.setOnClickListener(this);
        btn_add = (Button) findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);
        
        // Settings must be loaded before getAppList, which needs both the defaults and the app
        // map.
        setting = SettingInfo.getInstance(getApplicationContext());
        setting.refreshInfo();
        int_flash_sms_speed_time = setting.getInt_flash_sms_speed_time();
        int_flash_duration_time = setting.getInt_flash_duration_time();
        _CHECKED_APP_PKG = setting.getAppList();
        
		try {
	        getAppList();
		} catch (Exception e) {
			MyException.showErrorMsg(this, e);
		} 
        // An optional LINK_INDEX extra indexes the sorted listVo and opens that app's panel
        // directly, after a 350 ms animation offset. A bad index throws and is shown as an error.
        int linkPos = getIntent().getIntExtra("LINK_INDEX", -1);
        if(linkPos > -1){
        	try {
        		selectedAppInfoVO = listVo.get(linkPos);
				popDetailSetting(selectedAppInfoVO);
		        if(pop_app_detail_setting.getVisibility() != View.VISIBLE ){
		        	showDetailSetting(350);
		        }
			} catch (Exception e) {
				MyException.showErrorMsg(this, e);
			}
        }
        
        // adLayout must be found before initAdmob, which adds the banner into it.
        adLayout = (LinearLayout)findViewById(R.id.layout_ad_5);

		initAdmob();
	}
	
	
	/**
	 * Works in two phases. First it looks up every saved package. On the first failure it removes
	 * that entry, persists the map and recurses. The break is required because the map was changed
	 * during iteration, and advancing the iterator would throw ConcurrentModificationException.
	 * Each recursion removes one entry, so it ends once every remaining package resolves. Second,
	 * it sorts the apps, builds listVo and attaches a fresh adapter to whichever view IS_LIST
	 * selects.
	 */
	private void getAppList() throws Exception {					
		packageManager = getPackageManager();		
		List<ApplicationInfo> _checked = new ArrayList<ApplicationInfo>();      
        boolean err = false;
        Iterator<String> iterator = _CHECKED_APP_PKG.keySet().iterator();
        while ( iterator.hasNext() ) {
        	String key = iterator.next();
        	AppInfoVO appInfo = _CHECKED_APP_PKG.get(key);
        	try{
        		ApplicationInfo appinfo = packageManager.getApplicationInfo(appInfo.getPackageName(), PackageManager.GET_RECEIVERS);
        		_checked.add(appinfo);
        	}catch(Exception e){
        		// drop apps that are no longer installed and rebuild the list
        		this.doRemove(appInfo);
        		err = true;
        		break;
        	}
        }
        if(!err){
			// Copies the found apps into a new list and sorts that copy by label.
			List<ApplicationInfo> myArrayData = new ArrayList<ApplicationInfo>();
	        int size_1 = _checked.size();
	        for(int i=0;i<size_1;i++){
	        	myArrayData.add(_checked.get(i));
	        }
	        Collections.sort(myArrayData, myComparator);      
	        _checked = myArrayData;
	        int size = _checked.size();
	        
	        listVo = new ArrayList<AppInfoVO>();
	        for (int i = 0; i < size; i++) { 	
	        	ApplicationInfo app = _checked.get(i);
	        	// Stored settings are looked up again by package name, because sorting lost the
	        	// link to the map's iteration order.
	        	AppInfoVO appInfo = _CHECKED_APP_PKG.get(app.packageName);
	        	int speed = appInfo.getSpeed();
	        	float duration = appInfo.getDuration();
	        	int color = appInfo.getColor();
	        	int thick = appInfo.getThick();
	        	int onlyScreen = appInfo.getOnlyScreen();
	        	
	        	// Zero means "use the default". A stored speed of 0 with a default of 3 is shown
	        	// as 3, while the map keeps 0.
	        	if(speed == 0){
	        		speed = this.int_flash_sms_speed_time;
	        	}
	        	if(duration == 0){
	        		duration = this.int_flash_duration_time;
	        	}

	        	// The display item adds label and icon. It is a new object, so the map entries are
	        	// not replaced.
	        	appInfo = new AppInfoVO(app.packageName, 
				        				packageManager.getApplicationLabel(app),
				        				packageManager.getApplicationIcon(app),
				        				speed ,duration,color);
	        	appInfo.setThick(thick);
	        	appInfo.setOnlyScreen(onlyScreen);

				listVo.add(appInfo);
	        }
	        // Both branches use AppDetailListAdapter and differ only in row layout and target
	        // view. The adapter is given the defaults too.
	        if(IS_LIST){
		        listView.setVisibility(View.GONE);
		        listView2.setVisibility(View.VISIBLE);
				AppDetailListAdapter listAdapter = new AppDetailListAdapter(getApplicationContext(), R.layout.app_detail_row, listVo);	
				listAdapter.setDefaultSpeed(this.int_flash_sms_speed_time);
				listAdapter.setDefaultDuration(this.int_flash_duration_time);
				listView2.setAdapter(listAdapter);   
				this.listViewAnimation();
			}else{
		        listView.setVisibility(View.VISIBLE);
		        listView2.setVisibility(View.GONE);
				AppDetailListAdapter listAdapter = new AppDetailListAdapter(getApplicationContext(), R.layout.app_grid_list_detail_row, listVo);	
				listAdapter.setDefaultSpeed(this.int_flash_sms_speed_time);
				listAdapter.setDefaultDuration(this.int_flash_duration_time);
				listView.setAdapter(listAdapter);
				if(IS_FIRST){
					IS_FIRST = false;
				}else{
					this.gridViewAnimation();
				}
			}
		}else{
			getAppList();
		}
	}
 
    @SuppressWarnings("unused")
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	try {
			selectedAppInfoVO = listVo.get(position);
			popDetailSetting(selectedAppInfoVO);
	        if(pop_app_detail_setting.getVisibility() != View.VISIBLE){
	        	showDetailSetting(0);
	        }
		} catch (Exception e) {
			MyException.showErrorMsg(this, e);
		}
    }
    
    /**
     * Fills the panel from one display item. Color 0 means no color was chosen, and it is shown as
     * black with the text "Empty".
     */
    private void popDetailSetting(AppInfoVO appInfoVO) throws Exception {
		pop_img_app_icon.setImageDrawable(appInfoVO.getIcon());
        pop_txt_app_name.setText(appInfoVO.getAppName());
        if(appInfoVO.getColor() == 0){
        	pop_int_color_blink.setBackgroundColor(Color.BLACK);
        	pop_int_color_blink.setText("Empty");
        }else{
        	pop_int_color_blink.setBackgroundColor(appInfoVO.getColor());
        	pop_int_color_blink.setText("");
        }

		// Overloads pick by argument type: getSpeed's int goes to the speed version and
		// getDuration's float to the duration version.
		setSpinnerView(pop_int_flash_speed_time, appInfoVO.getSpeed());
		setSpinnerView(pop_int_flash_duration_time, appInfoVO.getDuration());
		setToggleView(pop_only_screen, (appInfoVO.getOnlyScreen() == 1)? true : false);
        
        _thick_current_value = appInfoVO.getThick();
        // Inverse of setProgressThick: a thickness of 30 becomes progress 20.
        pop_int_thick.setProgress( (_thick_current_value - this._thick_min_value) );
    }
    
	/**
	 * Selects the first duration entry exactly equal to value. If none matches, the selection is
	 * left as it was. It acts only on the duration spinner's id.
	 */
	public void setSpinnerView(AdapterView<?> spinner, float value) throws Exception{
		int id = spinner.getId();
		switch(id){
			case R.id.pop_int_flash_duration_time :
		        for(int i=0; i< DURATION_VALUE.length ;i++){
		        	if(value == DURATION_VALUE[i]){
		        		spinner.setSelection(i);
		        		break;
		        	}
		        }
				break;
		}
	}
	/**
	 * Speed entries are mapped by position, so a value of 3 selects position 2. It acts only on
	 * the speed spinner's id.
	 */
	public void setSpinnerView(AdapterView<?> spinner, int value) throws Exception{
		int id = spinner.getId();
		switch(id){
			case R.id.pop_int_flash_speed_time :
        		spinner.setSelection( (value-1) );
				break;
		}
	}
	/**
	 * Also sets the text color: white when checked, gray when not.
	 */
	public void setToggleView(CompoundButton buttonView, boolean isChecked) throws Exception{
		buttonView.setChecked(isChecked);
		if(isChecked){
			buttonView.setTextColor(Color.WHITE);
		}else{
			buttonView.setTextColor(Constant.TEXT_COLOR_GRAY);
		}
	}
	
       
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		this.isTouch = true;
		return false;
	}    
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// The flag is cleared at once, so only the first selection after a touch starts a demo.
		if(this.isTouch){
			this.isTouch = false;
			try {
				int p_id = parent.getId();
				switch(p_id){
					case R.id.pop_int_flash_speed_time :
					case R.id.pop_int_flash_duration_time :
						this.showDemoFlash();
						break;
				}
			} catch (Exception e) {
				MyException.showErrorMsg(this, e);
			}
		}
	}
	
	/**
	 * Uses the spinners' current text, not the saved values, so the demo reflects unsaved choices.
	 * Color and thickness come from selectedAppInfoVO, which the picker and seekbar update
	 * directly. Nothing happens while SMSLight is already active, so demos do not overlap.
	 */
	private void showDemoFlash() throws Exception{
		Object obj_speed = pop_int_flash_speed_time.getSelectedItem();
		int sms_speed = Integer.valueOf(obj_speed.toString());
		Object obj_duration = pop_int_flash_duration_time.getSelectedItem();
		float sms_duration = Float.valueOf(obj_duration.toString());
		SMSLight demoLight = SMSLight.getInstance(getApplicationContext());
		if(!demoLight.isActive ){
			demoLight.setIsExit(false);
			demoLight.refreshInfo();
			demoLight._COLOR_BLINK = selectedAppInfoVO.getColor();
			demoLight._COLOR_THICK = selectedAppInfoVO.getThick();
			demoLight._ONLY_SCREEN = (pop_only_screen.isChecked())? 1:0;
			demoLight.flashStart(sms_speed,sms_duration,false);
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		this.isTouch = false;
	}
	
	@Override
	public void onDestroy() {
	    // Frees the ad view before the activity itself is torn down.
	    if (admobView != null) {
	    	admobView.destroy();
	    }
	    super.onDestroy();
	}    

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			switch(id){
				// Changing view mode hides the panel, because the rebuilt list may not contain the
				// item it showed in the same place.
				case R.id.btn_grid :
					this.IS_LIST = false;
					pop_app_detail_setting.setVisibility(View.GONE);
					this.getAppList();
					break;
				case R.id.btn_list :
					this.IS_LIST = true;
					pop_app_detail_setting.setVisibility(View.GONE);
					this.getAppList();
					break;
				case R.id.btn_add :
					// Request code 1 is the one onActivityResult checks for.
					Intent i = new Intent(this, AppListActivity.class);
					startActivityForResult(i, 1);
					overridePendingTransition(R.anim.anim_enter_to_left, R.anim.anim_exit_to_left);
					break;
				case R.id.pop_btn_save :
					this.doSave(false);
					break;
				case R.id.pop_btn_remove :
					this.doRemove();
					break;
				case R.id.pop_btn_init :
					this.doInit();
					break;
				case R.id.pop_int_color_blink :
					this.popColorPicker();
					break;
				// A ToggleButton has already flipped its state when onClick runs. Turning it on
				// with no color chosen reverts it and shows an alert.
				case R.id.pop_only_screen :
					CompoundButton toggle = (CompoundButton)v;
					boolean checked = toggle.isChecked();
				    
					if(checked && selectedAppInfoVO.getColor() == 0){
						MyException.showAlertMsg(this, "\n Please select a color \n");
						this.setToggleView(toggle, false);
					}else{
						this.setToggleView(toggle, checked);
						this.showDemoFlash();
					}
					break;
			}
		} catch (Exception e) {
			MyException.showErrorMsg(this, e);
		}
	}
	@SuppressLint("NewApi")
	@Override 
	protected void onActivityResult( int requestCode, int resultCode, Intent data ){
		super.onActivityResult(requestCode, resultCode, data);
		if( requestCode == 1 ){
			try{				
		        _CHECKED_APP_PKG = setting.getAppList();
			    pop_app_detail_setting.setVisibility(View.GONE);
				this.getAppList();
			}catch (Exception e) {
				MyException.showErrorMsg(this, e);
			}
		}
    }

	
    /**
     * doSave(true) stores the reset values and rebuilds the list first. The panel's spinners are
     * then set to the global defaults, which is what a stored 0 displays as.
     */
    public void doInit() {
    	try {
			doSave(true);
			this.setSpinnerView(pop_int_flash_speed_time, this.int_flash_sms_speed_time);
			this.setSpinnerView(pop_int_flash_duration_time, this.int_flash_duration_time);
			this.setToggleView(pop_only_screen, false);
        	pop_int_color_blink.setBackgroundColor(Color.BLACK);
        	pop_int_color_blink.setText("Empty");
        } catch (Exception e) {
		    MyException.showErrorMsg(this, e);
		} 
    }

	/**
	 * Called from getAppList for a package that no longer resolves. It persists the change but
	 * does not rebuild, because the caller recurses. NotificationService is updated only on API 18
	 * and above.
	 */
	public void doRemove(AppInfoVO appInfo) {
    	try {
    		_CHECKED_APP_PKG.remove(appInfo.getPackageName());
	    	if(Constant.ANDROID_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2){
		    	NotificationService.removeApp(appInfo.getPackageName());
	    	}
		    this.reMakeAppList();
        } catch (Exception e) {
		    MyException.showErrorMsg(this, e);
		} 
    }    
	/**
	 * Removes the open app, persists the map, rebuilds the list and hides the panel, whose item no
	 * longer exists.
	 */
	public void doRemove() {
    	try {
    		_CHECKED_APP_PKG.remove(selectedAppInfoVO.getPackageName());
	    	if(Constant.ANDROID_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2){
		    	NotificationService.removeApp(selectedAppInfoVO.getPackageName());
	    	}
		    this.reMakeAppList();
			this.getAppList();
		    pop_app_detail_setting.setVisibility(View.GONE);
        } catch (Exception e) {
		    MyException.showErrorMsg(this, e);
		}
    }
    /**
     * Saves the panel's displayed values. A speed shown as the default is therefore stored as that
     * number rather than 0, so later changes to the global default no longer affect this app.
     */
    public void doSave(boolean isInit) {
    	try {
			Object obj_speed = pop_int_flash_speed_time.getSelectedItem();
			int speed = Integer.valueOf(obj_speed.toString());
			Object obj_duration = pop_int_flash_duration_time.getSelectedItem();
	        float duration = Float.valueOf(obj_duration.toString());
        	int color = selectedAppInfoVO.getColor();
        	int thick = selectedAppInfoVO.getThick();
        	int onlyScreen = (pop_only_screen.isChecked())? 1:0;
        	// A reset stores speed and duration 0, no color, screen-only off and thickness 30, the
        	// same thickness the field starts with. The open app takes the reset color and
        	// thickness too, so a later save or screen-only toggle does not bring the old ones back.
        	if(isInit){
        		speed = 0;
        		duration = 0;
        		color = 0;
        		thick = 30;
        		onlyScreen = 0;
        		selectedAppInfoVO.setColor(color);
        		selectedAppInfoVO.setThick(thick);
        	}
        	// The stored entry holds only the package and settings, no label or icon.
        	AppInfoVO appInfo = new AppInfoVO();
        	appInfo.setPackageName(selectedAppInfoVO.getPackageName());
        	appInfo.setSpeed(speed);
        	appInfo.setDuration(duration);
        	appInfo.setColor(color);
        	appInfo.setThick(thick);
        	appInfo.setOnlyScreen(onlyScreen);
        	
		    // put replaces any earlier entry for the same package.
		    _CHECKED_APP_PKG.put(selectedAppInfoVO.getPackageName(), appInfo);
	    	if(Constant.ANDROID_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR2){
	    		NotificationService.addApp(appInfo);
	    	}
		    this.reMakeAppList();
			this.getAppList();
        } catch (Exception e) {
		    MyException.showErrorMsg(this, e);
		} 
	}
	/**
	 * Persists the whole map. Every change to _CHECKED_APP_PKG goes through here to be saved.
	 */
	private void reMakeAppList() throws Exception {
        setting.setAppList(_CHECKED_APP_PKG);
	}
	
	/**
	 * Counts the entries other than the open app that store a non-zero speed or duration. Example:
	 * three entries, two with speed above 0 and one of them the open app, gives 1.
	 */
	@SuppressWarnings("unused")
	private int getSaveCount() throws Exception {
        int saveCount = 0;
        Iterator<String> iterator = _CHECKED_APP_PKG.keySet().iterator();
        while ( iterator.hasNext() ) {
        	String key = iterator.next();
        	AppInfoVO appInfo = _CHECKED_APP_PKG.get(key);
			if(appInfo.getSpeed() > 0 || appInfo.getDuration() > 0){
	        	if(!key.equals(selectedAppInfoVO.getPackageName())){
	        		saveCount = saveCount + 1;
	        	}
			}
		}
        return saveCount;
	}
	
	/**
	 * Alpha is forced to 230 of 255 whatever was picked. The color is set only on the open display
	 * item and is stored when the user saves. Demo errors are ignored.
	 */
	AmbilWarnaDialog.OnAmbilWarnaListener onAmbilWarnaListener = new AmbilWarnaDialog.OnAmbilWarnaListener() {
		@Override
		public void onOk(AmbilWarnaDialog dialog, int color) {

			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);
			int argb = Color.argb(230, r, g, b);

			selectedAppInfoVO.setColor(argb);
        	pop_int_color_blink.setText("");
        	pop_int_color_blink.setBackgroundColor(argb);

        	try {
				showDemoFlash();				
    		} catch (Exception e) {
    		} 
		} 
		@Override
		public void onCancel(AmbilWarnaDialog dialog) {
			
		}
	};
	/**
	 * Each row fades in over 50 ms while sliding down from one row height above over 200 ms. Rows
	 * start in turn, 0.2 of the animation's duration apart.
	 */
	private void listViewAnimation(){
		/***************** list view *******************/
		//Alpha
		AnimationSet set = new AnimationSet(true);
		Animation alphaAnimation =  new AlphaAnimation(0.0f,1.0f);
		alphaAnimation.setDuration(50);
		set.addAnimation(alphaAnimation);
		//Translate
		Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
																Animation.RELATIVE_TO_SELF, 0.0f,
																Animation.RELATIVE_TO_SELF, -1.0f,
																Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(200);
		set.addAnimation(translateAnimation);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.2f);
		listView2.setLayoutAnimation(controller);	
	}
	/**
	 * Each cell fades in while growing from half size to 1.1 times around its center, started in
	 * turn like the list rows.
	 */
	private void gridViewAnimation(){
		/***************** grid view *******************/
		//Alpha
		AnimationSet set = new AnimationSet(true);
		
		Animation alphaAnimation =  new AlphaAnimation(0.0f,1.0f);
		alphaAnimation.setDuration(50);
		set.addAnimation(alphaAnimation);

		//Scale
		Animation animation1 = 	new ScaleAnimation(0.5f, 1.1f, 0.5f, 1.1f,
							               Animation.RELATIVE_TO_SELF, 0.5f,
							               Animation.RELATIVE_TO_SELF, 0.5f);
		animation1.setDuration(200);
		set.addAnimation(animation1);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.2f);
		listView.setLayoutAnimation(controller);
	}
    /**
     * The panel fades in and slides up from one panel height below. startTime delays the whole
     * set: 350 ms from onCreate, 0 from an item click.
     */
    private void showDetailSetting(long startTime){
		//Alpha
		AnimationSet set = new AnimationSet(true);
		Animation alphaAnimation =  new AlphaAnimation(0.0f,1.0f);
		alphaAnimation.setDuration(100);
		set.addAnimation(alphaAnimation);
		//Translate
		Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
																Animation.RELATIVE_TO_SELF, 0.0f,
																Animation.RELATIVE_TO_SELF, 1.0f,
																Animation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(200);
		set.setStartOffset(startTime);
		set.addAnimation(translateAnimation);
		pop_app_detail_setting.setAnimation(set);
        pop_app_detail_setting.setVisibility(View.VISIBLE);
    }
    /**
     * The picker opens on red when the app has no color yet.
     */
    private void popColorPicker(){
    	int color = selectedAppInfoVO.getColor(); 
    	if(color == 0) {
			color = Color.RED;	        		
    	}
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, color, onAmbilWarnaListener);
		dialog.show();
    }
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		try {
			int id = seekBar.getId();
			switch(id){
				case R.id.pop_int_thick :
					this.setProgressThick(progress);
					break;
			}	
		} catch (Exception e) {
			MyException.showErrorMsg(this, e);
		}
	}
	/**
	 * Acts only once a color is chosen. thickness = progress + min, clamped to the range, so
	 * progress 20 gives 30. Overlay layouts are refreshed only while the bars are shown.
	 */
	private void setProgressThick(int progress) throws Exception{	
		if(selectedAppInfoVO.getColor() != 0){
			int value = progress + this._thick_min_value;
			if(value > this._thick_max_value){
				value = this._thick_max_value;
			}else if(value < this._thick_min_value){
				value = this._thick_min_value;
			}
			this._thick_current_value = value;
			this.selectedAppInfoVO.setThick(value);
			this.setViewLineParam();
			if (mViewLine_1 != null && this.mParams_1 != null) {
				mWindowManager.updateViewLayout(mViewLine_1, mParams_1);
				mWindowManager.updateViewLayout(mViewLine_2, mParams_2);
				mWindowManager.updateViewLayout(mViewLine_3, mParams_3);
				mWindowManager.updateViewLayout(mViewLine_4, mParams_4);
			}
		}
	}
	/**
	 * Dragging with no color set shows only an alert. Otherwise the overlay bars appear for the
	 * length of the drag.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(this.selectedAppInfoVO.getColor() == 0){
			MyException.showAlertMsg(this, "\n Please select a color \n");
		}else{
			try {
				showBlinkScreen();
			} catch (Exception e) {
				MyException.showErrorMsg(this, e);
			}
		}
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		try {
			hideBlinkScreen();
		} catch (Exception e) {
			MyException.showErrorMsg(this, e);
		}
	}
    /**
     * Overlay bars at the top, bottom, left and right screen edges, each with its own window
     * layout.
     */
    public TextView mViewLine_1;
    public WindowManager.LayoutParams mParams_1;
    public TextView mViewLine_2;
    public WindowManager.LayoutParams mParams_2;
    public TextView mViewLine_3;
    public WindowManager.LayoutParams mParams_3;
    public TextView mViewLine_4;  
    public WindowManager.LayoutParams mParams_4;  
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
	/**
	 * Bars are created and colored only when absent. hideBlinkScreen nulls them, so each drag
	 * recreates them with the current color. Layouts are rebuilt from the current thickness before
	 * all four are added.
	 */
	public void showBlinkScreen() throws Exception  {
		if(mViewLine_1 == null){
			mViewLine_1 = new TextView(this);
			mViewLine_2 = new TextView(this);
			mViewLine_3 = new TextView(this);
			mViewLine_4 = new TextView(this);
			mViewLine_1.setBackgroundColor(this.selectedAppInfoVO.getColor());
			mViewLine_2.setBackgroundColor(this.selectedAppInfoVO.getColor());
			mViewLine_3.setBackgroundColor(this.selectedAppInfoVO.getColor());
			mViewLine_4.setBackgroundColor(this.selectedAppInfoVO.getColor());
		}
		setViewLineParam();
		
        if(mWindowManager == null){
    		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }

		mWindowManager.addView(mViewLine_1, this.mParams_1);
		mWindowManager.addView(mViewLine_2, this.mParams_2);
		mWindowManager.addView(mViewLine_3, this.mParams_3);
		mWindowManager.addView(mViewLine_4, this.mParams_4);
		
	}
	/**
	 * Nulling the views after removal marks the overlay as hidden for setProgressThick and the
	 * next showBlinkScreen.
	 */
	private void hideBlinkScreen() throws Exception {		
		if(mWindowManager != null && mViewLine_1 != null){
			mWindowManager.removeView(mViewLine_1);
			mWindowManager.removeView(mViewLine_2);
			mWindowManager.removeView(mViewLine_3);
			mWindowManager.removeView(mViewLine_4);
			mViewLine_1 = null;
			mViewLine_2 = null;
			mViewLine_3 = null;
			mViewLine_4 = null;
		}
	}
	/**
	 * Top and bottom bars span the width with the thickness as height. Left and right bars span
	 * the height with the thickness as width. Not focusable, so the bars never take key focus.
	 * Built only while the bars exist.
	 */
	private void setViewLineParam(){
		if(mViewLine_1 != null){
			this.mParams_1 = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this._thick_current_value,
					WindowManager.LayoutParams.TYPE_PHONE, // 항상최 상위 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT); // 투명처리(중요!!!)
			this.mParams_1.gravity = Gravity.TOP;
			
			this.mParams_2 = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this._thick_current_value,
					WindowManager.LayoutParams.TYPE_PHONE, // 항상최 상위 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT); // 투명처리(중요!!!)
			this.mParams_2.gravity = Gravity.BOTTOM;

			this.mParams_3 = new WindowManager.LayoutParams(this._thick_current_value, ViewGroup.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_PHONE, // 항상최 상위 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT); // 투명처리(중요!!!)
			this.mParams_3.gravity = Gravity.LEFT;

			this.mParams_4 = new WindowManager.LayoutParams(this._thick_current_value, ViewGroup.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_PHONE, // 항상최 상위 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT); // 투명처리(중요!!!)
			this.mParams_4.gravity = Gravity.RIGHT;
		}
	}
	/**
	 * The right-slide transition mirrors the left-slide one used when btn_add opens the add
	 * screen.
	 */
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    overridePendingTransition(R.anim.anim_enter_to_right, R.anim.anim_exit_to_right);
	}
	
    /**
     * Any ad setup failure is only logged, so the screen still works without a banner.
     */
    private void initAdmob(){
		try {
			admobView = new AdView(this);
			admobView.setAdUnitId(Constant.getAdmobID());
			admobView.setAdSize(AdSize.SMART_BANNER);
			
			adLayout.removeAllViewsInLayout();
			adLayout.addView(admobView);	
			
		    AdRequest adRequest = new AdRequest.Builder().build();
		    admobView.loadAd(adRequest);	
		}catch(Exception e){
			MyException.showLog(e.toString());
		}
    }
}
