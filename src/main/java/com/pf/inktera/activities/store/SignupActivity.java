package com.pf.inktera.activities.store;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.fragments.ArticleFragment;
import com.welbelor.model.OrderItem;
import com.welbelor.util.Theme;

import java.util.List;

/**
 * The theme's sign-up page, shown in place of the store while the user is anonymous. The page
 * signs in through ArticleFragment's bridge: either it posts the account here, or it opens the
 * sign-in redirect whose auth-cb:// answer (with the access key) BookstoreActivity handles.
 */
@NoLoginRequired
public class SignupActivity extends BaseActivity implements ArticleFragment.ArticleListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detail_container);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// The sign-up page is added only once. A recreated activity keeps its fragment and the
		// page loaded in it.
		if (fragmentManager.findFragmentById(R.id.detail_container) == null) {
			fragmentManager.beginTransaction()
					.replace(R.id.detail_container, ArticleFragment.newInstance(Theme.getInstance().signupUrl()))
					.commit();
		}
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.section_create_new_account_title);
	}

	/**
	 * The page posted the signed-in account; the store opens at the library.
	 */
	@Override
	public void onAccountPosted(List<OrderItem> latestItems) {
		// Finishing removes sign-up from the back stack, so Back from the library does not return
		// to it.
		BookstoreActivity.startActivityAtLibrary(this);
		finish();
	}

	@Override
	public void onLoginAndRedeemSuccess() {
		BookstoreActivity.startActivityAtLibrary(this);
		finish();
	}
}
