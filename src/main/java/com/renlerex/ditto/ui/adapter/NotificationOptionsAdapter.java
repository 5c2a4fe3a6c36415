/*
 * Merges an optional featured list and a regular list into one RecyclerView. When the featured
 * list is non-empty the rows are a header, the featured items, a second header, then the regular
 * items; otherwise only the regular items appear, with no headers. getItemViewType, getItemCount
 * and getItem share this index mapping, so a change to one must be matched in the others. A
 * notification row shows its title, then either a vibration pattern when enabled or status text
 * when disabled, plus an icon for featured categories. Clicks are resolved through the holder
 * stored in the row's tag and reported as the clicked NotificationListItem.
 */
package com.renlerex.ditto.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.model.NotificationCategoryFactory;
import com.renlerex.ditto.ui.adapter.model.NotificationListItem;
import com.renlerex.ditto.ui.views.VibratePatternView;

import java.util.List;

public class NotificationOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the item itself rather than a position, so callers don't need to know about the
     * header offsets.
     */
    public interface OnItemClickListener {
        void onItemClicked(NotificationListItem clickedItem);
    }

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_NOTIFICATION = 1;

    private final List<NotificationListItem> mItems;
    private final List<NotificationListItem> mFeaturedItems;

    private final Context mContext;

    private final OnItemClickListener mItemClickListener;

    /**
     * One listener is shared by all rows. The tag set in onBindViewHolder leads to the holder, and
     * NO_POSITION is skipped for rows whose position is no longer valid. With a null listener,
     * clicks are ignored.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mItemClickListener.onItemClicked(getItem(position));
                }
            }
        }
    };

    public NotificationOptionsAdapter(@NonNull Context context,
                                      @NonNull List<NotificationListItem> items, @Nullable List<NotificationListItem>featuredItems,
                                      @Nullable OnItemClickListener clickListener) {
        mContext = context;
        mItems = items;
        mFeaturedItems = featuredItems;
        mItemClickListener = clickListener;
    }

    /**
     * Fills the parts of a row that depend on the item's enabled state and its category's featured
     * flag; the title is set by the caller.
     */
    private void setRowViewType (int position, NotificationViewHolder notificationViewHolder) {
        NotificationListItem listItem = getItem(position);
        NotificationCategory category = listItem.category;
        boolean isEnabled = listItem.isEnabled;
        // colored indicator should always be invisible
        notificationViewHolder.mColorIndicator.setVisibility(View.GONE);
        if (isEnabled) {
            // show vibration pattern view
            notificationViewHolder.mVibratePatternView.setVisibility(View.VISIBLE);
            // The pattern shown is whatever NotificationCategoryFactory resolves for this category
            // in the current context, looked up again on each bind.
            notificationViewHolder.mVibratePatternView.
                    setPatternType(NotificationCategoryFactory.getNotificationVibrationType(
                            mContext, category));
            // disabled status text view should always be invisible
            notificationViewHolder.mStatusTextView.setVisibility(View.GONE);
        } else {
            // show disabled status text view
            notificationViewHolder.mStatusTextView.setVisibility(View.VISIBLE);
            // vibration pattern view should always be invisible
            notificationViewHolder.mVibratePatternView.setVisibility(View.GONE);
        }
        // Only featured categories show an icon, and its drawable comes from category.getIcon().
        if (category.isFeatured()) {
            notificationViewHolder.mIcon.setVisibility(View.VISIBLE);
            notificationViewHolder.mIcon.setImageResource(category.getIcon());
        } else {
            notificationViewHolder.mIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        final RecyclerView.ViewHolder holder;
        // Any view type other than the header gets the notification row layout.
        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER:
                holder = new HeaderViewHolder(layoutInflater.inflate(R.layout.notification_header, parent, false));
                break;

            default:
                holder = new NotificationViewHolder(layoutInflater.inflate(R.layout.notification_item, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_HEADER: {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // The header at position 0 is the featured header; the only other header sits at
                // featured size + 1 and gets the second title. For example, with 3 featured items
                // the headers are at 0 and 4.
                headerViewHolder.mHeader.setText(position == 0? R.string.featured_apps: R.string.master_controller_notification_apps);
                break;
            }
            case ITEM_VIEW_TYPE_NOTIFICATION: {
                NotificationViewHolder notificationViewHolder = (NotificationViewHolder) holder;
                notificationViewHolder.mTitleText.setText(mContext.getString(getItem(position).optionTextId));
                // update the remaining ui elements of the row
                setRowViewType(position, notificationViewHolder);
                // set a click listener and assign a tag that holds the view holder in order
                // to quickly locate the adapter position of a click event
                notificationViewHolder.itemView.setOnClickListener(mClickListener);
                notificationViewHolder.itemView.setTag(holder);
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 featured items, positions 0 and 4 are headers and the others are notification
        // rows; with no featured items no row is a header.
        return mFeaturedItems != null && !mFeaturedItems.isEmpty() &&
                (position == 0 || position == mFeaturedItems.size() + 1)?
                ITEM_VIEW_TYPE_HEADER: ITEM_VIEW_TYPE_NOTIFICATION;
    }

    @Override
    public int getItemCount() {
        // Adds two header rows when featured items exist. For example, 3 featured and 5 regular
        // items give 5 + 1 + 1 + 3 = 10 rows.
        return mFeaturedItems != null && !mFeaturedItems.isEmpty()?
                mItems.size() + 1 + 1 + mFeaturedItems.size():
                mItems.size();
    }

    private NotificationListItem getItem(int position) {
        // Subtracts the header offsets. With 3 featured items, position 2 maps to featured index 1
        // and position 5 maps to regular index 0 (5 - 3 - 2). A header position must not be passed
        // here, because position 4 would map to regular index -1.
        return mFeaturedItems != null && !mFeaturedItems.isEmpty()?
                position > 0 && position <= mFeaturedItems.size() ?
                        mFeaturedItems.get(position - 1) :
                        mItems.get(position - mFeaturedItems.size() - 2) :
                mItems.get(position);
    }

    /**
     * Caches the row's views; mColorIndicator is always hidden by setRowViewType.
     */
    static final class NotificationViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitleText;
        final ImageView mIcon;
        final VibratePatternView mVibratePatternView;
        final TextView mStatusTextView;
        final ImageView mColorIndicator;

        NotificationViewHolder(View itemView) {
            super(itemView);
            this.mTitleText = itemView.findViewById(
                    R.id.notification_option_text);
            this.mIcon = itemView.findViewById(
                    R.id.notification_icon);
            this.mVibratePatternView = itemView.findViewById(
                    R.id.notification_option_pattern_view);
            this.mStatusTextView = itemView.findViewById(
                    R.id.notification_option_text_view);
            this.mColorIndicator = itemView.findViewById(
                    R.id.notification_option_color_indicator);
        }
    }

    static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView mHeader;

        HeaderViewHolder(View itemView) {
            super(itemView);
            mHeader = itemView.findViewById(R.id.header);
        }
    }
}
