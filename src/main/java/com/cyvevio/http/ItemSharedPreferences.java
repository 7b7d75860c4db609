/*
 * Keeps item data in one private SharedPreferences file, either the draft file or the regular one,
 * chosen once when the object is built. It offers string get, set, remove and clear, plus numbered
 * bitmap URI slots whose keys are a fixed prefix followed by the index. Every write opens an
 * editor and commits it synchronously, so the value is stored before the call returns.
 */
package com.cyvevio.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class ItemSharedPreferences
{
    private static final String BITMAP_PATH = "bitmap_path";

    public SharedPreferences prefs;

    public ItemSharedPreferences(Context context, Boolean isDraft)
    {
        // isDraft selects one of two separate files, so draft and saved items never share keys; a
        // null Boolean here throws on unboxing.
        prefs = context.getSharedPreferences(isDraft ? "tp_item_draft" : "tp_item", Context.MODE_PRIVATE);

        initTPSettings();
    }

    // 変数の保存方法
    public void setString(String name, String data)
    {
        SharedPreferences.Editor prefs_editor = this.prefs.edit();
        prefs_editor.putString(name, data);
        prefs_editor.commit();
    }

    // 変数の取り出し方法
    public String getString(String name)
    {
        // Returns null when the key is absent.
        return this.prefs.getString(name, null);
    }

    // キーの削除方法
    public void remove(String name)
    {
        SharedPreferences.Editor prefs_editor = this.prefs.edit();
        prefs_editor.remove(name);
        prefs_editor.commit();
    }

    // 全削除
    public void removeAll()
    {
        SharedPreferences.Editor prefs_editor = this.prefs.edit();
        prefs_editor.clear();
        prefs_editor.commit();
    }

    ////////////////////////////////////////////////////////////////
    // Bitmap Uri
    ////////////////////////////////////////////////////////////////
    public Uri getBitmapUri(int index)
    {
        Uri val = null;
        // The key is the prefix plus the decimal index, so index 3 reads bitmap_path3.
        String s = this.prefs.getString(BITMAP_PATH + index, null);
        if (s != null) val = Uri.parse(s);

        // 存在しなかった場合は、クリアすること
        if (val == null) this.setBitmapUri(index, null);
        return val;
    }

    public void setBitmapUri(int index, String s)
    {
        SharedPreferences.Editor prefs_editor = this.prefs.edit();
        prefs_editor.putString(BITMAP_PATH + index, s);
        prefs_editor.commit();
    }


    ////////////////////////////////////////////////////////////////
    // cyvevio settings
    ////////////////////////////////////////////////////////////////

    // Preferencesの初期設定を行う
    private void initTPSettings()
    {
        String lang = this.prefs.getString("user_lang", "hoge");
        if (lang.equals("hoge"))
        {
        }
    }

    public String getTPUserLang()
    {
        // Falls back to en when no language has been stored.
        return this.prefs.getString("user_lang", "en");
    }
}
