/*
 * Thread subclass that stores a context, a folder id and a handler at construction, because run
 * takes no arguments and can read only fields.
 */
package com.obtabex.safebox.thread;

import android.content.Context;
import android.os.Handler;

public class DataReadThread extends Thread {

    private Context mContext;

    private int mFolderId;

    private Handler mHandler;

    public DataReadThread(Context context, int folderId, Handler handler) {
        mContext = context;
        mFolderId = folderId;
        mHandler = handler;
    }

    @Override
    public void run() {
    }
}
