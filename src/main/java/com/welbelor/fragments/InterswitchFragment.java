/*
 * Shows a payment page for one edition in a dialog WebView and passes the page's payment response
 * back to the hosting BookDetailActivity. The page URL is built from api_url plus the edition UUID
 * and access key taken from the arguments. Because the fragment is retained, onDestroyView saves
 * the WebView state into mWebState and initView restores it when the view is rebuilt. The page
 * talks to the app through the NativeAndroid JavaScript bridge, and onPaymentResponse accepts
 * calls only while the last recorded page URL shares api_url's origin.
 */
package com.welbelor.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pf.bruno.R;
import com.pf.inktera.activities.store.BookDetailActivity;
import com.welbelor.core.Application;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.util.ActivityUtil;

@NoLoginRequired
public class InterswitchFragment extends DialogFragment {

    public static final boolean DEBUG = false;
    public static final String TAG = Application.TAG("InterswitchFragment");
    String mEditionUuid, mAccessKey;
    WebViewClient mWebClient;
    Bundle mWebState;
    /**
     * Both URLs are volatile because the bridge method reads them on a WebView bridge thread, not
     * on the UI thread that writes them.
     */
    private volatile String mApiUrl;
    private volatile String mPageUrl;

    /**
     * Both values go into the argument bundle so that onCreate can read them back whenever the
     * fragment is created.
     */
    public static InterswitchFragment newInstance(String editionUuid, String accessKey) {
        InterswitchFragment frag = new InterswitchFragment();
        Bundle args = new Bundle();
        args.putString("mEditionUuid", editionUuid);
        args.putString("mAccessKey", accessKey);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEditionUuid = getArguments().getString("mEditionUuid");
        mAccessKey = getArguments().getString("mAccessKey");

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.interswitch, container, false);

        initView(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is torn down on a configuration change.
            getDialog().setDismissMessage(null);
        }
        WebView webView = getView() == null ? null : (WebView) getView().findViewById(R.id.interswitch_webview);
        if (webView != null) {
            // The state is kept in a field, so it lasts only as long as this retained instance.
            mWebState = new Bundle();
            webView.saveState(mWebState);
        }
        super.onDestroyView();
    }

    private void initView(View view) {
        WebView webView = (WebView) view.findViewById(R.id.interswitch_webview);
        mApiUrl = getString(R.string.api_url);
        String url = mApiUrl + "/paydirect?edition_uuid=" + mEditionUuid + "&access_key=" + mAccessKey;

        // A saved state with no history restores nothing, so the page is loaded afresh then.
        if (mWebState == null || webView.restoreState(mWebState) == null) {
            webView.loadUrl(url);
        }
        webView.addJavascriptInterface(this, "NativeAndroid");
        ActivityUtil.initWebViewFullBrowser(webView);
        mWebClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself.
                return false;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Records the page once it is shown, not when it only begins loading, so bridge
                // calls can be checked against where the page came from.
                mPageUrl = url;
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        };
        webView.setWebViewClient(mWebClient);
    }

    @JavascriptInterface
    public void onPaymentResponse(final String response) {
        // Payment responses are forwarded only while the current page has the same scheme, host
        // and port as api_url; the bridge thread hands them to the UI thread.
        if (!isApiOrigin(mPageUrl)) {
            return;
        }
        // The cast requires the fragment to be shown from a BookDetailActivity.
        final BookDetailActivity activity = (BookDetailActivity) getActivity();
        ActivityUtil.runOnUiThreadSafely(activity, new Runnable() {
            @Override
            public void run() {
                activity.onInterswitchResponse(response);
            }
        });
    }

    private boolean isApiOrigin(String url) {
        if (url == null || mApiUrl == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri api = Uri.parse(mApiUrl);
        return api.getScheme() != null && api.getScheme().equalsIgnoreCase(page.getScheme())
                && api.getHost() != null && api.getHost().equalsIgnoreCase(page.getHost())
                && api.getPort() == page.getPort();
    }
}
