/*
 * Shows the text prepared by DeliveryActivity and, on confirmation, sends post_text to the server
 * in SendGetPack while a spinner covers the screen. On success it opens DeliveryCompleteActivity
 * with the server's message and finishes itself. On failure it shows a toast and hides the
 * spinner, so the user can retry or cancel. Cancel simply finishes this screen.
 */
package com.cyvevio.androidapp.sell;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevio.androidapp.R;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;

import org.json.JSONObject;

public class DeliveryConfirmActivity extends TPBaseActivity {
    private String mConfirmText= "";
    private String mPostText= "";
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout._sell_activity_delivery_confirm);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot dismiss the spinner while the request runs.
        mProgressDialog.setCancelable(false);

        mActionBar.setTitle(mTPPrefs.getDictionarySellWord("ttl_sell_by_delivery"));

        mConfirmText = getIntent().getStringExtra("confirm_text");
        mPostText = getIntent().getStringExtra("post_text");

        TextView textSellDeliveryConfirm = (TextView) findViewById(R.id.textView_SellDeliveryConfirm);
        textSellDeliveryConfirm.setText(mConfirmText);

        Button btnSellDeliveryConfirmSubmit = (Button) findViewById(R.id.button_SellDeliveryConfirmSubmit);
        btnSellDeliveryConfirmSubmit.setText(mTPPrefs.getDictionarySellWord("wrd_apply_delivery_pack"));
        btnSellDeliveryConfirmSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.show();
                SendGetPack sendGetPack = new SendGetPack();
                // Each tap starts a new task; the spinner blocks further taps until onPostExecute.
                sendGetPack.execute(mPostText);
            }
        });

        Button btnSellDeliveryConfirmCancel = (Button) findViewById(R.id.button_SellDeliveryConfirmCancel);
        btnSellDeliveryConfirmCancel.setText(mTPPrefs.getDictionarySellWord("wrd_cancel"));
        btnSellDeliveryConfirmCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mFirebaseAnalytics.logEvent("sell_delivery_confirm", mBundle);

    }

    /**
     * Builds the completion intent in the background and records any failure in toastErrorMessage.
     * onPostExecute checks that field to choose between opening the next screen and showing a
     * toast.
     */
    public class SendGetPack extends AsyncTask<String, Void, Intent> {

        /**
         * Stays empty on success; any non-empty value means failure.
         */
        String toastErrorMessage = "";

        /**
         * Override this method to perform a computation on a background thread.
         *
         * @param params The parameters of the task.
         */
        @Override
        protected Intent doInBackground(String... params) {
            Intent intent = new Intent(getApplicationContext(), DeliveryCompleteActivity.class);
            TPDefaultHttpClient client = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);

            client.setPostRequest("/api/get_pack/");

            client.addRequestParameter("watches", params[0]);

            JSONObject rootObject = client.execute();
            client.shutdown();

            try {
                // Any code other than "0" is a failure whose error_message becomes the toast. On
                // "0" the same key carries the success text for the completion screen.
                if (!rootObject.getString("error").equals("0")) {
                    toastErrorMessage  = rootObject.getString("error_message");
                } else {
                    intent.putExtra("disp_message", rootObject.getString("error_message"));
                }
            } catch (Exception e) {
                // Parsing problems or a missing key still produce a failure toast.
                toastErrorMessage = "Error";
            }

            return intent;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p/>
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param intent The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Intent intent) {
            L.d("SendGetPack");
            if (toastErrorMessage.equals("")) {
                startActivity(intent);
                // Dismissed because this screen finishes right after.
                mProgressDialog.dismiss();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), toastErrorMessage, Toast.LENGTH_LONG).show();
                // hide keeps the dialog object so the next tap can show it again.
                mProgressDialog.hide();
            }
        }
    }

}
