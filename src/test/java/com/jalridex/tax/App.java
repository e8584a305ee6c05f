package com.jalridex.tax;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the app as a user does, on a fresh install, and waits for its background work. */
class App {
	static final String DATA = "/data/data/com.jalridex.tax";

	/** The app's own folder, as an install makes it, and no database yet. */
	static void install() {
		File databases = new File(DATA, "databases");
		databases.mkdirs();
		for (File f : databases.listFiles()) {
			f.delete();
		}
		databases.delete();
	}

	/** loading, then the Main that it starts. */
	static Main start() {
		loading splash = Robolectric.buildActivity(loading.class).setup().get();
		Intent main = idleUntil(() -> shadowOf(splash).getNextStartedActivity());
		return Robolectric.buildActivity(Main.class, main).setup().get();
	}

	static SQLiteDatabase db() {
		return SQLiteDatabase.openOrCreateDatabase(DATA + "/databases/tax.db", null);
	}

	static int count(String sql, String... args) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, args);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	/** An activity that a group or tab host runs under the id given. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T child(ActivityGroup parent, String id) {
		return (T) parent.getLocalActivityManager().getActivity(id);
	}

	/** Main's 申請 tab: the grid, then the service list of the type at typePosition. */
	static applyItem services(Main main, int typePosition) {
		activityGroup group = child(main, "activityGroup");
		GridView grid = App.<onlineTax>child(group, "onlineTax").findViewById(R.id.grid_view);
		grid.performItemClick(null, typePosition, grid.getAdapter().getItemId(typePosition));
		return child(group, "applyItem");
	}

	/** Taps the service at itemPosition and waits for its form. */
	static apply form(Main main, int typePosition, int itemPosition) {
		ListView list = services(main, typePosition).findViewById(R.id.applyItmeList);
		list.performItemClick(null, itemPosition, itemPosition);
		activityGroup group = child(main, "activityGroup");
		return idleUntil(() -> group.getLocalActivityManager().getCurrentActivity() instanceof apply
				? (apply) group.getLocalActivityManager().getCurrentActivity() : null);
	}

	/** The view that a group shows now. */
	static View shown(Activity group) {
		return ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The views below root, in layout order, that which accepts. */
	static List<View> views(View root, Predicate<View> which) {
		List<View> found = new ArrayList<View>();
		if (which.test(root)) {
			found.add(root);
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), which));
			}
		}
		return found;
	}

	/**
	 * Taps an attachment slot, then the chooser's camera button, and hands a real photo back to
	 * the activity that asked, as Android delivers a result.
	 */
	static void photograph(Main main, ImageView slot, Activity asker) throws Exception {
		camera(slot);
		IntentForResult asked = shadowOf((Activity) main).getNextStartedActivityForResult();
		photo(new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(asker).receiveResult(asked.intent, Activity.RESULT_OK, null);
	}

	/** Taps an attachment slot, then the chooser's camera button; gives the chooser. */
	static PopupWindow camera(ImageView slot) {
		slot.performClick();
		PopupWindow chooser = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		chooser.getContentView().findViewById(R.id.btn_camera).performClick();
		return chooser;
	}

	/** The camera button while the photo folder is a plain file: no crash, and the chooser stays. */
	static void cameraWithNowhereToKeepThePhoto(ImageView slot) throws Exception {
		File storage = new File(Environment.getExternalStorageDirectory(), ".temp");
		assertTrue(storage.createNewFile());
		assertTrue(camera(slot).isShowing());
		storage.delete();
	}

	static void photo(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	static void offline() {
		network(null);
	}

	static void online() {
		network(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Runs the main looper until found gives something other than null or false. */
	static <T> T idleUntil(Supplier<T> found) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = found.get();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
