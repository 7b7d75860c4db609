/*
 * Binds each row of a list of maps to the listview_item_subtitle layout, putting the "title" and
 * "text_sub" values into two TextViews.
 */
package com.cyvevio.androidapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

//タイトルとサブテキストを行ごとに表示するアダプタ
class SubTitleAdapter extends SimpleAdapter {
        private List<? extends Map<String, Object>> list_data;
        private LayoutInflater mInflater;
        private Context context;
        public SubTitleAdapter(Context context, List<? extends Map<String, Object>> list_data,
                int resource, String[] from, int[] to)
        {
            // from and to go to SimpleAdapter, but the overriding getView ignores them and binds
            // only the two fixed keys.
            super(context, list_data, resource, from, to);

            this.context = context;
            this.list_data = list_data;
            this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            // A recycled row is reused as it is; inflating with a null parent skips the parent's
            // layout params.
            if (v == null) {
                v = mInflater.inflate(R.layout.listview_item_subtitle, null);
            }

            Map<String, Object> data = list_data.get(position);
            if (data != null) {
                //title
                TextView tv = (TextView)v.findViewById(R.id.textView_listView_item_subtitle_title);
                // A null value or a missing view leaves the TextView unchanged, so a recycled row
                // keeps its earlier text.
                if (data.get("title") != null && tv != null) {
                    tv.setText(data.get("title").toString());
                }
                //text_sub
                tv = (TextView)v.findViewById(R.id.text_sub);
                if (data.get("text_sub") != null && tv != null) {
                    tv.setText(data.get("text_sub").toString());
                }
            }
            return v;
        }
}
