/*
 * Task that reads the suggestion list from the raw resource api_get_suggestions and rebuilds the
 * suggestion table of the app database from it. doInBackground reads the resource as UTF-8 text
 * and parses it. save then clears the table and inserts one row per distinct suggestion text. The
 * task returns an empty string and onPostExecute does nothing, so callers see only the database
 * change.
 */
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

public class GetSuggestionsTask extends AsyncTask<String, Void, String> {

    private Context mContext;

    public GetSuggestionsTask(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String msg = "";
        String text = "";
        // The resource is looked up by name at run time. getIdentifier returns 0 when the build
        // has no such file, and then nothing is changed.
        int id = mContext.getResources().getIdentifier("api_get_suggestions", "raw", mContext.getPackageName());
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
        // The table is emptied before the error field is checked, so a reply whose error isn't 0
        // leaves it empty. VACUUM then shrinks the database file.
        db.execSQL("DELETE FROM suggestion");
        db.execSQL("VACUUM");

        try {
            JSONArray suggestionsJSON;
            JSONObject oneSuggestion;

            if (rootObject.getString("error").equals("0")) {
                suggestionsJSON = rootObject.getJSONArray("suggestions");

                // Rows are inserted one at a time without a transaction. An exception part way
                // through keeps the rows already written and skips the rest.
                for (int i = 0; i < suggestionsJSON.length(); i++) {
                    // ここでデータベース格納の処理をする
                    oneSuggestion = suggestionsJSON.getJSONObject(i);

                    String[] columns = {
                            "suggestion"
                    };
                    String where = "(suggestion =? )";
                    String[] params = {
                            oneSuggestion.getString("suggestion")
                    };

                    String group_by = null;
                    String having = null;
                    String order_by = "priority DESC";
                    String limit = "1";

                    Cursor cursor = db.query("suggestion", columns, where,
                            params, group_by, having, order_by, limit);
                    // An existing row with the same text means this entry is skipped. Because the
                    // table was just cleared, this keeps only the first of any duplicates in the
                    // file; for example, two entries with suggestion ab insert one row, taken from
                    // the first.
                    if (cursor.moveToFirst()) {
                        cursor.close();
                    } else {
                        cursor.close();

                        ContentValues values = new ContentValues();
                        values.put("id", oneSuggestion.getString("id"));
                        values.put("type", oneSuggestion.getString("type"));
                        values.put("suggestion", oneSuggestion.getString("suggestion"));
                        values.put("brand", oneSuggestion.getString("brand"));
                        values.put("model_id", oneSuggestion.getString("model_id"));
                        values.put("brand_name", oneSuggestion.getString("brand_name"));
                        values.put("model_name", oneSuggestion.getString("model_name"));
                        values.put("ref_name", oneSuggestion.getString("ref_name"));
                        values.put("brand_hira", oneSuggestion.getString("brand_hira"));
                        values.put("model_hira", oneSuggestion.getString("model_hira"));
                        values.put("lang", oneSuggestion.getString("lang"));
                        // Every field is stored as a string, priority included. A missing field
                        // throws and ends the loop as described above.
                        values.put("priority", oneSuggestion.getString("priority"));
                        values.put("updatedate", oneSuggestion.getString("updatedate"));

                        db.insert("suggestion", null, values);
                    }
                }
            }
        } catch (Exception e) {
            L.e("error is" + e.getMessage(), e);
        }
        db.close();
        hlpr.close();
    }
}
