/*
 * Decides where to go once the user wants to start an item upload. onCreate records an allowed
 * after-signin action, then UserLoginCheckTask asks the server whether the session is logged in.
 * The request runs on a background thread with this activity's cookie store and preferences, and
 * its JSON reply is handled on the main thread in afterProcess. A logged-in user with the upload
 * action stored goes to MethodChoiceActivity, a logged-out user goes to SignInActivity, and a
 * server error is only logged.
 */
package com.cyvevio.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cyvevio.androidapp.sell.MethodChoiceActivity;
import com.cyvevio.http.PersistentCookieStore;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.http.TPSharedPreferences;
import com.cyvevio.util.L;

import org.json.JSONException;
import org.json.JSONObject;

public class SigninCheckActivity extends Activity {

    private TPSharedPreferences mTPPrefs;
    private PersistentCookieStore mCookieStore;
    private static String ACTION_UPLOAD_ITEM_DATA = "UploadItemData";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_check);

        mTPPrefs = new TPSharedPreferences(getBaseContext());
        mCookieStore = new PersistentCookieStore(getApplicationContext());


        //action 設定
        Intent intent = getIntent();
        String targetAction = intent.getStringExtra("target_action");
        if(targetAction != null){
            L.d("targetAction = " + targetAction);
            // Only "UploadItemData" is stored; any other value is logged and otherwise ignored,
            // and setAfterSigninAction is not called for it.
            if(targetAction.equals(ACTION_UPLOAD_ITEM_DATA) ){
                mTPPrefs.setAfterSigninAction(targetAction);
            }
        }else{
            L.d("targetAction is null ");
        }



        //ログイン状態チェック＞＞それによって分岐処理
        UserLoginCheckTask userLoginCheckTask = new UserLoginCheckTask();
        // The empty string argument is never read by doInBackground; the result comes back through
        // onPostExecute on the main thread.
        userLoginCheckTask.execute("");


    }



    public class UserLoginCheckTask extends AsyncTask<String, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground(String... urls) {

            //Jsonで帰ってくる
            JSONObject rootObject = null;
            // A new client is built for each run and shut down once execute has returned its
            // JSONObject.
            TPDefaultHttpClient httpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
            httpClient.setPostRequest("/userauth/api_islogin/");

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
            L.d("start");

            try {
                // The reply is used only when "error" is "0"; only then is "islogin" read, and a
                // value of 1 counts as logged in.
                String error = rootObject.getString("error");
                if (error.equals("0")) {
                    int loginStatus = rootObject.getInt("islogin");
                    if(loginStatus == 1){//ログインしてる
                        L.d("Now loggedin.");
                        String actionName = mTPPrefs.getAfterSigninAction();
                        // When logged in with any other stored action, nothing happens and this
                        // screen stays open.
                        if(actionName.equals(ACTION_UPLOAD_ITEM_DATA)){
                            //写真添付・商品情報入力画面へ
                            Intent intentNext = new Intent(getApplicationContext(), MethodChoiceActivity.class);
                            startActivity(intentNext);
                        }
                    }else{
                        //ログインの画面に遷移させる
                        Intent intentNext = new Intent(getApplicationContext(), SignInActivity.class);
                        startActivity(intentNext);
                    }
                }else{
                    L.d("error =" + error);
                    L.d("rootObj =" + rootObject.toString());
                }
            } catch (JSONException e) {

            }


        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_signin_check, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
