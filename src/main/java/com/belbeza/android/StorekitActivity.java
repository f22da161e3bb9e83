/*
 * Hosts one purchase flow: onCreate starts a subscribe or purchase on the shared Storekit.manager
 * from the intent extras, and onActivityResult hands the result back to the manager, then closes
 * the activity.
 */
package com.belbeza.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StorekitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("isSubscription", false))
            Storekit.manager.subscribe(this, getIntent().getStringExtra("productId"));
        else
            Storekit.manager.purchase(this, getIntent().getStringExtra("productId"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Storekit.manager.handleActivityResult(requestCode, resultCode, data);
        finish();
    }
}
