/*
 * Renders message rows with its own getView instead of SimpleAdapter's from/to binding. Each row
 * reads its map directly, shows the title, and gets a light orange background only when is_mysent
 * is "0" and status_reader is "1" or "7".
 */
package com.cyvevio.androidapp.message;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cyvevio.androidapp.R;

import java.util.List;
import java.util.Map;

class MessageAdapter extends SimpleAdapter {

	private Context context; 

	private LayoutInflater mInflater;
	/**
	 * Holds the same list reference given to super; rows are read from it by position.
	 */
	private List<? extends Map<String, Object>> plist_data;
		
	public MessageAdapter(Context context, List<? extends Map<String, Object>> list_data,
			int resource, String[] from, int[] to) {
		super(context, list_data, resource, from, to);

		this.context = context;		
		this.plist_data = list_data;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			// Inflating with a null parent means the root layout parameters in the row XML are not
			// applied.
			v = mInflater.inflate(R.layout.listview_one_line_for_messages, null);
		}

		Map<String, Object> data = plist_data.get(position);
		if (data != null) {
			// A recycled row may carry an earlier row's highlight.
			v.setBackgroundColor(Color.TRANSPARENT);
			TextView title = (TextView) v.findViewById(R.id.textView_Message_title);
			// The title is set only when the map has one.
			if (data.get("title") != null){
				title.setText(data.get("title").toString());
			}				

			// is_mysent is compared as an object with the string "0"; status_reader is converted
			// to text before its comparisons.
			if ( data.get("is_mysent").equals("0") ){
				if ( data.get("status_reader").toString().equals("1") || data.get("status_reader").toString().equals("7") ){
					//未読の場合だけリストの背景色を変更する
					LinearLayout linear_one_msg = (LinearLayout) v.findViewById(R.id.linearLayoaut_One_message);
					linear_one_msg.setBackgroundColor(context.getResources().getColor(R.color.light_orange));
				}
			} else {
				TextView view = (TextView) v.findViewById(R.id.textView_Message_title);
				LinearLayout.LayoutParams view_param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, 45 );
				view_param.setMargins(20, 0, 0, 0);
			}

		}

		return v;
	}
}
