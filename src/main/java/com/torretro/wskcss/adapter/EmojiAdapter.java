/*
 * Supplies a grid or list with one image cell per ChatEmoji, reusing inflated cells through a view
 * holder kept in each cell's tag. The cell count is read once from the list, and each entry is
 * drawn as the delete button, a blank cell or a tagged emoji icon.
 */
package com.torretro.wskcss.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torretro.wskcss.R;
import com.torretro.wskcss.bean.ChatEmoji;

import java.util.List;

public class EmojiAdapter extends BaseAdapter {

	/**
	 * Captured once in the constructor, so entries added to or removed from the list afterwards do
	 * not change getCount.
	 */
	private int count = 0;
	private List<ChatEmoji> emojis;

	private LayoutInflater inflater;

	public EmojiAdapter(Context context, List<ChatEmoji> emojis) { 
		this.inflater = LayoutInflater.from(context);
		this.emojis = emojis;
		this.count = emojis.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return emojis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells reuse the holder stored in the tag, which saves a findViewById on each
		// bind.
		EmojiViewHolder viewHolder = null;
		ChatEmoji emoji = emojis.get(position);
		if (convertView == null) {
			viewHolder = new EmojiViewHolder();
			convertView = inflater.inflate(R.layout.wskcss_item_face, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_iv_face);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (EmojiViewHolder) convertView.getTag();
		}
		// The delete entry is recognised by its drawable id, not by a flag; its background is
		// cleared and its own selector drawable is shown.
		if (emoji.getId() == R.drawable.wskcss_selector_chat_face_del_bt) {
			convertView.setBackgroundDrawable(null);
			viewHolder.icon.setImageResource(emoji.getId());
		} else if (TextUtils.isEmpty(emoji.getCharacter())) {
			convertView.setBackgroundDrawable(null);
			viewHolder.icon.setImageDrawable(null);
		} else {
			// The emoji object is stored on the icon so code holding only the view can recover
			// which emoji it shows.
			viewHolder.icon.setTag(emoji);
			viewHolder.icon.setImageResource(emoji.getId());
		}
		return convertView;
	}

	class EmojiViewHolder {
		public ImageView icon;
	}

}
