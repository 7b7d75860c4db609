/*
 * Runs the first page of a self-listing form. It collects up to eight photos into numbered slots
 * and, unless the screen is in photo-only mode, shows a list of sale fields; all of it is read
 * from and written to an ItemSharedPreferences store. onCreate takes one of two paths. If no sell
 * dictionary is saved it starts UpdateDictionarySellTask, which downloads one and relaunches the
 * activity; otherwise it loads the store on a worker thread, fetching the listing from the server
 * when mKanriNo is set, and then calls setView on the UI thread. Photo slots are filled through
 * picture, the camera or gallery and onActivityResult; in edit mode each image change goes to the
 * server and the activity relaunches itself to reload. The capture Uri and slot index survive
 * recreation through MyParcelable.
 */
package com.cyvevio.androidapp.sell;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevio.androidapp.DiscCache;
import com.cyvevio.androidapp.ImageCache;
import com.cyvevio.androidapp.R;
import com.cyvevio.androidapp.SignInActivity;
import com.cyvevio.androidapp.CyvevioApplication;
import com.cyvevio.http.ItemSharedPreferences;
import com.cyvevio.http.TPDefaultHttpClient;
import com.cyvevio.http.TPDefaultHttpClientMultipart;
import com.cyvevio.util.ImageUtil;
import com.cyvevio.util.KeyValuePair;
import com.cyvevio.util.L;
import com.cyvevio.util.TPBaseActivity;
import com.cyvevio.util.TPUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker threads and the UI thread share the fields below. itemPrefs is assigned on the loading
 * thread and then read by setView and every click handler. currentImageNum names the photo slot, 0
 * to 7, that the next camera, gallery, swap or delete action writes to.
 */
public class SelfSellFormActivity extends TPBaseActivity {
    /**
     * Bundle key under which onSaveInstanceState stores the capture Uri and slot index;
     * onRestoreInstanceState reads it back.
     */
    private static String KEY_MY_PARCELABLE = "key_my_parcelable";
    private ItemSharedPreferences itemPrefs;
    /**
     * picture sets this before any dialog opens, so the result handlers know which slot to write;
     * it is also restored after recreation.
     */
    private int currentImageNum = 0;

    private ScrollView mScrollView;
    private MeasuredListView mListViewSellSelfSellFormItems;
    private MeasuredListView.SellFormItemAdapter mSellFormItemAdapter;
    private MyParcelable myParcelable;
    /**
     * Null for a new listing. When set, the form edits an existing listing, and image swaps,
     * deletions and additions are sent to the server at once.
     */
    private String mKanriNo = null;
    /**
     * When true the screen manages photos only: no field list is built, the next button and
     * description are hidden, and a filled slot's menu offers viewing only.
     */
    private Boolean mImageEditOnly = false;
    /**
     * When true the data already in the store is kept instead of being reloaded from the server;
     * onCreate also forces it on after recreation.
     */
    private Boolean mUseCache = false;
    /**
     * Set by the relaunch that follows an image change: only the image slots are cleared and
     * refetched, and the text fields already in the store are kept.
     */
    private Boolean mUseItemCache = false;
    /**
     * Raised while an edit-mode upload runs, so that setView leaves the loading view in place.
     */
    private Boolean mUploadImageNowFlag = false;
    private LinearLayout mLoading;
    private LinearLayout mMainContent;

    /**
     * Chooses between two start paths. Without a saved dictionary it only starts the download
     * task. Otherwise it opens the store on a worker thread, fetches the listing when editing
     * without cache, and then hands over to setView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login the form is replaced by the sign-in screen, and the return skips all of
        // the setup below.
        if (!mTPPrefs.isLogIn()) {
            Intent intent = new Intent(getApplicationContext(), SignInActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // The inflated layout is wrapped in a ScrollView built in code.
        mScrollView = new ScrollView(this);
        mScrollView.addView(getLayoutInflater().inflate(R.layout._sell_activity_self_sell_form, null));
        setContentView(mScrollView);

        mImageEditOnly= getIntent().getBooleanExtra("image_edit_only", false);
        if (mImageEditOnly) {
            mActionBar.setTitle(mTPPrefs.getDictionarySellWord("ttl_sell_by_myself"));
        } else {
            // Outside photo-only mode this page is marked 1/2, because the next button leads on to
            // SelfSellFormOptionActivity.
            mActionBar.setTitle(mTPPrefs.getDictionarySellWord("ttl_sell_by_myself") + " 1/2");
        }
        // The loading view covers the form until setView reveals it or an upload relaunch replaces
        // the screen.
        mLoading = (LinearLayout)findViewById(R.id.loading);
        mMainContent = (LinearLayout)findViewById(R.id.mainContents);

        mKanriNo = getIntent().getStringExtra("kanri_no");
        mUseCache = getIntent().getBooleanExtra("use_cache", false);
        mUseItemCache = getIntent().getBooleanExtra("use_item_cache", false);

        // A saved state means the activity is being recreated, so the store already holds the
        // user's work; reloading from the server here would overwrite it.
        if (!mUseCache && savedInstanceState != null) {
            mUseCache = true;
        }

        if (mKanriNo == null) {
          mTPPrefs.setVisitedSellStartDialog(true);
        }


        // 辞書・ブランドデータの更新
        Long updateTime = mTPPrefs.getDictionarySellUpdatetime();
        // An update time of zero is taken to mean no sell dictionary has been saved yet. The task
        // downloads it and relaunches this activity, so this instance never builds the form.
        if (updateTime == 0) {
            UpdateDictionarySellTask updateDictionarySellTask = new UpdateDictionarySellTask();
            updateDictionarySellTask.execute();
        } else {
            // SharePrefenceの読み込み
            new Thread(new Runnable() {
                // Reading the store and any server call stay off the UI thread, and setView is
                // posted only at the end, so setView cannot run before itemPrefs is assigned.
                @Override
                public void run() {
                    try {
                        if (mKanriNo == null) {
                            // The second argument is false for a new listing and true when
                            // editing, the same mKanriNo != null value that onActivityResult uses
                            // when it has to open the store itself.
                            itemPrefs = new ItemSharedPreferences(getBaseContext(), false);
                            Thread.sleep(500);
                        } else {
                            itemPrefs = new ItemSharedPreferences(getBaseContext(), true);
                            if (!mUseCache) {
                                if (mUseItemCache) {
                                    // Clears slots 0 through 10 and their image_id keys, three
                                    // slots more than the eight the form shows; the text fields
                                    // are kept for reuse.
                                    for(int i=0;i<=10;i++) {
                                        itemPrefs.setBitmapUri(i, null);
                                        itemPrefs.remove("image_id_"+String.valueOf(i));
                                    }
                                } else {
                                    // A fresh edit session discards everything in the store so
                                    // that the server copy is what the form shows.
                                    itemPrefs.removeAll();
                                }

                                // 出品情報の取得処理
                                String toastErrorMessage = "";
                                try {
                                    TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
                                    // The listing number goes into the request path. A reply whose
                                    // error is not "0" carries its own error_message, which
                                    // becomes the toast below.
                                    tpDefaultHttpClient.setPostRequest("/api/get_seller_sateiinfo/" + mKanriNo + "/");

                                    JSONObject rootObject = tpDefaultHttpClient.execute();
                                    tpDefaultHttpClient.shutdown();
                                    if (!rootObject.getString("error").equals("0")) {
                                        toastErrorMessage = rootObject.getString("error_message");
                                    } else {
                                        JSONObject itemArray = rootObject.getJSONObject("item");
                                        // Slot 0, the main image, is built from imgbase plus
                                        // imgfile_0; the other slots come from imagecontents.
                                        String tmpurl = itemArray.getString("imgbase") + itemArray.getString("imgfile_0");
                                        tmpurl = TPUtil.getImageUrl(tmpurl);
                                        itemPrefs.setBitmapUri(0, tmpurl);

                                        JSONArray jsonImageContents = itemArray.getJSONArray("imagecontents");
                                        if (jsonImageContents.length() > 0) {
                                            // Entry i goes to slot i + 1, and its server filename
                                            // is stored under filename_(i+1) for the swap and
                                            // delete requests in picture. Entries with an empty
                                            // imgurl_0 leave their slot empty, so later entries
                                            // keep their positions. Example: with three entries
                                            // where the second is blank, slots 1 and 3 are filled
                                            // and slot 2 stays empty.
                                            for (int i = 0; i < jsonImageContents.length(); i++) {
                                                JSONObject one_ic = jsonImageContents.optJSONObject(i);
                                                if (!one_ic.getString("imgurl_0").equals("")) {
                                                    itemPrefs.setBitmapUri(i + 1, TPUtil.getImageUrl(one_ic.getString("imgurl_0")));
                                                    itemPrefs.setString("filename_" + String.valueOf(i + 1), one_ic.getString("filename"));
                                                }
                                            }
                                        }
                                        // After an image-only relaunch the fields already in the
                                        // store are kept, because mUseItemCache cleared only the
                                        // image slots.
                                        if (!mUseItemCache ) {
                                            itemPrefs.setString("brand", itemArray.getString("brand"));
                                            itemPrefs.setString("base_model", itemArray.getString("base_model"));
                                            itemPrefs.setString("model", itemArray.getString("model"));
                                            itemPrefs.setString("model_en", itemArray.getString("model_en"));
                                            itemPrefs.setString("ref", itemArray.getString("ref"));
                                            String fg_currency = itemArray.getString("fg_currency");
                                            itemPrefs.setString("fg_currency", fg_currency);
                                            // An empty or "jpy" currency uses the plain price
                                            // fields and any other currency uses the fg_ prices,
                                            // so start_price and end_price hold amounts in the
                                            // listing's own currency.
                                            if (fg_currency.equals("") || fg_currency.equals("jpy")) {
                                                itemPrefs.setString("start_price", itemArray.getString("start_price"));
                                                itemPrefs.setString("end_price", itemArray.getString("end_price"));
                                            } else {
                                                itemPrefs.setString("start_price", itemArray.getString("fg_start_price"));
                                                itemPrefs.setString("end_price", itemArray.getString("fg_end_price"));
                                            }
                                            itemPrefs.setString("period", itemArray.getString("period"));
                                            itemPrefs.setString("paper", itemArray.getString("paper"));
                                            itemPrefs.setString("box", itemArray.getString("box"));
                                            itemPrefs.setString("spare", itemArray.getString("spare"));
                                            itemPrefs.setString("band", itemArray.getString("band"));
                                            itemPrefs.setString("serial", itemArray.getString("serial"));
                                            itemPrefs.setString("condition", itemArray.getString("condition"));
                                            itemPrefs.setString("move_type", itemArray.getString("move_type"));
                                            itemPrefs.setString("move_state", itemArray.getString("move_state"));
                                            itemPrefs.setString("case_size", itemArray.getString("case_size"));
                                            itemPrefs.setString("material", itemArray.getString("material"));
                                            itemPrefs.setString("bracelet_length", itemArray.getString("bracelet_length"));
                                            itemPrefs.setString("dmg_crown", itemArray.getString("dmg_crown"));
                                            itemPrefs.setString("dmg_chrono", itemArray.getString("dmg_chrono"));
                                            itemPrefs.setString("dmg_date", itemArray.getString("dmg_date"));
                                            itemPrefs.setString("dmg_bezel", itemArray.getString("dmg_bezel"));
                                            itemPrefs.setString("dmg_buckle", itemArray.getString("dmg_buckle"));
                                            itemPrefs.setString("dmg_glass", itemArray.getString("dmg_glass"));
                                            itemPrefs.setString("weight", itemArray.getString("weight"));
                                            itemPrefs.setString("txt_en", itemArray.getString("txt_en"));
                                            itemPrefs.setString("txt_jp", itemArray.getString("txt_jp"));
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception in the request or the parsing, including a
                                    // missing JSON key, becomes the generic message shown below.
                                    toastErrorMessage = "Error";
                                }
                                // On an error the toast is posted to the UI thread, and the return
                                // skips setView, so the loading view stays up and the form is not
                                // shown.
                                if (!toastErrorMessage.equals("")) {
                                    final String message = toastErrorMessage;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Reached on success and also after an exception caught by the outer catch.
                    // setView has to run on the UI thread because it touches views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setView();
                        }
                    });
                }
            }).start();

            // The analytics events are logged only on this branch. The dictionary path relaunches
            // the activity, and the new instance logs on its own pass through here.
            if (mKanriNo == null) {
                mFirebaseAnalytics.logEvent("quicksell_create_1_2", mBundle);
            } else {
                mFirebaseAnalytics.logEvent("quicksell_edit_1_2", mBundle);
            }

        }
    }
    /**
     * Builds the screen from itemPrefs: the photo slots and their click handlers, the field list
     * unless mImageEditOnly is set, and the two buttons. It must run on the UI thread after
     * itemPrefs is set.
     */
    private void setView() {
        // Textビューに翻訳情報設定
        TextView textViewSellSelfSellFormImageDescription = (TextView) findViewById(R.id.textView_SellSelfSellFormImageDescription);
        textViewSellSelfSellFormImageDescription.setText(mTPPrefs.getDictionarySellWord("msg_sell_pick_images_for_upload"));

        // 画像関連
        for (int i = 0; i < 8; i++) {
            Uri uriBuf;
            // SharedPreferenceからuri読み込み
            uriBuf = itemPrefs.getBitmapUri(i);
            L.d("onCreate call showImageViewFromBitmapUri i=" + i);
            // Each slot's image loads on its own worker thread; the rest of this loop only wires
            // the slot's view.
            showImageViewFromBitmapUri(i, uriBuf);
            // Starts as slot 0's view; the branches below replace it for slots 1 to 7, so each
            // pass wires the view of slot i.
            ImageView imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages0);
            if (i == 0) {
                // Image0
                TextView textView = (TextView) findViewById(R.id.textView_SellSelfSellFormSetImages0);
                // Instruction labels are set only for new listings and only for slots 0 to 5;
                // slots 6 and 7 get no label text.
                if (mKanriNo == null) {
                    textView.setText(mTPPrefs.getDictionarySellWord("wrd_sellimg_main_image"));
                }
            } else if (i == 1) {
                // Image1
                imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages1);
                TextView textView = (TextView) findViewById(R.id.textView_SellSelfSellFormSetImages1);
                if (mKanriNo == null) {
                    textView.setText(mTPPrefs.getDictionarySellWord("wrd_sellimg_side"));
                }
            } else if (i == 2) {
                // Image2
                imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages2);
                TextView textView = (TextView) findViewById(R.id.textView_SellSelfSellFormSetImages2);
                if (mKanriNo == null) {
                    textView.setText(mTPPrefs.getDictionarySellWord("wrd_sellimg_side_crown"));
                }
            } else if (i == 3) {
                // Image3
                imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages3);
                TextView textView = (TextView) findViewById(R.id.textView_SellSelfSellFormSetImages3);
                if (mKanriNo == null) {
                    textView.setText(mTPPrefs.getDictionarySellWord("wrd_sellimg_back"));
                }
            } else if (i == 4) {
                // Image4
                imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages4);
                TextView textView = (TextView) findViewById(R.id.textView_SellSelfSellFormSetImages4);
                if (mKanriNo == null) {
                    textView.setText(mTPPrefs.getDictionarySellWord("wrd_sellimg_backle"));
                }
            } else if (i == 5) {
                // Image5
                imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages5);
                TextView textView = (TextView) findViewById(R.id.textView_SellSelfSellFormSetImages5);
                if (mKanriNo == null) {
                    textView.setText(mTPPrefs.getDictionarySellWord("wrd_sellimg_belt"));
                }
            } else if (i == 6) {
                // Image6
                imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages6);
            } else if (i == 7) {
                // Image7
                imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages7);
            }
            // The listener maps the clicked view's id back to a slot number instead of capturing
            // i; an id that matches none of the eight falls back to slot 0.
            View.OnClickListener imageViewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = 0;
                    if (v.getId() == R.id.imageView_SellSelfSellFormSetImages0) {
                        id = 0;
                    } else if (v.getId() == R.id.imageView_SellSelfSellFormSetImages1) {
                        id = 1;
                    } else if (v.getId() == R.id.imageView_SellSelfSellFormSetImages2) {
                        id = 2;
                    } else if (v.getId() == R.id.imageView_SellSelfSellFormSetImages3) {
                        id = 3;
                    } else if (v.getId() == R.id.imageView_SellSelfSellFormSetImages4) {
                        id = 4;
                    } else if (v.getId() == R.id.imageView_SellSelfSellFormSetImages5) {
                        id = 5;
                    } else if (v.getId() == R.id.imageView_SellSelfSellFormSetImages6) {
                        id = 6;
                    } else if (v.getId() == R.id.imageView_SellSelfSellFormSetImages7) {
                        id = 7;
                    }
                    picture(id);
                }
            };
            imageView.setOnClickListener(imageViewOnClickListener);
        }

        // Clears the capture Uri that onActivityResult and onSaveInstanceState share; wakeupCamera
        // and the gallery branch set it again.
        bitmapUri = null;


        // 販売情報
        NumberFormat nf = NumberFormat.getNumberInstance();
        if (!mImageEditOnly) {
            mListViewSellSelfSellFormItems = (MeasuredListView) findViewById(R.id.listView_SellSelfSellFormItems);
            ArrayList<MeasuredListView.SellFormItem> arrayListSellFormItem = new ArrayList<>();
            String fg_currency;
            // A new listing takes the user's main currency and an edit keeps the currency stored
            // with the listing; an empty value falls back to "jpy".
            if ( mKanriNo == null) {
                fg_currency = mTPPrefs.getCurrencyMain();
            } else {
                fg_currency = itemPrefs.getString("fg_currency");
            }
            if (fg_currency.equals("")) {
                fg_currency = "jpy";
            }
            // There are ten candidate rows, and the loop gives each kept row the id i. A continue
            // drops a row, so the list can be shorter and its ids can skip numbers. Example: a
            // non-yen listing whose brand has models gets ids 0, 1 and 3 to 9.
            for (int i = 0; i <= 9; i++) {
                MeasuredListView.SellFormItem sellFormItem = new MeasuredListView.SellFormItem();
                if (i == 0) {
                    // ブランド
                    sellFormItem.setItemName(mTPPrefs.getDictionaryWord("wrd_brand"));
                    sellFormItem.setItemKey("brand");
                    sellFormItem.setRequiredFlag(true);
                    // The display value is looked up by the stored brand key. A key that is not
                    // found leaves the value unset, which marks the row as not validated further
                    // down.
                    List<KeyValuePair> list = mTPPrefs.getBrands(mTPPrefs.getTPUserLang());
                    for(KeyValuePair kvp : list) {
                        if(kvp.getKey().equals(itemPrefs.getString("brand"))) {
                            sellFormItem.setItemValue(kvp.getValue());
                            break;
                        }
                    }
                } else if (i == 1) {
                    // モデルタイプ
                    sellFormItem.setItemName(mTPPrefs.getDictionarySellWord("wrd_model_type"));
                    sellFormItem.setItemKey("base_model");
                    List<KeyValuePair> model_list = mTPPrefs.getModels(itemPrefs.getString("brand"),mTPPrefs.getTPUserLang());
                    // A brand with no models gets base_model "0" and no model-type row.
                    if (model_list.size() == 0) {
                        itemPrefs.setString("base_model", "0");
                        continue;
                    } else {
                        for (KeyValuePair kvp : model_list) {
                            if (kvp.getKey().equals(itemPrefs.getString("base_model"))) {
                                sellFormItem.setItemValue(kvp.getValue());
                                break;
                            }
                        }
                    }
                } else if (i == 2) {
                    // Only yen listings get a separate localized model row; other currencies rely
                    // on the model_en row alone, which is relabelled as the model name.
                    if (!fg_currency.equals("jpy")) {
                        continue;
                    }
                    // モデル
                    sellFormItem.setItemName(mTPPrefs.getDictionarySellWord("wrd_model"));
                    sellFormItem.setItemKey("model");
                    sellFormItem.setRequiredFlag(true);
                    // An empty model name is filled from the model-list entry whose key equals
                    // base_model, and that value is written back to the store.
                    if (itemPrefs.getString("model")==null || itemPrefs.getString("model").length() == 0) {
                        List<KeyValuePair> model_list = mTPPrefs.getModels(itemPrefs.getString("brand"),mTPPrefs.getTPUserLang());
                        for (KeyValuePair kvp : model_list) {
                            if (kvp.getKey().equals(itemPrefs.getString("base_model"))) {
                                itemPrefs.setString("model", kvp.getValue());
                                break;
                            }
                        }
                    }
                    sellFormItem.setItemValue(itemPrefs.getString("model"));
                } else if (i == 3) {
                    if (itemPrefs.getString("model_en")==null || itemPrefs.getString("model_en").length() == 0) {
                        // Does the same prefill as the model row, but from the English model list,
                        // and it runs whatever the currency.
                        List<KeyValuePair> model_list = mTPPrefs.getModels(itemPrefs.getString("brand"),"en");
                        for (KeyValuePair kvp : model_list) {
                            if (kvp.getKey().equals(itemPrefs.getString("base_model"))) {
                                itemPrefs.setString("model_en",kvp.getValue());
                                break;
                            }
                        }
                    }
                    // モデル英語
                    if (!fg_currency.equals("jpy")) {
                        sellFormItem.setItemName(mTPPrefs.getDictionarySellWord("wrd_model_name"));
                    } else {
                        sellFormItem.setItemName(mTPPrefs.getDictionarySellWord("wrd_model_en"));
                    }
                    sellFormItem.setItemKey("model_en");
                    sellFormItem.setItemValue(itemPrefs.getString("model_en"));
                    sellFormItem.setRequiredFlag(true);
                } else if (i == 4) {
                    // 型番
                    sellFormItem.setItemName(mTPPrefs.getDictionaryWord("reference_number"));
                    sellFormItem.setItemKey("ref");
                    sellFormItem.setItemValue(itemPrefs.getString("ref"));
                } else if (i == 5) {
                    // 開始価格
                    sellFormItem.setItemName(mTPPrefs.getDictionaryWord("start_price"));
                    sellFormItem.setItemKey("start_price");
                    sellFormItem.setRequiredFlag(true);
                    // The stored price must be a whole number, and the mark from
                    // TPUtil.getCurrencyMark goes first, so "150000" with a yen mark shows as the
                    // mark followed by "150,000".
                    if (itemPrefs.getString("start_price") != null && itemPrefs.getString("start_price").isEmpty() == false) {
                        String appendMark = TPUtil.getCurrencyMark(fg_currency);
                        String start_price_int_src = itemPrefs.getString("start_price");
                        try {
                            int start_price_int = Integer.parseInt(start_price_int_src);
                            sellFormItem.setItemValue(appendMark + nf.format(start_price_int));
                        }catch (Exception e) {
                            // A value that does not parse as an int, such as "12.5" or one beyond
                            // the int range, is cleared and the row stays unvalidated, so the
                            // required start price must be entered again.
                            Toast.makeText(CyvevioApplication.getCyvevioApplication(), mTPPrefs.getDictionaryWord("start_price") + " is Wrong", Toast.LENGTH_SHORT).show();
                            itemPrefs.setString("start_price", "");
                            e.printStackTrace();
                        }
                    }
                } else if (i == 6) {
                    // 即決価格
                    sellFormItem.setItemName(mTPPrefs.getDictionaryWord("buyitnow_price"));
                    sellFormItem.setItemKey("end_price");
                    // An end price of "0" counts as no buy-it-now price, the same as an empty one;
                    // this row is not required.
                    if (itemPrefs.getString("end_price") != null && itemPrefs.getString("end_price").isEmpty() == false && ! itemPrefs.getString("end_price").equals("0")) {
                        String appendMark = TPUtil.getCurrencyMark(fg_currency);
                        String end_price_int_src = itemPrefs.getString("end_price");
                        try {
                            int end_price_int = Integer.parseInt(end_price_int_src);
                            sellFormItem.setItemValue(appendMark + nf.format(end_price_int));
                        } catch (Exception e) {
                            // A value that fails to parse is cleared just like the start price,
                            // but because the row is optional the next button is not blocked by
                            // it.
                            Toast.makeText(CyvevioApplication.getCyvevioApplication(), mTPPrefs.getDictionaryWord("buyitnow_price") + " is Wrong", Toast.LENGTH_SHORT).show();
                            itemPrefs.setString("end_price", "");
                            e.printStackTrace();
                        }
                    }
                } else if (i == 7) {
                    // オークション期間
                    sellFormItem.setItemName(mTPPrefs.getDictionaryWord("bid_period"));
                    sellFormItem.setItemKey("period");
                    sellFormItem.setRequiredFlag(true);
                    // A missing period defaults to "7" and is saved; the row shows the number
                    // followed by the dictionary's day word.
                    if (itemPrefs.getString("period") == null) itemPrefs.setString("period", "7");
                    sellFormItem.setItemValue(itemPrefs.getString("period") + mTPPrefs.getDictionarySellWord("wrd_days"));
                } else if (i == 8) {
                    // 保証
                    sellFormItem.setItemName(mTPPrefs.getDictionaryWord("guarantee"));
                    sellFormItem.setItemKey("paper");
                    sellFormItem.setRequiredFlag(true);
                    // The paper row, like the box row below, shows the display text whose key
                    // matches the stored value; an unknown key leaves the row unvalidated.
                    List<KeyValuePair> list = mTPPrefs.getKtmsateiinfoList("paper",mTPPrefs.getTPUserLang());
                    for(KeyValuePair kvp : list) {
                        if(kvp.getKey().equals(itemPrefs.getString("paper"))) {
                            sellFormItem.setItemValue(kvp.getValue());
                            break;
                        }
                    }
                } else if (i == 9) {
                    // 箱
                    sellFormItem.setItemName(mTPPrefs.getDictionaryWord("original_box"));
                    sellFormItem.setItemKey("box");
                    sellFormItem.setRequiredFlag(true);
                    List<KeyValuePair> list = mTPPrefs.getKtmsateiinfoList("box",mTPPrefs.getTPUserLang());
                    for(KeyValuePair kvp : list) {
                        if(kvp.getKey().equals(itemPrefs.getString("box"))) {
                            sellFormItem.setItemValue(kvp.getValue());
                            break;
                        }
                    }
                }
                // A row with no display value is marked invalid, but only rows that called
                // setRequiredFlag(true) affect checkValidate.
                if (sellFormItem.getItemValue() == null || sellFormItem.getItemValue().equals("")) {
                    sellFormItem.setValidateOkFlag(false);
                } else {
                    sellFormItem.setValidateOkFlag(true);
                }
                sellFormItem.setId(i);
                arrayListSellFormItem.add(sellFormItem);
            }

            // リストの表示
            mSellFormItemAdapter = new MeasuredListView.SellFormItemAdapter(this);
            mSellFormItemAdapter.setSellFormItems(arrayListSellFormItem);
            mListViewSellSelfSellFormItems.setAdapter(mSellFormItemAdapter);
            // Each row opens an editor: a choice list for brand, model type, period, paper and
            // box, or a free-input screen for the model names, reference and prices. The row's
            // name, key and current display value go along as extras, plus mKanriNo when editing.
            mListViewSellSelfSellFormItems.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    ListView listView = (ListView) parent;
                    MeasuredListView.SellFormItem item = (MeasuredListView.SellFormItem) listView.getItemAtPosition(pos);
                    Intent intent = null;
                    // ブランド
                    if (item.getItemKey().equals("brand")) {
                        intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                    } else if (item.getItemKey().equals("base_model")) {
                        // The model-type row leaves intent null until a brand is chosen, because
                        // its model list depends on the brand, and a null intent starts nothing.
                        if (!itemPrefs.getString("brand").equals("")) {
                            intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                        }
                    } else if (item.getItemKey().equals("model")) {
                        intent = new Intent(getApplicationContext(), SelfSellFormInputActivity.class);
                    } else if (item.getItemKey().equals("model_en")) {
                        intent = new Intent(getApplicationContext(), SelfSellFormInputActivity.class);
                    } else if (item.getItemKey().equals("ref")) {
                        intent = new Intent(getApplicationContext(), SelfSellFormInputActivity.class);
                    } else if (item.getItemKey().equals("start_price")) {
                        intent = new Intent(getApplicationContext(), SelfSellFormInputActivity.class);
                    } else if (item.getItemKey().equals("end_price")) {
                        intent = new Intent(getApplicationContext(), SelfSellFormInputActivity.class);
                    } else if (item.getItemKey().equals("period")) {
                        intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                    } else if (item.getItemKey().equals("paper")) {
                        intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                    } else if (item.getItemKey().equals("box")) {
                        intent = new Intent(getApplicationContext(), SelfSellFormListActivity.class);
                    }
                    if (intent != null) {
                        intent.putExtra("name", item.getItemName());
                        intent.putExtra("key", item.getItemKey());
                        intent.putExtra("value", item.getItemValue());
                        if (mKanriNo != null) {
                          intent.putExtra("kanri_no", mKanriNo);
                        }
                        startActivity(intent);
                    }
                }
            });
        }


        // 次へボタン押下時処理
        View.OnClickListener onClickListenerNext = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean validateCheck = true;
                String errorMsg ="";

                // メイン写真の設置確認
                if (itemPrefs.getBitmapUri(0) == null) {
                    validateCheck = false;
                    errorMsg = mTPPrefs.getDictionarySellWord("err_sell_no_main_image");
                }

                {
                    // At least four of the eight slots must hold an image. This check runs after
                    // the main-image check and overwrites its message, so with slot 0 empty and
                    // only two images elsewhere the dialog shows the four-images message.
                    int imgCount = 0;
                    for(int i=0;i<8;i++) {
                        if (itemPrefs.getBitmapUri(i) != null) {
                            imgCount++;
                        }
                    }
                    if (imgCount < 4) {
                        validateCheck = false;
                        errorMsg = mTPPrefs.getDictionarySellWord("err_selling_images_more_4");

                    }

                }

                if (!validateCheck) {
                    // アラートダイアログを表示する
                    new AlertDialog.Builder(SelfSellFormActivity.this)
                            .setTitle(errorMsg)
                            .setPositiveButton(getResources().getString(R.string.button_ok), null)
                            .show();
                } else {
                    // Goes to page 2 of the form. A new listing closes this page, while an edit
                    // keeps it on the back stack.
                    Intent intent = new Intent(getApplicationContext(), SelfSellFormOptionActivity.class);
                    if (mKanriNo != null) {
                        intent.putExtra("kanri_no", mKanriNo);
                    }
                    startActivity(intent);
                    if (mKanriNo == null) {
                        finish();

                    }
                }
            }
        };


        Button btnNext = (Button)findViewById(R.id.button_to_set_basic);
        Button btnBack = (Button)findViewById(R.id.button_SellSelfSellFormBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Button captions come from the dictionaries rather than from resources.
        btnNext.setText(mTPPrefs.getDictionarySellWord("wrd_next"));
        btnBack.setText(mTPPrefs.getDictionaryWord("back"));
        if (mImageEditOnly) {
            btnNext.setVisibility(View.GONE);
            textViewSellSelfSellFormImageDescription.setVisibility(View.GONE);
        } else {
            // Validity is checked once, when the view is built. If any required row is
            // unvalidated, the next button gets no listener and is only greyed, so it stays inert
            // until this screen is built again.
            if (checkValidate()) {
                btnNext.setOnClickListener(onClickListenerNext);
            } else {
                btnNext.setBackgroundColor(Color.GRAY);
            }
            // The back button is visible only in photo-only mode; otherwise the action bar is the
            // way out.
            btnBack.setVisibility(View.GONE);

        }
        // While an edit-mode upload is running the loading view stays up, and the relaunch after
        // the upload shows the form.
        if (!mUploadImageNowFlag) {
            mLoading.setVisibility(View.GONE);
            mMainContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a slot's menu and stores position in currentImageNum for the camera, gallery, swap and
     * delete handlers. An empty slot offers camera, album and cancel. A filled slot offers view,
     * set as main, delete and cancel, or only view and cancel for the main slot of an existing
     * listing and in photo-only mode.
     */
    public void picture(final int position) {
        currentImageNum = position;
        L.d("picture currentImageNum=" + currentImageNum);
        Uri uriBuf = itemPrefs.getBitmapUri(position);
        if (uriBuf == null) {
            // 画像未登録時は Uri=null になる
            String[] str_items = new String[] {
                    mTPPrefs.getDictionarySellWord("wrd_take_photo_by_camera"),
                    mTPPrefs.getDictionarySellWord("wrd_pic_photo_from_album"),
                    mTPPrefs.getDictionarySellWord("wrd_cancel")
            };
            new AlertDialog.Builder(this)
                    .setTitle(mTPPrefs.getDictionarySellWord("ttl_set_image"))
                    .setItems(str_items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 2 is cancel and has no case, so choosing it only closes the
                            // dialog.
                            switch (which) {
                                case 0:
                                    wakeupCamera();
                                    break;
                                case 1:
                                    wakeupGallery();
                                    break;
                            }
                        }
                    }).show();
        } else {
            String[] str_items;
            // The short menu has two items, so its index 1 is cancel; the guards at the start of
            // case 1 and case 2 keep that choice from swapping or deleting.
            if ((position == 0 && mKanriNo != null) || mImageEditOnly) {
                str_items = new String[] {
                        mTPPrefs.getDictionarySellWord("wrd_seller_view_image"),
                        mTPPrefs.getDictionarySellWord("wrd_cancel")
                };
            } else {
                str_items = new String[] {
                        mTPPrefs.getDictionarySellWord("wrd_seller_view_image"),
                        mTPPrefs.getDictionarySellWord("wrd_seller_set_this_as_main_image"),
                        mTPPrefs.getDictionarySellWord("wrd_seller_delete_this_image"),
                        mTPPrefs.getDictionarySellWord("wrd_cancel")
                };
            }
            new AlertDialog.Builder(this)
          .setItems(str_items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // 表示
                            Intent intent = new Intent(getApplicationContext(), ShowOnePicture.class);
                            // The viewer gets the slot number rather than a Uri, plus mKanriNo
                            // when editing.
                            intent.putExtra("imageNum", currentImageNum);
                            if (mKanriNo != null) {
                              intent.putExtra("kanri_no", mKanriNo);
                            }
                            startActivity(intent);
                            break;
                        case 1:
                            if (position == 0 && mKanriNo != null) break;
                            if (mImageEditOnly) break;
                            // メイン画像との入れ替え
                            if (mKanriNo != null) {
                                mLoading.setVisibility(View.VISIBLE);
                                mMainContent.setVisibility(View.GONE);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
                                            String request_uri = "/buyerfile/quick_tp_imagesasikae_do/"+mKanriNo+"/"+itemPrefs.getString("filename_"+String.valueOf(position))+"/";
                                            tpDefaultHttpClient.setPostRequest(request_uri);
                                            JSONObject rootObject = tpDefaultHttpClient.execute();
                                            String eMsg = "";
                                            // A reply whose error is not "0" produces a message,
                                            // the server's own error_message when one is present.
                                            if (!rootObject.getString("error").equals("0")) {
                                                if (rootObject.has("error_message")) {
                                                    eMsg = rootObject.getString("error_message");
                                                } else {
                                                    eMsg = "Unexpected erro occured. Please retry later.";
                                                }
                                            }
                                            if (!eMsg.equals("")) {
                                                L.d(eMsg);
                                                TPUtil.showAlertDialog("",eMsg,getApplicationContext());
                                            } else {
                                                L.d(request_uri+" No eMsg");
                                            }

                                            tpDefaultHttpClient.shutdown();
                                        }catch(Exception e) {
                                        }
                                        // Reached after success, an error reply or an exception
                                        // alike, so the relaunch always follows the request.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(getApplicationContext(), SelfSellFormActivity.class);
                                                intent.putExtra("kanri_no", mKanriNo);
                                                intent.putExtra("use_item_cache", true);
                                                if (mImageEditOnly != null) {
                                                    intent.putExtra("image_edit_only", mImageEditOnly);
                                                }
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                        return;
                                    }
                                }).start();

                            }
                            // setImageAsMain runs at once in both modes, so the swap appears
                            // locally while the edit-mode request is still in flight.
                            setImageAsMain();
                            break;
                        case 2:
                            if (position == 0 && mKanriNo != null) break;
                            //画像の削除
                            if (mKanriNo != null) {
                                mLoading.setVisibility(View.VISIBLE);
                                mMainContent.setVisibility(View.GONE);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
                                            tpDefaultHttpClient.setPostRequest("/buyerfile/quick_tp_imagedelete/"+mKanriNo+"/"+itemPrefs.getString("filename_"+String.valueOf(position))+"/");
                                            tpDefaultHttpClient.addRequestParameter("act", "imagedelete_do");
                                            JSONObject rootObject = tpDefaultHttpClient.execute();
                                            String eMsg = "";
                                            if (!rootObject.getString("error").equals("0")) {
                                                if (rootObject.has("error_message")) {
                                                    eMsg = rootObject.getString("error_message");
                                                } else {
                                                    eMsg = "Unexpected erro occured. Please retry later.";
                                                }
                                            }
                                            if (!eMsg.equals("")) {
                                                L.d(eMsg);
                                                TPUtil.showAlertDialog("",eMsg,getApplicationContext());
                                            } else {
                                                L.d("No eMsg");
                                            }
                                            tpDefaultHttpClient.shutdown();
                                        }catch(Exception e) {
                                            L.d(e.toString());
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(getApplicationContext(), SelfSellFormActivity.class);
                                                intent.putExtra("kanri_no", mKanriNo);
                                                intent.putExtra("use_item_cache", true);
                                                if (mImageEditOnly != null) {
                                                    intent.putExtra("image_edit_only", mImageEditOnly);
                                                }
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                        return;
                                    }
                                }).start();

                            }
                            // deleteSelectedPicture also runs at once in both modes, ahead of any
                            // server reply.
                            deleteSelectedPicture();
                            break;
                    }
                }
            }).show();
        }
    }

    /**
     * bitmap receives the decoded gallery image or the camera thumbnail. bitmapUri is the file
     * that the current camera capture or gallery pick resolves to.
     */
    private Bitmap bitmap = null;
    private Uri bitmapUri = null;

    /**
     * Builds a file Uri in a "sell" folder under the app's external pictures directory, named from
     * the current time to the second with a .JPG ending. Two calls within the same second give the
     * same path. The file itself is not created here, and null is returned when the folder cannot
     * be made.
     */
    private Uri getPrivatePictureUri() {
        File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "sell");
        if (!mediaStorageDir.exists()) {
            Boolean ret = mediaStorageDir.mkdirs();
            if (ret != true) {
                L.d("mkdirs failed");
                return null;
            } else {
                L.d("mkdirs success");
            }
        } else {
            L.d("mkdirs found");
        }

        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File bitmapFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".JPG");
        return Uri.fromFile(bitmapFile);
    }

    /**
     * Swaps slot currentImageNum with slot 0 in the store and redraws both views. Example: if slot
     * 0 holds A and slot 3 holds B, slot 0 ends with B and slot 3 with A. The chosen slot must be
     * filled; picture offers this action only on filled slots.
     */
    protected void setImageAsMain() {
        Uri uriOrgMain = itemPrefs.getBitmapUri(0);
        Uri uriCurrent = itemPrefs.getBitmapUri(currentImageNum);
        itemPrefs.setBitmapUri(0, uriCurrent.toString());
        if (uriOrgMain != null) {
            itemPrefs.setBitmapUri(currentImageNum, uriOrgMain.toString());
            L.d("setImageAsMain currentImageNum = " + currentImageNum + " uriOrgMain = " + uriOrgMain.toString());
        }

        L.d("setImageAsMain call showImageViewFromBitmapUri 0");
        showImageViewFromBitmapUri(0, itemPrefs.getBitmapUri(0));
        showImageViewFromBitmapUri(currentImageNum, uriOrgMain);
    }

    /**
     * Clears the slot's Uri in the store and resets its view to the placeholder; the slot's
     * filename_ key is left as it is.
     */
    protected void deleteSelectedPicture() {
        itemPrefs.setBitmapUri(currentImageNum, null);
        L.d("deleteSelectedPicture call showImageViewFromBitmapUri " + currentImageNum);
        showImageViewFromBitmapUri(currentImageNum, null);
    }

    /**
     * The target file is chosen before the camera starts and kept in bitmapUri. That way
     * onActivityResult knows where the photo was written, and so does a recreated activity through
     * onSaveInstanceState.
     */
    protected void wakeupCamera() {
        bitmapUri = getPrivatePictureUri();
        L.d("wakeupCamera! bitmapUri is " + bitmapUri.toString());
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(MediaStore.EXTRA_OUTPUT, bitmapUri);
        startActivityForResult(i, ImageUtil.REQUEST_CODE_CAMERA);
    }

    /**
     * Any content provider may answer. onActivityResult either resolves the returned Uri to a file
     * path or copies the image into a private file.
     */
    protected void wakeupGallery() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(i, ImageUtil.REQUEST_CODE_GALLERY);
    }

    /**
     * When no capture is pending, a fresh private path is made so that MyParcelable has a path to
     * write; its Parcel constructor builds a file from that path.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        L.d("onSaveInstanceState  currentImageNum=" + currentImageNum);
        if (bitmapUri != null) {
            L.d("onSaveInstanceState  bitmapUri=" + bitmapUri.toString());
        } else {
            L.d("onSaveInstanceState  bitmapUri is null");
            bitmapUri = getPrivatePictureUri();
            L.d("onSaveInstanceState  bitmapUri =" + bitmapUri.toString());
        }
        myParcelable = new MyParcelable();
        myParcelable.setBitmapUri(bitmapUri);
        myParcelable.setCurrentImageNum(currentImageNum);
        outState.putParcelable(KEY_MY_PARCELABLE, myParcelable);
    }

    /**
     * Restores the capture target and slot, so a camera result delivered to the recreated activity
     * lands in the slot that started it. The Uri is the file Uri rebuilt from the saved path.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        L.d("onRestoreInstanceState Start");
        myParcelable = (MyParcelable) savedInstanceState.getParcelable(KEY_MY_PARCELABLE);
        bitmapUri = myParcelable.mBitmapUri;
        currentImageNum = myParcelable.mCurrentImageNum;
        L.d("onRestoreInstanceState call showImageViewFromBitmapUri");
    }

    /**
     * Loads a slot's picture on a worker thread and shows it on the UI thread. A Uri starting with
     * "http", which includes https, goes through the memory cache, then the disc cache, then a
     * download that fills both. Any other Uri is decoded by ImageUtil.createBitmapFromUri. The
     * bitmap is passed through ImageUtil.resize with 100 before display, and a null uri or failed
     * load shows the slot's placeholder.
     */
    private void showImageViewFromBitmapUri(final int imageNum, final Uri uri) {
        L.d("showImageViewFromBitmapUri Start. imageNum=" + imageNum);
        new Thread(new Runnable() {
            // Kept as a field of the runnable so that the UI-thread runnable below can read the
            // result.
            Bitmap retBitmap;

            @Override
            public void run() {
                if (uri != null) {
                    L.d("showImageViewFromBitmapUri  uri=" + uri.toString());
                    if (uri.toString().startsWith("http")) {
                        ImageCache cache = new ImageCache();
                        try {
                            DiscCache discCache = new DiscCache(getApplicationContext());
                            retBitmap = cache.getImage(uri.toString());
                            if (retBitmap == null) {
                                retBitmap = discCache.getCachedBitmap(uri.toString());
                                if (retBitmap == null) {
                                    InputStream imageIs = new URL(uri.toString()).openStream();
                                    retBitmap = BitmapFactory.decodeStream(imageIs);
                                    imageIs.close();
                                    //一応保存はしておく
                                    cache.setImage(uri.toString(), retBitmap);
                                    discCache.saveCache(uri.toString(), retBitmap);
                                } else {
                                    L.d("DiscCache find");
                                }
                            } else {
                                L.d("MemCache find");
                            }
                        } catch (SSLHandshakeException e) {
                            // After an SSL handshake failure the image is fetched once more
                            // directly, without reading or filling either cache.
                            L.d(e.getMessage());
                            try {
                                InputStream imageIs = new URL(uri.toString()).openStream();
                                retBitmap = BitmapFactory.decodeStream(imageIs);
                            } catch (Exception e2) {
                                L.e("画像読み込みタスクで例外発生：" + e.toString(), e);
                            }
                        } catch (Exception e) {
                            L.e("画像読み込みタスクで例外発生：" + e.toString(), e);
                        }
                    } else {
                        retBitmap = ImageUtil.createBitmapFromUri(getApplicationContext(), uri);
                    }
                    if (retBitmap != null) {
                        // Only the displayed thumbnail is resized; the Uri stored for the slot
                        // still points to the full image.
                        retBitmap = ImageUtil.resize(retBitmap, 100);
                    }

                } else {
                    L.d("showImageViewFromBitmapUri uri is NULL");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts as slot 0's view, so a number outside 0 to 7 would draw there.
                        ImageView imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages0);
                        if (imageNum == 0) {
                            // Image0
                            imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages0);
                        } else if (imageNum == 1) {
                            // Image1
                            imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages1);
                        } else if (imageNum == 2) {
                            // Image2
                            imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages2);
                        } else if (imageNum == 3) {
                            // Image3
                            imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages3);
                        } else if (imageNum == 4) {
                            // Image4
                            imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages4);
                        } else if (imageNum == 5) {
                            // Image5
                            imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages5);
                        } else if (imageNum == 6) {
                            // Image6
                            imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages6);
                        } else if (imageNum == 7) {
                            // Image7
                            imageView = (ImageView) findViewById(R.id.imageView_SellSelfSellFormSetImages7);
                        }
                        if (retBitmap == null) {
                            L.d("showImageViewFromBitmapUri retBitmap is null");
                            //　デフォルトにもどす
                            Resources res = getResources();
                            // The placeholder is a camera image. For new listings, slots 0 to 5
                            // instead get sample images that match their labels in setView.
                            Drawable drawable = res.getDrawable(R.drawable.upload_sample_image_camera);
                            if (mKanriNo == null) {
                                if (imageNum == 0) {
                                    drawable = res.getDrawable(R.drawable.upload_sample_image_00);
                                } else if (imageNum == 1) {
                                    drawable = res.getDrawable(R.drawable.upload_sample_image_01);
                                } else if (imageNum == 2) {
                                    drawable = res.getDrawable(R.drawable.upload_sample_image_02);
                                } else if (imageNum == 3) {
                                    drawable = res.getDrawable(R.drawable.upload_sample_image_03);
                                } else if (imageNum == 4) {
                                    drawable = res.getDrawable(R.drawable.upload_sample_image_04);
                                } else if (imageNum == 5) {
                                    drawable = res.getDrawable(R.drawable.upload_sample_image_05);
                                }
                            }


                            imageView.setImageDrawable(drawable);
                        } else {
                            // imageViewに設定
                            L.d("showImageViewFromBitmapUri retBitmap is NOT null");
                            imageView.setImageBitmap(retBitmap);
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Handles camera and gallery results. The picked image becomes a file Uri in bitmapUri, is
     * drawn into slot currentImageNum and is saved in the store. When editing an existing listing
     * the image is then uploaded and the activity relaunches itself with use_item_cache.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result can come before the loading thread has set itemPrefs, e.g. after a restart.
        if (itemPrefs == null) {
            itemPrefs = new ItemSharedPreferences(getBaseContext(), mKanriNo != null);
        }
        // Cancelled picks change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == ImageUtil.REQUEST_CODE_CAMERA) {
                // カメラから
                if (data == null) {
                    // dataがnullで返ってくる場合は保存先のuriを使う
                    L.d("2 data is null");
                    L.d("onActivityResult call showImageViewFromBitmapUri " + currentImageNum);
                    // With no data, the camera wrote the full photo to the EXTRA_OUTPUT file
                    // chosen in wakeupCamera, so bitmapUri already names that file.
                    showImageViewFromBitmapUri(currentImageNum, bitmapUri);
                    itemPrefs.setBitmapUri(currentImageNum, bitmapUri.toString());
                } else {
                    L.d("3 data isnot null");
                    try {
                        // When the camera does return data, its thumbnail extra is read into
                        // bitmap; the slot takes the saved file either way.
                        bitmap = (Bitmap) data.getExtras().getParcelable("data");
                    } catch (Exception e) {
                    }
                    L.d("onActivityResult call showImageViewFromBitmapUri " + currentImageNum);
                    showImageViewFromBitmapUri(currentImageNum, bitmapUri);
                    itemPrefs.setBitmapUri(currentImageNum, bitmapUri.toString());
                }
            } else if (requestCode == ImageUtil.REQUEST_CODE_GALLERY) {
                // ギャラリーから
                bitmapUri = null;
                try {
                    ContentResolver cr = getContentResolver();

                    // The DATA column asks the provider for the image's file path.
                    String[] columns = {MediaStore.Images.Media.DATA};
                    Cursor c = cr.query(data.getData(), columns, null, null, null);
                    c.moveToFirst();
                    if (c.getString(0) == null) {
                        // ファイルパスが取れない場合はストリームから読み込んで保存する
                        L.d("4 data.toString() =" + data.toString());
                        L.d("4 data.getData() =" + data.getData());
                        L.d("4 data.getData().getPath =" + data.getData().getPath());
                        InputStream picked = getContentResolver().openInputStream(data.getData());
                        bitmap = BitmapFactory.decodeStream(picked, null, null);
                        picked.close();

                        // The decoded image is saved as a JPEG at quality 100 into a private file,
                        // so the slot holds a file Uri like the other paths do.
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        bitmapUri = getPrivatePictureUri();
                        File f = new File(bitmapUri.getPath());
                        f.createNewFile();
                        FileOutputStream fo = new FileOutputStream(f);
                        fo.write(bytes.toByteArray());
                        fo.close();
                        L.d("onActivityResult call 2  showImageViewFromBitmapUri " + currentImageNum);
                        showImageViewFromBitmapUri(currentImageNum, bitmapUri);
                        itemPrefs.setBitmapUri(currentImageNum, bitmapUri.toString());
                    } else {
                        // With a path available, the slot refers to the original file directly and
                        // nothing is copied.
                        bitmapUri = Uri.fromFile(new File(c.getString(0)));
                        L.d("4 bitmapUri =" + bitmapUri.toString());
                        L.d("onActivityResult call 3  showImageViewFromBitmapUri " + currentImageNum);
                        showImageViewFromBitmapUri(currentImageNum, bitmapUri);
                        itemPrefs.setBitmapUri(currentImageNum, bitmapUri.toString());
                    }
                    c.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Only edit mode uploads right away; a new listing keeps the image in the store alone.
            if (bitmapUri != null) {
                //add when Edit mode
                Uri uri = itemPrefs.getBitmapUri(currentImageNum);
                if (uri != null && mKanriNo != null) {
                    mUploadImageNowFlag = true;
                    mLoading.setVisibility(View.VISIBLE);
                    mMainContent.setVisibility(View.GONE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TPDefaultHttpClientMultipart tpDefaultHttpClient = new TPDefaultHttpClientMultipart(getApplicationContext(), mCookieStore, mTPPrefs);
                                // The slot's image is decoded again from its Uri, passed through
                                // ImageUtil.resize with 1600, and sent as a JPEG at quality 100
                                // under userfile, together with mKanriNo.
                                tpDefaultHttpClient.setPostRequest("/buyerfile/quick_imageadd_api/");
                                tpDefaultHttpClient.addRequestParameter("kanri_no", mKanriNo);

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                Bitmap bitmap = ImageUtil.createBitmapFromUri(getApplicationContext(), uri);
                                bitmap = ImageUtil.resize(bitmap, 1600);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                byte[] imageData = baos.toByteArray();
                                tpDefaultHttpClient.addImageVar("userfile", imageData, "0.jpg");
                                JSONObject rootObject = tpDefaultHttpClient.execute();

                                tpDefaultHttpClient.shutdown();

                                // A rejected upload clears the slot and its image_id, so the store
                                // does not show an image the server lacks.
                                if (!rootObject.getString("error").equals("0")) {
                                    // 失敗は抹消
                                    itemPrefs.setBitmapUri(currentImageNum, null);
                                    itemPrefs.remove("image_id_"+String.valueOf(currentImageNum));
                                }
                            } catch (Exception e) {
                            }
                            // The relaunch follows success, rejection or exception alike; it
                            // reloads the slots from the server and keeps the text fields.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(getApplicationContext(), SelfSellFormActivity.class);
                                    intent.putExtra("kanri_no", mKanriNo);
                                    intent.putExtra("use_item_cache", true);
                                    if (mImageEditOnly != null) {
                                        intent.putExtra("image_edit_only", mImageEditOnly);
                                    }
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            return;
                        }
                    }).start();
                }
            } else {
                L.d("5else bitmap is null");

            }
        }
    }

    /**
     * Returns true only when every row flagged as required has a value; optional rows never count.
     * It needs mSellFormItemAdapter, which exists only outside photo-only mode, and setView calls
     * it only there.
     */
    private boolean checkValidate() {
        boolean validateCheck = true;
        for (int i = 0; i < mSellFormItemAdapter.getCount(); i++) {
            MeasuredListView.SellFormItem item = (MeasuredListView.SellFormItem) mSellFormItemAdapter.getItem(i);
            if (item.isRequiredFlag()) {
                if (item.isValidateOkFlag() == false) {
                    validateCheck = false;
                }
            }
        }
        return validateCheck;
    }

    /**
     * Carries the capture target across recreation. Only the file path and slot number go into the
     * Parcel, and the Uri is rebuilt from the path as a file Uri, so a content Uri would not come
     * back as one.
     */
    private static class MyParcelable implements Parcelable {
        private Uri mBitmapUri;
        private String mBitmapPath;
        private int mCurrentImageNum;

        private MyParcelable() {
        }

        /**
         * The read order must match writeToParcel: path first, then slot.
         */
        private MyParcelable(Parcel in) {
            mBitmapPath = in.readString();
            mCurrentImageNum = in.readInt();
            mBitmapUri = Uri.fromFile(new File(mBitmapPath));
        }

        /**
         * The path is kept alongside the Uri because the path is what writeToParcel writes; a null
         * Uri leaves the old path in place.
         */
        public void setBitmapUri(Uri bitmapUri) {
            this.mBitmapUri = bitmapUri;
            if (bitmapUri != null) {
                mBitmapPath = bitmapUri.getPath();
            }
        }

        public void setCurrentImageNum(int currentImageNum) {
            this.mCurrentImageNum = currentImageNum;
        }


        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mBitmapPath);
            out.writeInt(mCurrentImageNum);
        }

        /**
         * The Parcelable contract requires CREATOR so that getParcelable can rebuild the object
         * from the Bundle.
         */
        public static final Parcelable.Creator<MyParcelable> CREATOR
                = new Parcelable.Creator<MyParcelable>() {
            public MyParcelable createFromParcel(Parcel in) {
                return new MyParcelable(in);
            }

            public MyParcelable[] newArray(int size) {
                return new MyParcelable[size];
            }
        };
    }

    /**
     * 辞書・ブランド名を更新する
     */
    public class UpdateDictionarySellTask extends AsyncTask<String, Void, String> {
        /**
         * Runs three downloads one after another: the sell dictionary, then brands and models from
         * the /ja/ path saved with jpSort true, then from the plain path saved with jpSort false.
         * Each result is stored by its helper before the next request starts.
         */
        @Override
        protected String doInBackground(String... params) {
            // 辞書単語の更新
            TPDefaultHttpClient tpDefaultHttpClient = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
            tpDefaultHttpClient.setPostRequest("/api/get_dictionary_sell/");
            JSONObject rootObject = tpDefaultHttpClient.execute();
            tpDefaultHttpClient.shutdown();
            afterUpdateDictionaryTask(rootObject);
            // ブランド名の更新
            TPDefaultHttpClient tpDefaultHttpClient2 = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
            tpDefaultHttpClient2.setPostRequest("/api/get_brands_and_models/ja/");
            rootObject = tpDefaultHttpClient2.execute();
            tpDefaultHttpClient2.shutdown();
            afterUpdateBrandsTask(rootObject, true);
            // ブランド名の更新
            TPDefaultHttpClient tpDefaultHttpClient3 = new TPDefaultHttpClient(getApplicationContext(), mCookieStore, mTPPrefs);
            tpDefaultHttpClient3.setPostRequest("/api/get_brands_and_models/");
            rootObject = tpDefaultHttpClient3.execute();
            tpDefaultHttpClient3.shutdown();
            afterUpdateBrandsTask(rootObject, false);
            return "";
        }

        /**
         * Runs on the UI thread after all three downloads, so it can finish or relaunch the
         * activity.
         */
        @Override
        protected void onPostExecute(String s) {
            L.d("UpdateDictionarySellTask");
            // A failed download would only start the same download again, so the form closes.
            if (mTPPrefs.getDictionarySellUpdatetime() == 0) {
                Toast.makeText(getApplicationContext(), R.string.message_please_retry_later, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Relaunches this activity with CLEAR_TOP, carrying mKanriNo and mImageEditOnly. The
            // cache flags are not passed, so an edit relaunch reloads the whole listing from the
            // server.
            Intent intent = new Intent(getApplicationContext(), SelfSellFormActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (mKanriNo != null) {
              intent.putExtra("kanri_no", mKanriNo);
            }
            if (mImageEditOnly != null) {
                intent.putExtra("image_edit_only", mImageEditOnly);
            }

            startActivity(intent);
            finish();
        }


        /**
         * Saves the "lang" object only when error is "0". Any exception, including one from a null
         * response, is caught here, so the brand downloads still run.
         */
        private void afterUpdateDictionaryTask(JSONObject rootObject) {
            try {
                if (rootObject.getString("error").equals("0")) {
                    JSONObject dictionary = rootObject.getJSONObject("lang");
                    mTPPrefs.saveDictionarySell(dictionary, mTPPrefs.getTPUserLang());
                }
            } catch (Exception e) {
                L.e("afterUpdateDictionaryTask error is" + e.getMessage(), e);
            }
        }

        /**
         * Uses the same error rule as the dictionary helper; brands and models are both stored
         * with the jpSort flag the caller gives.
         */
        private void afterUpdateBrandsTask(JSONObject rootObject, boolean jpSort) {
            try {
                if (rootObject.getString("error").equals("0")) {
                    JSONArray brands = rootObject.getJSONArray("brands");
                    JSONArray models = rootObject.getJSONArray("models");
                    mTPPrefs.saveBrands(brands, jpSort);
                    mTPPrefs.saveModels(models, jpSort);
                }
            } catch (Exception e) {
                L.e("afterUpdateBrandsTask error is" + e.getMessage(), e);
            }
        }
    }

}
