/*
 * Tests the records tab of Main, whose list is built from serials kept in the local record table.
 * Setup stores five serials with nothing else, and the service supplies each case's details. The
 * tests cover the online list and the write-back to the local rows, the offline list, refresh,
 * delete behind a confirmation, the reattach popup and its upload and failures, and reply-file
 * downloads. Loading, uploading and page loads are awaited with App.idleUntil before anything is
 * read.
 */
package com.jalridex.tax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalridex.component.config;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Cases whose serials stand in the local table, as earlier sends left them, in each state. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	/**
	 * Five serials that the tests show in different states: sent, in progress, closed with two
	 * reply files, one with a single reply file, and one whose row offers the reattach button.
	 */
	private static final String[] SERIALS = { "1131201001", "1131202002", "1131203003", "1131204004", "1131205005" };
	private Main main;

	@Before
	public void start() {
		App.install();
		main = App.start();
		for (String serial : SERIALS) {
			// Only the serial column is set, and every other column stays empty until a load from
			// the service fills it.
			App.db().execSQL("insert into record (serial) values (?)", new Object[] { serial });
		}
	}

	private record_ records() {
		// Tab 1 of Main holds the records page. Its list gets an adapter only once loading has
		// finished, so the helper waits for it.
		main.getTabHost().setCurrentTab(1);
		record_ records = App.child(main, "record");
		App.idleUntil(() -> list(records).getAdapter());
		return records;
	}

	@Test
	public void listShowsEachStoredCaseFromTheServiceAndUpdatesTheLocalRows() {
		record_ records = records();
		ListView list = list(records);
		assertEquals(5, list.getAdapter().getCount());
		// row builds a fresh row for the serial, so each check reads the row exactly as the
		// adapter binds it.
		View sent = row(list, "1131201001");
		assertEquals("房屋稅籍證明申請", text(sent, R.id.record_item));
		assertEquals("申辦日期:2026/12/01", text(sent, R.id.record_applydate));
		assertEquals("預計結案日期:2026/12/04", text(sent, R.id.record_finishdate));
		// A sent case has no undertaker yet, so that line is hidden.
		assertEquals(View.GONE, sent.findViewById(R.id.record_undertaker).getVisibility());
		assertEquals(R.drawable.status_sent, image(sent));
		View busy = row(list, "1131202002");
		assertEquals("承辦人:王小明 04-22289111#101", text(busy, R.id.record_undertaker));
		assertEquals(R.drawable.status_progess, image(busy));
		View closed = row(list, "1131203003");
		assertEquals("結案日期:2026/12/05", text(closed, R.id.record_finishdate));
		assertEquals(R.drawable.status_closed, image(closed));
		// The attachment button is hidden on the closed case and shown only on 1131205005.
		assertEquals(View.GONE, closed.findViewById(R.id.btn_attachment).getVisibility());
		assertEquals(View.VISIBLE, row(list, "1131205005").findViewById(R.id.btn_attachment).getVisibility());
		// The update time is the moment of loading, so only its form is checked.
		assertTrue(((TextView) records.findViewById(R.id.record_updatetime)).getText().toString()
				.matches("更新時間:\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		// Loading writes what the service returned back into the local row: the closed case now
		// has its item name, close date, undertaker and attachment flag.
		assertEquals(1, App.count("select * from record where serial = '1131203003' and itemname = '房屋稅籍證明申請'"
				+ " and finishdate = '2026/12/05' and undertaker = '李大華' and attachment = '1'"));
	}

	@Test
	public void offlineListsTheLocalTableWithTheStatusFromItsColumns() {
		// This first, online load fills the local columns that the offline list then reads.
		records();
		App.offline();
		// Leaving the tab and setting the reload flag makes the next visit load the list again,
		// this time offline.
		main.getTabHost().setCurrentTab(0);
		// X1 exists only locally: it has an item name, an apply date and a caldate, but no close
		// date and no undertaker.
		App.db().execSQL("insert into record (serial, itemname, applydate, caldate) values ('X1', '契稅繳款書補發', '2026/12/10', '2026/12/11')");
		main.setReload(true);
		record_ records = records();
		ListView list = list(records);
		// The offline list holds the five earlier rows plus X1, so the wait ends at six.
		App.idleUntil(() -> list.getAdapter().getCount() == 6);
		assertEquals(R.drawable.status_closed, image(row(list, "1131203003")));
		assertEquals(R.drawable.status_progess, image(row(list, "1131202002")));
		View local = row(list, "X1");
		assertEquals(R.drawable.status_sent, image(local));
		// With no close date, X1 shows as sent, and its caldate is shown as the expected close
		// date.
		assertEquals("預計結案日期:2026/12/11", text(local, R.id.record_finishdate));
	}

	@Test
	public void refreshLoadsAgain() {
		record_ records = records();
		// The old adapter is kept so the wait below can tell when refresh has set a new one.
		ListAdapter before = list(records).getAdapter();
		App.db().execSQL("delete from record where serial = '1131201001'");
		records.refresh(null);
		App.idleUntil(() -> list(records).getAdapter() != before);
		// The reload reads the serials from the local table, so deleting one serial leaves four
		// rows.
		assertEquals(4, list(records).getAdapter().getCount());
	}

	@Test
	public void deleteAsksThenRemovesTheRowAndTheSerialOnlyWhenConfirmed() {
		record_ records = records();
		ListView list = list(records);
		View row = row(list, "1131201001");
		// The delete control is the third child of the layout that holds the item name.
		View delete = ((ViewGroup) row.findViewById(R.id.record_item).getParent()).getChildAt(2);
		records.btn_Record_Delete(delete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否刪除此紀錄?", shadowOf(ask).getTitle());
		// The negative answer leaves both the row and the table untouched, and only the positive
		// answer removes them.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idleUntil(() -> true);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(1, App.count("select * from record where serial = '1131201001'"));

		records.btn_Record_Delete(delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idleUntil(() -> true);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(0, App.count("select * from record where serial = '1131201001'"));
	}

	@Test
	public void reattachOpensTheItemsSlotsAndUploadsEachFilledOne() throws Exception {
		App.form(main, 0, 0);
		record_ records = records();
		View row = row(list(records), "1131205005");
		// The popup opens with one empty slot. Each click on the add button, the first Button with
		// no id, adds a slot, so two clicks give three.
		records.btn_Reattach(row.findViewById(R.id.btn_attachment));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View reattach = popup.getContentView();
		assertEquals(1, slots(reattach).size());
		Button add = (Button) App.views(reattach, v -> v instanceof Button && v.getId() == 0).get(0);
		add.performClick();
		add.performClick();
		// slots lists only the image views still tagged unLoad, so it is read before
		// photographing, which retags a slot as isLoad.
		List<View> slots = slots(reattach);
		assertEquals(3, slots.size());

		// Slots 0 and 2 get photos while slot 1 stays empty.
		App.photograph(main, (ImageView) slots.get(0), records);
		App.photograph(main, (ImageView) slots.get(2), records);
		assertEquals("isLoad", slots.get(0).getTag());
		assertEquals("isLoad", slots.get(2).getTag());
		// Submitting uploads only the filled slots. Two photos give two files named from the
		// serial, and the empty middle slot adds none.
		records.reattachSubmit(null);
		// Success ends with a toast and the popup closed.
		App.idleUntil(() -> "補件成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!popup.isShowing());
		File uploads = new File("target/stub-server/uploads/android_reattach");
		assertTrue(new File(uploads, "1131205005_0.jpg").exists());
		assertTrue(new File(uploads, "1131205005_0_0.jpg").exists());
		assertEquals(2, uploads.list().length);
	}

	@Test
	public void reattachWithNowhereToKeepAPhotoOrAFailedUploadSaysSo() throws Exception {
		App.form(main, 0, 0);
		record_ records = records();
		records.btn_Reattach(row(list(records), "1131205005").findViewById(R.id.btn_attachment));
		ImageView slot = (ImageView) slots(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).get(0);
		// The camera has nowhere to keep the photo before the photograph is taken.
		App.cameraWithNowhereToKeepThePhoto(slot);
		App.photograph(main, slot, records);

		// The upload address points at port 1, where nothing answers, so submitting fails. finally
		// restores the static field so later tests use the real address.
		String url = config.reattachImgURL;
		config.reattachImgURL = "https://service-bureau.example:1/android2/android_reattach.aspx";
		try {
			// Clearing earlier toasts makes the awaited toast the one the failed submit shows.
			ShadowToast.reset();
			records.reattachSubmit(null);
			assertEquals("網路無法連線，請檢查網路後再試一次", App.idleUntil(ShadowToast::getTextOfLatestToast));
		} finally {
			config.reattachImgURL = url;
		}
	}

	@Test
	public void offlineReattachToasts() {
		record_ records = records();
		// Offline, the reattach button shows a toast instead of the popup.
		App.offline();
		records.btn_Reattach(row(list(records), "1131205005").findViewById(R.id.btn_attachment));
		assertEquals("網路無法連線，請檢查網路後再試一次", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aClosedCaseHasOneDownloadButtonPerReplyFileThatQueuesItsDownload() throws Exception {
		ListView list = list(records());
		LinearLayout two = row(list, "1131203003").findViewById(R.id.DownLoadLayout);
		// The case with two reply files gets two buttons, the second numbered 2. The case with one
		// reply file gets a single unnumbered button, and the in-progress case gets none.
		assertEquals(2, two.getChildCount());
		assertEquals("[下載回覆檔案: 2]", ((Button) two.getChildAt(1)).getText().toString());
		LinearLayout one = row(list, "1131204004").findViewById(R.id.DownLoadLayout);
		assertEquals("[下載回覆檔案]", ((Button) one.getChildAt(0)).getText().toString());
		assertEquals(0, ((LinearLayout) row(list, "1131202002").findViewById(R.id.DownLoadLayout)).getChildCount());

		// Clicking queues a request with the download manager. Its address carries the case number
		// and a token, and its destination is the case number as a PDF under Download.
		two.getChildAt(1).performClick();
		DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(manager).getRequest(0);
		String url = config.DownldReplyFile + "?caseNo=1131203003&Token=b7c2";
		assertEquals(Uri.parse(url), shadowOf(request).getUri());
		assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/1131203003.pdf"));
		// The same address is then opened directly: the server returns a PDF for this token and
		// 404 for another token.
		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		assertEquals("application/pdf", conn.getContentType());
		assertEquals(404, ((HttpsURLConnection) new URL(url.replace("b7c2", "c9d8")).openConnection()).getResponseCode());
	}

	private static ListView list(record_ records) {
		return records.findViewById(R.id.recordList);
	}

	/** The bound row of a case, made as the list makes it. */
	private static View row(ListView list, String serial) {
		// getView with no view to reuse builds a new row for each position, and the serial is
		// matched on the full 案號 label. Fails with the serial when no row has it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.record_serial).equals("案號:" + serial)) {
				return row;
			}
		}
		throw new AssertionError(serial);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int image(View row) {
		// The resource that the state icon's drawable was made from, which tells the three state
		// images apart.
		return shadowOf(((ImageView) row.findViewById(R.id.record_state)).getDrawable()).getCreatedFromResId();
	}

	private static List<View> slots(View reattach) {
		// Only the slots that are still empty, tagged unLoad.
		return App.views(reattach, v -> v instanceof ImageView && "unLoad".equals(v.getTag()));
	}
}
