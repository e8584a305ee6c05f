/*
 * Robolectric tests of the 申請 tab: each starts Main on a fresh install, then drives the first
 * tab's activityGroup from the onlineTax grid to an applyItem service list and on to an apply
 * form. They check the cells the form downloads and stores, the widgets it builds, attachment
 * slots filled from camera and gallery, and sending with its case number, records switch and
 * uploaded images. Failures are produced by going offline or by pointing a static config URL at an
 * address that gives no answer, always restored in finally. The static helpers at the end locate
 * form widgets by the label placed just before them.
 */
package com.jalridex.tax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalridex.component.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest {
	private Main main;

	/**
	 * install deletes the databases folder, so every test starts with no tax.db and the app builds
	 * it again.
	 */
	@Before
	public void start() {
		App.install();
		main = App.start();
	}

	@Test
	public void serviceListShowsTheTypesEnabledVisibleItemsAndBackReturnsToTheGrid() {
		// Grid position 0 is 房屋稅; only its two enabled, visible services are expected in the list.
		applyItem items = App.services(main, 0);
		assertEquals("房屋稅", ((TextView) items.findViewById(R.id.taxtype_title)).getText().toString());
		ImageView image = items.findViewById(R.id.taxImg);
		assertEquals(R.drawable.tax_type_04_small, shadowOf(image.getDrawable()).getCreatedFromResId());
		ListView list = items.findViewById(R.id.applyItmeList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("房屋稅籍證明申請", text(list, 0, "itemName"));
		assertEquals("房屋稅減免申請", text(list, 1, "itemName"));

		activityGroup group = App.child(main, "activityGroup");
		assertEquals(items.getWindow().getDecorView(), App.shown(group));
		// btnBack takes a null view; the group's history pops back to onlineTax's decor view.
		items.btnBack(null);
		assertEquals(App.child(group, "onlineTax").getWindow().getDecorView(), App.shown(group));
	}

	@Test
	public void tappingAServiceReplacesItsLocalCellsAndOpensTheForm() {
		// A stale cell for applyitem 101 that must be gone after the tap, showing the download
		// replaces that item's cells rather than adding to them.
		App.db().execSQL("insert into cell (idx, applyitem_idx, name, type, cell_order, visible, enable) values (999, 101, 'old', 1, 1, 1, 1)");
		apply form = App.form(main, 0, 0);
		assertEquals(0, App.count("select * from cell where idx = 999"));
		assertEquals(23, App.count("select * from cell where applyitem_idx = 101"));
		assertEquals("房屋稅籍證明申請", ((TextView) form.findViewById(R.id.applyitem_title)).getText().toString());
		assertEquals(form.getWindow().getDecorView(), App.shown(App.child(main, "activityGroup")));
	}

	@Test
	public void withNoConnectionOrNoAnswerATapToastsAndOpensNoForm() {
		activityGroup group = App.child(main, "activityGroup");
		ListView list = App.services(main, 0).findViewById(R.id.applyItmeList);
		// With no active network the tap toasts at once, without idling, and the group stays on
		// applyItem.
		App.offline();
		list.performItemClick(null, 0, 0);
		assertEquals("無法連線，請重新檢查網路", ShadowToast.getTextOfLatestToast());
		assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof applyItem);

		App.online();
		String url = config.cellDataURL;
		config.cellDataURL = "https://service-bureau.example:1/android2/android_celldata.aspx";
		try {
			// Cleared so idleUntil waits for a new toast instead of returning the offline one.
			ShadowToast.reset();
			list.performItemClick(null, 0, 0);
			App.idleUntil(ShadowToast::getTextOfLatestToast);
			assertEquals("無法連線，請重新檢查網路", ShadowToast.getTextOfLatestToast());
			assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof applyItem);
		} finally {
			// config's URLs are static and shared by later tests, so the real one is put back.
			config.cellDataURL = url;
		}
	}

	@Test
	public void leavingTheListDuringADownloadStillStoresTheCellsAndOpensTheForm() {
		App.db().execSQL("insert into cell (idx, applyitem_idx, name, type, cell_order, visible, enable) values (999, 101, 'old', 1, 1, 1, 1)");
		activityGroup group = App.child(main, "activityGroup");
		ListView list = App.services(main, 0).findViewById(R.id.applyItmeList);
		list.performItemClick(null, 0, 0);
		// Taken before applyItem is destroyed mid-download; the dialog closing marks the end of
		// the background work, which must still store the cells and open apply.
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		group.getLocalActivityManager().destroyActivity("applyItem", true);
		App.idleUntil(() -> !loading.isShowing());
		assertEquals(0, App.count("select * from cell where idx = 999"));
		assertEquals(23, App.count("select * from cell where applyitem_idx = 101"));
		assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof apply);
	}

	@Test
	public void formBuildsAWidgetGroupForEveryCellType() {
		apply form = App.form(main, 0, 0);
		ViewGroup layout = form.findViewById(R.id.applyLayout);
		List<String> labels = new ArrayList<String>();
		int edits = 0, spinners = 0, checks = 0, dates = 0, tables = 0;
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			// EditText and CheckBox are tested before TextView because both extend it and would
			// otherwise be counted as labels.
			if (v instanceof EditText) edits++;
			else if (v instanceof CheckBox) checks++;
			else if (v instanceof TextView) labels.add(((TextView) v).getText().toString());
			else if (v instanceof Spinner) spinners++;
			else if (v instanceof DatePicker) dates++;
			else if (v instanceof TableLayout) tables++;
		}
		// Counts match the 23 cells downloaded for applyitem 101.
		assertEquals(15, edits);
		assertEquals(12, spinners);
		assertEquals(1, checks);
		assertEquals(1, dates);
		assertEquals(3, tables);
		assertTrue(labels.contains("房屋稅籍證明申請書"));
		assertTrue(labels.contains("代理人申請須檢附委託書"));
		// A cell that is not enabled gets no label.
		assertFalse(labels.contains("停用欄位"));

		EditText explanation = (EditText) after(layout, "申請說明");
		assertEquals("申請房屋稅籍證明", explanation.getText().toString());

		Spinner dropdown = (Spinner) after(layout, "證明用途");
		assertEquals("訴訟", dropdown.getAdapter().getItem(0));
		assertEquals(2, dropdown.getAdapter().getCount());

		// The spinner with id 7 is followed by its village and road spinners as the next two
		// children of applyLayout.
		Spinner district = form.findViewById(7);
		Spinner village = (Spinner) layout.getChildAt(index(layout, district) + 1);
		Spinner road = (Spinner) layout.getChildAt(index(layout, district) + 2);
		// Choosing 西區 refills villages to two entries and roads starting with 公館路; choosing 藍興里
		// then narrows roads to start with 民權路.
		select(district, "西區");
		assertEquals(2, village.getAdapter().getCount());
		assertEquals("公館路", road.getAdapter().getItem(0).toString().trim());
		select(village, "藍興里");
		assertEquals("民權路", road.getAdapter().getItem(0).toString().trim());

		Spinner land = form.findViewById(6);
		select(land, "北區");
		assertEquals("賴村段", ((Spinner) layout.getChildAt(index(layout, land) + 1)).getAdapter().getItem(0));

		// The spinner with id 8 sits right after its city spinner, hence index minus one.
		Spinner city = (Spinner) layout.getChildAt(index(layout, form.findViewById(8)) - 1);
		select(city, "高雄市");
		assertEquals("苓雅區", ((Spinner) form.findViewById(8)).getAdapter().getItem(0));
	}

	@Test
	public void attachmentSlotsFillFromTheCameraAndTheGalleryAndDynamicSlotsComeAndGo() throws Exception {
		apply form = App.form(main, 0, 0);
		activityGroup group = App.child(main, "activityGroup");
		// The first slot found is a fixed attachment that is never removed.
		ImageView fixed = slots(form).get(0);
		fixed.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_camera).performClick();
		IntentForResult asked = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		App.photo(new File(output.getPath()));
		// The result goes to the group, because apply starts the camera through it and the group
		// forwards results to apply; the tag "isLoad" marks a filled slot.
		shadowOf((Activity) group).receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertEquals("isLoad", fixed.getTag());
		assertTrue(fixed.getDrawable() instanceof BitmapDrawable);

		// After three adds the table wraps at three slots per row, with the add control moved to
		// the start of the second row; fixed plus three dynamic slots make four.
		Button add = addButton(form);
		for (int i = 0; i < 3; i++) {
			add.performClick();
		}
		TableLayout table = (TableLayout) ((View) add.getParent()).getParent().getParent();
		assertEquals(2, table.getChildCount());
		assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
		assertEquals(add.getParent(), ((TableRow) table.getChildAt(1)).getChildAt(0));
		List<ImageView> dynamic = slots(form);
		assertEquals(4, dynamic.size());

		// Index 1 is the first dynamic slot, filled from the gallery by a file Uri in the result
		// data.
		dynamic.get(1).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_picture).performClick();
		asked = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
		File picture = new File(form.getCacheDir(), "picture.jpg");
		App.photo(picture);
		shadowOf((Activity) group).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals("isLoad", dynamic.get(1).getTag());

		((ViewGroup) dynamic.get(2).getParent()).getChildAt(1).performClick();
		assertEquals(3, slots(form).size());
		assertFalse(slots(form).contains(dynamic.get(2)));
	}

	@Test
	public void sendRefusesAnEmptyFieldAndAnEmptyAttachment() {
		apply form = App.form(main, 0, 0);
		// The toast names the label of the first empty field.
		fill(form, "聯絡電話");
		form.btnSubmit(null);
		assertEquals("聯絡電話 未填寫資料", ShadowToast.getTextOfLatestToast());

		fill(form, null);
		form.btnSubmit(null);
		assertEquals("附件未上傳", ShadowToast.getTextOfLatestToast());
		// Runs the looper once so any posted work ends before checking that no record was stored.
		App.idleUntil(() -> true);
		assertEquals(0, App.count("select * from record"));
	}

	@Test
	public void sendCreatesTheCaseUploadsItsImagesAndSwitchesToTheRecords() throws Exception {
		apply form = App.form(main, 0, 0);
		activityGroup group = App.child(main, "activityGroup");
		fill(form, null);
		// One dynamic slot is added and left empty, so send refuses until both slots hold photos.
		addButton(form).performClick();
		form.btnSubmit(null);
		assertEquals("附件未上傳", ShadowToast.getTextOfLatestToast());
		for (ImageView slot : slots(form)) {
			App.photograph(main, slot, group);
		}
		form.btnSubmit(null);
		AlertDialog dialog = App.idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
				.toString().startsWith("案號:") ? ShadowAlertDialog.getLatestAlertDialog() : null);
		String serial = shadowOf(dialog).getTitle().toString().replace("案號:", "");
		assertEquals(1, App.count("select * from record where serial = ?", serial));
		assertEquals("\n辦理天數:3\n提示:請攜帶身分證正本領件", shadowOf(dialog).getMessage().toString());
		File uploads = new File("target/stub-server/uploads/android_uploadImg");
		// Upload names follow the test's expectations: serial_0.jpg for the fixed slot and
		// serial_1_0.jpg for the first dynamic one.
		assertTrue(new File(uploads, serial + "_0.jpg").exists());
		assertTrue(new File(uploads, serial + "_1_0.jpg").exists());

		// The neutral button switches Main to record_ and resets the group to onlineTax.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		App.idleUntil(() -> true);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof record_);
		assertEquals(App.child(group, "onlineTax").getWindow().getDecorView(), App.shown(group));
	}

	@Test
	public void aSendTakesTheLocationChosenNowAndAFailedSendOrUploadShowsNoCaseNumber() throws Exception {
		apply form = App.form(main, 0, 1);
		activityGroup group = App.child(main, "activityGroup");
		fill(form, null);
		ImageView slot = slots(form).get(0);
		// First the camera fails with the photo folder blocked, then the same slot takes a real
		// photo.
		App.cameraWithNowhereToKeepThePhoto(slot);
		App.photograph(main, slot, group);

		Spinner district = form.findViewById(5);
		String serial = shadowOf(send(form)).getTitle().toString().replace("案號:", "");
		// getLocation holds the location spinner's value read at send time.
		assertEquals(district.getItemAtPosition(0), ReflectionHelpers.getField(form, "getLocation"));
		File upload = new File("target/stub-server/uploads/android_uploadImg", serial + "_0.jpg");
		// Deleted so the failed sends below can prove they upload nothing.
		assertTrue(upload.delete());

		district.setSelection(1);
		String url = config.submitURL;
		config.submitURL = "https://service-bureau.example:1/android2/android_submit.aspx";
		try {
			assertFalse(String.valueOf(shadowOf(send(form)).getTitle()).startsWith("案號:"));
		} finally {
			config.submitURL = url;
		}
		// Even a failed submit records the location chosen now, position 1.
		assertEquals(district.getItemAtPosition(1), ReflectionHelpers.getField(form, "getLocation"));
		assertEquals("無法送出資料，請檢查網路後再試一次", ShadowToast.getTextOfLatestToast());
		assertFalse(upload.exists());

		url = config.uploadImgURL;
		config.uploadImgURL = "https://service-bureau.example:1/android2/android_uploadImg.aspx";
		try {
			// Submit now succeeds but the image upload fails, which also withholds the case
			// number.
			assertFalse(String.valueOf(shadowOf(send(form)).getTitle()).startsWith("案號:"));
		} finally {
			config.uploadImgURL = url;
		}
		assertEquals("無法送出資料，請檢查網路後再試一次", ShadowToast.getTextOfLatestToast());
	}

	/** Presses send and waits for it to end; gives the dialog shown last. */
	static AlertDialog send(apply form) {
		ShadowToast.reset();
		form.btnSubmit(null);
		AlertDialog sending = ShadowAlertDialog.getLatestAlertDialog();
		// The sending dialog is captured first; its closing marks the end of the send.
		App.idleUntil(() -> !sending.isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fills every empty text field but the one after the label given. */
	static void fill(apply form, String emptyLabel) {
		ViewGroup layout = form.findViewById(R.id.applyLayout);
		View skip = emptyLabel == null ? null : after(layout, emptyLabel);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			// Only empty fields are set, so prefilled values such as 申請說明 stay.
			if (v instanceof EditText && v != skip && ((EditText) v).getText().length() == 0) {
				((EditText) v).setText("1");
			}
		}
	}

	static List<ImageView> slots(apply form) {
		List<ImageView> found = new ArrayList<ImageView>();
		// App.views stops at a match, so slots are listed in layout order without searching inside
		// them.
		for (View v : App.views(form.findViewById(R.id.applyLayout), v -> v.getTag(R.id.Attachment) != null)) {
			found.add((ImageView) v);
		}
		return found;
	}

	static Button addButton(apply form) {
		ViewGroup layout = form.findViewById(R.id.applyLayout);
		TableLayout table = (TableLayout) after(layout, "其他附件");
		// The table's last row ends with the add button's container, whose first child is the
		// button.
		TableRow row = (TableRow) table.getChildAt(table.getChildCount() - 1);
		return (Button) ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0);
	}

	static View after(ViewGroup layout, String label) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			// EditText is excluded because it is a TextView whose typed text could equal a label.
			if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(label)) {
				return layout.getChildAt(i + 1);
			}
		}
		throw new AssertionError(label);
	}

	static int index(ViewGroup layout, View v) {
		return layout.indexOfChild(v);
	}

	static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (spinner.getAdapter().getItem(i).toString().trim().equals(item)) {
				// Idles, then calls the listener itself with position i so the dependent spinners
				// are refilled before the caller reads them.
				spinner.setSelection(i);
				App.idleUntil(() -> true);
				spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
				return;
			}
		}
		throw new AssertionError(item);
	}

	static String text(ListView list, int position, String key) {
		// List items are maps keyed by column name, such as itemName.
		return ((java.util.Map<?, ?>) list.getAdapter().getItem(position)).get(key).toString();
	}
}
