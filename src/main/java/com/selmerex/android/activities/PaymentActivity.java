/*
 * Shows a payment page inside the app: a URL is cut out of the paymentUrl extra and loaded in a
 * WebView with JavaScript and images on.
 */
package com.selmerex.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selmerex.android.R;

public class PaymentActivity extends AppCompatActivity {

    WebView wbvPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        wbvPayment = (WebView) findViewById(R.id.wbvPayment);
        loadPaymentLink();
    }

    private void loadPaymentLink(){
        try {
            // The payment URL is the part of the extra that follows "link"
            String strPaymentUrl = getIntent().getStringExtra("paymentUrl");
            // Only the text up to any second occurrence of link is kept; with no extra or no link
            // in it, the exception is swallowed and the page stays blank.
            strPaymentUrl = strPaymentUrl.split("link")[1].trim();
            wbvPayment.getSettings().setLoadsImagesAutomatically(true);
            wbvPayment.getSettings().setJavaScriptEnabled(true);
            wbvPayment.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            wbvPayment.setWebViewClient(new WebViewClient());
            wbvPayment.loadUrl(strPaymentUrl);
        } catch (Exception e) {
        }
    }
}
