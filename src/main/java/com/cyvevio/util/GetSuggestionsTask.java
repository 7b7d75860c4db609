package com.cyvevio.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refills the suggestion table from the bundled raw resource api_get_suggestions. The returned
 * message is always empty.
 */
public class GetSuggestionsTask extends AsyncTask<String, Void, String> {

    private Context mContext;

    public GetSuggestionsTask(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String msg = "";
        String text = "";
        int id = mContext.getResources().getIdentifier("api_get_suggestions", "raw", mContext.getPackageName());
        // getIdentifier returns 0 when no resource has that name. Nothing is then read and the
        // table is left as it was.
        if (id == 0) {
            L.e("id = 0. no json dictionary file");
        } else {
            InputStream inputStream = mContext.getResources().openRawResource(id);
            try {
                text = TPUtil.loadText(inputStream, "UTF-8");
                JSONObject rootObject = new JSONObject(text);
                save(rootObject);
            } catch (IOException e) {
                L.e("IOException e = " + e.toString());
            } catch (JSONException e) {
                L.e("JSONException e = " + e.toString());
            }
        }

        return msg;
    }

    @Override
    protected void onPostExecute(String msg) {
    }

    private void save(JSONObject rootObject) {
        L.d("save start");
        MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(mContext);
        SQLiteDatabase db = hlpr.getWritableDatabase();
        // All rows are deleted before parsing, so a file whose error is not "0" leaves the table
        // empty.
        db.execSQL("DELETE FROM suggestion");
        // VACUUM gives back the space freed by the delete. SQLite cannot run it inside a
        // transaction.
        db.execSQL("VACUUM");

        try {
            JSONArray brandsJSON;
            JSONObject oneBrand;

            if (rootObject.getString("error").equals("0")) {
                brandsJSON = rootObject.getJSONArray("suggestions");

                for (int i = 0; i < brandsJSON.length(); i++) {
                    // ここでデータベース格納の処理をする
                    oneBrand = brandsJSON.getJSONObject(i);

                    String[] columns = {
                            "suggestion"
                    };
                    String where = "(suggestion =? )";
                    String[] params = {
                            oneBrand.getString("suggestion")
                    };

                    String group_by = null;
                    String having = null;
                    String order_by = "priority DESC";
                    String limit = "1";

                    // An entry is skipped when its suggestion text is already stored, so the first
                    // of several duplicates in the array wins.
                    Cursor cursor = db.query("suggestion", columns, where,
                            params, group_by, having, order_by, limit);
                    if (cursor.moveToFirst()) {
                        cursor.close();
                    } else {
                        cursor.close();

                        ContentValues values = new ContentValues();
                        values.put("id", oneBrand.getString("id"));
                        values.put("type", oneBrand.getString("type"));
                        values.put("suggestion", oneBrand.getString("suggestion"));
                        values.put("brand", oneBrand.getString("brand"));
                        values.put("model_id", oneBrand.getString("model_id"));
                        values.put("brand_name", oneBrand.getString("brand_name"));
                        values.put("model_name", oneBrand.getString("model_name"));
                        values.put("ref_name", oneBrand.getString("ref_name"));
                        values.put("brand_hira", oneBrand.getString("brand_hira"));
                        values.put("model_hira", oneBrand.getString("model_hira"));
                        values.put("lang", oneBrand.getString("lang"));
                        // Every value, including id and priority, is stored as the string read
                        // from the JSON.
                        values.put("priority", oneBrand.getString("priority"));
                        values.put("updatedate", oneBrand.getString("updatedate"));

                        db.insert("suggestion", null, values);
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, and the rows inserted before it remain.
            L.e("error is" + e.getMessage(), e);
        }
        // The database is closed on every path, including after a parse error.
        db.close();
        hlpr.close();
    }
}
