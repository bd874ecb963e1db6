package com.calderen.flashnotification;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Random;

public class ActivityAds extends Activity {

    private LinearLayout adLayout;
    private RelativeLayout layout_frame;
    private RelativeLayout body;
    private AdView admobView;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        adLayout = (LinearLayout) findViewById(R.id.layout_ad);
        layout_frame = (RelativeLayout) findViewById(R.id.layout_frame);
        body = (RelativeLayout) findViewById(R.id.body);

        initAdmob();
    }

    public void close(View v) {
        finish();
    }

    public void onDestroy() {
        try {
            if (admobView != null)
                admobView.destroy();
        } catch (Exception e) {
            MyException.showLog("admobView=" + e.toString());
        }
        super.onDestroy();
    }

    private void initAdmob() {
        // 광고 View 생성 및 담기
        try {
            /*해당 광고의 유닛ID 얻기 */

            admobView = new AdView(this);
            admobView.setAdUnitId(Constant.getAdmobPopupID());
            admobView.setAdSize(AdSize.MEDIUM_RECTANGLE);

            adLayout = (LinearLayout) findViewById(R.id.layout_ad);
            adLayout.addView(admobView);
            admobView.setAdListener(new AdListener() {

                public void onAdLoaded() {
                    animationAd(layout_frame);
                    layout_frame.setVisibility(View.VISIBLE);
                    body.setBackgroundColor(Color.argb(60, 0, 0, 0));
                }

                public void onAdFailedToLoad(int errorcode) {
                    finish();
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            admobView.loadAd(adRequest);
        } catch (Exception e) {
            MyException.showLog(e.toString());
            finish();
        }
    }

    private void animationAd(View currentAD) {
        try {
            Animation ad_ani;
            int rnd = new Random().nextInt(4);
            if (rnd == 0)
                ad_ani = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            else if (rnd == 1)
                ad_ani = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            else if (rnd == 2)
                ad_ani = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            else
                ad_ani = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

            ad_ani.setDuration(1500);
            ad_ani.setFillAfter(false);

            currentAD.setAnimation(ad_ani);
        } catch (Exception e) {
            MyException.showLog("animationAd=" + e.toString());
        }
    }
}
