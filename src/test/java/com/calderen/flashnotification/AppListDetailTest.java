/*
 * Drives the app chooser and the per-app detail screen through Robolectric. It checks what each
 * tap saves to SettingInfo, what the screens show and which activities they start. Every test
 * starts from reset() with three installed packages: two ordinary apps whose labels differ in
 * letter case, and one system app, so sorting and tab filtering can be seen.
 */
package com.calderen.flashnotification;

import static com.calderen.flashnotification.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListDetailTest {
	@Before
	public void setUp() throws Exception {
		reset();
		install("com.example.zeta", "Zeta");
		install("com.example.alpha", "alpha");
		// Flagged FLAG_SYSTEM so that it shows in the second chooser tab but not in the first.
		PackageInfo system = new PackageInfo();
		system.packageName = "com.example.system";
		system.applicationInfo = new ApplicationInfo();
		system.applicationInfo.packageName = system.packageName;
		system.applicationInfo.nonLocalizedLabel = "Mail";
		system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(app().getPackageManager()).installPackage(system);
		shadowOf(app().getPackageManager()).setApplicationIcon(system.packageName, new ColorDrawable(Color.GRAY));
	}

	private AppListActivity chooser;

	private AppListActivity openChooser() throws Exception {
		chooser = Robolectric.buildActivity(AppListActivity.class).setup().get();
		// The adapter is filled off the main thread, so the helper waits up to 3 s for it before
		// any row is read.
		assertTrue(waitFor(() -> list().getAdapter() != null, 3000));
		return chooser;
	}

	private AdapterView<?> list() {
		return chooser.findViewById(R.id.list_app);
	}

	private List<String> labels() {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) labels.add(((AppInfoVO) list().getAdapter().getItem(i)).getAppName());
		return labels;
	}

	/**
	 * Builds the row view itself and clicks it at the label's position; an unknown label gives
	 * position -1.
	 */
	private void tapRow(String label) {
		int position = labels().indexOf(label);
		View row = ((ListAdapter) list().getAdapter()).getView(position, null, (android.view.ViewGroup) list());
		list().performItemClick(row, position, position);
	}

	@Test
	public void chooserListsAppsByLabelInTwoTabsAndSearches() throws Exception {
		openChooser();
		List<String> downloaded = labels();
		assertFalse(downloaded.contains("Mail"));
		// Expects a case-insensitive sort: plain String order puts 'Z' (90) before 'a' (97), which
		// would list Zeta first.
		assertTrue(downloaded.indexOf("alpha") < downloaded.indexOf("Zeta"));

		android.widget.TabHost tabs = chooser.findViewById(R.id.tab_host);
		tabs.setCurrentTab(1);
		assertTrue(waitFor(() -> labels().contains("Mail"), 3000));
		assertTrue(labels().indexOf("Mail") < labels().indexOf("Zeta"));

		EditText search = chooser.findViewById(R.id.inputSearch);
		// Lowercase "ze" in Zeta matches upper-case "ZE", so the search also ignores case.
		search.setText("ZE");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(List.of("Zeta"), labels());
		// Clearing the text and pressing the button brings every app back.
		search.setText("");
		chooser.findViewById(R.id.btn_serach).performClick();
		assertTrue(labels().containsAll(List.of("alpha", "Mail", "Zeta")));
	}

	@Test
	public void checkingRowsSavesTheChosenAppsUpToTwelve() throws Exception {
		bindListener();
		openChooser();
		tapRow("Zeta");
		// A single tap both saves the app and raises the listener's count and the "(n/12)"
		// counter; a second tap undoes all three.
		assertTrue(SettingInfo.getInstance(app()).getAppList().containsKey("com.example.zeta"));
		assertEquals(1, NotificationService.getAppSize());
		assertEquals("(1/12)", ((TextView) chooser.findViewById(R.id.txt_total_count)).getText().toString());
		// With one app chosen the message says 2 ads, and with twelve chosen it says 10.
		assertEquals("With your apps, up to 2 ads a day are shown after a flash.", ((TextView) chooser.findViewById(R.id.txt_ad_msg)).getText().toString());
		tapRow("Zeta");
		assertTrue(SettingInfo.getInstance(app()).getAppList().isEmpty());
		assertEquals(0, NotificationService.getAppSize());
		assertEquals("(0/12)", ((TextView) chooser.findViewById(R.id.txt_total_count)).getText().toString());
	}

	@Test
	public void aThirteenthAppIsRefusedWithTheUpgradeDialog() throws Exception {
		// Twelve saved apps reach the limit, so the tap on Zeta is refused rather than saved.
		for (int i = 0; i < 12; i++) choose("com.example.app" + i, 0, 0, 0);
		openChooser();
		assertEquals("With your apps, up to 10 ads a day are shown after a flash.", ((TextView) chooser.findViewById(R.id.txt_ad_msg)).getText().toString());
		tapRow("Zeta");
		assertFalse(SettingInfo.getInstance(app()).getAppList().containsKey("com.example.zeta"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chooser.getString(R.string.paid_alert_msg_applist), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The dialog's positive button opens the store page of the plus package.
		assertEquals("market://details?id=com.calderen.flashnotificationplus", shadowOf(chooser).getNextStartedActivity().getDataString());
	}

	@Test
	public void accessTextTellsWhetherNotificationAccessIsOnAndOpensItsSettings() throws Exception {
		openChooser();
		TextView explain = chooser.findViewById(R.id.txt_access_explain);
		// Shows the disabled text until the listener is bound; the screen checks again only on
		// onWindowFocusChanged(true).
		assertEquals(chooser.getString(R.string.access_disable_2), explain.getText().toString());
		bindListener();
		chooser.onWindowFocusChanged(true);
		assertEquals(chooser.getString(R.string.access_enable_2), explain.getText().toString());
		explain.performClick();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(chooser).getNextStartedActivity().getAction());
	}

	private AppDetailActivity detail;

	/**
	 * LINK_INDEX -1 opens the screen with the settings panel hidden, and 0 opens the panel for the
	 * first app in the grid.
	 */
	private AppDetailActivity openDetail(int linkIndex) {
		detail = Robolectric.buildActivity(AppDetailActivity.class, new Intent().putExtra("LINK_INDEX", linkIndex)).setup().get();
		return detail;
	}

	private TextView cell(AdapterView<?> grid, int position, int id) {
		return ((ListAdapter) grid.getAdapter()).getView(position, null, (android.view.ViewGroup) grid).findViewById(id);
	}

	@Test
	public void detailShowsTheChosenAppsAsGridOrListWithTheirSettings() throws Exception {
		choose("com.example.zeta", 7, 0, 0);
		choose("com.example.alpha", 0, 0, 0);
		// A chosen package that is later uninstalled is dropped from the grid, so three chosen
		// apps give a count of 2.
		choose("com.example.gone", 0, 0, 0);
		shadowOf(app().getPackageManager()).removePackage("com.example.gone");
		openDetail(-1);

		AdapterView<?> grid = detail.findViewById(R.id.app_list);
		assertEquals(2, grid.getAdapter().getCount());
		TextView alpha = cell(grid, 0, R.id.txt_app_flash_speed_time);
		// Alpha, saved with zeros, is expected to show 5 in grey, while Zeta shows its own speed 7
		// in red. Alpha sits at position 0 although it was chosen second, so the grid is sorted by
		// label.
		assertEquals("5|3|OFF", alpha.getText().toString());
		assertEquals(Color.GRAY, alpha.getCurrentTextColor());
		TextView zeta = cell(grid, 1, R.id.txt_app_flash_speed_time);
		assertEquals("7|3|OFF", zeta.getText().toString());
		assertEquals(Color.RED, zeta.getCurrentTextColor());

		// The list button swaps the grid for a list in the same order.
		detail.findViewById(R.id.btn_list).performClick();
		AdapterView<?> list = detail.findViewById(R.id.app_list2);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals("Zeta", cell(list, 1, R.id.txt_app_name).getText().toString());

		assertEquals(View.GONE, detail.findViewById(R.id.pop_app_detail_setting).getVisibility());
		list.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.pop_app_detail_setting).getVisibility());
		assertEquals("Zeta", ((TextView) detail.findViewById(R.id.pop_txt_app_name)).getText().toString());

		// Index 0 opens alpha, the first app by label, not the first app chosen.
		openDetail(0);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.pop_app_detail_setting).getVisibility());
		assertEquals("alpha", ((TextView) detail.findViewById(R.id.pop_txt_app_name)).getText().toString());
	}

	private AppInfoVO saved(String pkg) {
		return SettingInfo.getInstance(app()).getAppList().get(pkg);
	}

	@Test
	public void panelPicksColourScreenOnlyAndSavesResetsOrRemoves() throws Exception {
		choose("com.example.zeta", 0, 0, 0);
		openDetail(0);
		ToggleButton onlyScreen = detail.findViewById(R.id.pop_only_screen);
		onlyScreen.performClick();
		// Screen-only cannot be checked while no colour is chosen; a dialog asks for one instead.
		assertFalse("screen-only needs a colour", onlyScreen.isChecked());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Please select a color"));

		Spinner speed = detail.findViewById(R.id.pop_int_flash_speed_time);
		long now = SystemClock.uptimeMillis();
		// A DOWN touch comes before setSelection(6); position 6 is later saved as speed 7, and
		// picking it is expected to run a demo flash.
		speed.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		speed.setSelection(6);
		idle();
		assertTrue("demo of the picked speed", flashing());
		SMSLight.getInstance(app()).stopLightBell();

		detail.findViewById(R.id.pop_int_color_blink).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		int red = Color.argb(230, 255, 0, 0);
		// Accepting the picker unchanged is expected to give red at alpha 230, shown as the button
		// background.
		assertEquals(red, ((ColorDrawable) detail.findViewById(R.id.pop_int_color_blink).getBackground()).getColor());
		assertTrue("demo of the colour", flashing());
		SMSLight.getInstance(app()).stopLightBell();
		onlyScreen.performClick();
		assertTrue(onlyScreen.isChecked());
		SMSLight.getInstance(app()).stopLightBell();

		detail.findViewById(R.id.pop_btn_save).performClick();
		AppInfoVO zeta = saved("com.example.zeta");
		assertEquals(7, zeta.getSpeed());
		assertEquals(3f, zeta.getDuration(), 0);
		assertEquals(red, zeta.getColor());
		// Thickness keeps its default of 10 because the bar was never moved.
		assertEquals(10, zeta.getThick());
		assertEquals(1, zeta.getOnlyScreen());

		// Reset stores zeros and a thickness of 30.
		detail.findViewById(R.id.pop_btn_init).performClick();
		zeta = saved("com.example.zeta");
		assertEquals("0|0.0|0|30|0", zeta.getSpeed() + "|" + zeta.getDuration() + "|" + zeta.getColor() + "|" + zeta.getThick() + "|" + zeta.getOnlyScreen());
		// a save after the reset keeps its colour and thickness
		detail.findViewById(R.id.pop_btn_save).performClick();
		zeta = saved("com.example.zeta");
		assertEquals("0|30", zeta.getColor() + "|" + zeta.getThick());

		// Remove drops the app from the saved map and from the grid.
		detail.findViewById(R.id.pop_btn_remove).performClick();
		assertNull(saved("com.example.zeta"));
		assertEquals(0, ((AdapterView<?>) detail.findViewById(R.id.app_list)).getAdapter().getCount());
	}

	@Test
	public void thicknessBarShowsFourStripsWhileDraggedOnceAColourIsChosen() throws Exception {
		choose("com.example.zeta", 0, 0, Color.BLUE);
		choose("com.example.alpha", 0, 0, 0);
		// Index 0 opens alpha, whose colour is 0, so dragging the bar only brings up the colour
		// dialog and adds no strips.
		openDetail(0);
		SeekBar thick = detail.findViewById(R.id.pop_int_thick);
		detail.onStartTrackingTouch(thick);
		assertNull(detail.mViewLine_1);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Please select a color"));

		((AdapterView<?>) detail.findViewById(R.id.app_list)).performItemClick(null, 1, 1);
		detail.onStartTrackingTouch(thick);
		// Zeta, at position 1, has BLUE, so tracking adds the four strips to the window.
		assertNotNull(detail.mViewLine_4.getParent());
		thick.setProgress(40);
		// Progress 40 is expected to size the strips to 50 px, and 50 is also the thickness that
		// is saved.
		assertEquals(50, detail.mParams_1.height);
		assertEquals(50, detail.mParams_4.width);
		detail.onStopTrackingTouch(thick);
		// Releasing the bar removes the strips again.
		assertNull(detail.mViewLine_1);
		detail.findViewById(R.id.pop_btn_save).performClick();
		assertEquals(50, saved("com.example.zeta").getThick());
	}

	@Test
	public void addOpensTheChooserAndComingBackReloads() throws Exception {
		choose("com.example.zeta", 0, 0, 0);
		openDetail(-1);
		detail.findViewById(R.id.btn_add).performClick();
		assertEquals(AppListActivity.class.getName(), shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());
		choose("com.example.alpha", 0, 0, 0);
		// Even a RESULT_CANCELED result reloads the grid, so alpha, chosen while the chooser was
		// open, shows up.
		shadowOf(detail).receiveResult(new Intent(detail, AppListActivity.class), android.app.Activity.RESULT_CANCELED, null);
		assertEquals(2, ((AdapterView<?>) detail.findViewById(R.id.app_list)).getAdapter().getCount());
	}
}
