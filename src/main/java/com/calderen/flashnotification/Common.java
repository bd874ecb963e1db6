/*
 * Static helpers that look up an app's display label by package name and convert
 * density-independent pixels to pixels.
 */
package com.calderen.flashnotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

public class Common {
	
	/**
	 * Taken from the first caller's context and reused by every later call.
	 */
	private static PackageManager packageManager;
	
	public static String findAppNameFromPkg(Context context, String pkg){
		if(packageManager == null){
			packageManager = context.getPackageManager();
		}
		
		ApplicationInfo ai = null;
		try {
			 ai = packageManager.getApplicationInfo(pkg, PackageManager.GET_RECEIVERS); 
		} catch (Exception e) {
			// unknown package: fall back to the default name
		}
		
		// "(unknown)" is returned when the lookup threw, for example for a package that is not
		// installed.
		String applicationName = "(unknown)";
		if(ai != null){
			applicationName = packageManager.getApplicationLabel(ai).toString();
		}
		 	
		return applicationName;	
	}
	
	
	@SuppressWarnings("deprecation")
	public static int convertDPtoPixel(Context context, int dp) {
		Resources r = context.getResources();
		// applyDimension multiplies by the display density and the cast truncates: 10 dp at
		// density 1.5 gives 15 px, while 3 dp gives 4 (4.5 truncated).
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
	}
}
