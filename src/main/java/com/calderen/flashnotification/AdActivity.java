package com.calderen.flashnotification;

import android.app.Activity;

public class AdActivity extends Activity {
}
