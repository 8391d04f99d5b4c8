/*
 * Lists the secret items of one folder, and opens, copies, edits, renames or deletes them. A
 * CursorLoader queries the SecretData provider by folder id, and its callbacks swap each result
 * into DataListAdapter, which draws every row and decrypts image and contact thumbnails with the
 * host's secret key, caching them in memory. A tap on a folder restarts the same loader with that
 * folder's id, and a tap on any other item starts DispActivity. A long press copies the row's
 * columns into the arguments of an operations menu, which chains into the rename and
 * delete-confirmation dialogs. The host must be an AuthActivity and, for folder navigation, copy
 * and delete, a Home.
 */
package com.obtabex.safebox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.m2.adapter.IconWithTextAdapter;
import com.m2.adapter.IconWithTextItem;
import com.m2.util.BitmapUtil;
import com.m2.util.CipherUtil;
import com.m2.util.LocalFileUtil;
import com.m2.util.SerializeUtil;
import com.obtabex.safebox.AuthActivity;
import com.obtabex.safebox.Home;
import com.obtabex.safebox.R;
import com.obtabex.safebox.adapter.Type;
import com.obtabex.safebox.provider.SecretData;
import com.obtabex.safebox.util.Constants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 機密データリストフラグメント
 */
public class DataListFragment extends ListFragment
        implements AdapterView.OnItemLongClickListener {
    /**
     * Log tag for the fragment, reused by the nested adapter and dialog classes.
     */
    public static final String TAG = DataListFragment.class.getSimpleName();

    /**
     * Boolean argument key read in onActivityCreated: true starts the list at the root folder,
     * false starts it with folder id -1.
     */
    public static final String ARGS_KEY_AUTH = "auth";

    /**
     * Created in onActivityCreated, so it is null until then, and the loader callbacks dereference
     * it without a check.
     */
    DataListAdapter mAdapter;

    /**
     * One menu instance made with the fragment and shown again on every long press, each time with
     * new arguments.
     */
    IconWithTextDialogFragment opeDialogFragment = new IconWithTextDialogFragment();

    ProgressDialog waitDialog;

    /**
     * ローダーコールバック。
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        // Builds the query for one folder. The folder id arrives as an int in the args and is
        // passed as a string selection argument. Rows come back sorted by NAME in ascending order.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Log.d(TAG + ".mCallback", "[onCreateLoader]");
            // The args given to initLoader or restartLoader must be non-null. A missing
            // "folder_id" key reads as 0.
            String folderId = Integer.toString(args.getInt("folder_id"));

            String selection = "FOLDER_ID = ?";

            String[] selectionArgs = new String[]{
                    folderId,
                    folderId,
                    folderId,
                    folderId,
                    folderId
            };
            // A null projection returns every column, which getView and the click handlers need:
            // _id, NAME, TYPE, FOLDER_ID, PATH and thumbnail.
            return new CursorLoader(getActivity(),
                    SecretData.SecretDatas.CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    "NAME asc");
        }

        // Detaches the cursor from the adapter before the loader closes it, so the list never
        // reads a closed cursor.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            Log.d(TAG + ".mCallback", "[onLoaderReset]");
            mAdapter.swapCursor(null);
        }

        // Each new result replaces the adapter's cursor. The loader, not the adapter, owns and
        // closes the old one, because swapCursor leaves it open.
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Log.d(TAG + ".mCallback", "[onLoadFinished]");
            // Tells the list to redraw from the new cursor right away.
            mAdapter.swapCursor(data);
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns the same callbacks onActivityCreated registers, so a loader restarted with them
     * fills this fragment's adapter.
     */
    public LoaderManager.LoaderCallbacks<Cursor> getCallback() {
        return mCallback;
    }

    /**
     * Sets up the list once the host activity exists: long-press handling, the adapter keyed with
     * the host's secret key, and loader 0 for the starting folder.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "[onActivityCreated]");
        super.onActivityCreated(savedInstanceState);

        // 長押し時のイベント登録。
        ListView lv = getListView();
        lv.setOnItemLongClickListener(this);
        // The hosting activity must be an AuthActivity, or this cast throws. The cursor stays null
        // until the first onLoadFinished.
        mAdapter = new DataListAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, ((AuthActivity)getActivity()).getSecretKey());
        setListAdapter(mAdapter);
        // getArguments() must be non-null here. The fragment has to be created with an arguments
        // Bundle.
        boolean auth = getArguments().getBoolean(ARGS_KEY_AUTH);
        Bundle args = new Bundle();
        if (auth) {
            args.putInt("folder_id", Constants.ROOT_FOLDER_ID);
        } else {
            // Without auth, the query runs with folder id -1 instead of the root folder id.
            args.putInt("folder_id", -1);
        }
        LoaderManager lm = getLoaderManager();
        // initLoader reuses a loader 0 that still exists after the fragment is recreated, and then
        // ignores these args. The list keeps the folder it last showed, not the starting one.
        lm.initLoader(0, args, mCallback);
    }

    /**
     * Saves nothing beyond the base class. The shown folder is kept by the reused loader, not by
     * this state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles a tap. It reads the row's columns from the adapter's cursor and either descends into
     * a folder in place or opens the item in another activity.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        if (!((AuthActivity)getActivity()).validSession()) {
            return;
        }

        // CursorAdapter.getItem moves the shared cursor to the tapped position and returns it, so
        // the column reads below see this row.
        Cursor cur = (Cursor) l.getItemAtPosition(position);
        // カーソルからIDとデータを抽出
        long _id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
        int type = cur.getInt(cur.getColumnIndexOrThrow("TYPE"));
        int folderId = cur.getInt(cur.getColumnIndexOrThrow("FOLDER_ID"));
        Log.d(TAG, "[getView] item id: " + id + ", type:" + type);
        // For a folder, the title becomes its NAME, loader 0 is restarted with its _id so the list
        // refills with its contents, and Home.cd is told the new folder. A Home host is required
        // here.
        if (type == Type.FOLDER.code()) {
            // フォルダをタップした場合はそのフォルダをロードする。
            String fullPath = cur.getString(cur.getColumnIndexOrThrow("NAME"));
            Activity act = getActivity();
            act.getActionBar().setTitle(fullPath);
            // フォルダリストを更新する。
            Bundle args = new Bundle();
            // The long _id is narrowed to int because folder ids travel as ints in every Bundle
            // here.
            args.putInt("folder_id", (int) _id);
            getLoaderManager().restartLoader(0, args, mCallback);
            ((Home)getActivity()).cd((int) _id);
        } else {
            // Other types open DispActivity by class name, with the item's id, type code and
            // folder id as extras.
            Bundle args = new Bundle();
            args.putInt("item_id", (int) _id);
            args.putInt("item_type", type);
            args.putInt("folder_id", folderId);
            Intent intent = new Intent();
            intent.setClassName(getActivity(), "com.obtabex.safebox.DispActivity");
            intent.putExtras(args);
            startActivity(intent);
        }
    }

    /**
     * Opens the operations menu for the long-pressed row. Returning true in both paths consumes
     * the press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (!((AuthActivity)getActivity()).validSession()) {
            return true;
        }

        // The row's columns are read now, as the list may move its shared cursor before a menu
        // entry is picked. They are the dialog's arguments, which outlive a recreated screen.
        Cursor cur = (Cursor) parent.getItemAtPosition(position);
        Bundle item = new Bundle();
        item.putLong("_id", cur.getLong(cur.getColumnIndexOrThrow("_id")));
        item.putString("NAME", cur.getString(cur.getColumnIndexOrThrow("NAME")));
        item.putInt("TYPE", cur.getInt(cur.getColumnIndexOrThrow("TYPE")));
        item.putInt("FOLDER_ID", cur.getInt(cur.getColumnIndexOrThrow("FOLDER_ID")));
        item.putString("PATH", cur.getString(cur.getColumnIndexOrThrow("PATH")));
        // The Bundle keys are the provider's column names, and the menu and Home.copy read them
        // back under those names.
        opeDialogFragment.setArguments(item);
        opeDialogFragment.show(getFragmentManager(), "dailog1");
        // Consumed, so the release does not also open the item.
        return true;
    }

    /**
     * A CursorAdapter that builds every row in getView itself. Thumbnails are decrypted from local
     * files with secretKey and kept in the thumbnails map.
     */
    public static class DataListAdapter extends CursorAdapter {
        /**
         * Key handed to CipherUtil for every decrypt and encrypt of local thumbnail and picture
         * files.
         */
        byte[] secretKey;

        /**
         * In-memory bitmap cache keyed by the path string each method uses. Nothing in the adapter
         * removes entries, so they last as long as the adapter.
         */
        Map<String, Bitmap> thumbnails;

        public DataListAdapter(Context context, Cursor c, int flags, byte[] secretKey) {
            super(context, c, flags);
            this.secretKey = secretKey;
            thumbnails = new HashMap<String, Bitmap>();
        }

        /**
         * Left empty, along with newView below, because getView is overridden and never calls them
         * to build list rows.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        /**
         * Inflates a new row for every position (convertView is not reused) and fills it with the
         * item name, a type badge and an icon picked by the TYPE code.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Moves the cursor to this position, so every column read below belongs to this row.
            Cursor cur = (Cursor) getItem(position);
            // カーソルからIDとデータを抽出
            long id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
            String name = cur
                    .getString(cur.getColumnIndexOrThrow("NAME"));
            int type = cur.getInt(cur.getColumnIndexOrThrow("TYPE"));
            // The blob may be null. Only WEB_ACCOUNT rows use it, and they fall back to the
            // favicon resource when it is null.
            byte[] thumbnailData = cur.getBlob(cur.getColumnIndexOrThrow("thumbnail"));
            String path = cur.getString(cur.getColumnIndexOrThrow("PATH"));
            Log.d(TAG, "[getView] item id: " + id + ", name:" + name);


            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflating with a null parent gives a fresh view not yet attached to the list.
            View view = inflater.inflate(R.layout.item, null);

            TextView value = (TextView) view.findViewById(R.id.item_name);
            value.setText(name);

            ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
            // Resource id used as the icon background only when no bitmap is chosen. It stays 0
            // for types that set none, and setBackgroundResource(0) then clears the background.
            int thumbnail = 0;
            Bitmap thumbnailImage = null;

            ImageView item_type_icon = (ImageView) view.findViewById(R.id.item_type_icon);

            // The TYPE code picks the branch. Setting the badge happens in every case, while the
            // padding values are pixels, not dips.
            Type typeEnum = Type.fromCode(type);

            switch (typeEnum) {
                case FOLDER:
                    item_type_icon.setBackgroundResource(R.drawable.go);
                    icon.setPadding(12, 12, 12, 12);
                    thumbnailImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_folder);
                    break;
                case TEXT:
                    thumbnail = R.drawable.ic_data_txt;
                    item_type_icon.setBackgroundResource(R.drawable.ic_data_txt2);
                    break;
                case WEB_ACCOUNT:
                    thumbnail = R.drawable.ic_data_web;
                    item_type_icon.setBackgroundResource(R.drawable.ic_data_web2);
                    icon.setPadding(24, 24, 24, 24);
                    if (thumbnailData != null) {
                        thumbnailImage = SerializeUtil.toBitmap(thumbnailData);
                    } else {
                        thumbnailImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.favicon);
                    }
                    break;
                case IMAGE:
                    item_type_icon.setBackgroundResource(R.drawable.ic_data_image2);
                    // Image rows decode a cached or encrypted thumbnail. With create true, a
                    // missing thumbnail file is built from the full image.
                    thumbnailImage = getThumbnail(path, ".thumbnail", true);
                    break;
                case CONTACT:
                    item_type_icon.setBackgroundResource(R.drawable.ic_data_contact2);
                    // Contact rows use the contact's encrypted picture, or the shared default
                    // picture when the contact has none.
                    thumbnailImage = getContactThumbnail(path);
                    break;
            }
            // A decoded bitmap wins over the drawable id. For example, a TEXT row keeps
            // thumbnailImage null and shows ic_data_txt as the background.
            if (thumbnailImage != null) {
                icon.setImageBitmap(thumbnailImage);
            } else {
                icon.setBackgroundResource(thumbnail);
            }

            return view;
        }

        /**
         * Returns the bitmap for an item path. It checks the cache under path first, then reads
         * and decrypts the file path+ext. If that file is missing and create is true, it decrypts
         * the full file at path, writes a new thumbnail through createThumbnail, and returns the
         * full-size bitmap for this call.
         */
        private Bitmap getThumbnail(String path, String ext, boolean create) {
            Log.d(TAG, "[getThumbnail] path:" +path + ", create:" + create);
            Bitmap retBitmap;
            // A cached entry under path is returned without touching storage, even when it is
            // null.
            if (thumbnails.containsKey(path)) {
                Log.d(TAG, "[getThumbnail] on memory -> path:" +path);
                retBitmap = thumbnails.get(path);
            } else {
                try {
                    byte[] encData = LocalFileUtil.read(mContext, path + ext);
                    byte[] decData = CipherUtil.decryptAes(encData, secretKey);
                    retBitmap = SerializeUtil.toBitmap(decData);
                    thumbnails.put(path, retBitmap);
                } catch (FileNotFoundException e) {
                    // With create false, a missing thumbnail file yields null, and getView then
                    // falls back to the drawable id.
                    if (create) {
                        try {
                            byte[] encData = LocalFileUtil.read(mContext, path);
                            byte[] decData = CipherUtil.decryptAes(encData, secretKey);
                            Bitmap bitmap = SerializeUtil.toBitmap(decData);
                            createThumbnail(bitmap, path + ext);
                            // This call returns the decrypted original, not the cropped thumbnail
                            // that createThumbnail stored and wrote.
                            retBitmap = bitmap;
                        } catch (Exception e1) {
                            // Any read, decrypt or write failure while building the thumbnail
                            // surfaces as a RuntimeException from getView.
                            throw new RuntimeException(e1);
                        }
                    } else {
                        retBitmap = null;
                    }
                } catch (Exception e) {
                    // Failures other than a missing file, such as a decrypt error, are also
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
            return retBitmap;
        }

        /**
         * Returns the contact's picture from the encrypted file path+".picture", caching it under
         * path. When that file is missing, it returns a shared default picture, which comes from
         * the cache, then from its own encrypted file, and last from a bundled drawable.
         */
        private Bitmap getContactThumbnail(String path) {
            Log.d(TAG, "[getContactThumbnail] path:" +path);
            Bitmap retBitmap;
            if (thumbnails.containsKey(path)) {
                Log.d(TAG, "[getThumbnail] on memory -> path:" +path);
                retBitmap = thumbnails.get(path);
            } else {
                try {
                    // The contact's picture file sits next to its data file, with the ".picture"
                    // suffix.
                    byte[] encData = LocalFileUtil.read(mContext, path + ".picture");
                    byte[] decData = CipherUtil.decryptAes(encData, secretKey);
                    retBitmap = SerializeUtil.toBitmap(decData);
                    thumbnails.put(path, retBitmap);
                } catch (FileNotFoundException e) {
                    // This one string is both the cache key of the default picture and, with the
                    // ".picture" suffix, its file name. All contacts without a picture share it.
                    String defaultThumbnailPath = "";
                    if (thumbnails.containsKey(defaultThumbnailPath)) {
                        Log.d(TAG, "[getThumbnail] on memory -> defaultThumbnailPath:" +defaultThumbnailPath);
                        retBitmap = thumbnails.get(defaultThumbnailPath);
                    } else {
                        Bitmap bitmap = null;
                        try {
                            // The default picture is encrypted like every other local file, which the
                            // data backup reads and writes with the secret key.
                            bitmap = SerializeUtil.toBitmap(CipherUtil.decryptAes(
                                    LocalFileUtil.read(mContext, defaultThumbnailPath + ".picture"), secretKey));
                        } catch (FileNotFoundException pnfe) {
                            // First use with no default file: the bundled drawable is resized to
                            // the thumbnail size in dips, then encrypted and written, so later
                            // lookups read it from storage.
                            Bitmap image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.contact_picture2);
                            bitmap = BitmapUtil.resize(mContext, image, Constants.THUMBNAIL_WIDTH_DIP, Constants.THUMBNAIL_HEIGHT_DIP);
                            try {
                                // A failed write is only logged. The resized bitmap is still
                                // returned and cached for this adapter.
                                LocalFileUtil.write(mContext, defaultThumbnailPath + ".picture",
                                        CipherUtil.encryptAes(SerializeUtil.toByteArray(bitmap), secretKey), Context.MODE_PRIVATE);
                            } catch (Exception e1) {
                                Log.e(TAG, "[getContactThumbnail] thumbnail file write error. -> " + e1.getMessage());
                            }
                        } catch (Exception eCat) {
                            // Any other read or decrypt error is logged and leaves bitmap null, so
                            // the row gets no picture instead of crashing.
                            Log.e(TAG, "[getContactThumbnail] thumbnail file read error. -> " + eCat.getMessage());
                        }
                        // Only a non-null default is cached, so a failed load is retried on the
                        // next row.
                        if (bitmap != null) {
                            thumbnails.put(defaultThumbnailPath, bitmap);
                        }
                        retBitmap = bitmap;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return retBitmap;
        }

        /**
         * Builds the thumbnail. It resizes to the thumbnail size, crops a band centred vertically,
         * caches it under thumbnailPath, and writes it as an encrypted PNG to that file. Write
         * errors propagate as IOException.
         */
        private void createThumbnail(Bitmap image, String thumbnailPath) throws IOException {
            Log.d(TAG, "[createThumbnail] path:" + thumbnailPath);
            Bitmap thumb = BitmapUtil.resize(mContext, image, Constants.THUMBNAIL_WIDTH_DIP, Constants.THUMBNAIL_HEIGHT_DIP);

            Log.d(TAG, "[createThumbnail] thumbnail(org) size width:" + thumb.getWidth() + ", height:" + thumb.getHeight());
            // For a resized 100×160 bitmap, halfWidth is 50 and centerHeight is 80, so cut
            // receives 0, 30, 100 and 130: the full width and rows 30 to 130, centred on the
            // middle row.
            int halfWidth = thumb.getWidth() / 2;
            int centerHeight = thumb.getHeight() / 2;
            thumb = BitmapUtil.cut(thumb, 0, centerHeight - halfWidth, thumb.getWidth(), centerHeight + halfWidth);
            Log.d(TAG, "[createThumbnail] thumbnail(cut) size width:" + thumb.getWidth() + ", height:" + thumb.getHeight());
            // Cached under the suffixed thumbnail path, the same string used as the file name.
            thumbnails.put(thumbnailPath, thumb);

            // PNG is lossless, so the quality argument of 100 has no effect on the encoded bytes.
            byte[] data = SerializeUtil.toByteArray(thumb, Bitmap.CompressFormat.PNG, 100);
            byte[] encData;
            try {
                encData = CipherUtil.encryptAes(data, secretKey);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Written in private mode only after encryption succeeds. An encryption failure throws
            // before any file is written.
            LocalFileUtil.write(mContext, thumbnailPath, encData, Context.MODE_PRIVATE);
        }


    }

    /**
     * The operations menu of a long-pressed row, whose columns are its arguments. It is static, so
     * the framework can make it again when the screen is recreated.
     */
    public static class IconWithTextDialogFragment extends DialogFragment {
        /**
         * Builds a three-entry menu whose list position is the which value handled in onClick: 0
         * copy, 1 edit, 2 delete.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Labels come from the ope_menu array by index, so it needs at least three entries in
            // this order.
            String[] opeMenus = getResources().getStringArray(R.array.ope_menu);
            IconWithTextItem copyItem = new IconWithTextItem();
            copyItem.icon = android.R.drawable.ic_menu_manage;
            copyItem.name = opeMenus[0];

            IconWithTextItem editItem = new IconWithTextItem();
            editItem.icon = android.R.drawable.ic_menu_edit;
            editItem.name = opeMenus[1];

            IconWithTextItem deleteItem = new IconWithTextItem();
            deleteItem.icon = android.R.drawable.ic_menu_delete;
            deleteItem.name = opeMenus[2];

            List<IconWithTextItem> menuItems = new ArrayList<IconWithTextItem>();
            menuItems.add(copyItem);
            menuItems.add(editItem);
            menuItems.add(deleteItem);

            // The adapter supplies its own row layout, so no layout resource id is given.
            IconWithTextAdapter adapter = new IconWithTextAdapter(getActivity(), -1, menuItems);

            return new AlertDialog.Builder(getActivity()).setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "[onClick] which + " + which);

                    // 長押ししたデータの情報を取得する。
                    Bundle item = getArguments();
                    // Each click reads the long-pressed row's columns from the arguments, so the
                    // menu works the same after recreation.
                    long _id = item.getLong("_id");
                    String name = item.getString("NAME");

                    int type = item.getInt("TYPE");
                    int folderId = item.getInt("FOLDER_ID");

                    Type typeEnum = Type.fromCode(type);

                    String path = item.getString("PATH");

                    switch (which) {
                        case 0:
                            ((Home) getActivity()).copy(item);
                            // The whole row Bundle is handed to Home.copy, then a short toast
                            // confirms it.
                            Toast.makeText(getActivity(), R.string.msg_popup_move_1, Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            // Editing a folder opens the rename dialog with its id, name and
                            // parent id. Other types open their add screen by class name, with the
                            // item id as an int extra.
                            if (typeEnum == Type.FOLDER) {
                                Bundle args = new Bundle();
                                args.putInt(FolderRenameDialogFragment.ARGS_KEY_FOLDER_ID, (int) _id);
                                args.putString(FolderRenameDialogFragment.ARGS_KEY_FOLDER_NAME, name);
                                args.putInt(FolderRenameDialogFragment.ARGS_KEY_PARENT_FOLDER_ID, folderId);
                                FolderRenameDialogFragment frd = new FolderRenameDialogFragment();
                                frd.setArguments(args);
                                frd.show(getFragmentManager(), "folderRenameDialog");
                            } else {
                                String activity;
                                switch (typeEnum) {
                                    case TEXT:activity = "com.obtabex.safebox.TextAdd";
                                        break;
                                    case WEB_ACCOUNT:activity = "com.obtabex.safebox.WebAdd";
                                        break;
                                    case IMAGE:activity = "com.obtabex.safebox.ImageAdd";
                                        break;
                                    case CONTACT:activity = "com.obtabex.safebox.ContactAdd";
                                        break;
                                    // A type code with no edit screen fails loudly instead of
                                    // starting nothing.
                                    default:throw new RuntimeException("NotSupport item type: " + type);
                                }
                                Intent intent = new Intent();
                                intent.putExtra("item_id", (int) _id);
                                // Fragmentから名前解決でActivityを呼ぶ場合はパッケージ名を付加する。
                                intent.setClassName(getActivity().getApplicationContext(), activity);
                                startActivity(intent);
                            }
                            break;
                        // Deletion is not done here. The id, type code and path go to a
                        // confirmation dialog that does the work.
                        case 2:
                            Bundle args = new Bundle();
                            args.putLong("id", _id);
                            args.putInt("type", type);
                            args.putString("path", path);
                            DeleteConfirmDialogFragment df = new DeleteConfirmDialogFragment();
                            // Arguments, which a recreated screen hands back to the new fragment.
                            df.setArguments(args);
                            df.show(getFragmentManager(), "");
                            break;
                    }
                }
            }).create();
        }
    }

    /**
     * Asks for confirmation, then deletes one item: its provider row and, for images and contacts,
     * its local files.
     */
    public static class DeleteConfirmDialogFragment extends DialogFragment {
        long id;

        int type;

        String path;

        /**
         * Copies the three values from a Bundle with lowercase keys "id", "type" and "path", the
         * keys the menu writes.
         */
        public void setArgs(Bundle args) {
            this.id = args.getLong("id");
            this.type = args.getInt("type");
            this.path = args.getString("path");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Re-reads the arguments each time the dialog is built, so a recreated dialog still
            // knows which item to delete.
            setArgs(getArguments());
            return new AlertDialog.Builder(getActivity()).setTitle(
                    R.string.dialog_title_confirm).setMessage(R.string.msg_conf_delete)
                                                    .setNegativeButton(android.R.string.cancel, null)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Only the OK button has this listener, so the check
                                                            // always passes. Cancel closes the dialog without
                                                            // deleting.
                                                            if (which == Dialog.BUTTON_POSITIVE) {
                                                                Uri contentUri;

                                                                // A code that maps to no type stops here, before any
                                                                // file or row is removed.
                                                                Type typeEnum = Type.fromCode(type);
                                                                if (typeEnum == null) {
                                                                    throw new IllegalStateException("パラメータが不足しています。");
                                                                }
                                                                switch (typeEnum) {
                                                                    case FOLDER:contentUri = SecretData.Folder.CONTENT_URI;
                                                                        // The items below it and their local files go
                                                                        // first, as SafeBoxActivity.delete does.
                                                                        ((Home) getActivity()).deleteFolder((int) id);
                                                                        break;
                                                                    case TEXT:contentUri = SecretData.Text.CONTENT_URI;
                                                                        break;
                                                                    case WEB_ACCOUNT:contentUri = SecretData.Web.CONTENT_URI;
                                                                        break;
                                                                    case IMAGE:
                                                                        contentUri = SecretData.Image.CONTENT_URI;
                                                                        // The image's data file and its thumbnail file are
                                                                        // both removed before the provider row is deleted.
                                                                        getActivity().deleteFile(path);
                                                                        getActivity().deleteFile(path + ".thumbnail");
                                                                        Log.d(TAG, "local file delete. -> " + path);
                                                                        break;
                                                                    // A contact's data file and its picture file are
                                                                    // removed. The shared default picture is kept.
                                                                    case CONTACT:contentUri = SecretData.Contact.CONTENT_URI;
                                                                        getActivity().deleteFile(path);
                                                                        getActivity().deleteFile(path + ".picture");
                                                                        Log.d(TAG, "local file delete. -> " + path);
                                                                        break;
                                                                    default:
                                                                        throw new IllegalStateException("unkown item type: " + typeEnum.name());
                                                                }

                                                                // 選択したアイテムのデータを削除する。
                                                                ContentResolver cr = getActivity().getContentResolver();
                                                                // Deletes the single row by appending the item id to
                                                                // the type's content URI. A registered cursor
                                                                // observer then refreshes the list.
                                                                Uri deleteUri = ContentUris.withAppendedId(contentUri, id);
                                                                cr.delete(deleteUri, null, null);
                                                            }
                                                        }
                                                    }).create();
        }
    }

    /**
     * Renames a folder. Its id and current name come in through arguments, and the new name is
     * written to the folder's provider row.
     */
    public static class FolderRenameDialogFragment extends DialogFragment {
        public static final String ARGS_KEY_FOLDER_ID = "folderId";

        public static final String ARGS_KEY_FOLDER_NAME = "folderName";

        public static final String ARGS_KEY_PARENT_FOLDER_ID = "parentFolderId";

        int mFolderId;

        String mFolderName;

        int mParentFolderId;

        /**
         * Copies the values into fields as soon as arguments are set. The framework skips this
         * when it restores the fragment itself.
         */
        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);

            mFolderId = args.getInt(ARGS_KEY_FOLDER_ID);
            mFolderName = args.getString(ARGS_KEY_FOLDER_NAME);
            mParentFolderId = args.getInt(ARGS_KEY_PARENT_FOLDER_ID);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A recreated screen hands the arguments back without calling setArguments.
            mFolderId = getArguments().getInt(ARGS_KEY_FOLDER_ID);
            mFolderName = getArguments().getString(ARGS_KEY_FOLDER_NAME);
            // フォルダ名設定用のダイアログを開く。
            View folderDialogView = View.inflate(getActivity(), R.layout.dialog_folder_create, null);

            final EditText folderName = (EditText) folderDialogView.findViewById(R.id.folder_name);
            folderName.setText(mFolderName);

            return new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.dialog_title_folder_name)).setView(
                    folderDialogView).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok,
                                                                                                         new DialogInterface.OnClickListener() {
                                                                                                             @Override
                                                                                                             public void onClick(DialogInterface dialog, int which) {
                                                                                                                 // The entered name is trimmed and written as is. An
                                                                                                                 // empty result is still sent to the provider.
                                                                                                                 String name = folderName.getText().toString().trim();
                                                                                                                 // フォルダの名前を変更する。
                                                                                                                 Uri folderUri = ContentUris.withAppendedId(SecretData.Folder.CONTENT_URI,
                                                                                                                                                            mFolderId);
                                                                                                                 ContentValues value = new ContentValues();
                                                                                                                 value.put("NAME", name);
                                                                                                                 // A constraint violation from the provider, such as
                                                                                                                 // a name that clashes under the same constraint,
                                                                                                                 // shows a warning instead of crashing. The dialog is
                                                                                                                 // already closed by then.
                                                                                                                 try {
                                                                                                                     getActivity().getContentResolver().update(folderUri, value, null, null);
                                                                                                                 } catch (SQLiteConstraintException e) {
                                                                                                                     new AlertDialog.Builder(getActivity()).setMessage(
                                                                                                                             R.string.msg_warn_exist_folder).show();
                                                                                                                 }
                                                                                                             }
                                                                                                         }).create();
        }
    }
}
