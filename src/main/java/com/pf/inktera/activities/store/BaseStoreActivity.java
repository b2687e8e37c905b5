package com.pf.inktera.activities.store;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;

/**
 * Base of the store screens. Its options menu starts with one action item, search by default,
 * that a subclass may turn into refresh; the other items lead to the other sections.
 */
public abstract class BaseStoreActivity extends BaseActivity {

	private Menu mMenu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is an ActionBarSherlock menu, so it is filled with Sherlock's inflater rather
		// than the platform one.
		MenuInflater inflater = getSherlock().getMenuInflater();
		inflater.inflate(R.menu.store_menu, menu);
		// Kept so a subclass can reach the action item after the menu is built, for example to
		// turn search into refresh, through getMenu.
		mMenu = menu;
		return true;
	}

	/**
	 * The menu kept from onCreateOptionsMenu, or null before it has been created.
	 */
	public Menu getMenu() {
		return mMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action item searches unless a subclass has given it its own click listener.
		if (item.getItemId() == R.id.search) {
			onSearchRequested();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
