/*
 * Sends URL-encoded form POSTs to the backend and turns every outcome into a JSONObject that
 * always carries an error field. A caller builds the client, calls setPostRequest with a path,
 * adds its own pairs with addRequestParameter, then calls execute and finally shutdown.
 * setPostRequest resets the parameter list and adds fixed app metadata. execute checks
 * connectivity and sends the form with a persistent cookie store attached, then copies the
 * client's cookies into that store. A 200 body becomes the parsed JSON; any other status, a
 * missing network or an exception becomes error -1 with a message.
 */
package com.cyvevio.http;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvevio.androidapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class TPDefaultHttpClient extends DefaultHttpClient
{
    // User Agent
    protected static String mUserAgent = "tp_android_app";

    // ApplicationContext
    protected Context mContext = null;

    // post request
    protected HttpPost mPostRequest = null;

    // parameters(for post)
    protected ArrayList<NameValuePair> mParamsArray;

    // cookieStore
    protected PersistentCookieStore mPersistentCookieStore;

    // tp_preferences
    protected TPSharedPreferences mTPPrefs;

    //
    // constructor
    //
    public TPDefaultHttpClient(Context context, PersistentCookieStore persistentCookieStore, TPSharedPreferences tpPrefs)
    {
        super();
        mContext = context;
        // A null argument gets a fresh instance built from the context, so callers may pass null
        // for either store.
        mPersistentCookieStore = (persistentCookieStore == null) ? new PersistentCookieStore(mContext) : persistentCookieStore;
        mTPPrefs = (tpPrefs == null) ? new TPSharedPreferences(mContext) : tpPrefs;

        // set UserAgent
        HttpProtocolParams.setUserAgent(this.getParams(), mUserAgent);
    }

    // The backend's base URL, read for each request: the system property cyvevio.server, else the
    // real service. Runs and tests point it at the stand-in server.
    protected static String getServerUrl()
    {
        return System.getProperty("cyvevio.server", "https://service.example");
    }

    //
    // set post-request
    //
    public void setPostRequest(String url)
    {
        // The path is appended as is to the base URL, so a path of /list is requested as the base
        // followed by /list.
        mPostRequest = new HttpPost(getServerUrl() + url);
        mPostRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        // parameters(for post)
        mParamsArray = new ArrayList<NameValuePair>();

        // このリクエストがアプリからのものだということを、パラメータで伝える
        addRequestParameter("use_json", "1");

        // user_language
        addRequestParameter("user_lang", mTPPrefs.getTPUserLang());

        // 固定のものを追加しておく
        addRequestParameter("app_versionName", mTPPrefs.getTPVersionName());
        // Numeric values become strings by concatenation with an empty string.
        addRequestParameter("app_versionCode", "" + mTPPrefs.getTPVersionCode());
        addRequestParameter("app_firstInstallTime", "" + mTPPrefs.getTPFirstInstallTime());
        addRequestParameter("app_lastUpdateTime", "" + mTPPrefs.getTPLastUpdateTime());
        addRequestParameter("app_activateCnt", "" + mTPPrefs.getTPActivateCnt());
    }

    //
    // set parameter
    //
    public void addRequestParameter(String keyname, String value)
    {
        // Pairs keep their insertion order, and duplicate keys are all sent.
        mParamsArray.add(new BasicNameValuePair(keyname, value));
    }


    //
    // excecute and get response
    //
    public JSONObject execute()
    {
        JSONObject root = new JSONObject();
        HttpContext localContext = new BasicHttpContext();
        // Binding the persistent store to this request's context makes the request send the
        // cookies saved in it.
        localContext.setAttribute(ClientContext.COOKIE_STORE, mPersistentCookieStore);

        // An empty string means no error so far; any non-empty value later turns the result into
        // an error.
        String errorDetailMsg = "";

        // インターネットに繋がっているかチェック
        Boolean isNetworkConnect = false;
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        if (nInfo == null)
        {
            isNetworkConnect = false;
        }
        else if (nInfo.isConnected())
        {
            isNetworkConnect = true;

            // network情報を収集・追加してみる
            if (nInfo.getTypeName().toLowerCase().equals("wifi"))
            {
                addRequestParameter("app_network", "wifi");
            }
            else if (nInfo.getTypeName().toLowerCase().equals("mobile"))
            {
                addRequestParameter("app_network", "mobile");
            }
        }

        try
        {
            // 通信を行う
            Resources res = null;
            res = mContext.getResources(); // サーバにリクエスト投げる前に定義すること！

            // Without a connection no request is made, and the result is error -1 with the
            // no-connection text.
            if (!isNetworkConnect)
            {
                // サーバサイドの問題でなくて、ネットワークの問題であることを伝える
                errorDetailMsg = res.getString(R.string.message_internet_no_connection);
            }

            if (errorDetailMsg.equals(""))
            {
                // HTTP POSTのときにはParameterをCookieの代わりに設定
                mPostRequest.setEntity(new UrlEncodedFormEntity(mParamsArray, "UTF-8"));

                // If setPostRequest was never called, mPostRequest is null here, and the
                // NullPointerException is caught below.
                HttpResponse response = super.execute(mPostRequest, localContext);

                // クッキーを保存
                List<Cookie> cookies = super.getCookieStore().getCookies();
                int count = cookies.size();
                for (int i = 0; i < count; i++)
                {
                    mPersistentCookieStore.addCookie(cookies.get(i));
                }

                // レスポンスの取得
                int status = response.getStatusLine().getStatusCode();

                if (status == HttpStatus.SC_OK)
                {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    response.getEntity().writeTo(os);
                    // The body is decoded with the platform default charset.
                    String data = os.toString();

                    // json成形
                    root = new JSONObject(data);

                    // エラーコードを必ずつけるようにする
                    if (!root.has("error"))
                    {
                        root.put("error", "0");
                        root.put("error_message", "");
                    }
                }
                else
                {
                    // サーバエラーの場合は、エラーの内容も合わせて返す
                    errorDetailMsg = res.getString(R.string.message_server_return_error);
                    // For status 500 the message is the server-error text, then 500 and a newline,
                    // then the retry-later text.
                    errorDetailMsg += "" + status + "\n";

                    errorDetailMsg += res.getString(R.string.message_please_retry_later);
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            errorDetailMsg = e.getMessage();
        }
        catch (ClientProtocolException e)
        {
            errorDetailMsg = e.getMessage();
        }
        catch (IOException e)
        {
            errorDetailMsg = e.getMessage();
        }
        catch (Exception e)
        {
            errorDetailMsg = e.getMessage();
        }
        // An exception without a message is still an error.
        if (errorDetailMsg == null)
        {
            errorDetailMsg = mContext.getResources().getString(R.string.message_please_retry_later);
        }

        if (!errorDetailMsg.equals(""))
        {
            try
            {
                // These overwrite any error fields in root; root is still the empty object unless
                // a 200 body was parsed before the failure.
                root.put("error", "-1");
                root.put("error_message", errorDetailMsg);
            }
            catch(JSONException e)
            {
            }
        }
        return root;
    }

    //
    // end http-connection
    //
    public void shutdown()
    {
        // ネットワークの接続状態に依存せずに、強制的にコネクションを切断します。
        super.getConnectionManager().shutdown();
    }
}
