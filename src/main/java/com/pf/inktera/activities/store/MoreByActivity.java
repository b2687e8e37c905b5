package com.pf.inktera.activities.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.pf.bruno.R;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.fragments.MoreByFragment;
import com.welbelor.model.PagedTitle;

/**
 * Shows the titles of a book page's "more by" or "more in series" section. The page of titles
 * arrives with the intent, so nothing is fetched here.
 */
@NoLoginRequired
public class MoreByActivity extends BaseStoreActivity {

	String mTitle;

	/**
	 * The page travels as a Parcelable extra, so the fragment shows exactly the titles the book
	 * page already had.
	 */
	public static void startActivity(Context context, String title, PagedTitle pagedTitle) {
		Intent intent = new Intent(context, MoreByActivity.class);
		intent.putExtra("mTitle", title);
		intent.putExtra("mPagedTitle", pagedTitle);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before the action bar title is requested in onPostCreate.
		mTitle = getIntent().getStringExtra("mTitle");

		setContentView(R.layout.detail_container);

		// A recreated activity gets its retained fragment back from the fragment manager.
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentById(R.id.detail_container) == null) {
			PagedTitle pagedTitle = getIntent().getParcelableExtra("mPagedTitle");
			// Built only on first creation. A plain commit is fine here, because onCreate runs
			// before any state is saved.
			fragmentManager.beginTransaction()
					.replace(R.id.detail_container, MoreByFragment.newInstance(pagedTitle, mTitle))
					.commit();
		}
	}

	@Override
	protected String getActionBarTitle() {
		return mTitle;
	}
}
