package com.renrato.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renrato.android.util.FileUtil;

import java.util.List;
import java.util.Map;

/**
 * Grid of smileys. Each entry is a map from FileUtil.getImageList: the drawable id is stored as a
 * string under FileUtil.IMAGE_RESOURCE and the "[name]" token under FileUtil.IMAGE_NAME.
 */
public class SmileyAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> smileys;
	private int size;

	public SmileyAdapter(Context context, List<Map<String, String>> smileys) {
		this.context = context;
		this.smileys = smileys;
		// 32dp cells, whatever the screen density.
		size = (int) (32 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		// The list stays null when initSmiley could not load it, and then no smiley is shown.
		return smileys == null ? 0 : smileys.size();
	}

	@Override
	public Object getItem(int position) {
		return smileys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageResource(Integer.parseInt(smileys.get(position).get(FileUtil.IMAGE_RESOURCE)));
		return imageView;
	}
}
