/*
 * Base activity that gives its subclasses a two-item options menu (a help screen and a privacy web
 * page), a dialog offering the paid version of the app, and a random slide-in animation for ad
 * views.
 */
package com.calderen.flashnotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.Random;

public class BaseActivity extends Activity {
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Item ids 0 and 1 are the values onOptionsItemSelected switches on.
		menu.add(0, 0, 0, "FAQ");
		menu.add(0, 1, 1, "Privacy");
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				Intent helpIntent = new Intent(this, HelpActivity.class);
				startActivity(helpIntent);
				break;
			
			case 1:
				// The privacy page opens in whatever app handles this web link.
				Uri uri = Uri.parse("http://app.example/privacy/privacy_fn.html");
				Intent intent = new Intent(Intent.ACTION_VIEW );
				intent.setData(uri);
				startActivity(intent);
				break;
		
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the given message; the positive button opens the paid app's store page and the neutral
	 * button only closes the dialog. AppListActivity uses it when the 12-app limit is reached.
	 */
	public void alertPaidDialog(int messageID){
		AlertDialog.Builder alert = new AlertDialog.Builder(BaseActivity.this);
		alert.setTitle(R.string.paid_alert_title);
		alert.setMessage(messageID);
		alert.setPositiveButton(R.string.paid_alert_btn_p, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// open paid app
				openPaidVersionApp();
			}
		});
		
		alert.setNeutralButton(R.string.paid_alert_btn_n, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nothing to do		
			}
		});
		
		alert.show();
	}
	
	public void openPaidVersionApp() {
		// The market: scheme is handled by the installed app store.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calderen.flashnotificationplus")));
	}
	
	/**
	 * Slides the view in from one of four sides picked at random, 800 px from the left or right or
	 * 100 px from above or below, over 2 seconds; every case ends at offset 0, so fillAfter false
	 * leaves the view in place.
	 */
	protected void animationAd(View currentAD) {
		try {
			Random ran = new Random();
			int rnd = ran.nextInt(4);
			Animation ad_ani = null;
			if (rnd == 0) {
				ad_ani = new TranslateAnimation(-800, 0f, 0f, 0f);

			} else if (rnd == 1) {
				ad_ani = new TranslateAnimation(800, 0f, 0f, 0f);

			} else if (rnd == 2) {
				ad_ani = new TranslateAnimation(0f, 0f, -100, 0f);

			} else {
				ad_ani = new TranslateAnimation(0f, 0f, 100, 0f);
			}
			ad_ani.setDuration(2000);
			ad_ani.setFillAfter(false);
			currentAD.startAnimation(ad_ani);

		} catch (Exception e) {
			MyException.showLog("animationAd=" + e.toString());
		}

	}
	
}
