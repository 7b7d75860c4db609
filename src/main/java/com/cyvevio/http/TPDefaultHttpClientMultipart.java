/*
 * Works like the form client, but sends its parameters as one multipart body, so text fields and
 * PNG image bytes can go in the same POST. A single multipart builder is created in the
 * constructor, and every text or image part is added to it. setPostRequest only sets the target
 * and adds the fixed metadata fields. execute builds the entity, sends it with the persistent
 * cookie store, copies the cookies back and returns the same error-tagged JSON as the parent.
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
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class TPDefaultHttpClientMultipart extends TPDefaultHttpClient
{
    // multipart build for post
    private MultipartEntityBuilder entity;

    //
    // constructor
    //
    public TPDefaultHttpClientMultipart(Context context, PersistentCookieStore persistentCookieStore, TPSharedPreferences tpPrefs)
    {
        // superclass's constructor
        super(context, persistentCookieStore, tpPrefs);

        // init parameters
        entity = MultipartEntityBuilder.create();
        // Browser-compatible mode writes minimal part headers, and the charset set here is used to
        // encode them.
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.setCharset(Charset.forName("UTF-8"));
    }

    //
    // set post-request
    //
    @Override
    public void setPostRequest(String url)
    {
        // No Content-Type header or parameter list is set here: the multipart entity supplies its
        // own type with the boundary, and parameters go to the builder.
        mPostRequest = new HttpPost(getServerUrl() + url);

        // このリクエストがアプリからのものだということを、パラメータで伝える
        addRequestParameter("use_json", "1");

        // user_language
        addRequestParameter("user_lang", mTPPrefs.getTPUserLang());

        // 固定のものを追加しておく
        addRequestParameter("app_versionName", mTPPrefs.getTPVersionName());
        addRequestParameter("app_versionCode", "" + mTPPrefs.getTPVersionCode());
        addRequestParameter("app_firstInstallTime", "" + mTPPrefs.getTPFirstInstallTime());
        addRequestParameter("app_lastUpdateTime", "" + mTPPrefs.getTPLastUpdateTime());
        addRequestParameter("app_activateCnt", "" + mTPPrefs.getTPActivateCnt());
    }

    //
    // set parameter（Image）
    //
    public void addImageVar(String keyname, byte[] bitmap, String bitmapName)
    {
        // 画像を追加
        final ContentType imageContentType = ContentType.create("image/png");
        entity.addBinaryBody(keyname, bitmap, imageContentType, bitmapName);
    }

    //
    // set parameter
    //
    @Override
    public void addRequestParameter(String keyname, String value)
    {
        // 文字列を追加する場合は、Charsetも指定しておく
        final ContentType textContentType = ContentType.create("text/plain", "UTF-8");
        // This override makes both the fixed fields from setPostRequest and the caller's fields
        // text parts, and it works any time after construction.
        entity.addTextBody(keyname, value, textContentType);
    }

    //
    // excecute and get response
    //
    @Override
    public JSONObject execute()
    {
        JSONObject root = new JSONObject();
        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, mPersistentCookieStore);

        String errorDetailMsg = "";

        // インターネットに繋がっているかチェック
        Boolean isNetworkConnect = false;
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        // Unlike the parent, the network type is not reported; no active network and a
        // disconnected one both count as no connection.
        if (nInfo != null && nInfo.isConnected())
        {
            isNetworkConnect = true;
        }

        try
        {
            // 通信を行う
            Resources res = null;
            res = mContext.getResources();

            if (!isNetworkConnect)
            {
                // サーバサイドの問題でなくて、ネットワークの問題であることを伝える
                errorDetailMsg = res.getString(R.string.message_internet_no_connection);
            }

            if (errorDetailMsg.equals(""))
            {
                // HTTP POSTのときにはParameterをCookieの代わりに設定
                mPostRequest.setEntity(entity.build());

                // A null mPostRequest throws on the line above, and the exception is caught below.
                HttpResponse response = super.execute(mPostRequest, localContext);

                // クッキーを保存
                List<Cookie> cookies = super.getCookieStore().getCookies();
                int count = cookies.size();
                for(int i = 0; i < count; i++)
                {
                    mPersistentCookieStore.addCookie(cookies.get(i));
                }

                // レスポンスの取得
                int status = response.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK)
                {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    response.getEntity().writeTo(os);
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
                    // For status 404 the message puts 404 and a newline between the server-error
                    // and retry-later texts.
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
                // On any error these overwrite the error fields of root, which is empty unless a
                // 200 body was parsed first.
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
    @Override
    public void shutdown()
    {
        // ネットワークの接続状態に依存せずに、強制的にコネクションを切断します。
        super.getConnectionManager().shutdown();
    }

    public void setTimeout(int t)
    {
        // t is in milliseconds and covers both connection setup and waiting for data, and
        // HttpClient treats 0 as no timeout; call this before execute.
        HttpConnectionParams.setConnectionTimeout(super.getParams(), t);
        HttpConnectionParams.setSoTimeout(super.getParams(), t);
    }
}
