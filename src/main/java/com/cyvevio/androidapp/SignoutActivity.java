/*
 * Shows a sign-out screen whose texts come from the dictionary and the server, and signs out when
 * its button is pressed. onCreate labels the action bar and button, starts GetStringTask to fetch
 * the confirmation and success messages, and then takes the Facebook LoginManager. attemptSignOut
 * clears the inherited preferences and cookie store, logs out of Facebook, opens
 * ListWatchesActivity, shows the success message in a toast and finishes this activity.
 */
package com.cyvevio.androidapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SignoutActivity extends TPBaseActivity {
    LoginManager fbLoginManager;
    /**
     * Filled by GetStringTask; it is still null if the button is pressed before the reply arrives.
     */
    String mMsgLogoutSuccess ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signout);

        mActionBar.setTitle(mTPPrefs.getDictionaryWord("logout"));



        Button signOutButton = (Button) findViewById(R.id.sign_out_button);
        signOutButton.setText(mTPPrefs.getDictionaryWord("logout"));
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignOut();
            }
        });


        GetStringTask stringTask = new GetStringTask();
        stringTask.execute();
        fbLoginManager = LoginManager.getInstance();
    }


    //サインアウト実行
    public void attemptSignOut(){
        mTPPrefs.logOutDo();
        mCookieStore.clear();
        fbLoginManager.logOut();

        //トップページに戻る
        Intent intent = new Intent(getApplicationContext(), ListWatchesActivity.class);
        // The list screen is started before finish, so Back from it does not return to this
        // screen.
        startActivity(intent);
        //Toast でログアウト完了メッセージをみせる。
        Toast.makeText(this,mMsgLogoutSuccess , Toast.LENGTH_LONG).show();

		    //親画面終了
        finish();
    }



    public class GetStringTask extends AsyncTask<String, Void, JSONObject> {
        GetStringTask() {
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
       		//Jsonで帰ってくる
		      JSONObject rootObject = null;
		      TPDefaultHttpClient httpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
		      httpClient.setPostRequest("/api/get_logout_string/");

    		   rootObject = httpClient.execute();
           httpClient.shutdown();
    
           return rootObject;

        }
        @Override
        protected void onPostExecute(JSONObject rootObject) {
            afterProcess(rootObject);
        }

        @Override
        protected void onCancelled() {
        }

        protected void afterProcess(JSONObject rootObject){
            try {
                    // All four fields are read before "error" is checked, so a reply lacking any
                    // one of them, even an error reply, goes to the catch and shows the exception
                    // message instead.
                    String error = rootObject.getString("error");
                    String errorMsg = rootObject.getString("error_message");
                    String msgSureOut = rootObject.getString("msg_sure_to_sign_out");
                    mMsgLogoutSuccess = rootObject.getString("msg_logout_success");

                    // The question text is shown only on success; otherwise the server's
                    // error_message appears in an alert with an empty title.
                    if (error.equals("0")) {
                        TextView tv = (TextView) findViewById(R.id.textView_are_you_sure);
                        tv.setText(msgSureOut);
                    }else{
                        //error
                        TPUtil.showAlertDialog("", errorMsg , SignoutActivity.this );
                    }

            } catch (JSONException e) {
                TPUtil.showAlertDialog("", e.getMessage() , SignoutActivity.this );
            }

        }

    }



}
