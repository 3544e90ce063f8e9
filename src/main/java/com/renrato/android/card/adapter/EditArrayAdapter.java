package com.renrato.android.card.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.renrato.android.model.EntityThrinkBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView: the names of the entities a search/complete request
 * returned, each a String item, in the platform's one-line dropdown row. The server has already
 * matched them to the typed text, so the filter keeps them all.
 */
public class EditArrayAdapter extends ArrayAdapter<String> {
	private List<String> names = new ArrayList<String>();

	public EditArrayAdapter(Activity context, List<EntityThrinkBean> entities) {
		super(context, android.R.layout.simple_dropdown_item_1line);
		for (EntityThrinkBean entity : entities) {
			names.add(entity.getName());
		}
		addAll(names);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				results.values = names;
				results.count = names.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				notifyDataSetChanged();
			}
		};
	}
}
