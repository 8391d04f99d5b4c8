/*
 * ArrayAdapter that draws each IconWithTextItem as a row, with its icon as the background of
 * item_icon and its name as the text of item_name. The row layout comes from the constructor
 * argument when it is positive. Otherwise it stays icon_with_text_dialog_item.
 */
package com.m2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.m2.R;

import java.util.List;

/**
 * アイコン+テキストのリストアダプタ
 */
public class IconWithTextAdapter extends ArrayAdapter<IconWithTextItem> {

	/** リスト項目に使用するリソースID */
	private int layoutRes = R.layout.icon_with_text_dialog_item;

	/**
	 * コンストラクタ。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param layoutRes
	 *            項目に使用するレイアウトのResId。0以下の場合はデフォルト。
	 * @param items
	 *            項目
	 */
	public IconWithTextAdapter(Context context, int layoutRes, List<IconWithTextItem> items) {

		super(context, 0, items);
		// Only a positive id replaces the default, so passing 0 or a negative value keeps
		// icon_with_text_dialog_item.
		if (0 < layoutRes) {
			this.layoutRes = layoutRes;
		}
	}

	/**
	 * リスト項目の View を生成します。
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A row is inflated with a null parent on each call, and the layout must contain item_icon
		// and item_name views.
		View layout = LayoutInflater.from(getContext()).inflate(layoutRes, null);
		IconWithTextItem item = getItem(position);
		ImageView icon = (ImageView) layout.findViewById(R.id.item_icon);
		TextView name = (TextView) layout.findViewById(R.id.item_name);

		icon.setBackgroundResource(item.icon);
		name.setText(item.name);
		return layout;
	}
}
