/*
 * Shows the user's favorite contacts, a switch that turns favorites filtering on or off, and a
 * delete mode for removing favorites one at a time or in bulk. onActivityCreated binds the
 * action-bar buttons and layout views, then GetContactsAsyncTask loads the contacts off the main
 * thread and builds mAdapter in onPostExecute. The adapter's ListPanelType (NONE or DELETE_PANEL)
 * is the mode that most handlers check: in NONE a tap opens the contact's vibration screen, and in
 * DELETE_PANEL a tap marks the row. Deletions go through a confirmation dialog whose listener
 * removes the contacts from storage and the adapter, leaves delete mode, and turns favorites off
 * if the list ends up empty. Most handlers return early while mAdapter is still null, which it is
 * until the load finishes.
 */
package com.renlerex.ditto.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.data.DittoDataWrapper;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.DittoControllerSettings;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.Contact;
import com.renlerex.ditto.ui.BaseActivity;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.adapter.FavoritesRecyclerAdapter;
import com.renlerex.ditto.ui.adapter.FavoritesRecyclerAdapter.ListPanelType;
import com.renlerex.ditto.ui.utils.AlertUtils;
import com.renlerex.ditto.ui.utils.ContactUtils;
import com.renlerex.ditto.ui.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all the fragment elements for displaying favorites list and
 * handling favorites functionality
 */
public class FavoritesFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, FavoritesRecyclerAdapter.RecyclerViewClickListener {
    private static final String TAG = FavoritesFragment.class.getSimpleName();
    /**
     * Key passed to findFragmentByTag in getInstance, so an already-added instance is reused
     * rather than duplicated.
     */
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_FAVORITES_FRAGMENT";
    private Switch mFavoritesSwitch;
    /**
     * Warning shown when favorites are switched on with no contacts; it is kept in a field so its
     * OK listener can dismiss it.
     */
    private Dialog mEmptyContactAlert;
    private TextView mEditCancelButton;
    private TextView mDeleteButton;
    private RecyclerView mContactsListView;
    private RelativeLayout mOverlayView;
    private ProgressBar mProgressBar;
    private FavoritesRecyclerAdapter mAdapter;
    /**
     * Only one delete confirmation is kept; any showing one is dismissed before a new one replaces
     * it.
     */
    private Dialog mDeleteContactAlert;
    private View mActionBarContainer;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Created when the fragment is constructed and used to post the delayed UI updates that follow
     * list animations.
     */
    private final Handler mHandler = new Handler();

    /**
     * Returns the fragment already registered under FRAGMENT_TAG if there is one, in which case
     * the bundle is ignored; otherwise it creates a new fragment with the bundle, or an empty one
     * when null is passed, as its arguments.
     */
    public static FavoritesFragment getInstance(FragmentManager fragmentManager, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        FavoritesFragment fragment = (FavoritesFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);

        if (fragment == null) {
            fragment = newInstance(bundle);
        }

        return fragment;
    }

    private static FavoritesFragment newInstance(Bundle bundle) {
        FavoritesFragment ourFragment = new FavoritesFragment();
        ourFragment.setArguments(bundle);
        return ourFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The action-bar views must be bound before the contacts task finishes, because
        // onPostExecute calls updateActionBarElements on them.
        initActionBarElements();
        initLayoutElements(getView());
    }

    private void initLayoutElements(View parent) {
        // The switch and the list are looked up through the activity's view hierarchy, while the
        // overlay, add row and progress bar come from this fragment's own view.
        mFavoritesSwitch = getActivity().findViewById(R.id.favorites_toggle_button);
        // The stored state is applied before the listener is attached, so the initial setChecked
        // does not run onCheckedChanged and log a toggle.
        mFavoritesSwitch.setChecked(DittoControllerSettings.isFavouritesActive(getActivity()));
        mFavoritesSwitch.setOnCheckedChangeListener(this);
        mContactsListView = getActivity().findViewById(R.id.favorite_contacts_list);

        mOverlayView = parent.findViewById(R.id.overlay_view);
        mOverlayView.setOnClickListener(this);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mContactsListView.setLayoutManager(mLinearLayoutManager);

        parent.findViewById(R.id.add_favorites_layout).setOnClickListener(this);

        mProgressBar = parent.findViewById(R.id.progressbar);

        // The onboarding overlay stays up until the user taps it; onClick then hides it and
        // records that onboarding is done.
        if (!isFavoriteOnboardingDone()) {
            mOverlayView.setVisibility(View.VISIBLE);
        } else {
            mOverlayView.setVisibility(View.GONE);
        }

        // Loading starts here, and mAdapter stays null until onPostExecute, which is why the
        // handlers check it.
        new GetContactsAsyncTask(getActivity()).execute();
    }

    private void initActionBarElements() {
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        mActionBarContainer = actionBar.getCustomView().findViewById(R.id.action_bar_container);
        mDeleteButton = actionBar.getCustomView().findViewById(R.id.delete_button);
        mEditCancelButton = actionBar.getCustomView().findViewById(R.id.edit_cancel_button);
        mEditCancelButton.setOnClickListener(mEditCancelButtonListener);
        mDeleteButton.setOnClickListener(mDeleteButtonListener);
    }

    /**
     * In NONE the title container is visible and the delete button is hidden, and Edit is shown
     * only when the list has items. In DELETE_PANEL the container is hidden, Edit becomes Cancel,
     * and the delete button reads "delete all" until checkboxes change it.
     */
    private void updateActionBarElements(ListPanelType type) {
        if (type == ListPanelType.NONE) {
            mActionBarContainer.setVisibility(View.VISIBLE);
            mDeleteButton.setVisibility(View.GONE);
            if (mAdapter != null && mAdapter.getItemCount() != 0) {
                mEditCancelButton.setVisibility(View.VISIBLE);
                mEditCancelButton.setText(getString(R.string.edit_string));
            } else {
                mEditCancelButton.setVisibility(View.GONE);
            }
        } else if (type == ListPanelType.DELETE_PANEL) {
            mActionBarContainer.setVisibility(View.GONE);
            mDeleteButton.setVisibility(View.VISIBLE);
            mEditCancelButton.setText(getString(R.string.cancel_string));
            mDeleteButton.setText(getString(R.string.delete_all_string));
        }
    }

    /**
     * doInBackground reads the favorites on a worker thread; onPreExecute and onPostExecute run on
     * the main thread and touch the views.
     */
    private class GetContactsAsyncTask extends AsyncTask<Void, Void, List<Contact>> {
        private Context mContext;

        public GetContactsAsyncTask(Context c) {
            mContext = c;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<Contact> contactList) {
            // The fragment may have been detached while loading, so the views are left alone.
            if (getActivity() == null) {
                return;
            }

            mProgressBar.setVisibility(View.GONE);
            // A new adapter is built on every load, with this fragment as its click and check
            // listener.
            mAdapter = new FavoritesRecyclerAdapter(contactList, R.layout.favorite_contacts_item, FavoritesFragment.this);
            mContactsListView.setAdapter(mAdapter);

            // A freshly loaded list always starts in normal mode, applied without animation.
            final ListPanelType type = ListPanelType.NONE;
            updateListPanelWithoutAnimation(type);
            updateActionBarElements(type);
        }

        @Override
        protected List<Contact> doInBackground(Void... params) {
            return ContactUtils.getFavoriteContacts(mContext);
        }
    }

    /**
     * Clearing the switch here also fires onCheckedChanged, because the switch was on, so that
     * callback also stores false, refreshes the service and logs a -1 toggle event.
     */
    private AlertUtils.AlertDialogClickListener mEmptyListAlertClickListener = new AlertUtils.AlertDialogClickListener() {
        @Override
        public void onClick() {
            if (mEmptyContactAlert != null) {
                mEmptyContactAlert.dismiss();
            }

            mFavoritesSwitch.setChecked(false);
            DittoControllerSettings.activateFavourites(getActivity(), false);
            if (getService() != null) {
                getService().updateEnablesList();
            }
        }
    };

    /**
     * Reads the current mode from the adapter and flips it. The action bar is updated first, then
     * the list animates into the new mode.
     */
    private View.OnClickListener mEditCancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ListPanelType type = mAdapter.getListPanelType();
            if (type == ListPanelType.NONE) {
                type = ListPanelType.DELETE_PANEL;
            } else if (type == ListPanelType.DELETE_PANEL) {
                type = ListPanelType.NONE;
            }
            updateActionBarElements(type);
            updateListPanelWithAnimation(type);
        }
    };

    /**
     * Deletes the contacts marked with checkboxes, or every contact when none are marked, which
     * matches the "delete all" label. For example, with 3 items and none marked, all 3 are offered
     * with the plural message; with exactly one marked, the message names that contact.
     */
    private View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The result is a new list, so adding all the items to it below does not change the
            // adapter's own list.
            List<Contact> deletedContact = getMarkedToDeleteContacts();

            if (deletedContact.isEmpty()) {
                deletedContact.addAll(mAdapter.getItems());
            }

            if (mDeleteContactAlert != null && mDeleteContactAlert.isShowing()) {
                mDeleteContactAlert.dismiss();
            }
            String alertTitle = getString(R.string.delete_favorites_message);
            if (deletedContact.size() == 1) {
                alertTitle = getString(R.string.delete_contact_message, deletedContact.get(0).getDisplayName());
            }
            mDeleteContactAlert = AlertUtils.getAlertDialog(getActivity(),
                    getDeleteAlertContactListener(deletedContact), null,
                    getString(R.string.delete_string), getString(R.string.cancel_string),
                    alertTitle,
                    getString(R.string.delete_favorites_title));
            mDeleteContactAlert.show();
        }
    };

    /**
     * A contact is removed from storage and the adapter only while the adapter still holds it
     * (position >= 0), so contacts that are already gone are skipped.
     */
    private void deleteFavoriteContact(List<Contact> deletedContact) {
        for (Contact c : deletedContact) {
            int position = mAdapter.getItemPosition(c);
            LogHelper.logD(TAG, "The position is " + position);
            if (position >= 0) {
                DittoDataWrapper.deleteFromFavoriteContacts(getActivity(), c);
                mAdapter.remove(c);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored before the list has loaded and while delete mode is active.
        if (mAdapter == null || mAdapter.getListPanelType() == ListPanelType.DELETE_PANEL) {
            return;
        }

        if (v.getId() == R.id.overlay_view) {
            mOverlayView.setVisibility(View.GONE);
            // Stored so the overlay stays hidden on later visits, because initLayoutElements
            // checks this flag.
            DittoPreferences.setFavoriteOnboardingDone(getActivity(), true);
        } else if (v.getId() == R.id.add_favorites_layout) {
            requestFragmentSwitch(SelectFavoritesFragment.getInstance(getActivity().getSupportFragmentManager(), null), true);
        }
    }

    @Override
    public String getFragmentTag() {
        return FRAGMENT_TAG;
    }

    /**
     * Stores the new state, refreshes the service's enables list, warns when favorites are turned
     * on with nothing in the list, then logs +1 for on or -1 for off.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        DittoControllerSettings.activateFavourites(getActivity(), isChecked);

        if (getService() != null) {
            getService().updateEnablesList();
        }

        // A null adapter means the load has not finished, and that case is also treated as empty.
        if ((mAdapter == null || mAdapter.getItemCount() == 0) && isChecked) {
            LogHelper.logD(TAG, "The item count is 0, The alert dialog should display");
            mEmptyContactAlert = AlertUtils.getMessageAlertWithListener(getActivity(), mEmptyListAlertClickListener,
                    R.string.ok_string, R.string.ditto_favorite_alert_message, R.string.ditto_favorite_alert_title);
            mEmptyContactAlert.show();
        }

        final int analyticsEventCount = isChecked ? 1 : -1;
        DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_TOGGLED_FAVORITES, analyticsEventCount);
    }

    @Override
    public void recyclerViewListClicked(View v, int position) {
        if (mAdapter == null) {
            return;
        }

        // In delete mode a row tap only toggles its mark; in normal mode it opens the vibration
        // screen for that contact.
        if (mAdapter.getListPanelType() == ListPanelType.DELETE_PANEL) {
            // Mark the contact for delete.
            mAdapter.setItemMarkedForDelete(v, position);
        } else {
            Contact contact = mAdapter.getItemAtPosition(position);
            BaseFragment fragmentAtTop = UiUtils.getVibrationFragmentForContact(getActivity(), getSupportFragmentManager(), contact);
            requestFragmentSwitch(fragmentAtTop, true);
        }
    }

    /**
     * A long press in normal mode asks to delete that single contact; in delete mode it is
     * ignored.
     */
    @Override
    public void recyclerViewItemLongClicked(View v, int listPosition) {
        if (mAdapter == null || mAdapter.getListPanelType() == ListPanelType.DELETE_PANEL) {
            return;
        }

        Contact contact = mAdapter.getItemAtPosition(listPosition);
        List<Contact> deletedContact = new ArrayList<Contact>();
        deletedContact.add(contact);
        if (mDeleteContactAlert != null && mDeleteContactAlert.isShowing()) {
            mDeleteContactAlert.dismiss();
        }
        mDeleteContactAlert = AlertUtils.getAlertDialog(getActivity(),
                getDeleteAlertContactListener(deletedContact), null,
                getString(R.string.delete_string), getString(R.string.cancel_string),
                getString(R.string.delete_contact_message, contact.getDisplayName()),
                getString(R.string.delete_favorites_title));
        mDeleteContactAlert.show();
    }

    /**
     * Builds the confirm action for a specific list of contacts. It deletes them, logs the negated
     * requested count (2 contacts give -2, even if some were already gone), dismisses the dialog,
     * leaves delete mode after 500 ms, and switches favorites off if the list is now empty.
     */
    private AlertUtils.AlertDialogClickListener getDeleteAlertContactListener(final List<Contact> deletedContact) {
        return new AlertUtils.AlertDialogClickListener() {
            @Override
            public void onClick() {

                deleteFavoriteContact(deletedContact);

                final int analyticsEventCount = -deletedContact.size();
                DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_UPDATED_FAVORITES, analyticsEventCount);

                if (mDeleteContactAlert != null) {
                    mDeleteContactAlert.dismiss();
                }

                if (mAdapter.getListPanelType() == ListPanelType.DELETE_PANEL) {
                    // Leaving delete mode is postponed 500 ms, and the update is skipped if the
                    // fragment has been detached by then.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            updateActionBarElements(ListPanelType.NONE);
                            updateListPanelWithAnimation(ListPanelType.NONE);
                        }
                    }, 500);
                }

                if (mAdapter.getItemCount() == 0) {
                    // Unchecking the switch also fires onCheckedChanged, which stores false and
                    // logs a -1 toggle event as well.
                    mFavoritesSwitch.setChecked(false);
                    DittoControllerSettings.activateFavourites(getActivity(), false);
                    if (getService() != null) {
                        getService().updateEnablesList();
                    }
                }
            }
        };
    }

    private boolean isFavoriteOnboardingDone() {
        return DittoPreferences.isFavoriteOnboardingDone(getActivity());
    }

    @Override
    protected int getBackBtnDrawable() {
        return R.drawable.back_button_hamburger;
    }

    /**
     * Switches mode instantly; used after a fresh load, when there is nothing on screen to
     * animate.
     */
    private void updateListPanelWithoutAnimation(final ListPanelType type) {
        mAdapter.updateListPanelWithoutAnimation(type);
    }

    /**
     * The adapter animates the visible rows through the layout manager, then a full
     * notifyDataSetChanged 500 ms later rebinds every row in the new mode. It is skipped if the
     * fragment is detached or the adapter is gone.
     */
    private void updateListPanelWithAnimation(final ListPanelType type) {
        mAdapter.updateListPanelWithAnimation(mLinearLayoutManager, type);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || mAdapter == null) {
                    return;
                }
                mAdapter.notifyDataSetChanged();
            }
        }, 500);
    }

    /**
     * Collects the contacts whose mark flag is set, in adapter order, into a fresh ArrayList that
     * the caller can change.
     */
    private List<Contact> getMarkedToDeleteContacts() {
        List<Contact> contacts = mAdapter.getItems();
        ArrayList<Contact> deletedContact = new ArrayList<Contact>();
        for (Contact c : contacts) {
            if (c.isMarkedToDelete()) {
                deletedContact.add(c);
            }
        }
        return deletedContact;
    }

    /**
     * Checkbox changes count only in delete mode. The contact's flag is updated and the delete
     * button is relabelled: with 5 items, 2 marked shows the count 2, while 0 or all 5 marked
     * shows "delete all".
     */
    @Override
    public void onItemCheckedChanged(CompoundButton compoundButton, boolean isChecked, int position) {
        if (mAdapter == null || mAdapter.getListPanelType() == ListPanelType.NONE) {
            return;
        }

        Contact contact = mAdapter.getItemAtPosition(position);
        contact.setMarkedToDelete(isChecked);
        final int markedForDeleteCount = mAdapter.getMarkedForDeleteCount();
        if (markedForDeleteCount == 0 || markedForDeleteCount == mAdapter.getItemCount()) {
            mDeleteButton.setText(getString(R.string.delete_all_string));
        } else {
            mDeleteButton.setText(getString(R.string.delete_count_string, markedForDeleteCount));
        }
    }
}
