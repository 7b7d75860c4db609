/*
 * Holds the sell form's list view together with its row model and adapter. MeasuredListView
 * changes only how it measures, so a ScrollView parent receives the full height of all rows.
 * SellFormItem holds one row's label, key, value and flags. SellFormItemAdapter draws a list of
 * these rows with the platform's two-line row layout.
 */
package com.cyvevio.androidapp.sell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A ListView that measures to the height of all its rows, so that it can stand inside a
 * ScrollView, with the rows of the sell form.
 */
public class MeasuredListView extends ListView {

	public MeasuredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec packs the mode into the top two bits, so the size must stay below 2^30;
		// Integer.MAX_VALUE >> 2 = 536870911 fits and works as no real limit. With AT_MOST,
		// ListView measures every row rather than the single row it measures under the UNSPECIFIED
		// height a ScrollView passes.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	/** One row of the form: its name, the key it is stored under and the chosen value. */
	public static class SellFormItem {
		/**
		 * getItemId reports this as the row's id; there is no getter for it.
		 */
		private int id;
		private String itemName;
		private String itemKey;
		private String itemValue;
		/**
		 * Both flags start false until a caller sets them.
		 */
		private boolean requiredFlag = false;
		private boolean validateOkFlag = false;

		public void setId(int id) { this.id = id; }
		public String getItemName() { return itemName; }
		public void setItemName(String itemName) { this.itemName = itemName; }
		public String getItemKey() { return itemKey; }
		public void setItemKey(String itemKey) { this.itemKey = itemKey; }
		public String getItemValue() { return itemValue; }
		public void setItemValue(String itemValue) { this.itemValue = itemValue; }
		public boolean isRequiredFlag() { return requiredFlag; }
		public void setRequiredFlag(boolean requiredFlag) { this.requiredFlag = requiredFlag; }
		public boolean isValidateOkFlag() { return validateOkFlag; }
		public void setValidateOkFlag(boolean validateOkFlag) { this.validateOkFlag = validateOkFlag; }
	}

	/** Shows each row's name, marked with * when it is required, over its value. */
	public static class SellFormItemAdapter extends BaseAdapter {
		private final Context context;
		private ArrayList<SellFormItem> items = new ArrayList<SellFormItem>();

		public SellFormItemAdapter(Context context) {
			this.context = context;
		}

		public void setSellFormItems(ArrayList<SellFormItem> items) {
			// The caller's own list is kept rather than a copy, so later changes to it appear only
			// after another notifyDataSetChanged.
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, and both texts are set on every call, so no text
			// from an earlier row survives.
			View view = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
			// The name gets " *" appended when the row is required, and a null value shows as an
			// empty second line.
			SellFormItem item = items.get(position);
			((TextView) view.findViewById(android.R.id.text1)).setText(item.getItemName() + (item.isRequiredFlag() ? " *" : ""));
			((TextView) view.findViewById(android.R.id.text2)).setText(item.getItemValue() == null ? "" : item.getItemValue());
			return view;
		}
	}
}
