/*
 * Hosts a web page in a WebView: the fragment reads its URL, layout mode, optional host channel
 * and a one-shot redirect URL from its arguments, then loads the page with JavaScript and DOM
 * storage on. Links are routed through one handler, which marks a booking done when the page
 * reaches an order-received checkout URL and turns the app's own scheme URLs into screen changes
 * on the channel detail activity. The nested bridge class lets page scripts log analytics, show
 * toasts, images and the cart icon, and open a login dialog. The booking flag makes
 * back-navigation leave the page instead of stepping back into checkout, and destroying the
 * fragment clears every WebView cookie.
 */
package com.dalteria.core.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dalteria.MainActivity;
import com.dalteria.R;
import com.dalteria.core.activity.channel.ChannelDetailActivity;
import com.dalteria.core.configuration.BundleConstant;
import com.dalteria.core.configuration.Constant;
import com.dalteria.core.dialog.LoginDialog;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.utils.AnalyticsUtils;
import com.dalteria.core.utils.NetworkUtil;
import com.dalteria.core.utils.SharedPreferenceUtil;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment {

    /**
     * Shown when the page load starts; dismissed by the first page-finished callback.
     */
    private ProgressDialog progressDialog;
    private WebView webView;
    private String url;
    /**
     * Set once a checkout order-received URL is seen and never cleared here; from then on
     * canGoBack reports false.
     */
    private boolean isBooked = false;
    /**
     * Set only when the host is ChannelDetailActivity; when null, booking detection and
     * channel-tagged analytics are skipped.
     */
    private Channel channel;
    private boolean isMatchParent = false;
    /**
     * One-shot URL loaded after the first page finishes; empty means none.
     */
    private String redirectUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The channel is read only for a channel detail host, so the same arguments in another
            // activity give a null channel.
            if (getActivity() instanceof ChannelDetailActivity && bundle.containsKey(BundleConstant.CHANNEL_OBJ)) {
                channel = (Channel) bundle.getSerializable(BundleConstant.CHANNEL_OBJ);
            }
            url = bundle.getString(BundleConstant.WEB_VIEW_URL);
            isMatchParent = bundle.getBoolean(BundleConstant.MATCH_PARENT);
            redirectUrl = bundle.getString(BundleConstant.REDIRECT_URL, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root the layout's own params are not applied, which is why onViewCreated
        // sets the WebView's params itself.
        return inflater.inflate(R.layout.web_view_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When offline only a toast is shown; webView stays null and no page loads.
        if (NetworkUtil.isOnline()) {
            webView = view.findViewById(R.id.web_view);
            // Match-parent fills the container; otherwise the height follows the page content.
            if (isMatchParent) {
                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            // Needed for onCreateWindow below to be called for pages that open a new window.
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setNeedInitialFocus(false);
            // Registered before loadUrl so scripts on the first page can already reach the bridge.
            webView.addJavascriptInterface(new AnalyticsWebInterface(getActivity(), getContext(), channel, webView, getFragmentManager()), AnalyticsWebInterface.TAG);
            webView.loadUrl(url);

            // Cancelable, so the user can dismiss it before the page finishes.
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.loading), true, true);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    WebView newWebView = new WebView(getContext());
                    // The new window's page opens in this view, where it is seen.
                    newWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            webView.loadUrl(url);
                            return true;
                        }
                    });
                    // The throwaway WebView is handed back through the transport message so
                    // WebView can finish opening the window.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }

            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    super.doUpdateVisitedHistory(view, url, isReload);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(view, url);
                }

                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUrl(view, request.getUrl().toString());
                }

                private boolean handleUrl(WebView view, String url) {
                    // Only a URL starting with the base URL plus the order-received path logs the
                    // two booking events; an order-received path on any other host just sets the
                    // flag.
                    if (channel != null && url.toLowerCase().contains(getString(R.string.base_url) + "/checkout/order-received")) {
                        isBooked = true;
                        AnalyticsUtils.logAnalyticsEvent(getContext(), "booking", "", "bookingCompleted");
                        // For channel id 12 named Spa this logs "bookingCompleted: (Id:12)Spa".
                        AnalyticsUtils.logAnalyticsEvent(getContext(), "booking", "", String.format("bookingCompleted: (Id:%d)%s", channel.getId(), channel.getName()));
                    } else if (channel != null && url.toLowerCase().contains("/checkout/order-received")) {
                        isBooked = true;
                    }

                    // Each app-scheme branch also needs the fragment attached and a channel detail
                    // host; otherwise the URL falls through to the final branch.
                    if (url.toLowerCase().startsWith("dalteria://back_to_channel") && isAdded() && getActivity() instanceof ChannelDetailActivity) {
                        // Pops this fragment off the back stack, if there is an entry, before
                        // restoring the channel profile views.
                        if (getFragmentManager().getBackStackEntryCount() > 0) {
                            getFragmentManager().popBackStack();
                        }
                        getActivity().findViewById(R.id.channelProfileCoverLayout).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.container_info_channel).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.container_for_store).setVisibility(View.GONE);
                        ChannelDetailActivity.mainScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        ((ChannelDetailActivity) getActivity()).setActionBarTitle(getString(R.string.channel_profile), true);
                        ((ChannelDetailActivity) getActivity()).showCartIcon(null, false, 0, null);
                    } else if (url.toLowerCase().startsWith("dalteria://goto_my_bookings") && isAdded() && getActivity() instanceof ChannelDetailActivity) {
                        if (getFragmentManager().getBackStackEntryCount() > 0) {
                            getFragmentManager().popBackStack();
                        }
                        // CLEAR_TOP brings an existing MainActivity forward, and the extra asks it
                        // to open the bookings screen.
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(BundleConstant.GO_TO_MY_BOOKINGS_FRAGMENT, "my_bookings");
                        startActivity(intent);
                        getActivity().finish();
                    } else if (url.toLowerCase().startsWith("dalteria://goto_main_feed") && isAdded() && getActivity() instanceof ChannelDetailActivity) {
                        if (getFragmentManager().getBackStackEntryCount() > 0) {
                            getFragmentManager().popBackStack();
                        }
                        getActivity().findViewById(R.id.channelProfileCoverLayout).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.container_info_channel).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.container_for_store).setVisibility(View.GONE);
                        ChannelDetailActivity.mainScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        ((ChannelDetailActivity) getActivity()).showCartIcon(null, false, 0, null);
                        ((ChannelDetailActivity) getActivity()).setActionBarTitle(getString(R.string.channel_profile), true);
                        // Unlike the bookings branch, no extra is added, so MainActivity opens its
                        // default screen.
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        // Every other URL is loaded by hand and the method always returns true, so
                        // WebView never navigates on its own.
                        webView.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Dismiss can throw once the dialog's window is gone; that is ignored so the
                    // callback goes on.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        // ignored
                    }
                    if (channel != null && url.toLowerCase().contains("/checkout/order-received")) {
                        isBooked = true;
                    }
                    if (!redirectUrl.isEmpty()) {
                        final String finalRedirectUrl = redirectUrl;
                        // Cleared before posting so the redirected page's own finish callback does
                        // not schedule it again.
                        redirectUrl = "";
                        // Runs half a second after the first page finishes, on the thread that
                        // created the Handler.
                        new Handler().postDelayed(() -> webView.loadUrl(finalRedirectUrl), 500);
                    }
                }
            });
            // Back on key-down steps back in the page while allowed, else hands back to the
            // activity; every non-down event is consumed, and other keys on key-down are not.
            webView.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (canGoBack()) {
                            goBack();
                        } else {
                            getActivity().onBackPressed();
                        }
                        return true;
                    }
                } else {
                    return true;
                }
                return false;
            });
        } else {
            Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (getActivity() instanceof MainActivity) {
                if (bundle.containsKey(BundleConstant.WEB_VIEW_TITLE)) {
                    ((MainActivity) getActivity()).setActionBarTitle(bundle.getString(BundleConstant.WEB_VIEW_TITLE), false, false, null, false);
                }
            } else if (getActivity() instanceof ChannelDetailActivity) {
                if (bundle.containsKey(BundleConstant.WEB_VIEW_TITLE)) {
                    ((ChannelDetailActivity) getActivity()).setActionBarTitle(bundle.getString(BundleConstant.WEB_VIEW_TITLE), false);
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Restores the channel profile title when the page leaves the screen in a channel detail
        // host.
        super.onStop();
        if (getActivity() instanceof ChannelDetailActivity) {
            ((ChannelDetailActivity) getActivity()).setActionBarTitle(getString(R.string.channel_profile), true);
        }
    }

    /**
     * Once a booking is seen this stays false, so back leaves the page instead of returning into
     * checkout.
     */
    public boolean canGoBack() {
        return !isBooked && webView.canGoBack();
    }

    /**
     * Steps back, then if the current URL is on the shop base URL and carries an _mba query,
     * rebuilds it with a fresh token.
     */
    public void goBack() {
        webView.goBack();
        if (webView.getUrl().startsWith(getString(R.string.base_url_shop)) && webView.getUrl().contains("?_mba")) {
            String urlAddition = String.format("at=%s", SharedPreferenceUtil.GetUserAccessToken());
            // The string "at=" plus the access token is Base64 encoded without line breaks, then
            // URL-encoded so it fits in a query value.
            urlAddition = Uri.encode(Base64.encodeToString(urlAddition.getBytes(), Base64.NO_WRAP));
            // Everything after the first "?" is dropped: a URL P?_mba=old&x=1 becomes P?_mba=
            // followed by the new value.
            String newUrl = String.format("%s?_mba=%s", webView.getUrl().split("\\?")[0], urlAddition);

            // History is cleared so back does not return to the page that held the old query.
            webView.clearHistory();
            webView.loadUrl(newUrl);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // API 22 and up use the async remove plus flush; older versions go through
        // CookieSyncManager around the removal.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Exposed to page scripts under the TAG name; only methods marked JavascriptInterface can be
     * called from the page.
     */
    public static class AnalyticsWebInterface {
        public static final String TAG = "AnalyticsWebInterface";
        private Context context;
        private Channel channel;
        private FragmentManager fragmentManager;
        private Activity activity;
        private WebView webview;

        /**
         * Keeps the activity, context, channel and WebView given at registration, so a channel or
         * host change later is not seen.
         */
        public AnalyticsWebInterface(Activity activity, Context context, Channel channel, WebView webView, FragmentManager fragmentManager) {
            this.webview = webView;
            this.activity = activity;
            this.context = context;
            this.channel = channel;
            this.fragmentManager = fragmentManager;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void logEvent(String eventName, String params) {
            // A missing or unparseable params string yields an empty Bundle, so nothing is logged.
            final Bundle bundle = bundleFromJson(params);
            if (bundle.containsKey("label")) {
                if (channel != null) {
                    AnalyticsUtils.logAnalyticsEvent(context, eventName, "", String.valueOf(bundle.getString("label")));
                    // The label is logged twice with a channel: plainly, then tagged, as in
                    // "addToCart: (Id:7)Shop" for channel 7 named Shop.
                    AnalyticsUtils.logAnalyticsEvent(context, eventName, "", String.format("%s: (Id:%d)%s", String.valueOf(bundle.getString("label")), channel.getId(), channel.getName()));
                } else {
                    AnalyticsUtils.logAnalyticsEvent(context, eventName, "", String.valueOf(bundle.getString("label")));
                }
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void digitalMenuImgClicked(String url) {
            // The dialog appears before the image is fetched; if the fetch or decode fails the
            // dialog stays open with no image, closable by its close button.
            Dialog alert = new Dialog(context, R.style.ImageDialogTheme);
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.setContentView(R.layout.alert_image);
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
            alert.show();

            ImageView image = alert.findViewById(R.id.image);
            try {
                URL imgUrl = new URL(url);
                // Downloads and decodes the image in this same call, so the script's call returns
                // only after that finishes.
                Bitmap bmp = BitmapFactory.decodeStream(imgUrl.openConnection().getInputStream());
                image.setImageBitmap(bmp);
            } catch (Exception e) {
                // nothing to do
            }

            ImageView close = alert.findViewById(R.id.close);
            close.setOnClickListener(view -> alert.dismiss());
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showToast(String message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showCartIcon(boolean showIcon, int cartCount, String eidAid) {
            // Forwards to the channel detail activity together with the WebView; in any other host
            // the call does nothing.
            if (activity instanceof ChannelDetailActivity) {
                ((ChannelDetailActivity) activity).showCartIcon(webview, showIcon, cartCount, eidAid);
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void goToLogin() {
            LoginDialog loginDialog = new LoginDialog();
            loginDialog.setOnDismissListener(dialog -> {
                // Runs whenever the dialog closes; the page is reloaded only if the user is no
                // longer a guest and the page is on the shop base URL.
                boolean isUserLogin = !SharedPreferenceUtil.isGuestUser();
                if (isUserLogin && webview.getUrl().startsWith(context.getString(R.string.base_url_shop))) {
                    String urlAddition = String.format("at=%s", SharedPreferenceUtil.GetUserAccessToken());
                    urlAddition = Uri.encode(Base64.encodeToString(urlAddition.getBytes(), Base64.NO_WRAP));
                    // Same token query as goBack: the current URL's query is replaced with _mba
                    // set to the encoded "at=" token.
                    String newUrl = String.format("%s?_mba=%s", webview.getUrl().split("\\?")[0], urlAddition);

                    // Clears the cache and steps back before loading the rebuilt URL, so the
                    // token-bearing page is fetched anew.
                    webview.clearCache(true);
                    webview.goBack();
                    webview.loadUrl(newUrl);
                }
            });
            // The activity must be a FragmentActivity, as the dialog is shown through its support
            // fragment manager.
            loginDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), Constant.LOGIN_DIALOG_TAG);
        }

        /**
         * Turns a flat JSON object into a Bundle, keeping only string, int and double values.
         */
        private Bundle bundleFromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return new Bundle();
            }

            final Bundle ret = new Bundle();
            try {
                JSONObject obj = new JSONObject(json);

                for (final Iterator<String> keysIter = obj.keys(); keysIter.hasNext(); ) {
                    final String key = keysIter.next();
                    final Object val = obj.get(key);

                    if (val instanceof String) {
                        ret.putString(key, (String) val);
                    } else if (val instanceof Integer) {
                        ret.putInt(key, (Integer) val);
                    } else if (val instanceof Double) {
                        ret.putDouble(key, (Double) val);
                    } else {
                        // Booleans, nested objects and arrays are logged and skipped, and the
                        // other keys are still copied.
                        Log.w(TAG, "Value for key " + key + " not one of [String, Integer, Double]");
                    }
                }
            } catch (final JSONException e) {
                Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e);
                // On a parse error no partial result is kept and an empty Bundle is returned.
                return new Bundle();
            }

            return ret;
        }
    }
}
