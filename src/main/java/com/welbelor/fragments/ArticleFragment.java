package com.welbelor.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nullwire.trace.ExceptionHandler;
import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.pf.inktera.activities.account.AccountActivity;
import com.pf.inktera.activities.account.CreateNewAccountActivity;
import com.pf.inktera.activities.account.LoginActivity;
import com.pf.inktera.activities.store.BookDetailActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.pf.inktera.activities.store.PrintersRowActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.DownloadService;
import com.welbelor.dialogs.LoginRedeemDialog;
import com.welbelor.dialogs.RedeemPinDialog;
import com.welbelor.model.Account;
import com.welbelor.model.AccountPin;
import com.welbelor.model.AdjAccountPin;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Discount;
import com.welbelor.model.Node;
import com.welbelor.model.OrderItem;
import com.welbelor.model.RedeemResult;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.preference.ResponsePref;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Analytics;
import com.welbelor.util.CssApplier;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.StackDump;
import com.welbelor.util.Strings;
import com.welbelor.util.Utils;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ArticleFragment extends NodeHolderFragmentBase {
    private static final String TAG = Application.TAG("ArticleFragment");
    /**
     * Not read anywhere in this class.
     */
    private static final boolean DEBUG = false;

    WebView mWebView;
    View mBtnBack;
    View mBtnBrowser;
    View mLoadingView;
    WebViewClient mWebClient;
    TextView mUrlView;
    String mStartUrl;
    String mStartCookie;
    String mOriginalUserAgent;
    /**
     * Set by on_ng_ready; until then onResume does not push the account or user agent into the
     * page.
     */
    boolean mJsReady = false;
    String nativeOutput;
    /**
     * Counts load errors since the last loadUrl call; onTabReselected reloads the start page when
     * this is above zero.
     */
    long loadingErrorCount = 0;
    /**
     * Only read here, never set, so loadUrl and loadHtml act only while it stays false.
     */
    boolean runningLoadUrl = false;
    
    /**
     * Name under which this fragment is exposed to page scripts as a JavaScript interface.
     */
    private static final String JS_CLASS = "NativeAndroid";
    /** The page's home:// calls that onDataPosted may run. */
    private static final List<String> BRIDGE_CALLS = Arrays.asList("post_account_and_auth", "on_ng_ready", "on_facebook_sso");

    public static ArticleFragment newInstance() {
        ArticleFragment frag = new ArticleFragment();
        return frag;
    }

    /**
     * Keeps the node's site URL as the start URL and its id, as a string, as mNodeId, which
     * onCreate copies back.
     */
    public static ArticleFragment newInstance(Node node) {
        ArticleFragment frag = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString("mStartUrl", node.siteUrl);
        args.putString("mNodeId", String.valueOf(node.id));
        frag.setArguments(args);
        return frag;
    }

    public static ArticleFragment newInstance(String startUrl) {
        ArticleFragment frag = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString("mStartUrl", startUrl);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The cookie is set for the start URL in onCreateView, before the first load, so the first
     * request sends it.
     */
    public static ArticleFragment newInstance(String startUrl, String cookie) {
        ArticleFragment frag = new ArticleFragment();
        Bundle args = new Bundle();
        args.putString("mStartUrl", startUrl);
        args.putString("mStartCookie", cookie);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-argument newInstance sets no arguments, which leaves mStartUrl null, so no page
        // loads and isStartHost rejects every bridge call.
        if (getArguments() != null) {
            mStartUrl = getArguments().getString("mStartUrl");
            mNodeId = getArguments().getString("mNodeId");
            mStartCookie = getArguments().getString("mStartCookie");
        }

        // initialize mWebClient (page startup, finish and error handling)
        mWebClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Null and data: URLs neither show the loading view nor replace the URL text, so
                // onClickBtnBrowser keeps the last real URL.
                if (mLoadingView != null && !(url == null || url.startsWith("data:"))) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mUrlView.setText(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // mLoadingView is null until onCreateView has run, so link rewriting waits for the
                // view; the reader clean-up runs on every finished page.
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                    modifyLinksWithBlankTarget(view);
                }
                cleanUpOliveReader(view, url);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	// counted so that onTabReselected can reload the start url
            	loadingErrorCount++;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                //filters for native bridge calls
                Pattern r = Pattern.compile("^home://(\\w+)\\??(.*)");
                Matcher matcher = r.matcher(url);
                if (matcher.matches()) {
                    onDataPosted(matcher.group(1), matcher.group(2));
                    return true;
                }
                else if (url != null && url.startsWith(EXTERNAL_SCHEME_PREFIX)) {
                    Analytics.uxEvent("href", url);
                    String originalUrl = url.replaceFirst(EXTERNAL_SCHEME_PREFIX, "");
                    //open the link in the external browser
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(originalUrl));
                    startActivity(browserIntent);                    
                    return true;
                }
                else if (url != null && url.indexOf("app://") == 0) {
                    Analytics.uxEvent("href", url);
                    if ("app://account/create-account".equals(url)) {
                        // isSingleClick guards the account actions so a quick second tap does not
                        // start a second screen or dialog.
                        if (BaseActivity.isSingleClick()) {
                            Intent intent = new Intent(getActivity(), CreateNewAccountActivity.class);
                            // REQUEST_LOGIN is the request code, so the result returns to this
                            // fragment's onActivityResult.
                            startActivityForResult(intent, REQUEST_LOGIN);
                            Analytics.tapEvent("Home / Register");
                        }
                    }
                    else if ("app://account/sign-in".equals(url)) {
                        if (BaseActivity.isSingleClick()) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivityForResult(intent, REQUEST_LOGIN);
                            Analytics.tapEvent("Home / Sign In");
                        }
                    }
                    else if ("app://account/sign-out".equals(url)) {
                        if (BaseActivity.isSingleClick()) {
                            Analytics.tapEvent("Home / Sign Out");
                            AccountActivity.showDeregisterDialog(getActivity());                        
                        }
                    }
                    else if ("app://account/redeem-prompt".equals(url)) {
                        RedeemPinDialog.showDialog(getActivity(), new RedeemPinDialog.EnteredPin() {
                        	public void onEnteredPin(String pin) {
                        		postPin(pin);
                        	}
                        });
                    }
                    else if ("app://account/log-in-code".equals(url)) {
                        LoginRedeemDialog.showDialog(getActivity(), new LoginRedeemDialog.EnteredPin() {
                            @Override
                            public void onEnteredPin(String pin) {
                                ArticleFragment.this.loginAndRedeem(pin);                
                            }
                        });
                    }
                    else if ("app://show/store".equals(url)) {
                        if (getActivity() != null && getActivity() instanceof BookstoreActivity) {
                            BookstoreActivity bookstoreActivity = (BookstoreActivity)getActivity();
                            bookstoreActivity.tapStoreTab();
                        }
                    }
                    else if ("app://show/prj".equals(url)) {
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), PrintersRowActivity.class);
                            startActivity(intent);
                        }
                    }
                    else if ("app://show/second_tab".equals(url)) {
                        if (getActivity() != null && getActivity() instanceof BookstoreActivity) {
                            BookstoreActivity bookstoreActivity = (BookstoreActivity)getActivity();
                            bookstoreActivity.tapSecondTab();
                        }
                    }
                    else {
                        String titleUuid = CssApplier.parseTitleIdOrUuid(url);
                        if (titleUuid != null) {
                            BookDetailActivity.startActivity(view.getContext(), titleUuid, null, null);
                        }
                        else if (getActivity() instanceof BookstoreActivity) {
                            final BookstoreActivity store = (BookstoreActivity)getActivity();
                            String[] part = CssApplier.parseNodeIdAndName(url);
                            if (part != null) {
                                // part[0] is the node id, parsed as a Long for run, and part[1] is
                                // the name shown in the loading text.
                                new Spinner<Long,Node>(getActivity(), getString(R.string.spinner_loading_x, part[1])) {
                                    @Override
                                    protected Node run(Long... params) throws Exception {
                                        Node node = null;
                                        // The fragment may be gone by the time run executes, so
                                        // the node is fetched only while view and activity are
                                        // live; otherwise run returns null.
                                        if (getView() != null && getActivity() != null  && !getActivity().isFinishing()) {
                                            Long nodeId = params[0];
                                            node = BrunoApi.getInstance().getNode(nodeId, null);
                                        }
                                        return node;
                                    }
                                    @Override
                                    protected void onSuccess(Node result) {
                                        // The same check again before the store is changed, since
                                        // the activity may have finished during the fetch.
                                        if (getView() != null && getActivity() != null  && !getActivity().isFinishing()) {
                                            store.onNodeSelected(result);
                                            store.tapStoreTab();
                                        }
                                    }
                                    @Override
                                    protected void onException(Exception e) {}
                                }.execute(Long.valueOf(part[0]));
                            }
                        }
                    }
                    
                    // app:// urls are always handled here
                    return true;
                }

                return false;
            }
        };
    }
    
	/**
	 * Runs after every finished page; on the one e-edition reader page it tests for, it removes
	 * the reader's download button with jQuery.
	 */
	protected void cleanUpOliveReader(WebView view, String url) {
    	if (url != null && url.contains("http://eedition.publisher.example/Olive/Tablet/PrintersRow/Default.aspx")) {
    		// hide the reader's download button
    		mWebView.loadUrl("javascript:$('#downloadButton').remove()");
    	}
		
	}

	@SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tenant_article, container, false);

        // A fragment opened with a start URL hides the web header.
        if(mStartUrl != null){
            layout.findViewById(R.id.web_header).setVisibility(View.GONE);
        }
        mLoadingView = layout.findViewById(R.id.loading);
        mLoadingView.setVisibility(View.GONE);
        mUrlView = (TextView)layout.findViewById(R.id.article_url);

        LinearLayout mWebParent = (LinearLayout) layout.findViewById(R.id.web_parent);
        // The WebView is made in code and added with height 0 and weight 1, so it fills the space
        // left in web_parent.
        mWebView = new WebView(getActivity());
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0, 1));
        mWebParent.addView(mWebView);
        
        // Only the first onCreateView records the user agent, before
        // ActivityUtil.initWebViewFullBrowser configures the view, so recreating the view keeps
        // the first value.
        if ( mOriginalUserAgent == null ) {
            mOriginalUserAgent = mWebView.getSettings().getUserAgentString();
        }
        mWebView.setWebViewClient(mWebClient);
        mWebView.setFocusable(true);
        
        // The fragment is exposed to page scripts only on API 17 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebView.addJavascriptInterface (this, JS_CLASS);
        }
        ActivityUtil.initWebViewFullBrowser (mWebView);

        mBtnBack = layout.findViewById(R.id.article_btn_back);
        mBtnBrowser = layout.findViewById(R.id.article_btn_browser);

        // attach button listeners
        mBtnBack.setOnClickListener  (new View.OnClickListener() {
            public void onClick(View v) {
                onClickBtnBack (v);
            }
        });
        mBtnBrowser.setOnClickListener  (new View.OnClickListener() {
            public void onClick(View v) {
                onClickBtnBrowser (v);
            }
        });
        
        // createInstance must run before the getInstance().sync() call below.
        CookieSyncManager.createInstance (getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        
        if (mStartUrl != null && mStartCookie != null) {
            cookieManager.setCookie(mStartUrl, mStartCookie);
            CookieSyncManager.getInstance().sync();
        }
        
        if (mStartUrl != null) {
            // The URL text is kept but hidden; onPageStarted still fills it for the browser
            // button.
            mUrlView.setVisibility(View.INVISIBLE);
            loadUrl(mStartUrl);
        }
        
        initDebugButtons(layout);
        return layout;
    }
    
    /**
     * Hides the debug button group whenever the layout contains one.
     */
    public void initDebugButtons(View layout) {
    	ViewGroup debugButtons = (ViewGroup)layout.findViewById(R.id.debug_buttons);
    	if (debugButtons != null) {
	    	debugButtons.setVisibility(View.GONE);
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // WebView.onResume and onPause need API 11, so older devices skip them.
        if (mWebView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
        
        // The account may have changed while paused, for example after the login screen started
        // for REQUEST_LOGIN, so a page that is already ready gets the current account and user
        // agent again.
        if (mJsReady) {
            jsPassAccount();
            jsPassUserAgent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    /**
     * Resetting the error count here means onTabReselected reacts only to errors from the newest
     * load.
     */
    void loadUrl (String url) {
        if (!runningLoadUrl) {
            loadingErrorCount = 0;
        	mWebView.loadUrl (url);
        }
    }
    
    public void loadHtml (String html) {
        if (!runningLoadUrl) {
        	// No base URL is given, and "about:blank" is used as the history URL.
        	mWebView.loadDataWithBaseURL (null, html, "text/html", "utf-8", "about:blank");
        }
    }

    public void onClickBtnBack(View v) {
        mWebView.goBack();
    }
    
    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    /**
     * Only URLs starting with "http" open outside; text such as "about:blank" does nothing.
     */
    public void onClickBtnBrowser(View v) { 
        String url = mUrlView.getText().toString();
        if (url.startsWith("http")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    @JavascriptInterface
    void onNativeOutput (String output) {
        nativeOutput = output;
    }

    void jsPassAccount() {
        // The stored account JSON is put into the script as is, so it must be a JSON literal;
        // without one the literal null is passed, which gives "Bruno.setAccount(null);".
        String accountJson = PreferenceManager.getInstance().getString(ResponsePref.ACCOUNT, null);
        
        if (accountJson == null) {
            accountJson = "null";
        }

        ngInvoke(mWebView, "Bruno.setAccount(" + accountJson + ");", "Bruno");
    }

    void jsPassUserAgent() {
        // Puts the app's network user agent, in double quotes, into the page's AuthInterceptor
        // service.
        ngInvoke(mWebView, "AuthInterceptor.setUserAgent(\"" + NetworkUtil.getUserAgent() + "\");", "AuthInterceptor");
    }
    
    /**
     * Runs code inside an AngularJS injector invoke whose parameter names are the dependencies, so
     * the injector hands in the services by name. Example: dependency "Bruno" gives
     * function(Bruno) { Bruno.setAccount(...); }. scope.$apply then runs a digest so the page
     * shows the change. Without angular, or on a script error, only a console error is logged.
     */
    private void ngInvoke(WebView webView, String code, String ...dependencies) {
        String args = TextUtils.join(",", dependencies);
        String wrapped = ""       
        + "try {"
        + "  if (window.angular) {"       
        + "  var elm = angular.element(document);"
        + "  var scope = elm.scope();"
        + "  var result = elm.injector().invoke(function(" + args + ") {"
        + "    " + code + ";"
        + "    return 'js-done';"
        + "  });" 
        + "  scope.$apply();" 
        + "  } else {" 
        + "console.error('angular not found')"
        + "}} catch (err) {" 
        + "  console.error('ng_invoke error => ' + err.message + ' [' + err.fileName + ':' + err.lineNumber + ']');"
        + "}";

        webView.loadUrl("javascript: " + wrapped);
    }
    
    /**
     * Tell the JS the native event has completed.
     */
    void jsNativeComplete() {
        // Called by onDataPosted after each allowed call, including one that throws, so the page's
        // Native service learns the call ended.
        ngInvoke(mWebView, "Native.completed();", "Native");
    }

    /**
     * Calls the bridge method named by path with the url-decoded data, when the page shown has the
     * start page's host.
     */
    void onDataPosted (String path, String data){
        // Both checks must pass: the path must be listed in BRIDGE_CALLS and the current page must
        // be on the start URL's host. A rejected call returns early and does not call
        // jsNativeComplete.
        if (!BRIDGE_CALLS.contains(path) || !isStartHost(mWebView.getUrl())) {
            return;
        }
        try {
            // Example: data "%7B%22a%22%3A1%7D" becomes {"a":1} before it is passed on.
            String decoded = URLDecoder.decode(data, "UTF-8");
            // Looks up a method of that name taking one String; a decode, lookup or invoke failure
            // is posted through ExceptionHandler.
            Method method = this.getClass().getDeclaredMethod(path, String.class);
            if (method != null) {
                method.invoke(this, decoded);
            }
        } catch (Exception e) {
            ExceptionHandler.postTrace(e);
        }
        finally {
        	jsNativeComplete();
        }
    }
    
    private boolean isStartHost(String url) {
        // Hosts are compared ignoring case: a start URL on "Example.com" accepts a page on
        // "example.com". A null start URL or null page URL gives false.
        String host = mStartUrl == null ? null : Uri.parse(mStartUrl).getHost();
        return host != null && url != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * Expects JSON with an "account" object and an "auth" object; getJSONObject throws when either
     * is missing, which ends run before anything later is saved.
     */
    void post_account_and_auth(final String jsonStr) throws Exception {
        new Spinner<Void,List<OrderItem>>(getActivity(), getString(R.string.refreshing)) {
            @Override
            protected List<OrderItem> run(Void... params) throws Exception {
                JSONObject json = new JSONObject(jsonStr);
                JSONObject accountJson = json.getJSONObject("account");

                Account account = new Account();
                account.parse(accountJson);
                BrunoApi.getInstance().saveLocalAccount(accountJson.toString(), account);

                JSONObject authJson = json.getJSONObject("auth");
                String basicAuth = authJson.optString("Authorization");
                // The header name is tried first as "Authorization", then in lower case.
                if (TextUtils.isEmpty(basicAuth))
                    basicAuth = authJson.optString("authorization");
                // Example: "Basic abc123" splits into two parts and stores "abc123"; a value with
                // no space or with extra spaces leaves the stored auth string unchanged.
                String[] parts = basicAuth.split(" ");
                if (parts.length == 2) {
                	BrunoApi.getInstance().setAuthString(parts[1]);
                }
                
                // The refreshed order items are what onSuccess hands to the host activity.
                return BrunoApi.getInstance().refreshOrderItems(Utils.getThumbSize());
            }
            @Override
            protected void onSuccess(List<OrderItem> latestItems) {
                // Only a host activity that implements ArticleListener is told.
                if (getActivity() instanceof ArticleListener) {
                    ArticleListener articleListener = (ArticleListener)getActivity();
                    articleListener.onAccountPosted(latestItems);
                }
            }
        }.execute();
    }
    
    /**
     * Sent by the page once its AngularJS app is running; from then on onResume also pushes the
     * account and user agent.
     */
    void on_ng_ready(String data) throws Exception {
        mJsReady = true;
        jsPassAccount();
        jsPassUserAgent();
    }
    
    void on_facebook_sso(String data) throws Exception {
        // opens the sign-in redirect in the external browser, returning through the app's callback scheme
        String callback = Application.getAuthCallbackScheme() + "://" + Application.getContext().getPackageName() + "/complete";
        String url = getString(R.string.api_url) + "/tribune/redirect?scheme=" + Uri.encode(callback);
        final Intent browserIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    void modifyLinksWithBlankTarget(WebView webView) {                         // any link, anywhere with this target...
        String wrapped = ""
                + "try { var allLinks = document.getElementsByTagName('a');"
                + "  if (allLinks) {"
                + "      var i;"
                + "      for (i = 0; i < allLinks.length; i++) {"
                + "          var link = allLinks[i];"
                + "          var target = link.getAttribute('target');"
                + "          if (target && target == '_blank') {"
       // ...is rewritten so shouldOverrideUrlLoading can hand it to the browser
                + "              link.setAttribute('target', '_self');"
                + "              link.setAttribute('href', '" + EXTERNAL_SCHEME_PREFIX + "' + link.href);" 
                + "         }"
                + "   } "
                + "}"
                + "} catch (err) {"         
                + "  console.error('error => ' + err.message + ' [' + err.fileName + ':' + err.lineNumber + ']');"
                + "}";
        webView.loadUrl("javascript:" + wrapped);
    }
    
    /**
     * Prefix added by modifyLinksWithBlankTarget and removed in shouldOverrideUrlLoading; it must
     * match in both places.
     */
    private static final String EXTERNAL_SCHEME_PREFIX = "externaltarget:";



    void postPin(final String pin) {
        new Spinner<Void, RedeemResult>(getActivity(), getString (R.string.redeeming_x, pin)) {
            @Override
            protected RedeemResult run(Void... params) throws Exception {
            	// With no current account, an anonymous one keyed by the device UUID is created
            	// first, so the pin is redeemed against an account.
            	Account current = BrunoApi.getInstance().getCurrentAccount();
            	if (current == null) {
            		current = new Account();
            		current.deviceKey = Application.getUUID();
            		BrunoApi.getInstance().createAnonymous(current);
            	}
                return BrunoApi.getInstance().redeemAnyPin(pin, null);
            }
            @Override
            protected void onSuccess(RedeemResult result) {
                ArticleFragment.this.handleRedeemResult(pin, result);
            }
        }.execute();
    }
    
    /**
     * Only the first non-null part is handled, in this order: account pin, adjustment pin, then
     * discount. A result with none of them does nothing.
     */
    public void handleRedeemResult(final String pin, final RedeemResult result) {
        if (result.accountPin != null) {
            onSuccessAccountPin(pin, result);
        }
        else if (result.adjAccountPin != null) {
            onSuccessAdjustmentPin (result.adjAccountPin);
        }
        else if (result.discount != null) {
            onSuccessDiscountCode (result.discount);
        }
    }
    
    private void onSuccessAccountPin(String pin, RedeemResult result) {
    	AccountPin accountPin = result.accountPin;
        // keep the pin as entered for the message
        accountPin.pin = pin;
        String message = getString(R.string.success_pin_redeemed_x_y_z, accountPin.name, accountPin.pin, accountPin.dataToHuman);
        new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.success)).setIcon(0).setMessage(message)
        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }
    
    private void onSuccessAdjustmentPin (final AdjAccountPin adjAccountPin) {
        // Buys the adjustment pin's automatic edition by its UUID with the pin id, then downloads
        // the purchased item.
        new Spinner<String,OrderItem>(getActivity(), getString (R.string.store_use_auto_edition_uuid)) {
            @Override
            protected OrderItem run(String... params) throws Exception {
                OrderItem item = new OrderItem();
                item.editionUuid = adjAccountPin.autoEditionUuid;
                item.adjPinId = adjAccountPin.pinId;
                return BrunoApi.getInstance().purchase(item);
            }
            
            @Override
            protected void onSuccess(OrderItem result) {
                // The fragment may have left the screen during the purchase; then nothing is
                // downloaded or opened.
                if (getActivity() != null && getView() != null) {
                    Intent i = BookstoreActivity.newIntentAtLibrary (getActivity());
                    // CLEAR_TOP brings the library to the top both here and in the PendingIntent
                    // built from this intent.
                    i.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity (getActivity(), 0, i, 0);

                    // The PendingIntent opens the library and is handed to the download service,
                    // and the library is also opened straight away.
                    DownloadService.startDownload(getActivity(), result, contentIntent, null);
                    startActivity (i);
                }
            }
        }.execute();
    }

    private void onSuccessDiscountCode(final Discount discount) {
        // Several titles get a count message; one title gets a choice to open it, and that dialog
        // cannot be cancelled. In both cases the detail screens are told to refresh.
        if(discount.getTitleCount() > 1) {
            new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.discount_applied)).setIcon(0)
            .setMessage(getString(R.string.discount_applied_to_x_other_titles, Strings.humanize(discount.getTitleCount())))
            .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                   ActivityUtil.dismissNoException(dialog);
               }
            }).show();            
            BookDetailActivity.notifyRefreshTitles(getActivity());
        }
        else if (discount.getTitleCount() == 1) {
            new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.discount_applied)).setIcon(0)
            .setMessage(getString(R.string.discount_applied_to_x_go_there, discount.getSingleTitleName()))
            .setCancelable(false)
            .setNegativeButton(R.string.stay_here, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ActivityUtil.dismissNoException(dialog);
                }
            })
            .setPositiveButton(R.string.go_there, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    BookDetailActivity.startActivity(getActivity(), discount.getSingleTitle().title_uuid, null, null);
                }
            }).show();
            BookDetailActivity.notifyRefreshTitles(getActivity());
        }
        else {
            // a discount without titles is not expected
            ExceptionHandler.postTrace (new StackDump("Discount applied, but has no meta titles?!?"));
        }
    }

    void loginAndRedeem (final String pin) {
        new Spinner<Void, RedeemResult>(getActivity(), getString (R.string.redeeming_x, pin)) {
            @Override
            protected RedeemResult run(Void... params) throws Exception {
                return BrunoApi.getInstance().loginAndRedeem(pin);
            }
            @Override
            protected void onSuccess (RedeemResult result) {
                // a result comes back only for a redeemed pin
                if (result != null) {
                    handleRedeemResult (pin, result);
                }
                // no result means a plain login
                else {
                    // For a plain login the page gets the new account and user agent, and an
                    // ArticleListener host is told, but only while the activity is still running.
                    ActivityUtil.showMessage (getActivity(), getString (R.string.welcome_back), getString (R.string.tap_any_item));
                    if (getActivity() != null && !getActivity().isFinishing()) {
                    	jsPassAccount();
                        jsPassUserAgent();
                        if (getActivity() instanceof ArticleListener) {
                            ArticleListener articleListener = (ArticleListener)getActivity();
                            articleListener.onLoginAndRedeemSuccess();
                        }
                    }
                }
            }
        }.execute();        
    }

    /**
     * Host activities may implement this to hear about posted accounts and logins; the fragment
     * checks with instanceof before each call.
     */
    static public interface ArticleListener {
        void onAccountPosted(List<OrderItem> latestItems);
        void onLoginAndRedeemSuccess();
    }

    /**
     * After a load error since the last loadUrl, reselecting the tab reloads the start page;
     * otherwise it goes back one page when it can.
     */
    public void onTabReselected() {
        if (loadingErrorCount > 0 && mStartUrl != null) {
            loadUrl(mStartUrl);
        }
        else if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    public static final int REQUEST_LOGIN = 1;

}
