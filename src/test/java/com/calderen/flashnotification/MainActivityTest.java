/*
 * Robolectric tests of the main screen, its share and menu buttons, its permission requests and
 * the help screen's list of speech apps. Each test clears the app's statics through Host.reset(),
 * stores settings or installs packages, then starts the activity, clicks views and reads back the
 * summary text, toasts, dialogs and the queue of started intents. The start helper pauses the
 * choreographer while the activity is set up so the event button's animation can be cleared before
 * the looper runs, and open() also empties the intent queue so each later read sees only what a
 * click started.
 */
package com.calderen.flashnotification;

import static com.calderen.flashnotification.Host.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The order must match the activity's request exactly, since assertArrayEquals compares
	 * element by element.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE };
	/**
	 * The activity of the current test, set by start() and read by summary() and started().
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * Robolectric's frames run as soon as they are asked for, so the event button's endless
	 * animation would keep the looper busy for ever: it is stopped once the screen is up.
	 */
	private MainActivity start(Intent launch) {
		ShadowChoreographer.setPaused(true);
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		main.findViewById(R.id.event_btn).clearAnimation();
		ShadowChoreographer.setPaused(false);
		// 100 ms of looper time lets work posted during setup run before focus is given.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Gaining focus is when the screen fills its summary, so tests call this again after
		// changing settings.
		main.onWindowFocusChanged(true);
		return main;
	}

	/** Starts the main screen and answers its permission request, which comes first. */
	private MainActivity open() {
		// Reading started() until it returns null throws away every intent the launch queued, so
		// the first read after a click gets that click's intent.
		start(null);
		while (started() != null);
		return main;
	}

	private String summary() {
		return ((TextView) main.findViewById(R.id.txt_flash)).getText().toString();
	}

	/**
	 * Each call removes one intent from the activity's queue and returns null once it is empty.
	 */
	private Intent started() {
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void launcherStartsMainScreenWithSummaryOfStoredSettings() throws Exception {
		prefs().edit()
				.putBoolean("power_flash", true).putInt("int_flash_start_time", 2).putInt("int_flash_speed_time", 4)
				.putString("work_time_start", "08:00").putString("work_time_end", "22:30").commit();

		// The launch intent comes from the manifest's launcher entry, so this also proves
		// MainActivity is that entry.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		start(launch);

		String summary = summary();
		// Each line of the summary comes from one stored value, e.g. int_flash_start_time 2 reads
		// "Start after 2 s".
		assertTrue(summary, summary.startsWith("● Call flash : ON"));
		assertTrue(summary, summary.contains("Start after 2 s"));
		assertTrue(summary, summary.contains("Speed 4 blinks/s"));
		assertTrue(summary, summary.contains("Work hours : 08:00~22:30"));
		assertEquals("Ver. 1.0", ((TextView) main.findViewById(R.id.txt_version)).getText().toString());
	}

	@Test
	public void summaryListsTheChosenAppsWhileTheListenerIsBound() throws Exception {
		// Call and SMS flash are off so only the notification part of the summary is checked, and
		// power_screen_off true is what makes the screen-on line read Disable.
		prefs().edit().putBoolean("power_flash", false).putBoolean("power_flash_sms", false).putBoolean("power_screen_off", true).commit();
		install("com.example.chat", "Chat");
		choose("com.example.chat", 0, 0, 0);
		open();
		// Before a listener is bound the notification flash reads OFF even though an app is
		// chosen.
		assertTrue(summary(), summary().contains("Notification flash : OFF"));
		assertFalse(summary(), summary().contains("Common settings"));

		// Creating and binding the NotificationService is what turns the notification part of the
		// summary ON.
		bindListener();
		prefs().edit().putBoolean("power_repeat_noti", true).commit();
		// The repeat setting changed after opening, so focus is given again to rebuild the
		// summary.
		main.onWindowFocusChanged(true);
		String summary = summary();
		assertTrue(summary, summary.startsWith("● Call flash : OFF"));
		assertTrue(summary, summary.contains("Notification flash : ON"));
		assertTrue(summary, summary.contains("○ Chat"));
		assertTrue(summary, summary.contains("Repeat until read : ON"));
		// choose() stored speed 0 and duration 0, yet the summary shows 5 blinks/s and 3 s, so
		// zero falls back to those values.
		assertTrue(summary, summary.contains("Speed 5 blinks/s"));
		assertTrue(summary, summary.contains("Duration 3 s"));
		assertTrue(summary, summary.contains("Flash while the screen is on : Disable"));
		assertTrue(summary, summary.contains("Flash during a call : Enable"));
		assertFalse("the vibration part is dropped", summary.contains("Vibration"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.event_layout).getVisibility());
		assertTrue(((TextView) main.findViewById(R.id.event_msg)).getText().toString().startsWith("New:"));
	}

	/**
	 * Makes the package manager resolve one intent to the given activity, so a button that checks
	 * for an installed app finds it.
	 */
	private void handles(String action, String pkg, String activity) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = activity;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		Intent intent = new Intent(action);
		// The registration matches on the intent's type or data, so it must carry the same ones
		// the button queries with.
		if (Intent.ACTION_SEND.equals(action)) intent.setType("text/plain");
		else intent.setData(Uri.parse("kakaolink://sendurl"));
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void shareButtonsOpenTheWebOrStorePageWithoutTheirApp() {
		// No resolve info is registered here, so every share button finds no app of its own.
		open();
		main.findViewById(R.id.btn_setup).performClick();
		assertEquals(SetupActivity.class.getName(), started().getComponent().getClassName());
		main.findViewById(R.id.btn_share_app).performClick();
		// Both the share-app and the event button lead to the same store page.
		assertEquals("market://details?id=com.calderen.flashnotification2", started().getDataString());
		main.findViewById(R.id.event_btn).performClick();
		assertEquals("market://details?id=com.calderen.flashnotification2", started().getDataString());
		main.findViewById(R.id.setup_btn_pop_touch123).performClick();
		assertEquals("market://details?id=com.manager.act", started().getDataString());
		main.findViewById(R.id.setup_btn_pop_twitter).performClick();
		assertTrue(started().getDataString().startsWith("https://twitter.com/share/"));
		main.findViewById(R.id.setup_btn_pop_facebook).performClick();
		assertTrue(started().getDataString().startsWith("https://m.facebook.com/sharer.php"));
		main.findViewById(R.id.setup_btn_pop_whatsapp).performClick();
		assertEquals("market://details?id=com.whatsapp", started().getDataString());
		main.findViewById(R.id.setup_btn_pop_share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());
		main.findViewById(R.id.setup_btn_pop_kakao).performClick();
		// This button starts nothing when no app handles its link, leaving the queue empty.
		assertNull(started());
	}

	@Test
	public void shareButtonsStartTheInstalledApps() {
		handles(Intent.ACTION_SEND, "com.twitter.android", "com.twitter.Compose");
		handles(Intent.ACTION_SEND, "com.facebook.katana", "com.facebook.composer.Share");
		handles(Intent.ACTION_SEND, "com.whatsapp", "com.whatsapp.ContactPicker");
		handles(Intent.ACTION_VIEW, "com.kakao.talk", "com.kakao.talk.Link");
		open();
		int[] buttons = { R.id.setup_btn_pop_twitter, R.id.setup_btn_pop_facebook, R.id.setup_btn_pop_whatsapp };
		String[] targets = { "com.twitter.Compose", "com.facebook.composer.Share", "com.whatsapp.ContactPicker" };
		// buttons and targets are paired by index, so their orders must match.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent share = started();
			assertEquals(targets[i], share.getComponent().getClassName());
			// The shared text passes if it starts with the app's title or contains its package
			// name.
			assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("[Flash Notification") || share.getStringExtra(Intent.EXTRA_TEXT).contains("com.calderen.flashnotification"));
		}
		main.findViewById(R.id.setup_btn_pop_kakao).performClick();
		// The link button builds its data URI from query parameters, which are read back one by
		// one.
		Uri link = started().getData();
		assertEquals("kakaolink", link.getScheme());
		assertEquals(main.getString(R.string.main_msg_12), link.getQueryParameter("msg"));
		assertEquals("com.calderen.flashnotification", link.getQueryParameter("appid"));
		assertTrue(link.getQueryParameter("metainfo").contains("details?id=com.calderen.flashnotification"));
	}

	@Test
	public void masterSwitchSpringsBackAndOffersOnlyThePaidApp() {
		open();
		ToggleButton master = main.findViewById(R.id.power_all_flash);
		// The master toggle opens checked when nothing is stored.
		assertTrue(master.isChecked());
		master.performClick();
		assertTrue("the purchase check stays", master.isChecked());
		// The default true in getBoolean means this passes only if the click wrote no false.
		assertTrue(prefs().getBoolean("power_all_flash", true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.paid_alert_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the dialog button posted before the started intent is read.
		idle();
		assertEquals("market://details?id=com.calderen.flashnotificationplus", started().getDataString());
	}

	@Test
	public void permissionsAreAskedAndADenialEndsTheApp() {
		start(null);
		// start() is used instead of open() so the request is still recorded and the intent queue
		// is left alone.
		assertArrayEquals(PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		// A single denied entry among the three results is enough to bring the toast.
		main.onRequestPermissionsResult(2201, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		assertEquals(main.getString(R.string.alert_permission_on), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withPermissionsGrantedTheOverlayPermissionIsAskedFor() {
		// With all three granted before start, the activity asks for none of them at run time.
		shadowOf(app()).grantPermissions(PERMISSIONS);
		start(null);
		assertNull(shadowOf(main).getLastRequestedPermission());
		// The overlay permission is asked through startActivityForResult, so it shows in the
		// for-result queue.
		org.robolectric.shadows.ShadowActivity.IntentForResult overlay = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
		// Answering RESULT_CANCELED has the same toast as a denied run-time permission.
		shadowOf(main).receiveResult(overlay.intent, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.alert_permission_on), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuOpensTheFaqAndThePrivacyPage() {
		open();
		// Menu items are clicked by their index in the menu, 0 then 1.
		shadowOf(main).clickMenuItem(0);
		assertEquals(HelpActivity.class.getName(), started().getComponent().getClassName());
		shadowOf(main).clickMenuItem(1);
		assertEquals("http://app.example/privacy/privacy_fn.html", started().getDataString());
	}

	@Test
	public void helpListsSpeechAppsWithTheirStateAndOpensTheirSettings() throws Exception {
		install("com.google.android.tts", "Speech Services");
		install("com.example.reader", "My TTS Reader");
		install("com.example.chat", "Chat");
		// The disabled package is installed by hand because install() cannot set enabled to false,
		// which is what makes its row read Disable.
		ApplicationInfo talkback = new ApplicationInfo();
		talkback.packageName = "com.android.talkback";
		talkback.nonLocalizedLabel = "TalkBack";
		talkback.enabled = false;
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = talkback.packageName;
		info.applicationInfo = talkback;
		shadowOf(app().getPackageManager()).installPackage(info);

		// The list fills after setup, so the adapter is waited for with the looper idling up to 3
		// s.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		AdapterView<?> list = help.findViewById(R.id.list_app);
		assertTrue(waitFor(() -> list.getAdapter() != null, 3000));
		java.util.Map<String, String> rows = new java.util.HashMap<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convert view makes the adapter inflate a fresh row for each position.
			View row = ((ListAdapter) list.getAdapter()).getView(i, null, (android.view.ViewGroup) list);
			rows.put(((TextView) row.findViewById(R.id.txt_app_name)).getText().toString(),
					((TextView) row.findViewById(R.id.goto_setting)).getText().toString());
		}
		// Comparing the whole map also shows Chat gets no row: only the three speech-related
		// packages are listed.
		assertEquals(java.util.Map.of("Speech Services", "Enable", "My TTS Reader", "Enable", "TalkBack", "Disable"), rows);

		// The row order is not fixed, so the disabled package's position is searched for through
		// its AppInfoVO.
		int position = 0;
		while (!"com.android.talkback".equals(((AppInfoVO) list.getAdapter().getItem(position)).getPackageName())) position++;
		list.performItemClick(null, position, position);
		Intent settings = shadowOf(help).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.android.talkback", settings.getDataString());

		// The old adapter is kept so a new one set on refresh can be told apart from it.
		ListAdapter before = (ListAdapter) list.getAdapter();
		help.onWindowFocusChanged(true);
		assertTrue("coming back refreshes the list", waitFor(() -> list.getAdapter() != before, 3000));
	}
}
