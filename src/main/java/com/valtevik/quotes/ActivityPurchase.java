/*
 * A screen whose only content is one button that starts the purchase of the "remove_ads" product
 * through the billing library. The activity is its own billing handler, so a finished purchase
 * sets the shared Constants.isPurchased flag and closes the screen, while a billing error shows a
 * long toast and leaves the screen open for another tap.
 */
package com.valtevik.quotes;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.LocaleHelper;

public class ActivityPurchase extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private static final String PRODUCT_ID = "remove_ads";
    private BillingProcessor billingProcessor;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is swapped before the activity builds anything, so the title and button
        // strings set in onCreate already come out in the language LocaleHelper picked.
        super.attachBaseContext(LocaleHelper.onAttach(base, this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.purchase);
        billingProcessor = new BillingProcessor(this, null, this);
        Button btnPurchase = new Button(this);
        btnPurchase.setText(R.string.remove_ads);
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingProcessor.purchase(ActivityPurchase.this, PRODUCT_ID);
            }
        });
        setContentView(btnPurchase);
    }

    @Override
    public void onProductPurchased(String productId) {
        Constants.isPurchased = true;
        finish();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
    }
}
