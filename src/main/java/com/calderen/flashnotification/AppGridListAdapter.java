package com.calderen.flashnotification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AppGridListAdapter extends BaseAdapter {
    private int layout;
    private ArrayList<AppInfoVO> listVo;
    private LayoutInflater inf;
    private ImageView img_app_icon;
    private TextView txt_app_name;
    private TextView txt_app_color;
    private int r;
    private Context mcontext;

    public AppGridListAdapter(Context context, int layout, ArrayList<AppInfoVO> myListVo){
    	
         this.mcontext = context;
         this.layout=layout;
         listVo = new ArrayList<AppInfoVO>();
          listVo.addAll(myListVo);
          
          r = Common.convertDPtoPixel(mcontext, 3);
        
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
            txt_app_color =(TextView)convertView.findViewById(R.id.app_color);
            txt_app_name = (TextView)convertView.findViewById(R.id.txt_app_name);
            
           AppInfoVO vo = listVo.get(position);
           img_app_icon.setImageDrawable(vo.getIcon());
           txt_app_name.setText(vo.getAppName());
           txt_app_color.setBackgroundColor(vo.getColor());
    	}catch(Exception e){
    		MyException.showErrorMsg(mcontext, e);
    	}
        return convertView;
    } 
}
