/*
 * Starts a card checkout in one of two ways, chosen by whether the launch intent carries a plan
 * id. With a plan id, it builds a member-portal URL from the intent's plan, key, token and day
 * extras plus the current user's id. It hands that URL to an external browser and finishes at
 * once. Without a plan id, it loads a fixed checkout URL in this activity's WebView, whose client
 * ends the activity with RESULT_OK as soon as a loaded resource URL matches the success pattern.
 * Load progress drives the overlay and the pageLoaded flag that gates leaving the screen.
 */
package com.privemex.modelclub.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.SGActionBar;
import com.parse.ParseUser;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.ServerClock;

public class SecurionPayPaymentPage extends Activity implements View.OnClickListener {

    private WebView webView;
    private RelativeLayout progressLayout;
    /**
     * Starts true so the screen can be left before any load; progress under 50 sets it false and
     * progress above 99 sets it true.
     */
    private boolean pageLoaded = true;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        overridePendingTransition(0, 0);

        System.out.println("SecurionPayPaymentPage * * * * * * * * *");

        // url stays empty unless a branch below sets it, and an empty url closes the screen at the
        // end of onCreate.
        String url = "";
        SGActionBar actionBar = findViewById(R.id.toolbar);
        webView = findViewById(R.id.webView);
        progressLayout = findViewById(R.id.ProgressCircleLayout);

        if (actionBar != null) {
            actionBar.setContainerVisibility(View.VISIBLE);
            actionBar.setContainerEnabled(true);
            actionBar.setLeftIconRes(R.drawable.left_icon);
            actionBar.setLeftIconTint(R.color.cbCompat);
            actionBar.setTitleContainerVisibility(View.VISIBLE);
            actionBar.setTitleRes(R.string.securion_pay_payment_view_title);
            actionBar.setTitleColor(ContextCompat.getColor(this, R.color.cbCompat));
            actionBar.setTitleTypeface(AppSettings.getInstance().getRobotoClassicFont());
            actionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.sidemenu_colorComat));
            actionBar.setOnClickListener(this);
        }

        try {
            if (getIntent() != null) {
                if (getIntent().hasExtra("response_plan_id")) {
                    System.out.println("WE HAVE A PLAN ID - SUBSCRIPTION");
                    System.out.println("planID: " + getIntent().getStringExtra("response_plan_id"));

                    // A missing extra comes back as null and is appended as the text "null".
                    url = "https://www.member-portal.example/securion-for-andorid?";
                    url += "productId=" + getIntent().getStringExtra("response_plan_id") + "&";
                    url += "publicKey=" + getIntent().getStringExtra("response_extra_publickey") + "&";
                    url += "checkoutRequest=" + getIntent().getStringExtra("response_extra_token") + "&";
                    url += "name=HelperApp&";
                    url += "userId=" + ParseUser.getCurrentUser().getObjectId() + "&";
                    url += "description=" + getIntent().getStringExtra("response_day_id") + "&";
                    url += "mobile=true";

                    // This path finishes the activity right away without setting a result, so the
                    // caller gets RESULT_CANCELED.
                    openInBrowser(url);
                } else {
                    System.out.println("WE DO NOT HAVE A PLAN ID - TRAVEL");
                    // The same fixed URL is stored in url, so the emptiness check below passes,
                    // and is loaded in the WebView.
                    url = "https://securionpay.com/checkout/?key=pk_test_PLACEHOLDER&checkoutRequest=OTFkZDYyYWFmMjZlYWNkYzAzY2EzMWU3ZWQ1YmY2ZGRmOGRhNTM0MDY1MjhkN2RjNThlZjhlM2VjZDJmMjQ2MXx7ImNoYXJnZSI6eyJhbW91bnQiOjQwMCwiY3VycmVuY3kiOiJUUlkifSwidGhyZWVEU2VjdXJlIjp7ImVuYWJsZSI6dHJ1ZX19&name=SampleApp&description=TravelPlan&locale=en-GB&mobile=true";
                    loadCheckoutPage("https://securionpay.com/checkout/?key=pk_test_PLACEHOLDER&checkoutRequest=OTFkZDYyYWFmMjZlYWNkYzAzY2EzMWU3ZWQ1YmY2ZGRmOGRhNTM0MDY1MjhkN2RjNThlZjhlM2VjZDJmMjQ2MXx7ImNoYXJnZSI6eyJhbW91bnQiOjQwMCwiY3VycmVuY3kiOiJUUlkifSwidGhyZWVEU2VjdXJlIjp7ImVuYWJsZSI6dHJ1ZX19&name=SampleApp&description=TravelPlan&locale=en-GB&mobile=true");
                }
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

        // If the intent is null, or an exception is thrown before url is set, the screen closes
        // with no result.
        if (url == null || url.isEmpty()) finish();

    }

    private void openInBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
        finish();
    }

    private void loadCheckoutPage(String url) {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 9_3 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13E233 Safari/601.1");
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                System.out.println("onPageStarted: " + url);
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onLoadResource(WebView view, String url) {
                try {
                    DebugLog.error("URL::" + url);
                    // A request to the checkout success endpoint means the payment went through
                    if (url.replace(".", "").matches(".*checkoutsubmitsuccess.*")) {
                        // Only dots are removed before matching, so a URL containing
                        // checkout.submit.success matches, while one with slashes between those
                        // words does not; the result carries no data intent.
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
                super.onLoadResource(view, url);
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                DebugLog.error("__16__");
                // The default handling lets the WebView load the request itself, so navigations
                // stay inside this activity; this overload only exists on API 21 and later.
                return super.shouldOverrideUrlLoading(view, request);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                DebugLog.info("Percent: " + newProgress);

                // Progress from 50 to 99 leaves the overlay and flag as they were.
                if (newProgress > 99) {
                    progressLayout.setVisibility(View.GONE);
                    pageLoaded = true;
                }
                if (newProgress < 50) {
                    progressLayout.setVisibility(View.VISIBLE);
                    pageLoaded = false;
                }
            }
        });

        // The overlay starts hidden and is shown only once a load reports progress under 50.
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home closes the screen only when no load is under way; the event is consumed either way.
        if (item.getItemId() == android.R.id.home && pageLoaded)
            finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ServerClock.getInstance().requestRefresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (pageLoaded)
            finish();
    }

    @Override
    public void onClick(View v) {
        // Only a click on the action bar container closes the screen.
        if (v.getId() == R.id.SGActionBar_Container) finish();
    }
}
