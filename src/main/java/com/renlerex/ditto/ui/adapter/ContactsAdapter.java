/*
 * Shows contacts as rows with a name and favourite markers, and lets the list be searched by name
 * through Android's Filter. Two lists are kept: mOriginalList, the full copy taken at
 * construction, and mFilteredList, which getCount and getItem read. Filtering always searches
 * mOriginalList and then swaps mFilteredList before notifyDataSetChanged, so positions in getView
 * always refer to the current filtered list.
 */
package com.renlerex.ditto.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.model.Contact;

import java.util.ArrayList;

public class ContactsAdapter extends ArrayAdapter<Contact> implements Filterable {

    /**
     * Caches the row's child views on the row via setTag, so a recycled row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView name;
        ImageView isFavourite;
        ImageView addFavourite;
        TextView favouriteConfirmationText;
    }


    /**
     * Both lists are filled with addAll in the constructor, so later adds or removals on the
     * caller's list do not reach this adapter.
     */
    private ArrayList<Contact> mOriginalList = new ArrayList<Contact>();
    private ArrayList<Contact> mFilteredList = new ArrayList<Contact>();
    private Filter mFilter;
    private boolean shouldChangeTextColor = false;

    private Context mContext;

    public ContactsAdapter(Context context, ArrayList<Contact> listData) {
        super(context, 0, listData);
        this.mContext = context;
        this.mOriginalList.addAll(listData);
        this.mFilteredList.addAll(listData);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position indexes mFilteredList through the overridden getItem, not the list handed
        // to the superclass.
        Contact contact = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.contacts_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.fav_contact_name);
            viewHolder.isFavourite = convertView.findViewById(R.id.is_favourite_contact);
            viewHolder.addFavourite = convertView.findViewById(R.id.add_favourite_contact);
            viewHolder.favouriteConfirmationText = convertView.findViewById(R.id.favorites_subtext);

            convertView.setTag(viewHolder);

        } else
            viewHolder = (ViewHolder) convertView.getTag();


        viewHolder.name.setText(contact.getDisplayName());
        // Every branch sets all three markers, so a recycled row never keeps the previous
        // contact's state; INVISIBLE keeps the add icon's space, while GONE removes the
        // confirmation text from the layout.
        if (contact.isFavourite()) {
            viewHolder.isFavourite.setVisibility(View.VISIBLE);
            viewHolder.addFavourite.setVisibility(View.INVISIBLE);
            viewHolder.favouriteConfirmationText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.isFavourite.setVisibility(View.INVISIBLE);
            viewHolder.addFavourite.setVisibility(View.VISIBLE);
            viewHolder.favouriteConfirmationText.setVisibility(View.GONE);
        }


        return convertView;
    }

    public void shouldChangeTextColor(boolean value) {
        shouldChangeTextColor = value;

    }

    @Override
    public int getCount() {
        return mFilteredList.size();
    }

    @Override
    public Contact getItem(int position) {
        return mFilteredList.get(position);
    }

    @Override
    public Filter getFilter() {
        // Created on first request and then reused, so every caller gets the same filter instance.
        if (mFilter == null)
            mFilter = new ContactsFilter();

        return mFilter;
    }

    private class ContactsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            final ArrayList<Contact> matches = new ArrayList<Contact>();
            CharSequence filterString = constraint.toString().toLowerCase();

            if (filterString.length() > 0) {
                for (Contact contact : mOriginalList) {
                    // The match is a case-insensitive substring test: the query "AN" matches
                    // "Dana".
                    if (contact.getDisplayName().toUpperCase().contains(filterString.toString().toUpperCase())) {
                        matches.add(contact);
                    }
                }
                results.count = matches.size();
                results.values = matches;
            } else {
                // An empty query returns mOriginalList itself, so after publishing, mFilteredList
                // and mOriginalList are the same object.
                results.count = mOriginalList.size();
                results.values = mOriginalList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the list that getCount and getItem read, then notifyDataSetChanged makes
            // the view rebind against it.
            mFilteredList = (ArrayList<Contact>) results.values;
            notifyDataSetChanged();
        }
    }

}
