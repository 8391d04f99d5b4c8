/*
 * Shows a dialog whose whole content is one ListView of rows, each pairing an icon resource with a
 * text label. Both constructors check that the icon and label arrays are non-empty and the same
 * length, then pass string labels to init, which builds one Item per index and binds them through
 * the inner adapter. The adapter asks the dialog for the row layout on every getView call, so a
 * layout set with setItemLayoutRes applies to rows drawn after it is set.
 */
package com.obtabex.safebox;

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
 * アイテムがアイコン画像と文字列のダイアログ表示アイテムクラス
 *
 */
public class IconWithTextDialog extends Dialog {

	private static final int DEFAULT_LAYOUT = R.layout.icon_with_text_dialog_item;

	/**
	 * Zero means no custom layout has been set, and getItemLayoutRes then falls back to
	 * DEFAULT_LAYOUT.
	 */
	private int itemlayoutRes;

	/**
	 * 表示アイテムの定義クラス
	 * @see R.layout.icon_with_text_dialog_item
	 */
	static class Item {
        /**
         * Drawable resource ID, applied to the row's icon view as its background.
         */
        int icon;
        String name;
    }

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param title ダイアログのタイトル
	 * @param icons アイコン画像の配列
	 * @param names 表示文字列のリソースIDの配列
	 * @param listener 選択時のリスナー
	 */
	public IconWithTextDialog(Context context, String title, int[] icons, int[] names, AdapterView.OnItemClickListener listener) {
		super(context);

		// Rejects null, empty or mismatched arrays; for example two icons with three names throw
		// here, because init pairs the arrays by index.
		if (icons == null || icons.length == 0 || names == null || names.length == 0 || icons.length != names.length) {
			throw new IllegalArgumentException("引数が不正です。");
		}

		String[] nameStrArray = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			// Each string resource ID is resolved now, so init and the adapter only deal with
			// text.
			nameStrArray[i] = context.getString(names[i]);
		}
		init(context, title, icons, nameStrArray, listener);
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param title ダイアログのタイトル
	 * @param icons アイコン画像の配列
	 * @param names 表示文字列の配列
	 * @param listener 選択時のリスナー
	 */
	public IconWithTextDialog(Context context, String title, int[] icons, String[] names, AdapterView.OnItemClickListener listener) {
		super(context);

		if (icons == null || icons.length == 0 || names == null || names.length == 0 || icons.length != names.length) {
			throw new IllegalArgumentException("引数が不正です。");
		}
		init(context, title, icons, names, listener);
	}

	/**
	 * ダイアログ初期化処理
	 */
	private void init(Context context, String title, int[] icons, String[] names, AdapterView.OnItemClickListener listener) {

		if (TextUtils.isEmpty(title)) {
			// With no title, the title bar is removed; the platform requires window features to be
			// requested before setContentView, which runs at the end of this method.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			setTitle(title);
		}

		ListView list = new ListView(context);
		// The listener receives the clicked position, which is the same index into the icons and
		// names arrays passed to the constructor.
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
	 * アイテム表示レイアウトの変更
	 * @param itemLayoutRes 表示レイアウトのリソースID
	 */
	public void setItemLayoutRes(int itemLayoutRes) {
		this.itemlayoutRes = itemLayoutRes;
	}

	/**
	 * 設定済みアイテム表示レイアウトのリソースID取得
	 * @return 表示レイアウトのリソースID
	 */
	public int getItemLayoutRes() {
		return itemlayoutRes != 0 ? itemlayoutRes : DEFAULT_LAYOUT;
	}

	/**
     * アイテムアダプタ
     */
    class IconWithTextAdapter extends ArrayAdapter<Item> {
        public IconWithTextAdapter(Context context, List<Item> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	// A new row is inflated for every position and convertView is not reused; the chosen
        	// layout must contain views with the IDs item_icon and item_name.
        	View layout = LayoutInflater.from(getContext()).inflate(getItemLayoutRes(), null);

        	Item item = getItem(position);
        	ImageView icon = (ImageView) layout.findViewById(R.id.item_icon);
        	TextView name = (TextView) layout.findViewById(R.id.item_name);
        	icon.setBackgroundResource(item.icon);
            name.setText(item.name);
            return layout;
        }
    }
}
