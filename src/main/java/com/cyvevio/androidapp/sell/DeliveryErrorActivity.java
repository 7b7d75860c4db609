/*
 * Shows a static screen whose action bar title is the sell dictionary entry ttl_sell_by_delivery
 * and whose description view gets a fixed text.
 */
package com.cyvevio.androidapp.sell;

import android.os.Bundle;
import android.widget.TextView;

import com.cyvevio.androidapp.R;
import com.cyvevio.util.TPBaseActivity;

public class DeliveryErrorActivity extends TPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._sell_activity_delivery_error);
        mActionBar.setTitle(mTPPrefs.getDictionarySellWord("ttl_sell_by_delivery"));
        TextView descriptionTextView = (TextView) findViewById(R.id.textView_SellDeliveryErrorDescription);
        // Unlike the title, this text is a literal, so it does not change with the user's
        // language.
        descriptionTextView.setText("住所、氏名を入力してください。\n\n\n説明文が入ります。説明文が入ります。\n説明文が入ります。説明文が入ります。\n説明文が入ります。説明文が入ります。辞書キー不足");
    }
}
