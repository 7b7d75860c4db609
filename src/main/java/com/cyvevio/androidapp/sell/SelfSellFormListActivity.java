/*
 * Shows the list of choices for one sell-form field, chosen by the "key" extra, and saves the
 * tapped choice. The list comes from mTPPrefs, and each field has its own help text. The stored
 * value for that key is read from itemPrefs and its row is highlighted. On tap, the choice's key
 * is written back under the same field key. The screen then opens either SelfSellFormActivity or
 * SelfSellFormOptionActivity with CLEAR_TOP and finishes. The ListView sits inside a ScrollView,
 * so its height is set by measuring every row.
 */
package com.cyvevio.androidapp.sell;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvevio.androidapp.R;
import com.cyvevio.http.ItemSharedPreferences;
import com.cyvevio.util.KeyValuePair;
import com.cyvevio.util.KeyValuePairArrayAdapter;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SelfSellFormListActivity extends TPBaseActivity {

    /**
     * Root view wrapping the inflated layout, so the ListView inside it is sized to show all rows
     * rather than scrolling on its own.
     */
    private ScrollView mScrollView;
    /**
     * Null for a new item; when set, it is forwarded to the next screen together with use_cache.
     */
    private String mKanriNo;
    /**
     * Replaced in onCreate by the stored user language and passed to every choice lookup.
     */
    private String mUserLang = "en";
    /**
     * Store that is both read (current selection, chosen brand) and written (the tapped choice)
     * under the field key.
     */
    private ItemSharedPreferences itemPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mScrollView = new ScrollView(this);
		// A ScrollView takes one direct child, so the whole layout is inflated as that single
		// child.
		mScrollView.addView(getLayoutInflater().inflate(R.layout._sell_activity_self_sell_form_list, null));
		setContentView(mScrollView);
        mKanriNo = getIntent().getStringExtra("kanri_no");// 管理ナンバー
        // The ItemSharedPreferences mode depends only on whether kanri_no was passed.
        if(mKanriNo == null) {
            // 新規の場合
            itemPrefs = new ItemSharedPreferences(getBaseContext(), false);
        } else {
            // 編集の場合
            itemPrefs = new ItemSharedPreferences(getBaseContext(), true);
        }

        // 言語を取得
        mUserLang = mTPPrefs.getTPUserLang();
        L.d("mUserLang=" + mUserLang);

		// パラメータを取得
        final String key = getIntent().getStringExtra("key");
        String title = getIntent().getStringExtra("name");

		// ActionBar
		mActionBar.setTitle(title);

        // Keys not matched below leave the layout's own text. Note that "band" reads the
        // additional_strap help entry.
        TextView textViewSellSelfSellFormQuestionDescription = (TextView)findViewById(R.id.textView_SellSelfSellFormQuestionDescription);

        if(key.equals("brand")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_brand_help"));
        } else if(key.equals("base_model")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_base_model_help"));
        } else if(key.equals("period")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_period_help"));
        } else if(key.equals("paper")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_paper_help"));
        } else if(key.equals("box")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_box_help"));
        } else if(key.equals("spare")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_spare_help"));
        } else if(key.equals("condition")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_condition_help"));
        } else if(key.equals("move_type")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_move_type_help"));
        } else if(key.equals("move_state")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_move_state_help"));
        } else if(key.equals("material")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_material_help"));
        } else if(key.equals("dmg_crown")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_dmg_crown_help"));
        } else if(key.equals("dmg_chrono")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_dmg_chrono_help"));
        } else if(key.equals("dmg_date")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_dmg_date_help"));
        } else if(key.equals("dmg_bezel")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_dmg_bezel_help"));
        } else if(key.equals("dmg_buckle")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_dmg_buckle_help"));
        } else if(key.equals("dmg_glass")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_dmg_glass_help"));
        } else if(key.equals("band")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_additional_strap_help"));
        } else if(key.equals("bracelet_length")) {
            textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_bracelet_length_help"));
        }

        // Adapterへの引数
        ListView listViewSellSelfSellFormList = (ListView)findViewById(R.id.listView_SellSelfSellFormList);
        // Starts empty, so a key with no matching branch yields an empty list rather than null.
        List<KeyValuePair> list_data = new ArrayList<>();

        // 選択肢を取得
        if(key.equals("brand")) {
            list_data = mTPPrefs.getBrands(mUserLang);
        } else if(key.equals("period")) {

            // 3日〜14日
            for(int i=3; i<=14; i++) {
                String v = Integer.toString(i)+ mTPPrefs.getDictionarySellWord("wrd_days");
                list_data.add(new KeyValuePair(Integer.toString(i), v));
            }

        } else if(key.equals("base_model")) {
            // Models depend on the brand stored earlier, which is why choosing a brand removes
            // base_model below.
            list_data = mTPPrefs.getModels(itemPrefs.getString("brand"), mUserLang);
        } else if(key.equals("paper")) {
            list_data = mTPPrefs.getKtmsateiinfoList("paper", mUserLang);
        } else if(key.equals("box")) {
            list_data = mTPPrefs.getKtmsateiinfoList("box", mUserLang);
        } else if(key.equals("spare")) {
            list_data = mTPPrefs.getKtmsateiinfoList("spare", mUserLang);
        } else if(key.equals("band")) {
            list_data = mTPPrefs.getKtmsateiinfoList("band", mUserLang);
        } else if(key.equals("condition")) {
            list_data = mTPPrefs.getKtmsateiinfoList("condition", mUserLang);
        } else if(key.equals("move_type")) {
            list_data = mTPPrefs.getKtmsateiinfoList("move_type", mUserLang);
        } else if(key.equals("move_state")) {
            list_data = mTPPrefs.getKtmsateiinfoList("move_state", mUserLang);
        } else if(key.equals("material")) {
            list_data = mTPPrefs.getKtmsateiinfoList("material", mUserLang);
        } else if(key.equals("dmg_crown")) {
            list_data = mTPPrefs.getKtmsateiinfoList("dmg_crown", mUserLang);
        } else if(key.equals("dmg_chrono")) {
            list_data = mTPPrefs.getKtmsateiinfoList("dmg_chrono", mUserLang);
        } else if(key.equals("dmg_date")) {
            list_data = mTPPrefs.getKtmsateiinfoList("dmg_date", mUserLang);
        } else if(key.equals("dmg_bezel")) {
            list_data = mTPPrefs.getKtmsateiinfoList("dmg_bezel", mUserLang);
        } else if(key.equals("dmg_buckle")) {
            list_data = mTPPrefs.getKtmsateiinfoList("dmg_buckle", mUserLang);
        } else if(key.equals("dmg_glass")) {
            list_data = mTPPrefs.getKtmsateiinfoList("dmg_glass", mUserLang);
        } else if(key.equals("bracelet_length")) {
            list_data = mTPPrefs.getKtmsateiinfoList("bracelet_length", mUserLang);
        }

        // Debug output only; it does not change list_data.
        for(KeyValuePair keyValuePair : list_data) {
            L.d("key="+keyValuePair.getKey());
            L.d("value="+keyValuePair.getValue());
        }


        SelfSellFormListAdapter listViewSellSelfSellFormListAdapter = new SelfSellFormListAdapter(this, android.R.layout.simple_list_item_1, list_data);

        // 選択済み項目を設定
        listViewSellSelfSellFormListAdapter.setSelectedValue(itemPrefs.getString(key));

        listViewSellSelfSellFormList.setAdapter(listViewSellSelfSellFormListAdapter);

        // 高さを計算
        int totalHeight = listViewSellSelfSellFormList.getPaddingTop() + listViewSellSelfSellFormList.getPaddingBottom();
        for (int i = 0; i < listViewSellSelfSellFormListAdapter.getCount(); i++) {
            // With a null convertView, a new row is built each time, including its highlight
            // color.
            View listItem = listViewSellSelfSellFormListAdapter.getView(i, null, listViewSellSelfSellFormList);
            if (listItem instanceof ViewGroup) {
                // A ViewGroup row needs layout params before it can be measured.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Zero specs mean UNSPECIFIED, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listViewSellSelfSellFormList.getLayoutParams();
        // One divider fewer than the row count, since dividers sit only between rows.
        params.height = totalHeight + (listViewSellSelfSellFormList.getDividerHeight() * (listViewSellSelfSellFormListAdapter.getCount() - 1));
        listViewSellSelfSellFormList.setLayoutParams(params);

        // クリック設定
		listViewSellSelfSellFormList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				ListView listView = (ListView)parent;
				// The stored value is the pair's key, not its displayed label.
				KeyValuePair item = (KeyValuePair)listView.getItemAtPosition(pos);
                // 画面遷移Intent
				Intent intent = new Intent(getApplicationContext(), SelfSellFormActivity.class);
                // These fields go back to the option screen; every other key goes back to the main
                // form.
                if(key.equals("condition") || key.equals("move_type") || key.equals("move_state")
                    || key.equals("material") || key.equals("dmg_crown") || key.equals("dmg_chrono")
                    || key.equals("dmg_date") || key.equals("dmg_bezel") || key.equals("dmg_buckle") || key.equals("dmg_glass")
                    || key.equals("spare") || key.equals("bracelet_length")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormOptionActivity.class);
                }

                // ブランド変更時はモデルをクリア
                if(key.equals("brand")) {
                    // A model chosen under the old brand would no longer match the list that
                    // getModels returns.
                    itemPrefs.remove("base_model");
                }

                // If the target activity is already in the back stack, the activities above it are
                // removed instead of a new copy being pushed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );

				// データ保存
				itemPrefs.setString(key, item.getKey());

                // Edit mode: the item number and use_cache flag go with the intent.
                if(mKanriNo != null) {
                    intent.putExtra("kanri_no", mKanriNo);
                    intent.putExtra("use_cache", true);
                }

                startActivity(intent);
                // Closes this list, so Back does not return to it.
                finish();
			}
		});

        // Posted to run after layout, so the scroll to the top applies once the list's final
        // height is known.
        mScrollView.post(new Runnable() { public void run() { mScrollView.fullScroll(View.FOCUS_UP); }});

        // Analytics
        mFirebaseAnalytics.logEvent("show_SelfSellFormList", mBundle);

	}

	public class SelfSellFormListAdapter extends KeyValuePairArrayAdapter {

        /**
         * Stays empty until setSelectedValue is called; a null from itemPrefs would make equals
         * false, leaving no row highlighted.
         */
        String selectedValue = "";

		public SelfSellFormListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public SelfSellFormListAdapter(Context context, int textViewResourceId, List<KeyValuePair> list) {
			super(context, textViewResourceId, list);
		}

        public void setSelectedValue(String selectedValue) {
            this.selectedValue = selectedValue;
        }

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public KeyValuePair getItem(int position) {
			// The cast lets getView read getKey directly.
			return (KeyValuePair) super.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The base adapter fills in the row's text; only the background is set here.
			View view = super.getView(position, convertView, parent);

            // 選択済みアイテムに背景色をつける
            if(getItem(position).getKey().equals(selectedValue)) {
                view.setBackgroundColor(Color.parseColor("#faebd7"));
            } else {
                view.setBackgroundColor(Color.WHITE);
            }

			return view;
		}
	}

}
