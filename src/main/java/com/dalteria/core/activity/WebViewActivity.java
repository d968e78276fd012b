/*
 * Shows a web page whose address and action-bar title come from the WEBVIEW_URL and WEBVIEW_TITLE
 * extras. When online, it loads the page with JavaScript enabled and shows a spinner dialog that
 * MyWebViewClient dismisses when a page finishes. When offline, it only shows a toast, and webView
 * and the dialog are never created. MyWebViewClient keeps ordinary links inside the WebView and
 * hands mailto links to an email app.
 */
package com.dalteria.core.activity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteria.R;
import com.dalteria.core.utils.BaseActivity;
import com.dalteria.core.utils.NetworkUtil;

public class WebViewActivity extends BaseActivity {
    // Group data extras
    private String url;
    private String title;
    private WebView webView;

    protected ProgressDialog progressDialog;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        getDataFromExtras();
        actionbarCustomization();

        if (NetworkUtil.isOnline()) {
            // Get reference to the WebView in the layout
            webView = findViewById(R.id.genericWebView);
            webView.loadUrl(url);
            createProgressDialog();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new MyWebViewClient());
        } else {
            Toast.makeText(WebViewActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }


    // Function to get Data send between Activities
    private void getDataFromExtras() {

        Bundle extras = getIntent().getExtras();
        // Both values are read without checks; a missing key leaves the field null.
        url = extras.getString("WEBVIEW_URL");
        title = extras.getString("WEBVIEW_TITLE");
    }

    // Custom actionbar
    private void actionbarCustomization() {
        //Set view
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);

        TextView titleActionBar = mCustomView.findViewById(R.id.title_text);
        // The title comes from getDataFromExtras, so that must run first.
        titleActionBar.setText(title);

        ImageView back = mCustomView.findViewById(R.id.drawer);
        back.setImageResource(R.mipmap.back_icon);

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(mCustomView);

        //to make back button clickable
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                //to set animation when opening and closing activity.
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Adds the reverse slide animation when leaving.
        super.onBackPressed();
        finish();
        //to set animation when opening and closing activity.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A mailto link opens an email app addressed to its recipient and reloads the current
            // page; returning true stops the WebView from loading it.
            if (url.startsWith("mailto:")) {
                MailTo mt = MailTo.parse(url);
                Intent i = newEmailIntent(WebViewActivity.this, mt.getTo());
                startActivity(i);
                view.reload();
                return true;
            } else {
                // Any other link loads inside this WebView, and returning true tells the WebView
                // the app has handled it.
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * Runs for each finished page; any exception from dismiss is ignored.
         */
        public void onPageFinished(WebView view, String url) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                //do nothing
            }

        }
    }

    public static Intent newEmailIntent(Context context, String address) {
        // For the address "a@b", this builds a SENDTO intent with the URI mailto:a@b.
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", address, null));
    }

    /**
     * Method creates the progress dialog
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        // An empty message leaves just the spinner on screen.
        progressDialog.setMessage("");
        progressDialog.show();
    }
}
