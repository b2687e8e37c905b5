package com.pf.inktera.activities.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.pf.bruno.R;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.fragments.MoreRecommendedFragment;

/**
 * Shows the titles recommended for one title, fetched by MoreRecommendedFragment.
 */
@NoLoginRequired
public class MoreRecommendedActivity extends BaseStoreActivity {

	String mTitle;

	/**
	 * Only titleIdOrUuid and extraQuery reach the fragment, which does the fetching. The title
	 * only names the screen.
	 */
	public static void startActivity(Context context, String titleIdOrUuid, String title, String extraQuery) {
		Intent intent = new Intent(context, MoreRecommendedActivity.class);
		intent.putExtra("mTitleIdOrUuid", titleIdOrUuid);
		intent.putExtra("mTitle", title);
		intent.putExtra("mExtraQuery", extraQuery);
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
			Intent intent = getIntent();
			// The extras are read only on first creation. A recreated activity keeps the fragment
			// built from them on the first run.
			fragmentManager.beginTransaction()
					.replace(R.id.detail_container, MoreRecommendedFragment.newInstance(
							intent.getStringExtra("mTitleIdOrUuid"), intent.getStringExtra("mExtraQuery")))
					.commit();
		}
	}

	@Override
	protected String getActionBarTitle() {
		return mTitle;
	}
}
