/*
 * Sets up the shared shell of each playlist screen in lifecycle order: onCreate inflates the
 * subclass layout and installs the action bar, onPostCreate hands colours to the subclass, and
 * onDestroy cancels the ad callback that onCreate posted. Subclasses steer the base through small
 * overridable hooks for toolbar use, Up, status bar tint and analytics names, and must supply the
 * layout and the list of parent class names. Up navigation and ParentChecker share one lookup,
 * findParent, so both agree on which parent counts.
 */
package telvadex.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate lets the screen set its content view, then makes the
 * layout's Toolbar the action bar, with Up only when a parent screen is reachable. After creation
 * it reports the toolbar's colours to onToolbarSwatchReady, and a little later calls
 * onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private static final String TAG = "AndromoActivity";

	/** Time after creation at which onDelayedAdLoad runs. */
	private static final long AD_LOAD_DELAY_MS = 1000;

	/**
	 * Built with no Looper, so it posts to the looper of the thread that creates the activity,
	 * which for activities is the main thread; onDelayedAdLoad therefore runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Kept in one field so onDestroy can cancel exactly this posting with removeCallbacks.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Finds the parent screen of an activity: the first class named by its
	 * getParentClassNamesArray() that exists and is declared in the manifest.
	 */
	public static class ParentChecker {
		/**
		 * True when the activity has a parent screen to go up to. The style names the look the
		 * screens are built in; every screen here has the same one, so it does not narrow the
		 * search.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return findParent(activity) != null;
		}

		/**
		 * Order in the array is priority: with names A then B, where A is not declared in the
		 * manifest, the loop skips A and returns B's component. Null means the array was null or
		 * no name passed both checks.
		 */
		static ComponentName findParent(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names == null)
				return null;
			for (String name : names) {
				try {
					Class.forName(name);
					ComponentName parent = new ComponentName(activity, name);
					// The returned info is discarded; the call only serves to throw
					// NameNotFoundException for a class the manifest does not declare.
					activity.getPackageManager().getActivityInfo(parent, 0);
					return parent;
				} catch (ClassNotFoundException e) {
					// Not in this build: try the next name.
				} catch (PackageManager.NameNotFoundException e) {
					// Not declared in the manifest: try the next name.
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, since the toolbar exists only once the subclass layout is
		// set.
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		// The theme may give no action bar and the layout may lack the toolbar, so this can be
		// null. Up follows isParentReachable, which is false in this base class, and not
		// ParentChecker.
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());

		// Posted on every creation; an activity recreated after a configuration change is a new
		// instance with its own handler and its own one-second timer.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	/**
	 * The screen's views exist now: the toolbar's background colour is handed to the screen, -1
	 * when the theme sets none; the foreground -1 lets the screen take it from the toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// When resolveResourceId gives 0 for colorPrimary the colour is -1, which the subclass and
		// the status bar code below treat as no colour.
		int color = ThemeUtils.resolveResourceId(this, R.attr.colorPrimary) != 0 ?
				ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1;
		// Window.setStatusBarColor exists only from API 21, hence the version check; the tint also
		// needs the subclass to opt in.
		if (getHandleCustomWindowColor() && color != -1 &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(color);
		onToolbarSwatchReady(color, -1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, getActivityTypeForAnalytics() + " screen: " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so a callback still queued never reaches a destroyed
		// screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Sets the screen's layout; called from onCreate before the toolbar is set up. */
	protected abstract void setContentView();

	/** Class names of the screens this one goes up to; the first one present is used. */
	public abstract String[] getParentClassNamesArray();

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	/** A detail screen goes back to the screen that opened it when Up is pressed. */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** When true, the status bar takes the toolbar's colour. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** Called after creation with the toolbar's background (or -1) and foreground (or -1). */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	/** Called a while after creation, when the screen can load its ads. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Ends the screen's onCreateOptionsMenu(Menu) after it has inflated its items. The base adds no
	 * items of its own, whatever the flag; the menu is shown.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up: a detail screen finishes; any other opens its parent screen on top of the task. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only consumed when a parent is reachable; otherwise Up and every other item fall through
		// to AppCompatActivity.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			if (!isDetailActivity()) {
				ComponentName parent = ParentChecker.findParent(this);
				if (parent != null)
					startActivity(new Intent().setComponent(parent)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			// Runs in both branches, so the screen finishes even when findParent finds no parent
			// to start.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
