/*
 * Serves recent-query suggestions through the framework's SearchRecentSuggestionsProvider and,
 * separately, answers getSuggestions from the local suggestion table. getSuggestions removes
 * ideographic spaces from the typed text and builds a LIKE filter whose shape depends on the
 * text's length. It keeps only English rows plus rows in the current language and returns up to
 * ten suggestion strings, highest priority first. Each call opens and closes its own database.
 */
package com.cyvevio.util;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SearchContentProvider extends SearchRecentSuggestionsProvider {
    /**
     * DATABASE_MODE_QUERIES stores only the query text for recent suggestions.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;
    public final static String AUTHORITY =
            "com.cyvevio.util.SearchContentProvider";

    public SearchContentProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
    public List<String> getSuggestions(Context context, String newText, String currentLang) {

        String s = newText.replace("\u3000", "");
        List<String> strings = new ArrayList<String>();

        MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(context);
        SQLiteDatabase mydb = hlpr.getReadableDatabase();

        String[] columns = new String[] {"id", "suggestion", "type", "lang"};

        // One character searches five name columns by prefix; longer input searches the suggestion
        // column and the two hira columns by substring.
        String where = "";
        //入力が1文字の場合は前方一致
        if (s.length() == 1) {
            where = "((brand_name like ? ) or (model_name like ?)  or (ref_name like ?) or (brand_hira like ?) or (model_hira like ?))";
        } else {
            where = "((suggestion like ? ) or (brand_hira like ?) or (model_hira like ?))";
        }
        // Each branch adds a clause that keeps English rows plus rows in the current language; any
        // other code keeps only English rows.
        if(currentLang.equals("ja")) { //検索している言語により候補語を取捨選択する
            where = where + "and (lang='en' or lang='ja')";
        }else if(currentLang.equals("zh-cn")){
            where = where + "and (lang='en' or lang='zh-cn')";
        }else if(currentLang.equals("zh-tw")){
            where = where + "and (lang='en' or lang='zh-tw')";
        }else if(currentLang.equals("fr")){
            where = where + "and (lang='en' or lang='fr')";
        }else if(currentLang.equals("de")){
            where = where + "and (lang='en' or lang='de')";
        }else if(currentLang.equals("ko")){
            where = where + "and (lang='en' or lang='ko')";
        }else if(currentLang.equals("th")){
            where = where + "and (lang='en' or lang='th')";
        }else{
            where = where + "and (lang='en')";
        }
        // For example, "ro" gives "%ro%" and "r" gives "r%"; empty input gives "%%", which matches
        // every non-null value.
        String s_like = "%" + s + "%"; //前後一致
        //入力が1文字の場合は前方一致
        if (s.length() == 1) {
            s_like = s + "%";
        }


        String[] term5 = {s_like, s_like, s_like, s_like, s_like};
        String[] term3 = {s_like, s_like, s_like};
        String groupBy = null;
        String having = null;
        String order = "priority DESC"; //優先順位
        String limit = "10";
        Cursor cursor;
        // The number of bound values must equal the number of ? in where: five for one character,
        // three otherwise.
        if (s.length() == 1) { //条件の数に合わせて検索語の配列を選ぶ
            cursor = mydb.query("suggestion", columns, where, term5, groupBy, having, order, limit);
        } else {
            cursor = mydb.query("suggestion", columns, where, term3, groupBy, having, order, limit);
        }
        // moveToFirst returns false on an empty result, so the loop adds nothing and an empty list
        // is returned.
        boolean isEOF = cursor.moveToFirst();
        while (isEOF) {
            // Index 1 is the suggestion column, following the order of the columns array.
            strings.add(cursor.getString(1));
            isEOF = cursor.moveToNext();
        }
        cursor.close();

        mydb.close();
        hlpr.close();

        return strings;

    }
}
