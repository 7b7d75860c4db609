/*
 * Shows the second step of the quick-sell form for a watch, either creating a new item or editing
 * an existing one, and submits the result to the server. onCreate reads the "kanri_no" extra: null
 * means create, anything else means edit, and that choice drives setView, the upload, the success
 * rule and back navigation. setView runs on the UI thread 500 ms after onCreate and builds the
 * attribute rows from the draft stored in ItemSharedPreferences. Tapping a row opens a text-input
 * or option-list editor. When every required row has a value, the next button starts a background
 * multipart POST whose JSON reply decides whether WatchShow opens.
 */
package com.cyvevio.androidapp.sell;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevio.androidapp.R;
import com.cyvevio.androidapp.WatchShow;
import com.cyvevio.http.ItemSharedPreferences;
import com.cyvevio.http.TPDefaultHttpClientMultipart;
import com.cyvevio.util.ImageUtil;
import com.cyvevio.util.KeyValuePair;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds the form state shared by the delayed setView, the row click handler and the upload thread,
 * all of which read mKanriNo and itemPrefs to tell create mode from edit mode.
 */
public class SelfSellFormOptionActivity extends TPBaseActivity {

    private ScrollView mScrollView;
    /**
     * Null means a new item is being created; otherwise it is the number of the item being edited.
     * It is set once in onCreate from the intent extra and read by every later step, including
     * onBackPressed.
     */
    private String mKanriNo = null;
    /**
     * Replaced in onCreate by the stored user language and passed to every getKtmsateiinfoList
     * call, so option labels on the rows come back in that language.
     */
    private String mUserLang = "en";
    /**
     * Static, so a single dialog is shared by all instances of the activity, and each onCreate
     * replaces it. It is shown when a submit starts, dismissed when a reply arrives, and only
     * hidden when the request throws.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * Stays null until setView runs after the 500 ms delay. The row builder, the click handler and
     * the upload thread all read it after that point.
     */
    private ItemSharedPreferences itemPrefs;
    private MeasuredListView mListViewSellSelfSellFormItems;
    /**
     * Holds the rows that setView builds. checkValidate reads from this adapter, so it must be
     * assigned before the validation step runs.
     */
    private MeasuredListView.SellFormItemAdapter mSellFormItemAdapter;
    /**
     * setView hides this view and shows mMainContent as its last two steps, once the list and
     * buttons are ready.
     */
    private LinearLayout mLoading;
    private LinearLayout mMainContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is built here but only shown on submit. Making it non-cancelable keeps the
        // user from dismissing it while the request is still running.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(mTPPrefs.getDictionarySellWord("msg_sell_now_uploading_item"));
        mProgressDialog.setCancelable(false);

        mScrollView = new ScrollView(this);
        // The form layout is inflated without a parent and wrapped in a ScrollView, so the whole
        // form scrolls as one piece, including the list inside it.
        mScrollView.addView(getLayoutInflater().inflate(R.layout._sell_activity_self_sell_form, null));
        setContentView(mScrollView);

        // The " 2/2" suffix marks this screen as the second step of the sell flow. In create mode,
        // onBackPressed returns to SelfSellFormActivity.
        mActionBar.setTitle(mTPPrefs.getDictionarySellWord("ttl_sell_by_myself") + " 2/2");

        mLoading = (LinearLayout) findViewById(R.id.loading);
        mMainContent = (LinearLayout) findViewById(R.id.mainContents);

        // Bundleに引き渡された値を取得
        mKanriNo = getIntent().getStringExtra("kanri_no");

        // Read before setView runs, so the option lookups there use the stored language rather
        // than the "en" default.
        mUserLang = mTPPrefs.getTPUserLang();
        L.d("mUserLang=" + mUserLang);

        // 画像エリアと画像の説明は非表示
        HorizontalScrollView horizontalScrollViewSellSelfSellFormImageArea = (HorizontalScrollView) findViewById(R.id.horizontalScrollView_SellSelfSellFormImageArea);
        horizontalScrollViewSellSelfSellFormImageArea.setVisibility(View.GONE);

        TextView textViewSellSelfSellFormImageDescription = (TextView) findViewById(R.id.textView_SellSelfSellFormImageDescription);
        textViewSellSelfSellFormImageDescription.setVisibility(View.GONE);

        // The form is built after a 500 ms pause on a worker thread. If the sleep is interrupted
        // or fails, the exception is swallowed and setView still runs. Until then itemPrefs is
        // null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                // setView touches views, so it is posted back to the UI thread instead of running
                // on the worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setView();
                    }
                });
            }
        }).start();
        // This event is logged right away in onCreate, before setView has run. The event name
        // depends only on whether an edit number was passed.
        if (mKanriNo == null) {
            this.mFirebaseAnalytics.logEvent("quicksell_create_2_2", mBundle);
        } else {
            this.mFirebaseAnalytics.logEvent("quicksell_edit_2_2", mBundle);
        }
    }

    /**
     * Builds the attribute rows, wires the row taps to editor activities, and wires the next
     * button to the upload. Rows are always built in the fixed order condition, movement type,
     * movement state, case size, bracelet length, spare, material, serial, five damage fields,
     * weight, then the two text fields.
     */
    private void setView() {

        // 今作っている商品
        if (mKanriNo == null) {
            // The constructor flag is true only in edit mode, so create and edit each get the
            // draft store selected by that flag.
            itemPrefs = new ItemSharedPreferences(getBaseContext(), false);
        } else {
            itemPrefs = new ItemSharedPreferences(getBaseContext(), true);
        }

        // 項目入力
        //// 前に戻るボタン
        Button btnBack = (Button) findViewById(R.id.button_SellSelfSellFormBack);
        // The back button is hidden on this screen, so leaving it goes through onBackPressed.
        btnBack.setVisibility(View.GONE);

        //// センターのリスト表示
        mListViewSellSelfSellFormItems = (MeasuredListView) findViewById(R.id.listView_SellSelfSellFormItems);
        ArrayList<MeasuredListView.SellFormItem> arrayListSellFormItem = new ArrayList<MeasuredListView.SellFormItem>();
        String fg_currency;
        // Create mode takes the user's main currency and edit mode takes the currency stored with
        // the item. An empty string falls back to "jpy". The same rule is repeated in the upload
        // thread, and both copies must stay in step so the Japanese text row and the Japanese
        // fields agree.
        if (mKanriNo == null) {
            fg_currency = mTPPrefs.getCurrencyMain();
        } else {
            fg_currency = itemPrefs.getString("fg_currency");
        }
        if (fg_currency.equals("")) {
            fg_currency = "jpy";
        }
        // Runs i from 0 through 16 inclusive, and each index fixes one row's label, key and value.
        // Only rows 0 to 2 (condition, move_type, move_state) are marked required, so they alone
        // can block submission.
        for (int i = 0; i <= 16; i++) {
            MeasuredListView.SellFormItem sellFormItem = new MeasuredListView.SellFormItem();
            if (i == 0) {
                sellFormItem.setItemName(mTPPrefs.getDictionarySellWord("wrd_condition"));
                sellFormItem.setItemKey("condition");
                sellFormItem.setRequiredFlag(true);
                //// ここに条件取得処理
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("condition", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("condition"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 1) {
                sellFormItem.setItemName(mTPPrefs.getDictionaryWord("movement_type"));
                sellFormItem.setItemKey("move_type");
                sellFormItem.setRequiredFlag(true);
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("move_type", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("move_type"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 2) {
                sellFormItem.setItemName(mTPPrefs.getDictionarySellWord("wrd_move_state"));
                sellFormItem.setItemKey("move_state");
                sellFormItem.setRequiredFlag(true);
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("move_state", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("move_state"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 3) {
                sellFormItem.setItemName(mTPPrefs.getDictionaryWord("case_size"));
                sellFormItem.setItemKey("case_size");
                // Free-text rows such as case_size, serial, weight, txt_jp and txt_en show the
                // stored string as is, with no lookup.
                sellFormItem.setItemValue(itemPrefs.getString("case_size"));
            } else if (i == 4) {
                sellFormItem.setItemName(mTPPrefs.getDictionarySellWord("wrd_bracelet_length"));
                sellFormItem.setItemKey("bracelet_length");
                //// ここにバンド長さ取得処理
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("bracelet_length", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("bracelet_length"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 5) {
                sellFormItem.setItemName(mTPPrefs.getDictionaryWord("extra_links"));
                sellFormItem.setItemKey("spare");
                //// ここに付属条件取得処理
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("spare", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("spare"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 6) {
                sellFormItem.setItemName(mTPPrefs.getDictionaryWord("material"));
                sellFormItem.setItemKey("material");
                //// 	ここに素材取得処理
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("material", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("material"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 7) {
                sellFormItem.setItemName(mTPPrefs.getDictionaryWord("serial_number"));
                sellFormItem.setItemKey("serial");
                sellFormItem.setItemValue(itemPrefs.getString("serial"));
            } else if (i == 8) {
                sellFormItem.setItemName(mTPPrefs.getDictionaryWord("crown"));
                sellFormItem.setItemKey("dmg_crown");
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("dmg_crown", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("dmg_crown"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 9) {
                sellFormItem.setItemName(mTPPrefs.getDictionaryWord("chronograph"));
                sellFormItem.setItemKey("dmg_chrono");
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("dmg_chrono", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("dmg_chrono"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 10) {
                sellFormItem.setItemName(mTPPrefs.getDictionaryWord("date"));
                sellFormItem.setItemKey("dmg_date");
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("dmg_date", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("dmg_date"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 11) {
                sellFormItem.setItemName(mTPPrefs.getDictionarySellWord("wrd_rotation_bezel"));
                sellFormItem.setItemKey("dmg_bezel");
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("dmg_bezel", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("dmg_bezel"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 12) {
                sellFormItem.setItemName(mTPPrefs.getDictionarySellWord("wrd_buckle"));
                sellFormItem.setItemKey("dmg_buckle");
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("dmg_buckle", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("dmg_buckle"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 13) {
                sellFormItem.setItemName(mTPPrefs.getDictionaryWord("glass"));
                sellFormItem.setItemKey("dmg_glass");
                ArrayList<KeyValuePair> ktmsateiinfoList = mTPPrefs
                        .getKtmsateiinfoList("dmg_glass", mUserLang);
                for (KeyValuePair kvp : ktmsateiinfoList) {
                    if (kvp.getKey().equals(itemPrefs.getString("dmg_glass"))) {
                        sellFormItem.setItemValue(kvp.getValue());
                        break;
                    }
                }
            } else if (i == 14) {
                sellFormItem.setItemName(mTPPrefs.getDictionaryWord("weight"));
                sellFormItem.setItemKey("weight");
                sellFormItem.setItemValue(itemPrefs.getString("weight"));
            } else if (i == 15) {
                // The Japanese text row exists only when the currency is jpy. For any other
                // currency, continue skips adding the row, so the list has 16 rows instead of 17.
                if (fg_currency.equals("jpy")) {
                    sellFormItem.setItemName(mTPPrefs.getDictionarySellWord("wrd_txt_jp"));
                    sellFormItem.setItemKey("txt_jp");
                    sellFormItem.setItemValue(itemPrefs.getString("txt_jp"));
                } else {
                    continue;
                }
            } else if (i == 16) {
                sellFormItem.setItemName(mTPPrefs.getDictionarySellWord("wrd_txt_en"));
                sellFormItem.setItemKey("txt_en");
                sellFormItem.setItemValue(itemPrefs.getString("txt_en"));
            }
            // A row counts as filled only when its shown value is non-null and non-empty.
            // checkValidate combines this flag with the required flag.
            if (sellFormItem.getItemValue() == null || sellFormItem.getItemValue().isEmpty()) {
                sellFormItem.setValidateOkFlag(false);
            } else {
                sellFormItem.setValidateOkFlag(true);
            }
            // The id is the slot index, not the list position. For example, when row 15 is
            // skipped, the txt_en row keeps id 16 but sits at position 15.
            sellFormItem.setId(i);
            arrayListSellFormItem.add(sellFormItem);
        }
        mSellFormItemAdapter = new MeasuredListView.SellFormItemAdapter(this);
        mSellFormItemAdapter.setSellFormItems(arrayListSellFormItem);
        mListViewSellSelfSellFormItems.setAdapter(mSellFormItemAdapter);
        //// 	リストのアイテムをタップした時の動作
        mListViewSellSelfSellFormItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                ListView listView = (ListView) parent;
                MeasuredListView.SellFormItem item = (MeasuredListView.SellFormItem) listView.getItemAtPosition(pos);
                Intent intent = null;
                if (item.getItemKey().equals("serial")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormInputActivity.class);
                } else if (item.getItemKey().equals("condition")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("move_type")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("move_state")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("case_size")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormInputActivity.class);
                } else if (item.getItemKey().equals("material")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("bracelet_length")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("spare")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("dmg_crown")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("dmg_chrono")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("dmg_date")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("dmg_bezel")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("dmg_buckle")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("dmg_glass")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                } else if (item.getItemKey().equals("weight")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormInputActivity.class);
                } else if (item.getItemKey().equals("txt_jp")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormInputActivity.class);
                } else if (item.getItemKey().equals("txt_en")) {
                    intent = new Intent(getApplicationContext(), SelfSellFormInputActivity.class);
                }
                // Each editor gets the label, the key and the displayed value. For option rows the
                // displayed value is the looked-up label, not the stored key.
                if (intent != null) {
                    intent.putExtra("name", item.getItemName());
                    intent.putExtra("key", item.getItemKey());
                    intent.putExtra("value", item.getItemValue());
                    // 編集
                    if (mKanriNo != null) {
                        intent.putExtra("kanri_no", mKanriNo);
                        intent.putExtra("use_cache", true);
                    }
                    startActivity(intent);
                }
            }
        });

        // 出品・編集内容の送信
        View.OnClickListener onClickListenerNext = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown on the UI thread before the worker starts. It is closed
                // again on both the reply path and the failure path.
                mProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TPDefaultHttpClientMultipart tpDefaultHttpClient = new TPDefaultHttpClientMultipart(
                                    getApplicationContext(), mCookieStore, mTPPrefs);

                            // Create mode posts to the add endpoint with a 60000 ms timeout and
                            // attaches images. Edit mode posts to the edit endpoint for this item
                            // number, adds act and kanri_no, and sends no images.
                            if (mKanriNo == null) {
                                tpDefaultHttpClient.setTimeout(60000);
                                tpDefaultHttpClient.setPostRequest("/buyerfile/quick_itemadd_api/");
                                // Bitmapデータを取得
                                for (int i = 0; i < 8; i++) {
                                    Uri uri = itemPrefs.getBitmapUri(i);
                                    if (uri != null) {
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        Bitmap bitmap = ImageUtil.resize(ImageUtil.createBitmapFromUri(getApplicationContext(), uri), 1600);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        byte[] imageData = baos.toByteArray();
                                        tpDefaultHttpClient.addImageVar("userfile[]", imageData, i + ".jpg");
                                    }
                                }
                            } else {
                                tpDefaultHttpClient.setPostRequest("/buyerfile/quick_itemedit/" + mKanriNo + "/");
                                tpDefaultHttpClient.addRequestParameter("act", "quick_itemedit_do");
                                tpDefaultHttpClient.addRequestParameter("kanri_no", mKanriNo);
                            }

                            // Recomputes the currency with the same rule as setView. It decides
                            // below whether the Japanese fields are sent.
                            String fg_currency;
                            if (mKanriNo == null) {
                                fg_currency = mTPPrefs.getCurrencyMain();
                            } else {
                                fg_currency = itemPrefs.getString("fg_currency");
                            }
                            if (fg_currency.equals("")) {
                                fg_currency = "jpy";
                            }

                            // Each field is sent only when its stored value is non-null. An empty
                            // string is still sent as an empty parameter.
                            if (itemPrefs.getString("brand") != null) {
                                tpDefaultHttpClient.addRequestParameter("brand", itemPrefs.getString("brand"));
                            }
                            if (itemPrefs.getString("model_en") != null) {
                                tpDefaultHttpClient.addRequestParameter("model_en", itemPrefs.getString("model_en"));
                            }
                            if (itemPrefs.getString("start_price") != null) {
                                tpDefaultHttpClient.addRequestParameter("start_price", itemPrefs.getString("start_price"));
                            }
                            if (itemPrefs.getString("end_price") != null) {
                                tpDefaultHttpClient.addRequestParameter("end_price", itemPrefs.getString("end_price"));
                            }
                            if (itemPrefs.getString("ref") != null) {
                                tpDefaultHttpClient.addRequestParameter("ref", itemPrefs.getString("ref"));
                            }
                            if (itemPrefs.getString("base_model") != null) {
                                tpDefaultHttpClient.addRequestParameter("base_model", itemPrefs.getString("base_model"));
                            }

                            if (itemPrefs.getString("paper") != null) {
                                tpDefaultHttpClient.addRequestParameter("paper", itemPrefs.getString("paper"));
                            }
                            if (itemPrefs.getString("box") != null) {
                                tpDefaultHttpClient.addRequestParameter("box", itemPrefs.getString("box"));
                            }
                            if (itemPrefs.getString("band") != null) {
                                tpDefaultHttpClient.addRequestParameter("band", itemPrefs.getString("band"));
                            }
                            if (itemPrefs.getString("period") != null) {
                                tpDefaultHttpClient.addRequestParameter("period", itemPrefs.getString("period"));
                            }
                            if (itemPrefs.getString("spare") != null) {
                                tpDefaultHttpClient.addRequestParameter("spare", itemPrefs.getString("spare"));
                            }
                            if (itemPrefs.getString("serial") != null) {
                                tpDefaultHttpClient.addRequestParameter("serial", itemPrefs.getString("serial"));
                            }

                            if (itemPrefs.getString("condition") != null) {
                                tpDefaultHttpClient.addRequestParameter("condition", itemPrefs.getString("condition"));
                            }
                            if (itemPrefs.getString("move_type") != null) {
                                tpDefaultHttpClient.addRequestParameter("move_type", itemPrefs.getString("move_type"));
                            }
                            if (itemPrefs.getString("move_state") != null) {
                                tpDefaultHttpClient.addRequestParameter("move_state", itemPrefs.getString("move_state"));
                            }
                            if (itemPrefs.getString("case_size") != null) {
                                tpDefaultHttpClient.addRequestParameter("case_size", itemPrefs.getString("case_size"));
                            }
                            if (itemPrefs.getString("material") != null) {
                                tpDefaultHttpClient.addRequestParameter("material", itemPrefs.getString("material"));
                            }
                            if (itemPrefs.getString("bracelet_length") != null) {
                                tpDefaultHttpClient.addRequestParameter("bracelet_length", itemPrefs.getString("bracelet_length"));
                            }
                            if (itemPrefs.getString("dmg_crown") != null) {
                                tpDefaultHttpClient.addRequestParameter("dmg_crown", itemPrefs.getString("dmg_crown"));
                            }
                            if (itemPrefs.getString("dmg_chrono") != null) {
                                tpDefaultHttpClient.addRequestParameter("dmg_chrono", itemPrefs.getString("dmg_chrono"));
                            }
                            if (itemPrefs.getString("dmg_date") != null) {
                                tpDefaultHttpClient.addRequestParameter("dmg_date", itemPrefs.getString("dmg_date"));
                            }
                            if (itemPrefs.getString("dmg_bezel") != null) {
                                tpDefaultHttpClient.addRequestParameter("dmg_bezel", itemPrefs.getString("dmg_bezel"));
                            }
                            if (itemPrefs.getString("dmg_buckle") != null) {
                                tpDefaultHttpClient.addRequestParameter("dmg_buckle", itemPrefs.getString("dmg_buckle"));
                            }
                            if (itemPrefs.getString("dmg_glass") != null) {
                                tpDefaultHttpClient.addRequestParameter("dmg_glass", itemPrefs.getString("dmg_glass"));
                            }
                            if (itemPrefs.getString("weight") != null) {
                                tpDefaultHttpClient.addRequestParameter("weight", itemPrefs.getString("weight"));
                            }
                            if (itemPrefs.getString("txt_en") != null) {
                                tpDefaultHttpClient.addRequestParameter("txt_en", itemPrefs.getString("txt_en"));
                            }
                            // Create mode sends an empty fg_currency when the main currency equals
                            // "jpy" ignoring case, and otherwise sends the main currency as
                            // stored. Edit mode resends the item's stored currency.
                            if (mKanriNo == null) {
                                if (mTPPrefs.getCurrencyMain().toLowerCase().equals("jpy")) {
                                    tpDefaultHttpClient.addRequestParameter("fg_currency", "");
                                } else {
                                    tpDefaultHttpClient.addRequestParameter("fg_currency", mTPPrefs.getCurrencyMain());
                                }
                            } else {
                                tpDefaultHttpClient.addRequestParameter("fg_currency", itemPrefs.getString("fg_currency"));
                            }
                            // model and txt_jp are sent only for jpy, which matches the rows
                            // shown, because txt_jp has a row only in that case.
                            if (fg_currency.equals("jpy")) {
                                tpDefaultHttpClient.addRequestParameter("model", itemPrefs.getString("model"));
                                if (itemPrefs.getString("txt_jp") != null) {
                                    tpDefaultHttpClient.addRequestParameter("txt_jp", itemPrefs.getString("txt_jp"));
                                }

                            }

                            // The request blocks this worker thread. The client is shut down after
                            // the reply is read, and the client is not reused: the next tap builds
                            // a new one.
                            final JSONObject rootObject = tpDefaultHttpClient.execute();
                            tpDefaultHttpClient.shutdown();
                            // The reply is handled on the UI thread because it closes the dialog,
                            // shows toasts and starts activities.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                    boolean success_flag = false;
                                    // Create succeeds when the reply contains kanri_no, and edit
                                    // succeeds when "error" equals "0". A nonzero edit error shows
                                    // error_message in a toast. A JSON failure is swallowed and
                                    // leaves success false. A failed create shows nothing beyond
                                    // closing the dialog.
                                    if (mKanriNo == null) {
                                        if (rootObject.has("kanri_no")) {
                                            success_flag = true;
                                        }
                                    } else {
                                        try {
                                            if (rootObject.getString("error").equals("0")) {
                                                success_flag = true;
                                            } else {
                                                Toast.makeText(getApplicationContext(), rootObject.getString("error_message"), Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    // On success, WatchShow opens for the item with CLEAR_TOP.
                                    // Create mode takes the new number from the reply and clears
                                    // the draft with removeAll, while edit mode passes its own
                                    // number. Either way this screen finishes.
                                    if (success_flag) {
                                        Intent intent = new Intent(getApplicationContext(), WatchShow.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        try {
                                            if (mKanriNo == null) {
                                                intent.putExtra("kanri_no", rootObject.getString("kanri_no"));
                                                itemPrefs.removeAll();
                                                mFirebaseAnalytics.logEvent("quicksell_create_done", mBundle);
                                            } else {
                                                intent.putExtra("kanri_no", mKanriNo);
                                                mFirebaseAnalytics.logEvent("quicksell_edit_done", mBundle);
                                            }
                                            startActivity(intent);
                                            finish();
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Any exception while building or sending the request is logged and
                            // the dialog is hidden. The form stays open, so the user can tap
                            // again.
                            L.d(e.toString());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.hide();
                                }
                            });
                        }
                    }
                }).start();
            }
        };

        Button btnNext = (Button) findViewById(R.id.button_to_set_basic);
        btnNext.setText(mTPPrefs.getDictionarySellWord("wrd_go_to_confirm"));

        // バリデート
        if (checkValidate()) {
            // Without the listener, the grayed button ignores taps. This check runs once, when
            // setView runs.
            btnNext.setOnClickListener(onClickListenerNext);
        } else {
            btnNext.setBackgroundColor(Color.GRAY);
        }
        // Showing the content only at this point keeps the form hidden until the rows, the
        // listeners and the button state are all in place.
        mLoading.setVisibility(View.GONE);
        mMainContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (mKanriNo == null) {
            Intent intent = new Intent(getApplicationContext(), SelfSellFormActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
                finish();
            } catch (Exception e) {
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns false if any required row is not filled. It checks every row with no early exit, and
     * an empty adapter gives true. It depends on mSellFormItemAdapter being set, which setView
     * does before calling it.
     */
    private boolean checkValidate() {

        boolean validateCheck = true;

        for (int i = 0; i < mSellFormItemAdapter.getCount(); i++) {
            MeasuredListView.SellFormItem item = (MeasuredListView.SellFormItem) mSellFormItemAdapter.getItem(i);
            if (item.isRequiredFlag() && !item.isValidateOkFlag()) {
                validateCheck = false;
            }
        }
        return validateCheck;
    }
}
