/*
 * Shows the about screen: it fills the account_about_page_text format with the package version
 * name, version code, current year and the theme's trademark text.
 */
package com.pf.inktera.activities.account;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.util.Theme;

import java.util.Calendar;

@NoLoginRequired
public class AboutActivity extends BaseActivity {
    TextView versionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_about);

        versionText = (TextView)findViewById(R.id.version_text);

        PackageManager pm = getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package name is not expected to fail, so the checked
            // exception is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }

        String base = getString(R.string.account_about_page_text);
        String tm = Theme.getInstance().getAboutProductTrademark();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Argument order must match the placeholder order in account_about_page_text.
        versionText.setText(String.format(base, pi.versionName, pi.versionCode, year, tm));
    }

    @Override
    protected String getActionBarTitle() {
        return this.getString(R.string.account_manage_account_about_text);
    }

}
