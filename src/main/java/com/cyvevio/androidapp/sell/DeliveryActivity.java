/*
 * Lets a signed-in user request a delivery pack for selling items. It shows instruction texts, a
 * free-text box for the items, one for remarks, and the user's registered name, address and phone.
 * Each onResume reloads the user data on a background thread, then updates the label and enables
 * submit only when both phone and address are present. Submitting passes two strings to
 * DeliveryConfirmActivity: post_text (items, a remarks heading and the remarks) and confirm_text,
 * which puts the displayed user data in front of it.
 */
package com.cyvevio.androidapp.sell;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevio.androidapp.EditAddressActivity;
import com.cyvevio.androidapp.R;
import com.cyvevio.androidapp.SignInActivity;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import org.json.JSONObject;

public class DeliveryActivity extends TPBaseActivity {
    private EditText mEditTextSellDeliveryBrandBox;
    private EditText mEditTextSellDeliveryRemarks;
    private TextView mTextSellDeliveryUserData;
    /**
     * These four are filled by setViewUserData from the server. They are empty until then and keep
     * their last values when a load fails.
     */
    private String mUserName = "";
    private String mZipCode = "";
    private String mAddress = "";
    private String mTel = "";
    /**
     * Enabled or disabled again after each user-data load.
     */
    private Button mBtnSellDeliverySubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if not signin redirect to SignIn
        if (!mTPPrefs.isLogIn()) {
            Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
            startActivity(intent);
            finish();
        }

        setContentView(R.layout._sell_activity_delivery);

        mActionBar.setTitle(mTPPrefs.getDictionarySellWord("ttl_sell_by_delivery"));

        // mark the sell start dialog as already visited
        mTPPrefs.setVisitedSellStartDialog(true);
        
        // Set Text
        TextView textSellDeliveryDescription = (TextView) findViewById(R.id.textView_SellDeliveryDescription);
        textSellDeliveryDescription.setText(mTPPrefs.getDictionarySellWord("msg_sell_delivery_main"));

        // Display UserData
        mTextSellDeliveryUserData = (TextView) findViewById(R.id.textView_SellDeliveryUserData);

        // Set the link
        TextView textSellDeliveryModifyLink = (TextView) findViewById(R.id.textView_SellDeliveryModifyLink);
        textSellDeliveryModifyLink.setText(mTPPrefs.getDictionaryWord("edit"));
        // Attach underline to text
        textSellDeliveryModifyLink.setPaintFlags(textSellDeliveryModifyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textSellDeliveryModifyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to EditAddressActivity
                Intent intent = new Intent(getApplicationContext(), EditAddressActivity.class);
                startActivity(intent);
            }
        });

        // Set Text
        TextView textSellDeliveryBrandBox = (TextView) findViewById(R.id.textView_SellDeliveryBrandBox);
        textSellDeliveryBrandBox.setText(mTPPrefs.getDictionarySellWord("wrd_sell_delivery_watches"));

        mEditTextSellDeliveryBrandBox = (EditText) findViewById(R.id.editText_SellDeliveryBrandBox);
        // Prefilled as editable text, unlike the remarks field below, which uses a hint. It
        // therefore becomes part of post_text unless the user edits it.
        mEditTextSellDeliveryBrandBox.setText(mTPPrefs.getDictionarySellWord("dsc_sell_delivery_watches_ph"));

        TextView textViewSellDeliveryRemarks = (TextView) findViewById(R.id.textView_SellDeliveryRemarks);
        textViewSellDeliveryRemarks.setText(mTPPrefs.getDictionarySellWord("wrd_sell_delivery_renraku"));

        mEditTextSellDeliveryRemarks = (EditText) findViewById(R.id.editText_SellDeliveryRemarks);
        mEditTextSellDeliveryRemarks.setHint(mTPPrefs.getDictionarySellWord("dsc_sell_delivery_renraku_ph"));

        mBtnSellDeliverySubmit = (Button) findViewById(R.id.button_SellDeliverySubmit);
        mBtnSellDeliverySubmit.setText(mTPPrefs.getDictionarySellWord("wrd_apply_delivery_pack"));
        mBtnSellDeliverySubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DeliveryConfirmActivity.class);
                // Example: items "Watch A" and remarks "none" give "Watch A\n\n<remarks
                // label>\nnone".
                String postText = mEditTextSellDeliveryBrandBox.getText() +
                        "\n\n" + mTPPrefs.getDictionarySellWord("wrd_sell_delivery_renraku") + "\n" +
                        mEditTextSellDeliveryRemarks.getText();
                // confirm_text is only displayed on the confirm screen; post_text is what gets
                // sent to the server there.
                intent.putExtra("confirm_text", mTextSellDeliveryUserData.getText() + "\n\n" + postText);
                intent.putExtra("post_text", postText);
                startActivity(intent);
            }
        });

        mFirebaseAnalytics.logEvent("sell_delivery", mBundle);

    }

    @Override
    protected void onResume() {
        super.onResume();

        setViewUserData();
    }

    /**
     * Does the request off the UI thread and stores the results in the m fields. It then updates
     * the label and the button through runOnUiThread.
     */
    private void setViewUserData() {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    TPDefaultHttpClient client = new TPDefaultHttpClient(getApplicationContext(), mCookieStore,
                            mTPPrefs);

                    client.setPostRequest("/api/get_user/");

                    JSONObject rootObject = client.execute(); // it's blocking here
                    client.shutdown();

                    String error = rootObject.getString("error");
                    if (error.equals("0")) {
                        L.d("user get start ");
                        JSONObject userObj = rootObject.getJSONObject("user");

                        // Last name, a space, first name, then the dictionary suffix, e.g. "A B"
                        // plus suffix. The address parts below are joined with no separator.
                        mUserName = userObj.getString("lastname_kanji") + " " + userObj.getString("firstname_kanji") + mTPPrefs.getDictionarySellWord("wrd_suffix_sama");
                        mZipCode = userObj.getString("zip");
                        mTel = userObj.getString("tel");
                        mAddress = userObj.getString("state") + userObj.getString("city") + userObj.getString("street");

                    } else if (error.equals("2")) {

                        L.d("not login");

                    } else {
                        // Fallback used when the response has no error_message key.
                        String eMsg = "No error message found.";

                        if (rootObject.has("error_message")) {
                            eMsg = rootObject.getString("error_message");
                        }

                        L.d(eMsg);

                    }

                } catch (Exception e) {
                    // Exceptions from the request or JSON parsing are logged here; the UI update
                    // below still runs.
                    L.d("error is" + e.getMessage());
                }


                // Runs whether or not the load succeeded, so the label and button always reflect
                // the current field values.
                runOnUiThread(new Runnable() {
                    public void run() {

                        mTextSellDeliveryUserData.setText(mTPPrefs.getDictionaryWord("name") + ":" + mUserName + "\n" +
                                mTPPrefs.getDictionaryWord("address") + ":" + mTPPrefs.getDictionaryWord("zip_number") + mZipCode + " " + mAddress + "\n" +
                                mTPPrefs.getDictionaryWord("tel") + ":" + mTel);
                        // Without a phone number and address the request cannot be sent, so the
                        // user is told and submit is disabled until both are there.
                        if (mTel.isEmpty() || mAddress.isEmpty()) {
                            TPUtil.showAlertDialog("", mTPPrefs.getDictionarySellWord("err_adress_and_tel_not_registerd"), DeliveryActivity.this);
                            mBtnSellDeliverySubmit.setEnabled(false);
                        } else {
                            mBtnSellDeliverySubmit.setEnabled(true);
                        }

                    }
                });

            }
        });

        thread.start();

    }
}
