/*
 * Binds AppInfoVO rows to an inflated layout with an icon, a name and a checkbox, and marks rows
 * whose package is in the checked map. The list passed in is copied, but the checked map is kept
 * by reference, so ticks the activity stores show on later redraws. Icons load off the UI thread
 * in LoadIcon. Each icon view is tagged with its row position, so a slow load cannot paint over a
 * recycled view that now shows another row.
 */
package com.calderen.flashnotification;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AppListAdapter extends BaseAdapter{
	
	// layout
	private int layout;
	private Context mcontext;
	// data list
	private ArrayList<AppInfoVO> listVo;
	
	// inflate
	private LayoutInflater inf;
	/**
	 * These three are overwritten on every getView call and only ever hold the views of the last
	 * row bound.
	 */
	private TextView txt_app_name;
	private ImageView img_app_icon;
	private CheckBox chk_app;
	
	private HashMap<String, AppInfoVO> _CHECKED_APP_PKG;
	
	private PackageManager packageManager;

	/**
	 * Placeholder put on an icon view before its real icon arrives.
	 */
	private final Drawable blank ;

	public AppListAdapter(Context context, int layout, ArrayList<AppInfoVO> myListVo, HashMap<String, AppInfoVO> checked){
		mcontext = context;
		this.layout = layout;
		listVo = new ArrayList<AppInfoVO>();
		listVo.addAll(myListVo);
		_CHECKED_APP_PKG = checked;
		
		inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		blank  = mcontext.getResources().getDrawable(R.drawable.blank);
	
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		try {
			// Recycled rows are reused; a row is inflated only when convertView is null.
			if(convertView == null){
				convertView = inf.inflate(layout, null);
			}
			
			img_app_icon = (ImageView)convertView.findViewById(R.id.img_app_icon);
			txt_app_name = (TextView)convertView.findViewById(R.id.txt_app_name);
			chk_app = (CheckBox)convertView.findViewById(R.id.chk_app);
			// The checkbox takes neither clicks nor focus, so taps reach the list item and the
			// activity's onItemClick toggles it.
			chk_app.setClickable(false);
			chk_app.setFocusable(false);
			
			// set data
			AppInfoVO vo = listVo.get(position);
		
			// load images 
			img_app_icon.setTag(position);
			// The position is both the view's tag and the task's argument, and onPostExecute
			// compares the two.
			new LoadIcon(img_app_icon, vo.getPackageName()).execute(position);;
			
			txt_app_name.setText(vo.getAppName());
			
			AppInfoVO chkd = _CHECKED_APP_PKG.get(vo.getPackageName());
			
			// Check state and colour are set in both branches because a recycled view still
			// carries the previous row's state.
			if(chkd != null){
				chk_app.setChecked(true);
				txt_app_name.setTextColor(Constant.TEXT_COLOR_SELECTED);
				
			}else{
				chk_app.setChecked(false);
				txt_app_name.setTextColor(Color.BLACK);
			}
						
		} catch (Exception e) {
			MyException.showErrorMsg(mcontext, e);
		}
		
		return convertView;
	}

	@Override
	public int getCount() {
		return listVo.size();
	}

	@Override
	public Object getItem(int position) {
		return listVo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	// -------------------------------------------
	// asyncResult
	// -------------------------------------------
	class LoadIcon extends AsyncTask<Integer, Void, Drawable>{
		private String packageName;
		private int imgPos;
		/**
		 * Held weakly so a pending load does not keep a discarded row view alive.
		 */
		private final WeakReference<ImageView> weakImgIcon ;

		public LoadIcon(ImageView imageView, String packageName) {
			weakImgIcon = new WeakReference<ImageView>(imageView);
			this.packageName = packageName;
		}

		@Override
		protected void onPreExecute() {

			try {
				weakImgIcon.get().setImageDrawable(blank);
			} catch (Exception e) {
				MyException.showErrorMsg(mcontext, e, false);
			}
			
			super.onPreExecute();
		}

		@Override
		protected Drawable doInBackground(Integer... pos) {

			Drawable icon = null;
			try {
				// The adapter's PackageManager is fetched by the first task to run and then shared
				// by all later tasks.
				if (packageManager == null) {
					packageManager = mcontext.getPackageManager();
				}

				imgPos = pos[0];
				icon = packageManager.getApplicationIcon(packageName);

			} catch (Exception e) {
				MyException.showErrorMsg(mcontext, e, false);
			}

			return icon;
		}

		@Override
		protected void onPostExecute(Drawable result) {

			try {
				// The icon is applied only if the view's tag still equals the position this task
				// started with; a view tagged 3 and then rebound to row 15 ignores row 3's icon.
				if (Integer.valueOf(weakImgIcon.get().getTag().toString()) == imgPos) {
					weakImgIcon.get().setImageDrawable(result);
				}
			} catch (Exception e) {
				MyException.showErrorMsg(mcontext, e, false);
			}
			super.onPostExecute(result);
		}

	}


}
