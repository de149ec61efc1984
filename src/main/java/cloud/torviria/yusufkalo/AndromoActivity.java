/*
 * Lifecycle template for the screens. onCreate sets the layout through the subclass's
 * setContentView, then makes the toolbar the action bar. onPostCreate runs after the subclass has
 * finished its own onCreate; it reads the toolbar background and calls onToolbarSwatchReady.
 * Subclasses answer the abstract questions these steps consult (toolbar enabled, parent
 * reachable), so those answers must be ready before their own onCreate body runs.
 */
package cloud.torviria.yusufkalo;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: shows the screen's layout, makes the layout's toolbar the action bar
 * (with the up arrow when the parent screen can be reached) and reports the toolbar's colours to
 * the screen once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity can go up to a parent screen: the manifest names one for it.
	 */
	static class ParentHelper {
		/**
		 * getParentActivityIntent is non-null only when a parent activity is declared for this
		 * one.
		 */
		boolean isReachable(Activity activity, String style) {
			return activity.getParentActivityIntent() != null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ConnectionChecker gets the application context, which outlives this screen, and it is
		// set before the layout is built.
		ConnectionChecker.setContext(getApplicationContext());
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// A layout without a view of id toolbar, or a screen that disables it, gets no support
		// action bar set here.
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// The up arrow is shown only when the subclass says the parent screen can be
				// reached.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The screen's own views exist once its onCreate has run, so the toolbar's colour and a text
	 * colour that contrasts with it are reported here; -1 when the toolbar has no plain colour.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		Drawable background = toolbar != null ? toolbar.getBackground() : null;
		if (background instanceof ColorDrawable) {
			int color = ((ColorDrawable) background).getColor();
			onToolbarSwatchReady(color, ThemeUtils.getContrastColor(color));
		} else {
			// Both colours are -1 also when the layout has no toolbar at all.
			onToolbarSwatchReady(-1, -1);
		}
	}

	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			// With no support action bar (no toolbar, or the toolbar disabled), the title goes to
			// the activity instead.
			setTitle(titleId);
		}
	}

	/**
	 * Called by the screens once they have inflated their menu; showMenu says whether it is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		// Returning false keeps the menu from being displayed, so showMenu false hides it whatever
		// the base class returns.
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	/**
	 * Ads are a stand-in (see ActivityHelper2), so there is nothing to load later.
	 */
	public void onDelayedAdLoad() {
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

	/**
	 * Sets the screen's layout, which holds a Toolbar with the id toolbar.
	 */
	protected abstract void setContentView();
}
