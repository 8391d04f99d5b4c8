/*
 * Shows a dialog whose content is a ListView with one row per icon and label pair. Both
 * constructors check the icon and name arrays, and the int[] variant first turns string resource
 * ids into text. init then pairs entries by index into Item objects, which the inner adapter
 * renders. The adapter reads getItemLayoutRes() for each row it inflates, so a layout set with
 * setItemLayoutRes applies to rows inflated after that call.
 */
package com.m2;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * アイコン+テキストのダイアログ
 */
public class IconWithTextDialog extends Dialog {

    private static final int DEFAULT_LAYOUT = R.layout.icon_with_text_dialog_item;

    /**
     * A value of 0, the field's default, means unset, and getItemLayoutRes then falls back to
     * DEFAULT_LAYOUT.
     */
    private int itemlayoutRes;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param title タイトル
     * @param icons アイコンリソース
     * @param names リソースに定義された名前
     * @param listener タップした時のリスナ
     */
    public IconWithTextDialog(Context context, String title, int[] icons, int[] names, AdapterView.OnItemClickListener listener) {
        super(context);
        // Arrays must be non-empty and of equal length because init pairs icons[i] with names[i].
        // For example, 3 icons with 2 names throws here.
        if (icons == null || icons.length == 0 || names == null || names.length == 0 || icons.length != names.length) {
            throw new IllegalArgumentException("引数が不正です。");
        }
        String[] nameStrArray = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each entry must be a valid string resource id for this context.
            nameStrArray[i] = context.getString(names[i]);
        }
        init(context, title, icons, nameStrArray, listener);
    }

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param title タイトル
     * @param icons アイコンリソース
     * @param names 名前
     * @param listener タップした時のリスナ
     */
    public IconWithTextDialog(Context context, String title, int[] icons, String[] names, AdapterView.OnItemClickListener listener) {
        super(context);
        if (icons == null || icons.length == 0 || names == null || names.length == 0 || icons.length != names.length) {
            throw new IllegalArgumentException("引数が不正です。");
        }
        init(context, title, icons, names, listener);
    }

    /**
     * 初期処理
     */
    private void init(Context context, String title, int[] icons, String[] names, AdapterView.OnItemClickListener listener) {
        // A null or empty title removes the title bar. requestWindowFeature has to run before
        // setContentView, which is why the title is handled first.
        if (TextUtils.isEmpty(title)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            setTitle(title);
        }
        ListView list = new ListView(context);
        // The position passed to the listener equals the index into the original icons and names
        // arrays, because items keep that order.
        list.setOnItemClickListener(listener);
        List<Item> items = new ArrayList<Item>();
        for (int i = 0; i < icons.length; i++) {
            Item item = new Item();
            item.icon = icons[i];
            item.name = names[i];
            items.add(item);
        }
        IconWithTextAdapter adapter = new IconWithTextAdapter(context, items);
        list.setAdapter(adapter);
        setContentView(list);
    }

    /**
     * リスト項目に使用するレイアウトを設定します。
     *
     * @param itemLayoutRes リスト項目に使用するレイアウトリソース
     */
    public void setItemLayoutRes(int itemLayoutRes) {
        this.itemlayoutRes = itemLayoutRes;
    }

    /**
     * リスト項目に使用するレイアウトを取得します。
     *
     * @return リスト項目に使用するレイアウトリソース
     */
    public int getItemLayoutRes() {
        // Returns DEFAULT_LAYOUT while no non-zero layout has been set.
        return itemlayoutRes != 0 ? itemlayoutRes : DEFAULT_LAYOUT;
    }

    /**
     * リストアダプタ
     */
    class IconWithTextAdapter extends ArrayAdapter<Item> {

        /**
         * コンストラクタ。
         *
         * @param context コンテキスト
         * @param items 項目リスト
         */
        public IconWithTextAdapter(Context context, List<Item> items) {
            // Resource 0 is passed because getView inflates the layout itself.
            super(context, 0, items);
        }

        /**
         * リスト項目の View を生成します。
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates with a null parent, so the root layout parameters of the item layout are
            // not applied. Any layout set here must contain item_icon and item_name views, or the
            // lookups below return null.
            View layout = LayoutInflater.from(getContext()).inflate(getItemLayoutRes(), null);
            Item item = getItem(position);
            ImageView icon = (ImageView) layout.findViewById(R.id.item_icon);
            TextView name = (TextView) layout.findViewById(R.id.item_name);
            // The icon is applied as the view's background, not as its image source.
            icon.setBackgroundResource(item.icon);
            name.setText(item.name);
            return layout;
        }
    }

    /**
     * 項目
     */
    static class Item {
        int icon;
        String name;
    }
}
