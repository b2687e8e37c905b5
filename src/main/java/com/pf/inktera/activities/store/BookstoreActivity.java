/*
 * Runs the tabbed bookstore screen: an action bar with up to four tabs (home, a themed second tab,
 * store, library), each of which shows one container view and hides the rest, plus a store area
 * that walks a tree of nodes. The first creation after the class loads builds the fragments and
 * starts background work: user-agent registration, purchase recovery, cache cleanup and an account
 * refresh. Launch intents can carry a tab to show, a search query, an auth-callback URI or a path
 * naming a title. Every node opened in the store is pushed onto mNodeStack together with a
 * back-stack fragment transaction, and Back pops both before the body fragment and pane visibility
 * are re-synced. The selected tab is saved to preferences by position, and selectBestTab restores
 * it in onResume when the intent names no tab.
 */
package com.pf.inktera.activities.store;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pf.bruno.R;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.DownloadService;
import com.welbelor.core.ExceptionalThread;
import com.welbelor.core.InAppBillingController;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.core.Parallel;
import com.welbelor.db.JsonHelper;
import com.welbelor.dialogs.FilterDialog;
import com.welbelor.dialogs.SetTimeDialog;
import com.welbelor.fragments.ArticleFragment;
import com.welbelor.fragments.EditionGridFragment;
import com.welbelor.fragments.EditionGridFragmentBase;
import com.welbelor.fragments.LibraryItemGridFragment;
import com.welbelor.fragments.NewLibraryItemController;
import com.welbelor.fragments.NodeHolderFragmentBase;
import com.welbelor.fragments.NodesFragment;
import com.welbelor.fragments.SearchGridFragment;
import com.welbelor.fragments.TestFragment;
import com.welbelor.model.Account;
import com.welbelor.model.AdobeApi;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Node;
import com.welbelor.model.OrderItem;
import com.welbelor.preference.AccountPref;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.preference.StorePref;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Analytics;
import com.welbelor.util.Theme;
import com.welbelor.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Its currency-listener callback redraws the filter header and panes on the main thread, and the
 * account callbacks near the end of the class remove the home tab and start downloads or switch to
 * the library.
 */
@NoLoginRequired
public class BookstoreActivity extends BaseStoreActivity implements Application.CurrencyChangedListener, ArticleFragment.ArticleListener {
    private final static String TAG = Application.TAG("BookstoreActivity");
    private final static boolean DEBUG = false;

    /**
     * Static, so all instances share it: only the first onCreate that gets past the signup check
     * calls initData, and later instances restore mNodeStack from saved state instead.
     */
    private static boolean mFirstLoad = true;

    LibraryItemGridFragment mLibraryFragment;
    NodesFragment mNodesFragment;
    /**
     * Fragment currently placed in editions_fragment, either an ArticleFragment or an edition or
     * search grid; toggleArticleButtons and the back and browser handlers decide by its runtime
     * type.
     */
    NodeHolderFragmentBase mBodyFragment;
    ArticleFragment mHomeFragment;
    ArticleFragment mSecondTabFragment;
    /**
     * String resource id of the tab name that the next selectBestTab should select; -1 means none,
     * and selectBestTab resets it to -1 once it has been used, matched or not.
     */
    private int mShowTab = -1;
    /**
     * Pending search query set by handleTabIntent; onResume passes it to showSearchResults, which
     * clears it so the results entry is pushed once.
     */
    private String mTerms;
    /**
     * Stays false until the first onResume, so tab selections made while the action bar is being
     * built are not written to LAST_TAB by the show methods.
     */
    private boolean mCreated = false;
    /**
     * Path of nodes the user has opened in the store, with the current node last; each push in
     * this class is paired with addToBackStack, and onBackPressed drops one entry per Back.
     */
    ArrayList<Node> mNodeStack = new ArrayList<Node>();
    /**
     * Registered in onResume and unregistered in onPause, so reloads only happen while the
     * activity is in the foreground.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so any connectivity broadcast that does not set it
            // counts as connected and triggers a nodes reload.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnectivity) {
                onNetworkConnected();
            }
        }
    };
    /**
     * Bound to the thread that constructs the activity; onCurrency posts through it so its view
     * changes run there.
     */
    Handler mHandler = new Handler();
    /**
     * True while initData's background work is pending; onResume then skips loadFragments, because
     * initData has already called it.
     */
    boolean mLoadingData = false;

    /**
     * Carries no tab extra, so selectBestTab falls back to the saved LAST_TAB index or the
     * configured start tab.
     */
    public static void startActivity(Context context) {
        Intent i = new Intent(context, BookstoreActivity.class);
        context.startActivity(i);
    }

    public static void startActivityAtStore(Context context) {
        Intent i = newIntentAtStore(context);
        context.startActivity(i);
    }

    /**
     * The extra holds a string resource id that selectBestTab compares against tab texts; if no
     * tab has that text, for example when the home tab is hidden, the selection is left unchanged.
     */
    public static Intent newIntentAtHome(Context context) {
        Intent i = new Intent(context, BookstoreActivity.class);
        i.putExtra("mShowTab", R.string.home);
        return i;
    }

    public static Intent newIntentAtStore(Context context) {
        Intent i = new Intent(context, BookstoreActivity.class);
        i.putExtra("mShowTab", R.string.store);
        return i;
    }

    public static void startActivityAtLibrary(Context context) {
        Intent i = newIntentAtLibrary(context);
        context.startActivity(i);
    }

    public static Intent newIntentAtLibrary(Context context) {
        Intent i = new Intent(context, BookstoreActivity.class);
        i.putExtra("mShowTab", R.string.library);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An anonymous user is sent to SignupActivity when the theme defines a signup URL, and
        // this activity finishes; an auth-callback launch is let through so
        // handleDataIntentIfNeeded can process it.
        if ((Theme.getInstance().signupUrl() != null) && BrunoApi.isAnonymous() && !isAuthCallback()) {
            Intent intent = new Intent(this, SignupActivity.class);
            startActivity(intent);
            finish();
        } else {
            mCreated = false;
            Application.setSocketAllowed(Theme.getInstance().showStore());
            setContentView(R.layout.bookstore);
            // On the first load the saved state is not read at all; on later creations without
            // saved state mNodeStack stays empty, so the store opens at the root.
            if (mFirstLoad) {
                mFirstLoad = false;
                Application.getInAppBillingController();
                initData();
            } else if (savedInstanceState != null) {
                mNodeStack = savedInstanceState.getParcelableArrayList("mNodeStack");
            }
            Application.getCarrierBiller();
            Application.getContext().registerCurrencyChangeListener(this);
            // A recreated activity keeps its restored tab state, so the launch intent's tab or
            // search is applied only on a fresh start; data URIs are still handled on every
            // creation.
            if (savedInstanceState == null) {
                handleTabIntent();
            }
            handleDataIntentIfNeeded();
            AdobeApi.getInstance().migrateToDatalogicIfNeeded(this);
        }
    }

    /**
     * A launch URI without a scheme gives null here, which equals() treats as a mismatch.
     */
    private boolean isAuthCallback() {
        Uri data = getIntent().getData();
        return (data != null) && Application.getAuthCallbackScheme().equals(data.getScheme());
    }

    /**
     * Auth-callback URIs go to handleAuthCallback; any other URI with at least one path segment
     * goes to handleIntentPaths, e.g. path "/books/1234" has segments [books, 1234] and opens the
     * details of "1234".
     */
    void handleDataIntentIfNeeded() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            List<String> params = data.getPathSegments();
            if (Application.getAuthCallbackScheme().equals(data.getScheme())) {
                handleAuthCallback(data);
            } else if (params.size() > 0) {
                handleIntentPaths(params);
            }
        }
    }

    /**
     * An "error" query parameter is shown in a dialog; otherwise a spinner signs in with the
     * access_key parameter off the UI thread, refreshes the user's data and then switches to the
     * library tab.
     */
    void handleAuthCallback(final Uri data) {
        String error = data.getQueryParameter("error");
        if (error != null) {
            ActivityUtil.showErrorDialog(this, getString(R.string.error), error);
        } else {
            new Spinner<Void, Void>(getActivity(), getString(R.string.refreshing)) {

                @Override
                protected void onSuccess(Void result) {
                    // after user login, show library tab
                    if (!isFinishing())
                        tapLibraryTab();
                }

                @Override
                protected Void run(Void... params) throws Exception {
                    // Checked again in the background and in onSuccess, so no network work or tab
                    // change happens for an activity that is already finishing.
                    if (!isFinishing()) {
                        String key = data.getQueryParameter("access_key");
                        BrunoApi.getInstance().signinWithAccesskey(key);
                        // Order items and bookmarks are refreshed side by side through Parallel,
                        // started only after signinWithAccesskey has returned without throwing.
                        Parallel.run(new ExceptionalThread(BookstoreActivity.this.getActivity()) {
                            @Override
                            public void runWithException(Context context) throws Exception {
                                BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
                            }
                        }, new ExceptionalThread(BookstoreActivity.this.getActivity()) {
                            @Override
                            public void runWithException(Context context) throws Exception {
                                BrunoApi.getInstance().refreshBookmarks();
                            }
                        });
                    }
                    return null;
                }

            }.execute();
        }
    }

    /**
     * The last path segment is passed on as a title id or uuid; with FLAG_ACTIVITY_CLEAR_TOP, a
     * BookDetailActivity already in the task has the activities above it closed instead of gaining
     * another copy.
     */
    public void handleIntentPaths(List<String> params) {
        String titleIdOrUuid = params.get(params.size() - 1);
        if (titleIdOrUuid != null) {
            Intent i = new Intent(this, BookDetailActivity.class);
            i.putExtra("mTitleIdOrUuid", titleIdOrUuid);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            // When the boolean resource is set, an anonymous account is created alongside the
            // detail launch.
            if (getResources().getBoolean(R.bool.auto_create_account)) {
                BrunoApi.createAnonymousAccount(this, null);
            }
        }
    }

    /**
     * Drops the currency listener that onCreate registered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Application.getContext().unregisterListener(this);
    }

    /**
     * Reuses any fragment already attached to a container, as after recreation, and creates only
     * the missing ones; a single transaction then places only those whose container is still
     * empty, and the pane toggling runs afterwards either way.
     */
    private void loadFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment frag = fragmentManager.findFragmentById(R.id.library_fragment);
        // If the library slot holds a TestFragment, mLibraryFragment is left as it was, and the
        // later replace is skipped because the slot is occupied.
        if (frag == null || !(frag instanceof TestFragment)) {
            mLibraryFragment = (LibraryItemGridFragment) fragmentManager.findFragmentById(R.id.library_fragment);
            if (mLibraryFragment == null) {
                mLibraryFragment = new LibraryItemGridFragment();
            }
        }

        if (shouldShowHomeTab()) {
            mHomeFragment = (ArticleFragment) fragmentManager.findFragmentById(R.id.home_fragment);
            if (mHomeFragment == null) {
                mHomeFragment = ArticleFragment.newInstance(Theme.getInstance().homeUrl());
            }
        }

        if (Theme.getInstance().secondTabOption() != null) {
            mSecondTabFragment = (ArticleFragment) fragmentManager.findFragmentById(R.id.second_tab_fragment);
            if (mSecondTabFragment == null) {
                mSecondTabFragment = ArticleFragment.newInstance(Theme.getInstance().secondTabOption().url);
            }
        }

        // mNodesFragment

        mNodesFragment = (NodesFragment) fragmentManager.findFragmentById(R.id.nodes_fragment);
        // Non-null only when mNodeStack was restored, so a recreated store reopens the node the
        // user was viewing.
        Node lastNode = getCurrentNode();
        if (mNodesFragment == null) {
            if (lastNode == null) {
                // The root list uses the four-argument factory with "featured"; child lists
                // elsewhere use the three-argument one.
                mNodesFragment = NodesFragment.newInstance(null, null, null, "featured");
            } else {
                mNodesFragment = NodesFragment.newInstance(lastNode.getName(), lastNode.id, lastNode.extraQuery);
            }
        }

        // mBodyFragment
        if (getResources().getBoolean(R.bool.bookstore_sidebar)) {
            mBodyFragment = (NodeHolderFragmentBase) fragmentManager.findFragmentById(R.id.editions_fragment);
            if (mBodyFragment == null) {
                if (lastNode != null) {
                    if (lastNode.siteUrl != null) {
                        mBodyFragment = ArticleFragment.newInstance(lastNode);
                    } else {
                        mBodyFragment = EditionGridFragment.newInstance(String.valueOf(lastNode.id), lastNode.getName(), lastNode.extraQuery, lastNode.style);
                    }
                } else {
                    mBodyFragment = EditionGridFragment.newInstance("featured", null, null, null);
                }
            }
        }

        // An IllegalStateException from the transaction is swallowed, so the missing fragments are
        // simply not placed on that pass.
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragmentTransaction == null) {
                fragmentTransaction = fragmentManager.beginTransaction();
            }
            if (fragmentManager.findFragmentById(R.id.library_fragment) == null && mLibraryFragment != null) {
                fragmentTransaction.replace(R.id.library_fragment, mLibraryFragment);
            }
            // The nodes list is only added when the theme shows the store.
            if (Theme.getInstance().showStore() && fragmentManager.findFragmentById(R.id.nodes_fragment) == null && mNodesFragment != null) {
                fragmentTransaction.replace(R.id.nodes_fragment, mNodesFragment);
            }
            if (fragmentManager.findFragmentById(R.id.editions_fragment) == null && mBodyFragment != null) {
                fragmentTransaction.replace(R.id.editions_fragment, mBodyFragment);
            }
            if (fragmentManager.findFragmentById(R.id.home_fragment) == null && mHomeFragment != null) {
                fragmentTransaction.replace(R.id.home_fragment, mHomeFragment);
            }
            if (fragmentManager.findFragmentById(R.id.second_tab_fragment) == null && mSecondTabFragment != null) {
                fragmentTransaction.replace(R.id.second_tab_fragment, mSecondTabFragment);
            }
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
        toggleNodeOrEditionViews();
    }

    @Override
    protected String getActionBarTitle() {
        return Theme.getInstance().getStoreTabName();
    }

    /**
     * mCreated is set before selectBestTab runs, so the tab chosen here is saved; a pending search
     * is pushed first, and the store tab that handleTabIntent targeted is then selected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCreated = true;
        // Skipped while initData's work is pending, because initData already called loadFragments.
        if (!mLoadingData) {
            loadFragments();
        }
        if (mTerms != null) {
            showSearchResults();
        }
        selectBestTab();
        hideKeyboard();
        // Paired with unregisterReceiver in onPause.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnReceiver);
    }

    /**
     * Priority is the tab named by mShowTab, then the saved LAST_TAB index, then the tab whose
     * text matches the start_tab resource after Application.getStringFor.
     */
    private void selectBestTab() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            int lastTab = PreferenceManager.getInstance().getInt(StorePref.LAST_TAB, -1);
            // A saved index that is out of range skips everything, even a pending mShowTab; e.g.
            // saved 3 with tabs [Store, Library] (count 2) gives 3 < 2 false, so the selection is
            // not changed.
            if (lastTab < bar.getTabCount()) {
                ActionBar.Tab selected = bar.getSelectedTab();
                ActionBar.Tab target = null;

                if (mShowTab != -1) {
                    for (int i = 0; i < bar.getTabCount(); i++) {
                        ActionBar.Tab tab = bar.getTabAt(i);
                        // The loop does not stop at a match, so when texts repeat the last
                        // matching tab wins.
                        if (tab.getText().equals(getString(mShowTab))) {
                            target = tab;
                        }
                    }
                    mShowTab = -1;
                } else if (lastTab > -1) {
                    target = bar.getTabAt(lastTab);
                } else {
                    String startTab = Application.getStringFor(getResources().getString(R.string.start_tab));
                    if (startTab != null) {
                        for (int i = 0; i < bar.getTabCount(); i++) {
                            ActionBar.Tab tab = bar.getTabAt(i);
                            if (tab.getText().equals(startTab)) {
                                target = tab;
                            }
                        }
                    }
                }

                // selectTab on the tab that is already selected would fire its onTabReselected
                // instead, so it is only called when the target differs.
                if ((target != null) && (selected != target)) {
                    bar.selectTab(target);
                }
            }
        }
    }

    /**
     * Posted to the UI thread; it stores a tab position, not a name, so removing a tab shifts what
     * a saved index refers to; any error is ignored.
     */
    private void saveCurrentTab() {
        ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {

            @Override
            public void run() {
                try {
                    ActionBar bar = getSupportActionBar();
                    if (bar != null) {
                        int selectedTab = bar.getSelectedNavigationIndex();
                        PreferenceManager.getInstance().put(StorePref.LAST_TAB, selectedTab);
                    }
                } catch (Throwable t) {
                }
            }
        });
    }

    /**
     * Restored in onCreate only when this is not the first load.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("mNodeStack", mNodeStack);
    }

    /**
     * super pops the fragment back stack, or finishes when it is empty; the top node is then
     * dropped so the stack mirrors it, e.g. [Fiction, Mystery] becomes [Fiction], and the body is
     * re-synced to Fiction.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mNodeStack.size() > 0) {
            mNodeStack.remove(mNodeStack.size() - 1);
        }
        refreshEditionsFragmentIfNeeded();
        toggleNodeOrEditionViews();
    }

    /**
     * Runs only when online; once the background registration succeeds, the device clock is
     * checked.
     */
    private void initUserAgentAndValidateSSL() {
        if (Application.isNetworkConnected()) {
            new Spinner<Void, Void>(getActivity(), null) {

                @Override
                protected Void run(Void... params) throws Exception {
                    BrunoApi.getInstance().registerUserAgent();
                    return null;
                }

                @Override
                protected void onSuccess(Void result) {
                    // the user agent's answer carries the server's Date
                    SetTimeDialog.checkSystemTime(BookstoreActivity.this);
                }
            }.execute();
        }
    }

    /**
     * mLoadingData is raised before loadFragments so onResume does not reload the fragments; it is
     * cleared on success and on failure, so a failed refresh does not block later loads.
     */
    private void initData() {
        mLoadingData = true;
        loadFragments();
        initUserAgentAndValidateSSL();
        recoverFailedInAppPurchases();

        new Spinner<Void, Void>(this, null) {
            @Override
            protected Void run(Void... params) throws Exception {
                Application.clearOldCacheFiles();
                initAccountData();
                return null;
            }

            @Override
            protected void onSuccess(Void voids) {
                mLoadingData = false;
            }

            @Override
            protected void onException(Exception e) {
                super.onException(e);
                mLoadingData = false;
            }
        }.execute();
    }

    /**
     * Needs a network connection and an account id; account, order items and bookmarks are
     * refreshed side by side.
     */
    private void initAccountData() throws Exception {
        if (Application.isNetworkConnected() && (BrunoApi.getAccountId() != null)) {
            Parallel.run(new ExceptionalThread(this) {
                @Override
                public void runWithException(Context context) throws Exception {
                    BrunoApi.getInstance().refreshAccount();
                }
            }, new ExceptionalThread(this) {
                @Override
                public void runWithException(Context context) throws Exception {
                    BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
                }
            }, new ExceptionalThread(this) {
                @Override
                public void runWithException(Context context) throws Exception {
                    BrunoApi.getInstance().refreshBookmarks();
                }
            });
        }
    }

    /**
     * Without a controller nothing is started; otherwise a background spinner waits for the
     * controller's recovery task and does nothing when it ends.
     */
    private void recoverFailedInAppPurchases() {
        final InAppBillingController iabController = Application.getInAppBillingController();
        if (iabController != null) {
            new Spinner<Void, Void>(this, null) {

                @Override
                protected Void run(Void... params) throws Exception {
                    iabController.waitRecoveryTask();
                    return null;
                }

                @Override
                protected void onSuccess(Void result) {
                    // nothing to do
                }
            }.execute();
        }
    }

    /**
     * Any request code counts; on RESULT_OK with an account that has auto-load items, every local
     * order item is queued for download.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Account account = BrunoApi.getInstance().getCurrentAccount();
            if ((account != null) && account.hasAutoLoadItems()) {
                DownloadService.startDownload(BrunoApi.getInstance().getLocalOrderItems());
                // Switches the containers directly; the action bar's selected tab is not changed.
                showLibrary();
            }
        }
    }

    /**
     * Tabs are built before toggleSearch, which sets the shared menu item when the menu already
     * exists.
     */
    @Override
    protected void initActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            initLogoIfNeeded(bar);
            initTabs(bar);
            bar.show();
            toggleSearch();
        }
    }

    /**
     * Tab order is home (if shouldShowHomeTab), second tab (if the theme defines one), store (if
     * shown), library (always), and the saved LAST_TAB index refers to this order; each listener
     * logs a screen view and shows its container.
     */
    private void initTabs(ActionBar bar) {
        final String storeName = Theme.getInstance().getStoreTabName();

        if (shouldShowHomeTab()) {
            final String homeName = Theme.getInstance().getHomeTabName();
            bar.addTab(bar.newTab().setText(homeName).setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    Analytics.viewingScreen("Tab / " + homeName);
                    showHome();
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    if (mHomeFragment != null)
                        mHomeFragment.onTabReselected();
                }
            }));
        }

        if (Theme.getInstance().secondTabOption() != null) {
            final String secondName = Theme.getInstance().secondTabOption().name;
            bar.addTab(bar.newTab().setText(secondName).setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    Analytics.viewingScreen("Tab / " + secondName);
                    showSecondTab();
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                    if (mSecondTabFragment != null)
                        mSecondTabFragment.onTabReselected();
                }
            }));
        }

        if (Theme.getInstance().showStore()) {
            bar.addTab(bar.newTab().setText(storeName).setTabListener(new ActionBar.TabListener() {
                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    Analytics.viewingScreen("Tab / " + storeName);
                    showStore();
                }

                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
            }));
        }

        bar.addTab(bar.newTab().setText(R.string.library).setTabListener(new ActionBar.TabListener() {
            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                Analytics.viewingScreen("Tab / " + getString(R.string.library));
                showLibrary();
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
        }));
    }

    /**
     * setIntent makes the handlers below read the new intent; the following onResume applies the
     * mShowTab and mTerms they set.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleTabIntent();
        handleDataIntentIfNeeded();
    }

    /**
     * A search intent stores the query, remembers it as the last search and targets the store tab;
     * any other intent reads the tab extra, defaulting to -1.
     */
    private void handleTabIntent() {
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            mTerms = getIntent().getStringExtra(SearchManager.QUERY);
            PreferenceManager.getInstance().put(AccountPref.LAST_SEARCH_QUERY, mTerms);
            mShowTab = R.string.store;
        } else {
            mShowTab = getIntent().getIntExtra("mShowTab", -1);
        }
    }

    /**
     * Shows the results grid of the query in mTerms as a leaf on the node stack, so Back returns
     * to the list it covers.
     */
    private void showSearchResults() {
        // JSONObject.quote escapes the formatted title, so search terms containing quotes or
        // backslashes still yield valid JSON for the node.
        Node results = JsonHelper.fromJson(Node.class, "{\"sort_order\":0,\"name\":" + JSONObject.quote(getString(R.string.searching_for_x, mTerms)) + "}");
        mNodeStack.add(results);
        mBodyFragment = SearchGridFragment.newInstance(mTerms, null);
        mTerms = null;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.editions_fragment, mBodyFragment);
        // Paired with the push above, so Back removes the results entry and the grid together.
        ft.addToBackStack(null);
        ft.commit();
        toggleNodeOrEditionViews();
    }

    /**
     * Selects the first tab whose text equals the name, which fires its listener; if none matches,
     * nothing happens.
     */
    public void tapTab(String tabName) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            for (int i = 0; i < bar.getTabCount(); i++) {
                ActionBar.Tab tab = bar.getTabAt(i);
                if (tab.getText().equals(tabName)) {
                    tab.select();
                    return;
                }
            }
        }
    }

    public void tapLibraryTab() {
        tapTab(getString(R.string.library));
    }

    public void tapStoreTab() {
        String storeName = Theme.getInstance().getStoreTabName();
        tapTab(storeName);
    }

    /**
     * Without a configured second tab there is nothing to select.
     */
    public void tapSecondTab() {
        if (Theme.getInstance().secondTabOption() != null) {
            String tabName = Theme.getInstance().secondTabOption().name;
            tapTab(tabName);
        }
    }

    /**
     * Each show method makes its container visible and hides the other three; this one also tells
     * the library fragment that its tab is showing and turns the menu item into refresh.
     */
    private void showLibrary() {
        if (mCreated) saveCurrentTab();
        findViewById(R.id.home_container).setVisibility(View.GONE);
        findViewById(R.id.second_tab_container).setVisibility(View.GONE);
        findViewById(R.id.store_container).setVisibility(View.GONE);
        findViewById(R.id.library_container).setVisibility(View.VISIBLE);
        if (mLibraryFragment != null)
            mLibraryFragment.onShowTab();
        toggleRefresh();
    }

    private void showStore() {
        if (mCreated) saveCurrentTab();
        findViewById(R.id.home_container).setVisibility(View.GONE);
        findViewById(R.id.second_tab_container).setVisibility(View.GONE);
        findViewById(R.id.store_container).setVisibility(View.VISIBLE);
        findViewById(R.id.library_container).setVisibility(View.GONE);
        toggleSearch();
    }

    private void showHome() {
        if (mCreated) saveCurrentTab();
        findViewById(R.id.home_container).setVisibility(View.VISIBLE);
        findViewById(R.id.second_tab_container).setVisibility(View.GONE);
        findViewById(R.id.store_container).setVisibility(View.GONE);
        findViewById(R.id.library_container).setVisibility(View.GONE);
        toggleSearch();
    }

    private void showSecondTab() {
        if (mCreated) saveCurrentTab();
        findViewById(R.id.home_container).setVisibility(View.GONE);
        findViewById(R.id.second_tab_container).setVisibility(View.VISIBLE);
        findViewById(R.id.store_container).setVisibility(View.GONE);
        findViewById(R.id.library_container).setVisibility(View.GONE);
        toggleSearch();
    }

    private boolean shouldShowHomeTab() {
        // Show Home Tab only when the user is anonymous
        // or when the theme shows it for registered users too
        return BrunoApi.isAnonymous() || Theme.getInstance().showHomeTabIfRegistered();
    }

    /**
     * Once the user is no longer anonymous and the theme hides home for registered users, the
     * first tab titled with the home name is removed, and the tabs after it shift down one
     * position.
     */
    public void removeHomeTabIfNeeded() {
        ActionBar bar = getSupportActionBar();
        if (bar != null && !shouldShowHomeTab()) {
            String homeName = Theme.getInstance().getHomeTabName();
            for (int i = 0; i < bar.getTabCount(); i++) {
                ActionBar.Tab tab = bar.getTabAt(i);
                if (tab.getText().equals(homeName)) {
                    bar.removeTabAt(i);
                    break;
                }
            }
        }
    }

    /**
     * The shared first menu item becomes refresh on the library tab and search on the store tab,
     * or on a tab titled with the app name; other tabs leave it as it is.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (super.onCreateOptionsMenu(menu)) {
            ActionBar bar = getSupportActionBar();
            if ((bar != null) && (bar.getSelectedTab() != null) && (bar.getSelectedTab().getText() != null)) {
                String barText = bar.getSelectedTab().getText().toString();
                if (barText.equals(getString(R.string.library))) {
                    toggleRefresh();
                } else if (barText.equals(Theme.getInstance().getStoreTabName()) || barText.equals(getString(R.string.app_name))) {
                    toggleSearch();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Menu item 0 is shared with search, so each toggle resets its visibility, icon and click
     * listener; with no menu yet, onCreateOptionsMenu applies it later.
     */
    public void toggleRefresh() {
        Menu menu = getMenu();
        if (menu != null) {
            MenuItem item = menu.getItem(0);
            item.setVisible(true);
            item.setIcon(R.drawable.button_refresh);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    refreshLibraryItems(null);
                    return true;
                }
            });
        }
    }

    /**
     * When no library fragment exists the refresh is skipped, and afterRefresh is never run.
     */
    public void refreshLibraryItems(Runnable afterRefresh) {
        if (mLibraryFragment != null)
            mLibraryFragment.refreshLibraryItems(afterRefresh);
    }

    /**
     * The item is hidden when the theme does not show the store; otherwise tapping it starts the
     * system search.
     */
    private void toggleSearch() {
        Menu menu = getMenu();
        if (menu != null) {
            MenuItem item = menu.getItem(0);
            if (Theme.getInstance().showStore()) {
                item.setVisible(true);
                item.setIcon(R.drawable.button_search);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        onSearchRequested();
                        return true;
                    }
                });
            } else {
                item.setVisible(false);
            }
        }
    }

    /**
     * The sidebar layout always shows both panes, with the nodes pane at the sidebar width
     * whatever the target; the single-pane layout shows only the target at full width.
     */
    private void toggleNodeAndEditionViews(int targetFragment) {
        if (getResources().getBoolean(R.bool.bookstore_sidebar)) {
            View nodes = findViewById(R.id.nodes_fragment);
            nodes.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.store_sidebar_width);
            nodes.setVisibility(View.VISIBLE);
            findViewById(R.id.editions_fragment).setVisibility(View.VISIBLE);
        } else if (targetFragment == R.id.nodes_fragment) {
            View nodes = findViewById(R.id.nodes_fragment);
            nodes.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            nodes.setVisibility(View.VISIBLE);
            findViewById(R.id.editions_fragment).setVisibility(View.GONE);
        } else if (targetFragment == R.id.editions_fragment) {
            findViewById(R.id.nodes_fragment).setVisibility(View.GONE);
            View editions = findViewById(R.id.editions_fragment);
            editions.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            editions.setVisibility(View.VISIBLE);
        } else {
            // Reached only on the single-pane layout, since the sidebar branch accepts any target.
            throw new IllegalArgumentException("expected nodes_fragment or editions_fragment as the target fragment");
        }
    }

    /**
     * A leaf on top shows the editions pane with the node's name; a non-leaf or an empty stack
     * shows the nodes pane, where null gives the root filter header.
     */
    private void toggleNodeOrEditionViews() {
        Node node = getCurrentNode();
        if ((node != null) && node.isLeaf()) {
            updateFilterHeader(this, null, node.getName());
            toggleNodeAndEditionViews(R.id.editions_fragment);
        } else {
            if (node == null) {
                updateFilterHeader(this, null, null);
            } else {
                updateFilterHeader(this, null, node.getName());
            }
            toggleNodeAndEditionViews(R.id.nodes_fragment);
        }
        toggleArticleButtons();
    }

    /**
     * An article body hides the price filter and shows the back button, plus the browser button
     * and divider when the current node is not site-private; other bodies show the price filter
     * per theme and hide the article buttons.
     */
    private void toggleArticleButtons() {
        if (mBodyFragment instanceof ArticleFragment) {
            findViewById(R.id.price_filter).setVisibility(View.GONE);
            findViewById(R.id.filter_btn_back).setVisibility(View.VISIBLE);
            Node node = getCurrentNode();
            if ((node != null) && !node.sitePrivate) {
                findViewById(R.id.filter_divider).setVisibility(View.VISIBLE);
                findViewById(R.id.filter_btn_browser).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.filter_divider).setVisibility(View.GONE);
                findViewById(R.id.filter_btn_browser).setVisibility(View.GONE);
            }
        } else {
            if (Theme.getInstance().showFilters()) {
                findViewById(R.id.price_filter).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.price_filter).setVisibility(View.GONE);
            }
            findViewById(R.id.filter_btn_back).setVisibility(View.GONE);
            findViewById(R.id.filter_divider).setVisibility(View.GONE);
            findViewById(R.id.filter_btn_browser).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the top of mNodeStack, or null at the root.
     */
    private Node getCurrentNode() {
        return ((mNodeStack.size() > 0) ? mNodeStack.get(mNodeStack.size() - 1) : null);
    }

    /**
     * Re-reads the body that the back stack restored and, on the sidebar layout only, replaces it
     * when it does not match the top node; the replacement is not added to the back stack.
     */
    private void refreshEditionsFragmentIfNeeded() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mBodyFragment = (NodeHolderFragmentBase) fragmentManager.findFragmentById(R.id.editions_fragment);

        Node lastNode = getCurrentNode();

        NodeHolderFragmentBase replaceFragment = null;
        if (getResources().getBoolean(R.bool.bookstore_sidebar)) {
            if (lastNode == null) {
                // At the root, a body whose getNodeId() is null is taken as already showing the
                // root, so only a missing body or one tied to a node is replaced with the
                // "featured" grid.
                if ((mBodyFragment == null) || (mBodyFragment.getNodeId() != null)) {
                    replaceFragment = EditionGridFragment.newInstance("featured", null, null, null);
                }
            } else if (mBodyFragment == null) {
                if (lastNode.siteUrl != null) {
                    replaceFragment = ArticleFragment.newInstance(lastNode);
                } else {
                    replaceFragment = EditionGridFragment.newInstance(String.valueOf(lastNode.id), lastNode.getName(), lastNode.extraQuery, lastNode.style);
                }
            } else if (!lastNode.id.equals(mBodyFragment.getNodeId())) {
                if (lastNode.siteUrl != null) {
                    replaceFragment = ArticleFragment.newInstance(lastNode);
                } else {
                    replaceFragment = EditionGridFragment.newInstance(String.valueOf(lastNode.id), lastNode.getName(), lastNode.extraQuery, lastNode.style);
                }
            }
        }

        if (replaceFragment != null) {
            mBodyFragment = replaceFragment;
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.editions_fragment, mBodyFragment);
            ft.commit();
        }
    }

    /**
     * Static so other activities can reuse it; filter_container is looked up in the activity
     * first, and layout is only used to inflate the stub when it is absent, so callers passing
     * null rely on the container already existing.
     */
    public static FilterDialog updateFilterHeader(final FragmentActivity activity, View layout, String headerText) {
        View filterHeader = activity.findViewById(R.id.filter_container);
        if (filterHeader == null) {
            View filterStub = ((ViewStub) layout.findViewById(R.id.filter_header_stub)).inflate();
            filterHeader = filterStub.findViewById(R.id.filter_container);
        }

        TextView filterTitle = (TextView) filterHeader.findViewById(R.id.filter_title);
        // A null header means the root: it shows a right-aligned, non-clickable "filters" label
        // when the theme shows filters and hides the title otherwise; a node name gets a back
        // arrow whose click calls the activity's onBackPressed.
        if (headerText == null) { // no node passed in, is showing root
            if (Theme.getInstance().showFilters()) {
                filterTitle.setText(R.string.filters);
                filterTitle.setClickable(false);
                filterTitle.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                filterTitle.setCompoundDrawables(null, null, null, null);
            } else {
                filterTitle.setVisibility(View.GONE);
            }
        } else {
            filterTitle.setVisibility(View.VISIBLE);
            filterTitle.setText(headerText);
            filterTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            filterTitle.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(
                    R.drawable.store_browse_back), null, null, null);
            filterTitle.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(
                    R.dimen.default_margin));
            filterTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }
        filterTitle.setTextColor(Theme.getInstance().getFilterLabelColor());

        // A new FilterDialog is created on each call; applying it reloads the nodes list and, when
        // the editions slot holds an edition grid, that grid too.
        FilterDialog filter = new FilterDialog(activity, filterHeader, new FilterDialog.ApplyFilterListener() {

            @Override
            public void onApply(FilterDialog dialog) {
                NodesFragment nodesFrag = (NodesFragment) activity.getSupportFragmentManager()
                        .findFragmentById(R.id.nodes_fragment);
                if (nodesFrag != null)
                    nodesFrag.reloadData();
                Fragment frag = activity.getSupportFragmentManager().findFragmentById(
                        R.id.editions_fragment);
                if (frag instanceof EditionGridFragmentBase) {
                    EditionGridFragmentBase editionsFrag = (EditionGridFragmentBase) frag;
                    if (editionsFrag != null)
                        editionsFrag.reloadData();
                }
            }
        });
        return filter;
    }

    /**
     * A null node means the selection is unavailable, and a toast says so on the UI thread;
     * otherwise an unchanged selection is ignored, and a new one is pushed and shown with a
     * back-stack transaction.
     */
    public void onNodeSelected(final Node selectedNode) {
        if (selectedNode == null) {
            ActivityUtil.runOnUiThreadSafely(getActivity(), new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.not_available_in_your_region, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Node currentNode = getCurrentNode();

            // Do nothing if the node has already been selected
            if (currentNode != null && selectedNode._allNode ? !currentNode._allNode :
                    ((selectedNode != null || currentNode != null) && (selectedNode == null || currentNode == null || !selectedNode.equals(currentNode)))) {
                Analytics.viewingNode(selectedNode);

                // Pushed before toggleArticleButtons, which reads the current node's sitePrivate
                // flag.
                mNodeStack.add(selectedNode);
                // A leaf replaces only the body and shows the editions pane; a non-leaf replaces
                // the nodes list with its children and, on the sidebar layout, also the body.
                if (selectedNode.isLeaf()) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    if (selectedNode.siteUrl != null) {
                        mBodyFragment = ArticleFragment.newInstance(selectedNode);
                    } else {
                        mBodyFragment = EditionGridFragment.newInstance(String.valueOf(selectedNode.id), selectedNode.getName(), selectedNode.extraQuery, selectedNode.style);
                    }
                    ft.replace(R.id.editions_fragment, mBodyFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                    toggleNodeAndEditionViews(R.id.editions_fragment);
                } else {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    if (getResources().getBoolean(R.bool.bookstore_sidebar)) {
                        if (selectedNode.siteUrl != null) {
                            mBodyFragment = ArticleFragment.newInstance(selectedNode);
                        } else {
                            mBodyFragment = EditionGridFragment.newInstance(String.valueOf(selectedNode.id), selectedNode.getName(), selectedNode.extraQuery, selectedNode.style);
                        }
                        ft.replace(R.id.editions_fragment, mBodyFragment);
                        toggleNodeAndEditionViews(R.id.editions_fragment);
                    } else {
                        toggleNodeAndEditionViews(R.id.nodes_fragment);
                    }
                    mNodesFragment = NodesFragment.newInstance(selectedNode.getName(), selectedNode.id, selectedNode.extraQuery);
                    ft.replace(R.id.nodes_fragment, mNodesFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                // The header now shows the selected name with its back arrow.
                updateFilterHeader(this, null, selectedNode.getName());
                toggleArticleButtons();
            }
        }
    }

    /*
     * CurrencyChangedListener implementation
     */
    @Override
    public void onCurrency(String currency) {
        // Posted through mHandler so the header and panes are redrawn on the thread that created
        // the activity.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                toggleNodeOrEditionViews();
            }
        });
    }

    /**
     * The back and browser buttons are only made visible for an article body, and these handlers
     * likewise forward only to an ArticleFragment.
     */
    public void onClickBtnBack(View v) {
        if (mBodyFragment instanceof ArticleFragment) {
            ((ArticleFragment) mBodyFragment).onClickBtnBack(v);
        }
    }

    public void onClickBtnBrowser(View v) {
        if (mBodyFragment instanceof ArticleFragment) {
            ((ArticleFragment) mBodyFragment).onClickBtnBrowser(v);
        }
    }

    /**
     * The home tab is dropped if it no longer applies, then the items returned by
     * NewLibraryItemController for these order items are queued for download.
     */
    @Override
    public void onAccountPosted(List<OrderItem> orderItems) {
        removeHomeTabIfNeeded();
        DownloadService.startDownload(new NewLibraryItemController().notifyChangesSinceLastTime(this, orderItems));
    }

    /**
     * The home tab is removed first so the tab list is final before the library tab is selected.
     */
    @Override
    public void onLoginAndRedeemSuccess() {
        removeHomeTabIfNeeded();
        tapLibraryTab();
    }

    /**
     * Nothing happens before loadFragments has set mNodesFragment.
     */
    private void onNetworkConnected() {
        if (mNodesFragment != null) {
            mNodesFragment.reloadData();
        }
    }

}
