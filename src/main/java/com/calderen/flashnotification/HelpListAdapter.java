/*
 * Adapter that shows one row per AppInfoVO with its icon, its name and an Enable or Disable badge.
 * The constructor copies the given list, so later changes to the caller's list do not reach the
 * adapter. getView fills each row by position from that copy, reusing convertView when one is
 * supplied.
 */
package com.calderen.flashnotification;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HelpListAdapter extends BaseAdapter{
	private Context mcontext;		
	private int layout;
	private ArrayList<AppInfoVO> listVo;
	private LayoutInflater inf;
	
	// 리스트뷰 레이아웃
	private ImageView	img_app_icon;	// 앱 아이콘
	private TextView	txt_app_name;	// 앱 이름
	private TextView	goto_setting;
	
	
	/**
	 * 리스트뷰 생성시에 넘어오는 아규먼트들..
	 * @param context
	 * @param layout
	 * @param myListVo
	 */
	public HelpListAdapter(Context context, int layout, ArrayList<AppInfoVO> myListVo){
		this.mcontext	= context;
		this.layout		= layout;
		this.listVo		= new ArrayList<AppInfoVO>();
		// Copies the entries in order; a null myListVo makes addAll throw NullPointerException.
		this.listVo.addAll(myListVo);
		this.inf		= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 리스트뷰에 ROW가 붙여줄때 호출되는 메소드
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return View v
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v	= convertView;
		try{
			if(v==null){
				// Inflated without a parent, so the ListView attaches the row itself.
				v=inf.inflate(layout, null);
			}
			
			// 레이아웃 인스턴스 생성
			img_app_icon	= (ImageView)v.findViewById(R.id.img_app_icon);
			// The three view fields are reassigned from the row being filled on each call, so they
			// only hold meaning inside this method.
			txt_app_name	= (TextView)v.findViewById(R.id.txt_app_name);
			goto_setting	= (TextView)v.findViewById(R.id.goto_setting);
			
			// Row를 그리기 위해 데이타 셋에서 필요한 데이타 추출
			AppInfoVO vo	= listVo.get(position);
			
			img_app_icon.setImageDrawable(vo.getIcon());
			txt_app_name.setText(vo.getAppName());
			txt_app_name.setTextColor(Color.BLACK); 

			// getSpeed() equal to 1 shows a white Enable label on toggle_on; any other value shows
			// a gray Disable label on toggle_off.
			if(vo.getSpeed()==1){				
				goto_setting.setText("Enable");
				goto_setting.setBackgroundResource(R.drawable.toggle_on);
				goto_setting.setTextColor(Color.WHITE);
			}else{				
				goto_setting.setText("Disable");
				goto_setting.setBackgroundResource(R.drawable.toggle_off);
				goto_setting.setTextColor(Constant.TEXT_COLOR_GRAY);
			}
		}catch(Exception e){
			// On error the row is still returned, possibly half filled, so the list keeps drawing.
			MyException.showErrorMsg(mcontext, e);
		}
		return v;
	}
	@Override
	public int getCount() 				 { return listVo.size(); }
	@Override
	public Object getItem(int position)  { return listVo.get(position);}
	/**
	 * The position doubles as the item id.
	 */
	@Override
	public long getItemId(int position)  { return position; }
}
