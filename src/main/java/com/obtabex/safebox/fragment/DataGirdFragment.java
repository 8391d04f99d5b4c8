/*
 * Declares an ArrayAdapter of DataItem rows that can be given a decryption key, and a Fragment
 * whose onActivityCreated constructs a GridView.
 */
package com.obtabex.safebox.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.obtabex.safebox.adapter.DataItem;

import java.util.List;

public class DataGirdFragment extends Fragment {
    /** Log Tag */
    public static final String TAG = DataGirdFragment.class.getSimpleName();

    public static class DataGridAdapter extends ArrayAdapter<DataItem> {
        /**
         * Package-private; it is set only through setSecretKey, which stores the array reference
         * and logs the call without the key's contents.
         */
        byte[] secretKey;

        public DataGridAdapter(Context context, int resource, int textViewResourceId, List<DataItem> objects) {
            // Passes the layout resource, text view id and backing list straight to ArrayAdapter.
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * 暗号解読用鍵の設定。
         *
         * @param secretKey 暗号解読用鍵
         */
        public void setSecretKey(byte[] secretKey) {
            this.secretKey = secretKey;
            Log.d(TAG, "[setSecretKey]");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        new GridView(getActivity());
    }
}
