// Plays the host's part for the start and the tests under Robolectric: launches MainActivity the
// way the launcher does, delivers the activity intents the app starts, lets its background jobs
// finish, and shows what is on the screen (a PNG and the texts).
package com.selravel.jwhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.bibel.R;
import com.selravel.jwhelper.settings.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * One AppHost drives one run. launch() must come first, since every other method reads main.
 * settings is set only while the settings screen is open, and front() picks which of the two
 * activities gets input, text searches and screenshots. Each action ends in settle(), so a caller
 * sees the screen only after the app's jobs, posted work and started activities are done.
 */
public class AppHost {
	/**
	 * search() passes this namespace to getAttributeValue; attributes written as android:... in
	 * res/xml/searchable.xml are found only under this URI.
	 */
	static final String ANDROID = "http://schemas.android.com/apk/res/android";
	/**
	 * Null until launch(); relaunch() replaces it with the controller of a new MainActivity.
	 */
	public ActivityController<MainActivity> main;
	/**
	 * Non-null only while SettingsActivity is in front. deliverStartedActivities builds it when
	 * the app starts that activity. It destroys it and sets this back to null when it finishes or
	 * when MainActivity is started again.
	 */
	public ActivityController<SettingsActivity> settings;
	/** started intents for activities that are not here (e.g. the package installer) */
	public List<Intent> otherIntents = new ArrayList<Intent>();

	/**
	 * Robolectric's AsyncTask with a record of every job the app begins. A job is done once
	 * AsyncTask marks it FINISHED, after its onPostExecute (or onCancelled) ran on the main looper;
	 * the executor the app chose is kept. Registered in robolectric.properties.
	 */
	@Implements(AsyncTask.class)
	public static class BegunJobs<Params, Progress, Result> extends ShadowPausedAsyncTask<Params, Progress, Result> {
		/**
		 * Static, because Robolectric makes a separate shadow for every AsyncTask, and they must
		 * all add to one list. A CopyOnWriteArrayList lets removeIf and isEmpty in settleJobs work
		 * on a snapshot while a job is begun at the same time, without a
		 * ConcurrentModificationException.
		 */
		static final List<AsyncTask<?, ?, ?>> begun = new CopyOnWriteArrayList<AsyncTask<?, ?, ?>>();
		/**
		 * Robolectric injects the AsyncTask this shadow belongs to.
		 */
		@RealObject AsyncTask<Params, Progress, Result> job;

		/**
		 * AsyncTask.execute calls executeOnExecutor with its default executor, so jobs begun
		 * either way are recorded here.
		 */
		@Implementation
		@Override
		protected AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
			// Recorded before super starts it, so the job is in the list for the whole time it
			// runs; a job that is already FINISHED when settleJobs looks is dropped in that round.
			begun.add(job);
			return super.executeOnExecutor(executor, params);
		}
	}

	public AppHost() {
		BegunJobs.begun.clear(); // jobs of an earlier test never finish: its main looper is gone
	}

	/** Starts MainActivity with the launcher intent and settles. */
	public MainActivity launch() {
		// Android's own last handler: an uncaught exception ends the app's process
		if (Thread.getDefaultUncaughtExceptionHandler() == null)
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
				// The handler only prints, so the run goes on after an exception that would end
				// the app. The null check leaves in place a handler set earlier in the process, by
				// an earlier launch() or otherwise.
				System.err.println("the app's process would end here: " + e);
				e.printStackTrace();
			});
		// The explicit component lets Robolectric build MainActivity from exactly this intent, so
		// the activity sees ACTION_MAIN with the launcher category, as it would from the home
		// screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		// setup() runs create, start, postCreate, resume and visible. settle() then finishes the
		// jobs begun in onCreate and onResume before the caller looks at the screen.
		main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		settle();
		return main.get();
	}

	/** The app is closed and started again from the launcher. */
	public MainActivity relaunch() {
		// The old instance goes through onPause, onStop and onDestroy before launch() builds a new
		// one, so only what the app stored itself carries over. Jobs still recorded in BegunJobs
		// keep settle busy until they finish.
		main.pause().stop().destroy();
		return launch();
	}

	/**
	 * Runs the main looper and waits for the background jobs until nothing is left to do, and
	 * delivers the activity intents the app started meanwhile.
	 */
	public void settle() {
		// The first round settles what is running now. The 5-second idle then lets delayed posts
		// come due on the looper's clock, and the second round settles the jobs and activity
		// starts that those posts cause.
		settleJobs();
		// delayed work (e.g. the delayed write of notes) comes due as time goes on
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		settleJobs();
	}

	protected void settleJobs() {
		// The loop ends after three rounds in a row with no unfinished job and nothing delivered.
		// A busy round resets the count, so work that begins more work keeps the loop going.
		int quietRounds = 0;
		// This is a wall-clock limit, because the looper's clock moves only with idleFor: a job
		// that never finishes ends the loop after 120 seconds instead of holding the run.
		long end = System.currentTimeMillis() + 120000;
		while (quietRounds < 3 && System.currentTimeMillis() < end) {
			// Each round moves the looper's clock 200 ms, running the posted work that comes due,
			// such as a finished job's onPostExecute.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// Drawing each round lets running view animations step to the new clock time.
			drawFrame();
			// A job is FINISHED only after its onPostExecute or onCancelled ran on the main
			// looper, so a job whose background part is done but whose result is still queued
			// keeps the round busy.
			BegunJobs.begun.removeIf(job -> job.getStatus() == AsyncTask.Status.FINISHED);
			// The || short-circuits: while jobs are running, started activities wait for a later
			// round, and they are delivered once the jobs are done.
			boolean busy = !BegunJobs.begun.isEmpty() || deliverStartedActivities();
			if (busy) {
				quietRounds = 0;
				// This gives the background threads real time to work. Quiet rounds skip it, so
				// the three closing rounds cost only 600 ms of looper time.
				sleep(30);
			} else
				quietRounds++;
		}
	}

	/**
	 * Reused between rounds, and made anew only when the window's size changes, as after rotate().
	 */
	private Bitmap frame;

	/** Android draws the window frame by frame; view animations advance (and end) only so. */
	protected void drawFrame() {
		View root = front().getWindow().getDecorView();
		// A width of 0 means the window has not been laid out yet, so there is nothing to draw.
		if (root.getWidth() == 0)
			return;
		if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
			frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// a frame's drawing time is the clock's time, as the window's frame callback sets it
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// ViewGroup passes getDrawingTime(), which reads the mDrawingTime just set, to its
		// children's animations, so each draw advances them to the clock's time; the pixels
		// themselves are not used.
		root.draw(new Canvas(frame));
	}

	/** Android's part for startActivity: singleTop MainActivity gets onNewIntent. */
	protected boolean deliverStartedActivities() {
		boolean delivered = false;
		// Back in the settings screen only finishes the activity, and nothing else here tears it
		// down. So the host destroys it and resumes main, which was paused when settings opened;
		// the round counts as busy.
		if (settings != null && settings.get().isFinishing()) {
			// the settings screen closed (back key): the main screen is in front again
			settings.pause().stop().destroy();
			settings = null;
			main.resume();
			delivered = true;
		}
		Intent intent;
		// Robolectric queues every startActivity of the app. Taking them in order until the queue
		// is empty also delivers intents started during an earlier delivery.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			delivered = true;
			// An implicit intent has no component and falls through to otherIntents, as does an
			// explicit one for an activity not built here.
			String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
			if (target.equals(MainActivity.class.getName())) {
				// Starting singleTop MainActivity brings it to the front, so a settings screen
				// above it is destroyed first. newIntent then hands the intent to onNewIntent of
				// the existing instance.
				if (settings != null) {
					settings.pause().stop().destroy();
					settings = null;
				}
				main.newIntent(intent);
			} else if (target.equals(SettingsActivity.class.getName())) {
				// Main is paused under the settings screen. setup() runs the new activity up to
				// resumed and visible, and front() now returns it.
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
		// Climbs from the text's view to the first clickable one, stopping below any AdapterView.
		// A button inside a list row takes the tap itself, while a plain row is left to the list.
		for (View clickable = view; clickable != null && !(clickable instanceof android.widget.AdapterView); clickable = parentOf(clickable))
			if (clickable.isClickable()) { // a button, also one inside a list row
				clickable.performClick();
				settle();
				return;
			}
		// Otherwise the climb goes on to the AdapterView, with child ending as the list's direct
		// child, the row.
		View child = view;
		for (View parent = parentOf(view); parent != null; child = parent, parent = parentOf(parent)) {
			if (parent instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
				// getPositionForView adds the row's index among the list's children to the first
				// visible position: the third child (index 2) with position 10 at the top gives
				// 12. performItemClick then calls the item click listener with that position and
				// its id.
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
		}
		// Thrown when the view has neither a clickable ancestor nor a list above it.
		throw new IllegalArgumentException("'" + text + "' cannot be tapped");
	}

	/** Android's long press on a book chooser row: the context menu the activity registered. */
	public void longClick(String text) {
		// The text must be inside an ExpandableListView; the climb stops at the view whose parent
		// is that list, the row.
		View row = findText(text);
		while (!(parentOf(row) instanceof ExpandableListView))
			row = parentOf(row);
		ExpandableListView list = (ExpandableListView) parentOf(row);
		int position = list.getPositionForView(row);
		// Calls the activity's handler directly, with no menu (null) and the menu info Android
		// would pass. That info holds the row, its packed group and child position from
		// getExpandableListPosition, and the row's id.
		main.get().onCreateContextMenu(null, list, new ExpandableListView.ExpandableListContextMenuInfo(row,
				list.getExpandableListPosition(position), list.getItemIdAtPosition(position)));
		settle();
	}

	/** A tap on the options menu item with this title, in the menu the activity creates. */
	public void menu(String title) {
		// PopupMenu serves only to get an empty Menu. MainActivity's onCreateOptionsMenu fills it,
		// even while the settings screen is in front.
		Menu menu = new PopupMenu(main.get(), main.get().getWindow().getDecorView()).getMenu();
		main.get().onCreateOptionsMenu(menu);
		// Every item whose title equals the given one exactly is selected, on front(). With no
		// match nothing is selected, but settle() still runs.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				front().onOptionsItemSelected(menu.getItem(i));
		settle();
	}

	/**
	 * Android's part of the action bar search: the suggestions for the typed text are asked from
	 * the provider that res/xml/searchable.xml names, and choosing the first one sends its intent.
	 * @return the suggestion's text, null when there is none
	 */
	public String search(String text) {
		// Robolectric's SearchManager knows no searchable, so it is read from res/xml/searchable.xml
		String authority = null, action = null;
		try (XmlResourceParser searchable = main.get().getResources().getXml(R.xml.searchable)) {
			// Skips to the root element, the only element whose attributes are read; a missing
			// attribute comes back as null.
			while (searchable.next() != XmlResourceParser.START_TAG)
				;
			authority = searchable.getAttributeValue(ANDROID, "searchSuggestAuthority");
			action = searchable.getAttributeValue(ANDROID, "searchSuggestIntentAction");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Uri query = new Uri.Builder().scheme("content").authority(authority)
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(text).build();
		String suggestion = null;
		try (Cursor cursor = main.get().getContentResolver().query(query, null, null, null, null)) {
			// An empty cursor leaves suggestion null and sends nothing; otherwise only the first
			// row counts.
			if (cursor.moveToFirst()) {
				suggestion = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
				// Built as Android builds it when a suggestion is chosen: the action from
				// searchSuggestIntentAction, the row's intent data and extra data, and the typed
				// text as QUERY. The component sends it straight to main's onNewIntent instead of
				// through the started-activity queue.
				Intent intent = new Intent(action)
						.setData(Uri.parse(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))))
						.putExtra(SearchManager.EXTRA_DATA_KEY, cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)))
						.putExtra(SearchManager.QUERY, text)
						.setComponent(main.get().getComponentName());
				main.newIntent(intent);
			}
		}
		settle();
		return suggestion;
	}

	/** Picks the first item containing this text in a visible spinner (the chapter spinner, a settings spinner). */
	public void select(String text) {
		// Takes the first visible spinner, depth first, with an item containing the text, so such
		// a spinner must be showing. The match is by containing, not equality: among chapters "1"
		// to "20", "2" picks "2" at index 1 because it comes before "12" and "20", while "0" picks
		// "10".
		Spinner spinner = (Spinner) find(front().getWindow().getDecorView(), view -> view instanceof Spinner && spinnerItem((Spinner) view, text) >= 0);
		spinner.setSelection(spinnerItem(spinner, text));
		settle();
	}

	/**
	 * Returns the index of the first item whose toString contains the text, or -1 when there is
	 * none.
	 */
	protected static int spinnerItem(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().contains(text))
				return i;
		return -1;
	}

	/** Moves the visible slider to this value. */
	public void slide(int progress) {
		((SeekBar) find(front().getWindow().getDecorView(), view -> view instanceof SeekBar)).setProgress(progress);
		// setProgress from code clamps the value to the bar's range and reports fromUser as false
		// to the change listener, without the start and stop tracking calls that a finger causes.
		settle();
	}

	/** The back key: an open dialog is cancelled, else the activity hears it. */
	public void back() {
		// The newest dialog, if still showing, is cancelled, which runs its cancel listener.
		// Otherwise the activity in front gets onBackPressed; for the settings screen,
		// deliverStartedActivities handles the finishing during settle().
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			dialog.cancel();
		else
			front().onBackPressed();
		settle();
	}

	/** Android's runtime hands an uncaught exception of the main thread to the default handler. */
	public void crash(String message) {
		// Runs the handler on the calling thread, naming the main thread as the one that failed.
		// Nothing is thrown, so the looper and the run go on. A default handler must be set, as
		// launch() does when there is none.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException(message));
	}

	/** A short tap in the middle of the first line of the view showing this text. */
	public void tap(String text) {
		// From and to are both the middle, so down and up fall on one point 50 ms apart.
		touch(findText(text), 0.5f, 0.5f, false);
	}

	/** Types into the visible text field (the note dialog's). */
	public void type(String text) {
		EditText field = (EditText) find(front().getWindow().getDecorView(), view -> view instanceof EditText);
		field.requestFocus();
		field.setText(text);
		settle();
	}

	/** A tap on highlight key number index (the last one is "remove"). */
	public void key(int index) {
		// index counts the children of the keys' layout from 0; an index past the end gives no
		// view.
		touch(((ViewGroup) main.get().findViewById(R.id.Layout_HighlightKeys)).getChildAt(index), 0.5f, 0.5f, false);
	}

	/** A finger drawn along the first line of the view showing this text, between two fractions of its width. */
	public void drag(String text, float from, float to) {
		touch(findText(text), from, to, true);
	}

	protected void touch(View view, float fromX, float toX, boolean drag) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// Touches 10 px below the view's top, or its middle when it is under 20 px tall, so the
		// touch lands on the first line: a view at y 200 gives 210, and one 12 px tall gives 206.
		float y = location[1] + Math.min(10, view.getHeight() / 2);
		// A 400 px wide view at x 0, dragged from 0.25 to 0.75, gives x0 100 and x1 300.
		float x0 = location[0] + view.getWidth() * fromX, x1 = location[0] + view.getWidth() * toX;
		long down = SystemClock.uptimeMillis();
		front().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Five moves 100 ms apart, each a fifth of the way: 140, 180, 220, 260 and 300 in that
		// example. The looper does not run between events, so delayed checks such as the long
		// press cannot fire mid-gesture; only the event times differ.
		for (int step = 1; drag && step <= 5; step++)
			front().dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * step, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 5, y, 0));
		// The up comes 50 ms after a tap's down, or 600 ms after a drag's, whose last move is at
		// 500 ms.
		front().dispatchTouchEvent(MotionEvent.obtain(down, down + (drag ? 600 : 50), MotionEvent.ACTION_UP, x1, y, 0));
		settle();
	}

	/**
	 * Two fingers near the bottom of the main view (below its paragraphs) drawn apart (scale > 1)
	 * or together (scale < 1).
	 */
	public void pinch(float scale) {
		View list = main.get().findViewById(R.id.ContentMain_BookStyleView);
		int[] location = new int[2];
		list.getLocationInWindow(location);
		// The fingers touch 15 px above the bottom edge of the book view, in its middle, below its
		// paragraphs.
		float x = location[0] + list.getWidth() / 2f, y = location[1] + list.getHeight() - 15;
		long down = SystemClock.uptimeMillis();
		float distance = 100;
		front().dispatchTouchEvent(fingers(down, down, MotionEvent.ACTION_DOWN, 1, x, y, distance));
		// The second finger's down carries its pointer index 1 in the action's index bits, as
		// Android sends it.
		front().dispatchTouchEvent(fingers(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, distance));
		// Six moves go from the starting distance to distance × scale. With scale 2 the fingers
		// are 100, 120, 140, 160, 180 and 200 px apart, so the span, and with it a scale gesture's
		// factor, doubles.
		for (int step = 0; step <= 5; step++)
			front().dispatchTouchEvent(fingers(down, down + 100 + 100 * step, MotionEvent.ACTION_MOVE, 2, x, y, distance * (1 + (scale - 1) * step / 5)));
		// The second finger leaves first, at the final distance, and then the first one alone.
		front().dispatchTouchEvent(fingers(down, down + 800, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, distance * scale));
		front().dispatchTouchEvent(fingers(down, down + 810, MotionEvent.ACTION_UP, 1, x, y, distance * scale));
		settle();
	}

	/** pointers spread horizontally by distance around x (the first on the left) */
	protected static MotionEvent fingers(long down, long time, int action, int count, float x, float y, float distance) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer ids follow the indexes from 0. Index 0 sits distance/2 left of x and every
			// other pointer distance/2 right, so only counts of 1 and 2 give distinct points, and
			// a single finger is on the left.
			coords[i].x = x + (i == 0 ? -distance / 2 : distance / 2);
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// SOURCE_TOUCHSCREEN marks the event as coming from a touch screen; meta, button and edge
		// states are 0, and the x and y precision is 1.
		return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Turns the device: the activity is created anew in the other orientation. */
	public void rotate() {
		// The new orientation is the other one: portrait goes to land, anything else to port.
		boolean landscape = main.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// The leading + adds the orientation to the qualifiers already set (w480dp-h800dp in
		// StartApp) instead of replacing them.
		RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
		// configurationChange gives the activity the new configuration and recreates it, unless
		// the manifest's configChanges say it handles the change. visible() attaches the window so
		// it is laid out and drawn.
		main.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
		settle();
	}

	public View findText(String text) {
		// Matches a TextView, including buttons and text fields, whose text contains the given
		// text. The open dialog is searched first, and the window only when the dialog has no
		// match; the result is null when nothing shows the text.
		Predicate<View> isText = view -> view instanceof TextView && ((TextView) view).getText().toString().contains(text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View found = null;
		if (dialog != null && dialog.isShowing())
			found = find(dialog.getWindow().getDecorView(), isText);
		return found != null ? found : find(front().getWindow().getDecorView(), isText);
	}

	/** The first visible view (depth first) that matches. */
	protected static View find(View view, Predicate<View> match) {
		// An INVISIBLE or GONE view is skipped with its whole subtree; a matching group is
		// returned before its children are looked at.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (match.test(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), match);
			if (found != null)
				return found;
		}
		return null;
	}

	protected static View parentOf(View view) {
		// The decor view's parent is the window's view root, which is not a View, so climbs end
		// there with null.
		return view.getParent() instanceof View ? (View) view.getParent() : null;
	}

	public Activity front() {
		return settings != null ? settings.get() : main.get();
	}

	/** Draws the window with its action bar and an open dialog into a PNG. */
	public void screenshot(File file) throws IOException {
		View root = front().getWindow().getDecorView();
		// The bitmap is at least 1 × 1, since Bitmap.createBitmap rejects a size of 0, as happens
		// before the first layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			// The dialog is drawn centred over the window, whatever gravity or offsets its own
			// window has.
			canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// mkdirs creates the folder on the first shot and does nothing once it exists.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, and compress ignores the quality for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts of the visible views of the window and of an open dialog. */
	public List<String> screenTexts() {
		List<String> texts = new ArrayList<String>();
		// Window texts come first, then the dialog's, each in depth-first order. A text field's
		// hint is not included, as it is not the field's text.
		collectTexts(front().getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			collectTexts(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	protected static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only non-empty texts are kept; hidden views and their children are skipped, as in find.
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
			// Sets the interrupt flag again, so the caller's thread stays marked as interrupted.
			Thread.currentThread().interrupt();
		}
	}
}
