/*
 * Final screen of the delivery-pack request. It shows the server's message, passed in as the
 * disp_message extra, and logs a completion analytics event.
 */
package com.cyvevio.androidapp.sell;

import android.os.Bundle;
import android.widget.TextView;

import com.cyvevio.androidapp.R;
import com.cyvevio.util.TPBaseActivity;

public class DeliveryCompleteActivity extends TPBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout._sell_activity_delivery_complete);

        mActionBar.setTitle(mTPPrefs.getDictionarySellWord("ttl_sell_by_delivery"));

        TextView textSellDeliveryCompleteDescription = (TextView) findViewById(R.id.textView_SellDeliveryCompleteDescription);
        // SendGetPack fills this extra only when the server answered with error "0".
        textSellDeliveryCompleteDescription.setText(getIntent().getStringExtra("disp_message"));

        mFirebaseAnalytics.logEvent("sell_delivery_done", mBundle);

    }
}
