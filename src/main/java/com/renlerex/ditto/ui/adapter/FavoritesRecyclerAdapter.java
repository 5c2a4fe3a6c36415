/*
 * Shows a list of Contact rows and reports taps, long taps and checkbox changes to a
 * RecyclerViewClickListener along with the row's adapter position. Each row shows the contact's
 * name, and either a default vibration label or a VibratePatternView for its vibration type. The
 * adapter has two modes. In NONE each row shows a chevron. In DELETE_PANEL each row shows a
 * checkbox that mirrors the contact's isMarkedToDelete flag. The mode is switched by
 * updateListPanelWithAnimation, which animates the rows on screen, or by
 * updateListPanelWithoutAnimation, which rebinds every row, and leaving for NONE clears all marks.
 * Nothing in this class sets a mark to true; checkbox changes only go out to the listener.
 */
package com.renlerex.ditto.ui.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.model.Contact;
import com.renlerex.ditto.ui.utils.AnimUtils;
import com.renlerex.ditto.ui.views.VibratePatternView;

import java.util.List;

public class FavoritesRecyclerAdapter extends RecyclerView.Adapter<FavoritesRecyclerAdapter.ViewHolder> {

    /**
     * The caller's list is kept by reference, so add and remove change that same list, and
     * getItems hands it back.
     */
    private List<Contact> items;
    private int itemLayout;

    public enum ListPanelType {
        NONE,
        DELETE_PANEL
    }

    /**
     * Starts in NONE and is read by onBindViewHolder, so rows bound later match whatever mode was
     * last set.
     */
    private ListPanelType listPanelType = ListPanelType.NONE;

    /**
     * Registers itself as the click, long-click and checked-change listener for its own row, and
     * forwards each event with getAdapterPosition so the position matches the current list order
     * rather than the order at bind time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,
            View.OnLongClickListener,
            CompoundButton.OnCheckedChangeListener {

        View mItemView;
        TextView name;
        TextView vibrationType;
        ImageView chevronRight;
        VibratePatternView vibrationPatternView;
        CheckBox checkBox;
        RecyclerViewClickListener itemClickListener;

        public View getView() {
            return mItemView;
        }

        public ViewHolder (View itemView, RecyclerViewClickListener listener) {
            super(itemView);
                mItemView = itemView;
                name = itemView.findViewById(R.id.fav_contact_name);
                vibrationType = itemView.findViewById(R.id.vibration_type_text);
                chevronRight = itemView.findViewById(R.id.chevron_right);
                vibrationPatternView = itemView.findViewById(R.id.vibration_pattern_view);
                checkBox = itemView.findViewById(R.id.check_box);
                itemClickListener = listener;
                mItemView.setOnClickListener(this);
                mItemView.setOnLongClickListener(this);
                // The listener is attached once and stays, so every later setChecked call from the
                // adapter that changes the state also reaches onItemCheckedChanged, not just user
                // taps.
                checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.recyclerViewListClicked(v, this
                    .getAdapterPosition());
        }

        // will handle when a list item is long clicked
        @Override
        public boolean onLongClick(View v) {
            // notify the listener of the long click
            itemClickListener.recyclerViewItemLongClicked(v, this
                    .getAdapterPosition());
            // Returning true consumes the long press, so the ordinary click is not delivered for
            // the same gesture.
            return true;
        }

        // will handle when a checkbox is clicked
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Called for programmatic setChecked changes as well as taps, so the listener sees
            // unchecks made by binding and by mode changes too.
            itemClickListener.onItemCheckedChanged(buttonView, isChecked, this.getAdapterPosition());
        }

    }

    /**
     * Receives long clicks, regular clicks and checkbox changes
     * on recycler view items
     */
    public interface RecyclerViewClickListener {
        void recyclerViewItemLongClicked(View view, int position);
        void recyclerViewListClicked(View v, int position);
        void onItemCheckedChanged(CompoundButton buttonView, boolean isChecked, int position);
    }


    /**
     * The same listener is handed to every ViewHolder created in onCreateViewHolder.
     */
    private RecyclerViewClickListener itemListener;

    public FavoritesRecyclerAdapter(List<Contact> items,
                                           int rowLayout, RecyclerViewClickListener listener) {
        this.items = items;
        this.itemLayout = rowLayout;
        this.itemListener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the parent's layout params apply while RecyclerView
        // does the attaching itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);
        return new ViewHolder(v, this.itemListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // get the Contact object at this position in the list
        Contact contact = getItemAtPosition(position);

        /**
         * TextView for the name
         */
        holder.name.setText(contact.getDisplayName());

        /**
         * TextView for the vibration type
         */
        if (contact.getVibrationType() == null) {
            // A null vibration type means the contact uses the default: the default label is shown
            // and the pattern view is hidden.
            holder.vibrationType.setVisibility(View.VISIBLE);
            holder.vibrationPatternView.setVisibility(View.GONE);
            holder.vibrationType.setText(R.string.vibration_type_default);
        } else {
            holder.vibrationType.setVisibility(View.GONE);
            holder.vibrationPatternView.setVisibility(View.VISIBLE);
            holder.vibrationPatternView.setPatternType(contact.getVibrationType());
        }

        // measure the chevron and the checkbox; the measured widths are not used
        holder.chevronRight.measure(-1, -1);
        holder.checkBox.measure(-1, -1);
        holder.chevronRight.getMeasuredWidth();
        holder.checkBox.getMeasuredWidth();

        /**
         * Set visibility of checkbox and chevron depending on
         * current state of listPanel
         */
        if (listPanelType == ListPanelType.NONE) {
            // In NONE mode a recycled row that was left checked gets unchecked here, which also
            // fires onItemCheckedChanged(false) for this position.
            holder.chevronRight.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setChecked(false);
        } else {
            holder.chevronRight.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // In DELETE_PANEL the checkbox is reset from the model on every bind, so recycled
            // views never carry another contact's check state.
            if (contact.isMarkedToDelete()) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked((false));
            }
        }

        holder.checkBox.requestLayout();
        holder.chevronRight.requestLayout();
    }


    /**
     * The position must lie between 0 and the list size, or List.add throws; notifyItemInserted
     * lets the RecyclerView animate just the new row.
     */
    public void add(Contact item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(Contact item) {
        // The item must be in the list, because indexOf gives -1 for a missing item and remove(-1)
        // throws IndexOutOfBoundsException; only the first equal element is removed.
        int position = items.indexOf(item);
        items.remove(position);
        notifyItemRemoved(position);
    }

    public List<Contact> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public Contact getItemAtPosition(int position) {
        return items.get(position);
    }


    /**
     * Matches by equals, and returns -1 for null or for a contact not in the list.
     */
    public int getItemPosition(Contact contact) {
        if (contact == null || !items.contains(contact)) {
            return -1;
        } else {
            return items.indexOf(contact);
        }
    }


    /**
     * Sets the mode and animates only rows the layout manager currently has on screen.
     * findViewByPosition returns null for off-screen positions, and those rows pick up the new
     * mode through onBindViewHolder when they are bound later. An empty list takes the
     * non-animated path, which calls notifyDataSetChanged.
     */
    public void updateListPanelWithAnimation(LinearLayoutManager linearLayoutManager,
                                             ListPanelType selectedPanel) {
        int itemCount = getItemCount();
        if (itemCount == 0) {
            updateListPanelWithoutAnimation(selectedPanel);
        } else {
            this.listPanelType = selectedPanel;
            // iterate all items and call on AnimUtils
            for (int i = 0; i < itemCount; i++) {
                View itemView = linearLayoutManager.findViewByPosition(i);
                if (this.listPanelType == ListPanelType.DELETE_PANEL) {
                    if (itemView != null) {
                        CheckBox checkBox = itemView
                                            .findViewById(R.id.check_box);
                        ImageView chevronRight = itemView
                                                 .findViewById(R.id.chevron_right);
                        // animate showing checkbox and hiding the chevron
                        AnimUtils.expandWidth(checkBox);
                        AnimUtils.collapseWidth(chevronRight);
                    }
                // if the selected panel is NONE we should unmark all contacts and
                // hide all checkboxes
                } else if (listPanelType == ListPanelType.NONE) {
                    // hide the checkbox only if the view exists in the list
                    if (itemView != null) {
                        // uncheck the checkbox of the item view
                        CheckBox checkBox = itemView
                                                       .findViewById(R.id.check_box);
                        // Unchecking fires onItemCheckedChanged(false) for each visible checked
                        // row before unmarkAllContacts clears the flags of every contact.
                        checkBox.setChecked(false);
                        ImageView chevronRight = itemView
                                                  .findViewById(R.id.chevron_right);
                        // animate hiding checkbox and showing the chevron
                        AnimUtils.collapseWidth(checkBox);
                        AnimUtils.expandWidth(chevronRight);
                    }
                }
            }
            // if we changed to NONE panel, unmark all contacts
            if (this.listPanelType == ListPanelType.NONE) {
                // Clears the marks after the loop so that off-screen contacts, which had no view
                // to uncheck, are unmarked as well.
                this.unmarkAllContacts();
            }
        }
    }

    /**
     * Sets the row's checkbox to the opposite of the contact's current mark. For example, a marked
     * contact gets setChecked(false). The contact is not changed here; the change reaches the
     * listener through the holder's onCheckedChanged, and no callback fires if the checkbox
     * already had that state.
     */
    public void setItemMarkedForDelete(final View itemView, int position) {
        // toggle the checkbox based on whether the contact is marked for deletion
        Contact contact = getItemAtPosition(position);
        CheckBox checkBox = itemView.findViewById(R.id.check_box);
        if (contact.isMarkedToDelete()) {
            // mark for NOT delete
            checkBox.setChecked(false);
        } else {
            // mark for delete
            checkBox.setChecked(true);
        }
    }


    /**
     * Iterates all the items and unmarks them if they are marked for deletion
     */
    public void unmarkAllContacts() {
        for (Contact contact : this.items) {
            contact.setMarkedToDelete(false);
        }
    }

    /**
     * Counts by scanning the whole list on each call, so the result always reflects the current
     * flags.
     */
    public int getMarkedForDeleteCount() {
        int markedToDeleteCount = 0;
        for (Contact contact : this.items) {
            if (contact.isMarkedToDelete()) {
                markedToDeleteCount++;
            }
        }
        return markedToDeleteCount;
    }

    public ListPanelType getListPanelType() {
        return this.listPanelType;
    }

    /**
     * Sets the mode, clears all marks when the new mode is NONE, then rebinds every row so the
     * checkboxes and chevrons switch at once.
     */
    public void updateListPanelWithoutAnimation(ListPanelType selectedBarPanel) {
        this.listPanelType = selectedBarPanel;
        // if we changed to NONE panel, unmark all contacts,
        if (listPanelType == ListPanelType.NONE) {
            this.unmarkAllContacts();
        }
        notifyDataSetChanged();
    }
}
