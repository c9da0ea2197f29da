// Plays the host's part for the start and the tests under Robolectric: launches MainActivity the
// way the launcher does, delivers the activity intents the app starts, lets its background jobs
// finish, and shows what is on the screen (a PNG and the texts).
package com.selravel.jwhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selravel.jwhelper.settings.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AppHost {
	public ActivityController<MainActivity> main;
	public ActivityController<SettingsActivity> settings;
	/** started intents for activities that are not here (e.g. the package installer) */
	public List<Intent> otherIntents = new ArrayList<Intent>();

	/** Starts MainActivity with the launcher intent and settles. */
	public MainActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		settle();
		return main.get();
	}

	/**
	 * Runs the main looper and waits for the background jobs until nothing is left to do, and
	 * delivers the activity intents the app started meanwhile.
	 */
	public void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quietRounds = 0;
		long end = System.currentTimeMillis() + 120000;
		while (quietRounds < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || deliverStartedActivities();
			if (busy) {
				quietRounds = 0;
				sleep(30);
			} else
				quietRounds++;
		}
	}

	/** Android's part for startActivity: singleTop MainActivity gets onNewIntent. */
	protected boolean deliverStartedActivities() {
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			delivered = true;
			String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
			if (target.equals(MainActivity.class.getName())) {
				if (settings != null) {
					settings.pause().stop().destroy();
					settings = null;
				}
				main.newIntent(intent);
			} else if (target.equals(SettingsActivity.class.getName())) {
				main.pause();
				settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
			} else {
				System.out.println("intent not delivered (no such activity here): " + intent);
				otherIntents.add(intent);
			}
		}
		return delivered;
	}

	/**
	 * A tap on the visible view showing this text, in the open dialog first: a list row is
	 * clicked through its list, any other view through its first clickable ancestor.
	 */
	public void click(String text) {
		View view = findText(text);
		if (view == null)
			throw new IllegalArgumentException("nothing shows '" + text + "'");
		View child = view;
		for (View parent = parentOf(view); parent != null; child = parent, parent = parentOf(parent)) {
			if (parent instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
		}
		while (!view.isClickable() && parentOf(view) != null)
			view = parentOf(view);
		view.performClick();
		settle();
	}

	/** Android's long press on a book chooser row: the context menu the activity registered. */
	public void longClick(String text) {
		View row = findText(text);
		while (!(parentOf(row) instanceof ExpandableListView))
			row = parentOf(row);
		ExpandableListView list = (ExpandableListView) parentOf(row);
		int position = list.getPositionForView(row);
		main.get().onCreateContextMenu(null, list, new ExpandableListView.ExpandableListContextMenuInfo(row,
				list.getExpandableListPosition(position), list.getItemIdAtPosition(position)));
		settle();
	}

	/** A tap on the options menu item with this title, in the menu the activity creates. */
	public void menu(String title) {
		Menu menu = new PopupMenu(main.get(), main.get().getWindow().getDecorView()).getMenu();
		main.get().onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				front().onOptionsItemSelected(menu.getItem(i));
		settle();
	}

	public View findText(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View found = null;
		if (dialog != null && dialog.isShowing())
			found = findText(dialog.getWindow().getDecorView(), text);
		return found != null ? found : findText(front().getWindow().getDecorView(), text);
	}

	protected static View findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	protected static View parentOf(View view) {
		return view.getParent() instanceof View ? (View) view.getParent() : null;
	}

	public Activity front() {
		return settings != null ? settings.get() : main.get();
	}

	/** Draws the window with its action bar and an open dialog into a PNG. */
	public void screenshot(File file) throws IOException {
		View root = front().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts of the visible views of the window and of an open dialog. */
	public List<String> screenTexts() {
		List<String> texts = new ArrayList<String>();
		collectTexts(front().getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			collectTexts(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	protected static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
