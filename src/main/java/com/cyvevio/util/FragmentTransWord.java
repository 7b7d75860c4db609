/*
 * Fragment that shows one word in a TextView. Until the load finishes, the view shows the
 * placeholder "replaced.", and the loaded word then replaces it. onViewCreated stores the view
 * before onActivityCreated starts loader 1, so onLoadFinished can find the TextView. The last
 * result is kept in msg, so a recreated view shows it again.
 */
package com.cyvevio.util;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevio.androidapp.R;

public class FragmentTransWord extends Fragment implements LoaderManager.LoaderCallbacks<String> {

    protected Context context;
    private LayoutInflater inflater;
    private View currentView;
    private String key;

    private String msg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentView = null;
        msg = "";
        // Taken once here; this application context is what onCreateLoader hands to the loader.
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_trans_word_text, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // initLoader reuses an existing loader with id 1 if the LoaderManager still has one, so a
        // key set after that does not start a new load.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public void onLoadFinished(Loader<String> arg0, String msg) {
        this.msg = msg;
        TextView textView = (TextView) currentView.findViewById(R.id.trans_word_text);
        textView.setText(msg);
    }

    @Override
    public void onLoaderReset(Loader<String> arg0) {

    }

    @Override
    public Loader<String> onCreateLoader(int arg0, Bundle arg1) {
        // The key given to setKey, or this fixed key when none was set.
        return new AsyncTextWorker(context, key != null ? key : "att_bank_information_swift");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Stored here so that onLoadFinished, which arrives later, can reach the TextView.
        currentView = view;
        TextView textView = (TextView) view.findViewById(R.id.trans_word_text);
        if (msg.isEmpty()) {
            textView.setText("replaced.");
        } else {
            textView.setText(msg);
        }
    }

}
