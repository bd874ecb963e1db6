/*
 * Stand-in for KakaoTalk's link helper, which no registry here serves: it asks whether an
 * installed app handles a KakaoTalk link and sends the link to it as a VIEW intent.
 */
package com.calderen.flashnotification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

public class KakaoLink {
	private static final String LINK_URI = "kakaolink://sendurl";

	private final Context context;

	private KakaoLink(Context context) {
		this.context = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_URI));
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVersion,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) throws Exception {
		JSONArray metaInfo = new JSONArray();
		for (Map<String, String> meta : metaInfoArray) {
			metaInfo.put(new JSONObject(meta));
		}
		String link = LINK_URI
				+ "?url=" + URLEncoder.encode(url, encoding)
				+ "&msg=" + URLEncoder.encode(message, encoding)
				+ "&appid=" + URLEncoder.encode(appId, encoding)
				+ "&appver=" + URLEncoder.encode(appVersion, encoding)
				+ "&appname=" + URLEncoder.encode(appName, encoding)
				+ "&type=app"
				+ "&metainfo=" + URLEncoder.encode(metaInfo.toString(), encoding);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}
}
