package com.pf.inktera.activities.store;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.core.RequireNetwork;
import com.welbelor.fragments.ArticleFragment;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.RedirectData;

/**
 * Opens the journal (app://show/prj). The backend answers with the journal's location and the
 * cookies that grant access, which ArticleFragment sets before loading it.
 */
@NoLoginRequired
@RequireNetwork
public class PrintersRowActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detail_container);

		// Fetches only when no fragment is present yet, so a recreated activity keeps the page it
		// already has. Nothing is started once the activity is finishing.
		if (!isFinishing() && getSupportFragmentManager().findFragmentById(R.id.detail_container) == null) {
			new Spinner<Void, RedirectData>(this) {
				@Override
				protected RedirectData run(Void... params) throws Exception {
					return BrunoApi.getInstance().getPrintersRowJournal();
				}

				@Override
				protected void onSuccess(RedirectData result) {
					// The answer can arrive after the user has left. A finished activity then
					// shows no toast and adds no fragment.
					if (isFinishing()) {
						return;
					}
					// No location (or no access cookies) means the account has no access.
					if (result == null || result.location == null) {
						Toast.makeText(PrintersRowActivity.this, R.string.printers_row_unavailable, Toast.LENGTH_LONG).show();
						finish();
						return;
					}
					FragmentManager fragmentManager = getSupportFragmentManager();
					// The answer may come after the activity state was saved, where a plain commit
					// would throw.
					fragmentManager.beginTransaction()
							.replace(R.id.detail_container, ArticleFragment.newInstance(result.location, result.cookies))
							.commitAllowingStateLoss();
				}
			}.execute();
		}
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.printers_row_title);
	}
}
