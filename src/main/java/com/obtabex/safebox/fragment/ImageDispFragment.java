/*
 * Shows one picture, supplied with its name through setData, and can export it as a PNG under
 * "Safe Box/expt/" on external storage. export returns a Message whose what is 0 with the absolute
 * path in obj on success, or 1 with an error string when storage is not mounted or the directory
 * cannot be created.
 */
package com.obtabex.safebox.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.m2.util.FileUtil;
import com.m2.util.SerializeUtil;
import com.obtabex.safebox.R;

import java.io.File;
import java.io.IOException;

public class ImageDispFragment extends Fragment {
    static final String TAG = TextDispFragment.class.getSimpleName();

    /**
     * Used as the export file's base name; both fields must be set before onCreateView or export.
     */
    private String mName;
    private Bitmap mPicture;

    public void setData(String name, Bitmap picture) {
        mName = name;
        mPicture = picture;
    }

    public Message export() {
        Message message = new Message();

        String state = Environment.getExternalStorageState();
        // Only a mounted state, compared without regard to case, proceeds; anything else yields
        // the storage-state message.
        if (state != null && state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            File sdCard = Environment.getExternalStorageDirectory();
            File exptDir = new File(sdCard, "Safe Box/expt/");
            // mkdirs() is tried only when the directory does not exist yet.
            if (exptDir.exists() || exptDir.mkdirs()) {
                // ファイルの生成
                File exptFile = new File(exptDir, mName + ".png");
                // 画像の出力
                byte[] bytes = SerializeUtil.toByteArray(mPicture, Bitmap.CompressFormat.PNG, 100);
                // A name of "photo" writes photo.png, with the bitmap encoded as PNG at quality
                // 100 just before this write.
                try {
                    FileUtil.write(exptFile, bytes);
                } catch (IOException e) {
                    // An IOException while writing escapes as a RuntimeException instead of a what
                    // = 1 message.
                    throw new RuntimeException(e);
                }
                message.what = 0;
                message.obj = exptFile.getAbsolutePath();
            } else {
                // ディレクトリの生成に失敗した
                message.what = 1;
                message.obj = getString(R.string.msg_err_mkdir);
            }
        } else {
            // 外部ストレージが利用不能
            message.what = 1;
            message.obj = getString(R.string.msg_err_sdcard_illegal_state);
        }

        return message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // ビューを生成して返す
        View view = inflater.inflate(R.layout.fragment_disp_image, container, false);

        ImageView pictureView = (ImageView) view.findViewById(R.id.fragment_disp_image_picture);
        pictureView.setImageBitmap(mPicture);

        return view;
    }
}
