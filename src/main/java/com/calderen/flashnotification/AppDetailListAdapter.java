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

public class AppDetailListAdapter extends BaseAdapter {
    private int layout;
    private ArrayList<AppInfoVO> listVo;
    private LayoutInflater inf;
    private ImageView img_app_icon;
    private TextView txt_app_name;
    private TextView txt_app_flash_speed_time;
    private TextView txt_app_color;
    private int r;
    private Context mcontext;
    private int defaultSpeed;
    private float defaultDuration;

    public AppDetailListAdapter(Context context, int layout, ArrayList<AppInfoVO> myListVo){
        
         this.mcontext = context;
         this.layout=layout;
         listVo = new ArrayList<AppInfoVO>();
         r = Common.convertDPtoPixel(mcontext, 5);
         listVo.addAll(myListVo);
         inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             }
    public int getCount() {
        return listVo.size();
    }
    public Object getItem(int position) {
        return listVo.get(position);
    }
    
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	try{
            if(convertView == null)
              convertView = inf.inflate(layout, null);
            img_app_icon =(ImageView)convertView.findViewById(R.id.img_app_icon);
            txt_app_name =(TextView)convertView.findViewById(R.id.txt_app_name);
            txt_app_flash_speed_time =(TextView)convertView.findViewById(R.id.txt_app_flash_speed_time);
            txt_app_color = (TextView)convertView.findViewById(R.id.txt_app_color);
            AppInfoVO vo = listVo.get(position);
            img_app_icon.setImageDrawable(vo.getIcon());
            txt_app_name.setText(vo.getAppName());
            if(getDefaultSpeed()==vo.getSpeed() && getDefaultDuration()== vo.getDuration() && vo.getOnlyScreen()==0){ // 기본값일 경우  회색
            	txt_app_flash_speed_time.setTextColor(Color.GRAY); 
            } else 
            	txt_app_flash_speed_time.setTextColor(Color.RED);
            
            txt_app_flash_speed_time.setText(Integer.toString(vo.getSpeed())+"|"+(vo.getDuration() >=1 ? Integer.toString((int)vo.getDuration()):Float.toString(vo.getDuration()))+"|"+ (vo.getOnlyScreen()==1 ?"ON":"OFF"));
            
            if(vo.getColor()==0){
            	txt_app_color.setBackgroundColor(Color.TRANSPARENT);
            }else{
            	txt_app_color.setBackgroundColor(vo.getColor());   	
            }
    	}catch(Exception e){ 
    		MyException.showErrorMsg(mcontext, e); 
    	}
        return convertView;
    } 
    public int getDefaultSpeed() {
		return defaultSpeed;
	}
	public void setDefaultSpeed(int defaultSpeed) {
		this.defaultSpeed = defaultSpeed;
	}
	public float getDefaultDuration() {
		return defaultDuration;
	}
	public void setDefaultDuration(float defaultDuration) {
		this.defaultDuration = defaultDuration;
	}
}
