/*
 * Edits one text field of a sell item draft kept in ItemSharedPreferences. The "key" extra chooses
 * the field and the "name" extra sets the action bar title. Whether a "kanri_no" extra is present
 * decides the flag passed to ItemSharedPreferences and where price units come from. onCreate sets
 * the help text, hint, input type and unit for the key, and the OK button stores the text and
 * returns to the form screen that lists that field.
 */
package com.cyvevio.androidapp.sell;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevio.androidapp.R;
import com.cyvevio.http.ItemSharedPreferences;
import com.cyvevio.util.TPBaseActivity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SelfSellFormInputActivity extends TPBaseActivity {

  private ItemSharedPreferences itemPrefs;
  /**
   * Non-null only when the caller passed kanri_no; it affects the preferences flag, the price
   * currency source and the extras sent back on OK.
   */
  private String mKanriNo = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout._sell_activity_self_sell_form_input);

    mKanriNo = getIntent().getStringExtra("kanri_no");

    if (mKanriNo == null) {
      itemPrefs = new ItemSharedPreferences(getBaseContext(), false);
    } else {
      itemPrefs = new ItemSharedPreferences(getBaseContext(), true);
    }

    // The caller must pass "key", because equals is called on it right away. A key not listed
    // below keeps the layout's own help text and hint.
    final String key = getIntent().getStringExtra("key");
    String title = getIntent().getStringExtra("name");

    TextView textViewSellSelfSellFormQuestionDescription = (TextView) findViewById(R.id.textView_SellSelfSellFormQuestionDescription);
    if (key.equals("model")) {
      textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_model_help"));
    } else if (key.equals("model_en")) {
      textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_model_en_help"));
    } else if (key.equals("ref")) {
      textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_ref_help"));
    } else if (key.equals("start_price")) {
      textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_start_price_help"));
    } else if (key.equals("end_price")) {
      textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_end_price_help"));
    } else if (key.equals("serial")) {
      textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_serial_help"));
    } else if (key.equals("case_size")) {
      textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_case_size_help"));
    } else if (key.equals("weight")) {
      textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_weight_help"));
    } else if (key.equals("txt_jp")) {
      textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_txt_jp_help"));
    } else if (key.equals("txt_en")) {
      textViewSellSelfSellFormQuestionDescription.setText(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_txt_en_help"));
    }
    final EditText editTextSellSelfSellFormInput = (EditText) findViewById(R.id.editText_SellSelfSellFormInput);
    // Prefills the field with the value already stored under this key, so reopening the screen
    // shows the earlier entry.
    editTextSellSelfSellFormInput.setText(itemPrefs.getString(key));
    TextView textViewSellSelfSellFormInputUnit = (TextView) findViewById(R.id.textView_SellSelfSellFormInputUnit);

    if (key.equals("start_price") || key.equals("end_price")) {
      String fg_currency;
      // Prices use the main currency when no kanri_no was given and the item's stored fg_currency
      // when one was; an empty value falls back to "jpy".
      if(mKanriNo==null){
        fg_currency = mTPPrefs.getCurrencyMain();
      } else {
        fg_currency = itemPrefs.getString("fg_currency");
      }

      if(fg_currency.equals("")){
        fg_currency = "jpy";
      }

      // If the key is not in the resource, getCurrency returns "", so the unit label stays visible
      // but empty.
      String base_currency = getCurrency(fg_currency);
      textViewSellSelfSellFormInputUnit.setText(base_currency);
      // Prices accept whole numbers only, while case_size and weight below also allow a decimal
      // point.
      editTextSellSelfSellFormInput.setInputType(InputType.TYPE_CLASS_NUMBER);
      editTextSellSelfSellFormInput.setGravity(Gravity.RIGHT);
    } else if (key.equals("case_size")) {
      textViewSellSelfSellFormInputUnit.setText("mm");
      editTextSellSelfSellFormInput.setInputType(InputType.TYPE_CLASS_NUMBER
          | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      editTextSellSelfSellFormInput.setGravity(Gravity.RIGHT);
    } else if (key.equals("weight")) {
      textViewSellSelfSellFormInputUnit.setText("g");
      editTextSellSelfSellFormInput.setInputType(InputType.TYPE_CLASS_NUMBER
          | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      editTextSellSelfSellFormInput.setGravity(Gravity.RIGHT);
    } else {
      textViewSellSelfSellFormInputUnit.setVisibility(View.GONE);
    }

    if (key.equals("model")) {
      editTextSellSelfSellFormInput.setHint(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_model_ph"));
    } else if (key.equals("model_en")) {
      editTextSellSelfSellFormInput.setHint(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_model_en_ph"));
    } else if (key.equals("ref")) {
      editTextSellSelfSellFormInput.setHint(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_ref_ph"));
    } else if (key.equals("serial")) {
      editTextSellSelfSellFormInput.setHint(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_serial_ph"));
    } else if (key.equals("case_size")) {
      editTextSellSelfSellFormInput.setHint(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_case_size_ph"));
    } else if (key.equals("weight")) {
      editTextSellSelfSellFormInput.setHint(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_weight_ph"));
    } else if (key.equals("txt_en")) {
      editTextSellSelfSellFormInput.setHint(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_txt_en_ph"));
    } else if (key.equals("txt_jp")) {
      editTextSellSelfSellFormInput.setHint(mTPPrefs.getDictionarySellWord("dsc_sateiinfo_txt_jp_ph"));
    }

    mActionBar.setTitle(title);

    Button buttonSellSelfSellFormInputOK = (Button) findViewById(R.id.button_SellSelfSellFormInputOK);
    buttonSellSelfSellFormInputOK.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        Intent i = new Intent(getApplicationContext(),
            SelfSellFormActivity.class);

        // serial, case_size, weight, txt_en and txt_jp go back to SelfSellFormOptionActivity.
        // model, model_en, ref, the prices and any other key go back to SelfSellFormActivity.
        if (key.equals("serial") || key.equals("case_size")
            || key.equals("weight") || key.equals("txt_en")
            || key.equals("txt_jp")) {
          i = new Intent(getApplicationContext(),
              SelfSellFormOptionActivity.class);
        }

        // CLEAR_TOP brings back an existing instance of the target form and removes the screens
        // above it, and finish() closes this one as well.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The text is stored as typed, even when empty, before the form is started.
        itemPrefs.setString(key, editTextSellSelfSellFormInput.getText()
            .toString());
        if (mKanriNo != null) {
          i.putExtra("kanri_no", mKanriNo);
          i.putExtra("use_cache", true);
        }
        startActivity(i);
        finish();
      }
    });

    mBundle.putString("content_type", "sell_form_input");
    mFirebaseAnalytics.logEvent("select_content", mBundle);
  }

  /**
   * Reads R.xml.currencies as item elements, each with key and value children, buffering their
   * texts. At each closing item tag it compares the key with cur using exact, case-sensitive
   * equals. A match returns that value at once; otherwise both buffers are cleared. No match, or
   * any exception while parsing, returns "".
   */
  private String getCurrency(String cur) {
    // 通貨キーに対応する表示用の値を currencies.xml から取得する
    Resources resource = getApplicationContext().getResources();
    XmlResourceParser xrp;
    String ret = "";

    xrp = resource.getXml(R.xml.currencies);

    try {
      int eventType = xrp.getEventType();
      String key_buf = "";
      String value_buf = "";

      while (eventType != XmlPullParser.END_DOCUMENT) {
        String tag = xrp.getName();
        switch (eventType) {
        case XmlPullParser.START_TAG:
          if (!"item".equals(tag)) {
            // nextText() leaves the parser on the element's end tag, so the following next()
            // continues after that element.
            if ("key".equals(tag)) key_buf = xrp.nextText();
            else if ("value".equals(tag)) value_buf = xrp.nextText();
          }
          break;
        case XmlPullParser.END_TAG:
          if ("item".equals(tag)) {
            if (cur.equals(key_buf)) {
              return value_buf;
            } else {
              key_buf = "";
              value_buf = "";
            }
          }
          break;
        }
        eventType = xrp.next();
      }
    } catch (XmlPullParserException e) {
    } catch (IOException e) {
    } catch (Exception e) {
    } finally {
      // Runs on every exit, including the early return on a match, so the parser is closed in all
      // cases.
      xrp.close();
    }
    return ret;
  }
}
