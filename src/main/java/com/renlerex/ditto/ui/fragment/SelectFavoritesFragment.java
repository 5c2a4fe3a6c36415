/*
 * Shows a searchable list of contacts from ContactUtils.getFilteredContacts, where tapping a row
 * toggles that contact as a favourite. Contacts load on a background task after a short sleep, and
 * only then is the adapter built; text typed in the search box goes to the adapter's filter. Each
 * tap sets the contact's favourite flag, starts a background task that adds it to or deletes it
 * from the stored favourites, and swaps the row's add and tick icons with pulse animations.
 * Focusing the search box collapses the header to give the list room, and touching the list hides
 * the keyboard.
 */
package com.renlerex.ditto.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlerex.ditto.R;
import com.renlerex.ditto.analytics.DittoAnalytics;
import com.renlerex.ditto.application.DittoApplication;
import com.renlerex.ditto.model.Contact;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.adapter.ContactsAdapter;
import com.renlerex.ditto.ui.utils.AnimUtils;
import com.renlerex.ditto.ui.utils.ContactFetcher;
import com.renlerex.ditto.ui.utils.ContactUtils;
import com.renlerex.ditto.ui.utils.UiUtils;
import com.renlerex.ditto.utils.SleepUtils;

import java.util.ArrayList;

public class SelectFavoritesFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        TextWatcher {
    private final static String TAG =
            SelectFavoritesFragment.class.getSimpleName();

    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_SELECT_FAVOURITES";

    /**
     * Passed as the delay argument to every pulse animation started here.
     */
    private static final long DEFAULT_DELAY = -1L;

    private ListView mContactsListView;
    private ProgressBar mProgressbar;
    /**
     * Stays null until the contact load finishes; onTextChanged checks it, so typing before then
     * filters nothing.
     */
    private ContactsAdapter mAdapter;
    private EditText mSearch;
    private Snackbar mSnackbar;
    private View mHeaderContainer;

    /**
     * Returns the fragment already registered under FRAGMENT_TAG, or a new one with the bundle as
     * arguments; a null bundle becomes an empty one and is ignored when an instance is found.
     */
    public static SelectFavoritesFragment getInstance(FragmentManager fragmentManager, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        SelectFavoritesFragment selectFavoritesFrag = (SelectFavoritesFragment) fragmentManager.
                findFragmentByTag(FRAGMENT_TAG);
        if (selectFavoritesFrag == null) {
            selectFavoritesFrag = newInstance(bundle);
        }
        return selectFavoritesFrag;
    }

    private static SelectFavoritesFragment newInstance(Bundle bundle) {
        SelectFavoritesFragment selectFavoritesFragment = new SelectFavoritesFragment();
        selectFavoritesFragment.setArguments(bundle);
        return selectFavoritesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_fav, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLayoutElements(getView());
        getContacts();
    }

    private void initLayoutElements(View root) {
        mContactsListView = root.findViewById(R.id.contacts_list);
        mContactsListView.setOnItemClickListener(this);
        mContactsListView.setTextFilterEnabled(true);
        mProgressbar = root.findViewById(R.id.progressbar);
        mSearch = root.findViewById(R.id.search_contacts);
        mSearch.addTextChangedListener(this);
        mHeaderContainer = root.findViewById(R.id.select_fav_header_container);

        // Hides the keyboard on touch down but returns false, so scrolling and item clicks still
        // receive the event.
        mContactsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    UiUtils.hideKeyboard(mContactsListView);
                }
                return false;
            }
        });

        // Only gaining focus collapses the header; nothing in this class restores its height
        // afterwards.
        mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    animateHeight();

                }
            }
        });

        mSearch.setOnTouchListener(new View.OnTouchListener() {

            // getCompoundDrawables returns drawables in left, top, right, bottom order, so index 2
            // is the right-hand one, used as a clear icon.
            final int DRAWABLE_RIGHT = 2;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Left edge of the clear icon's hit area: right edge minus icon width minus
                    // padding, e.g. right 1000, icon 48, padding 16 gives 936. A release at raw x
                    // 936 or more empties the box and consumes the event.
                    int cancelPosition = mSearch.getRight() - mSearch.
                            getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width();
                    cancelPosition = (int) (cancelPosition - getResources().getDimension(R.dimen.search_box_padding));
                    if (motionEvent.getRawX() >= cancelPosition) {
                        mSearch.setText("");
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void animateHeight() {
        // Height is measured once before animating. Each frame sets it to height times (1 − t),
        // e.g. 200 at t = 0.25 gives 150, and forces exactly 0 on the last frame so rounding
        // leaves nothing.
        final int height = mHeaderContainer.getMeasuredHeight();
        // remove full height and gradually collapse the view
        Animation collapse = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                mHeaderContainer.getLayoutParams().height =
                        interpolatedTime == 1 ? 0 : (int) (height - height * interpolatedTime);
                mHeaderContainer.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Collapse takes 300 ms.
        collapse.setDuration(300);
        mHeaderContainer.startAnimation(collapse);
    }

    private void getContacts() {
        new GetContactsAsyncTask().execute();
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Pending animations on all three row views are cleared first, so a quick second tap
        // doesn't let the earlier animation finish over the new state.
        ImageView favouriteContactTickView = view.findViewById(R.id.is_favourite_contact);
        ImageView addFavouriteContact = view.findViewById(R.id.add_favourite_contact);
        Contact favouriteContact = (Contact) mContactsListView.getItemAtPosition(position);
        TextView favouritesConfirmationText = view.findViewById(R.id.favorites_subtext);
        AnimUtils.clearPendingAnimation(favouriteContactTickView);
        AnimUtils.clearPendingAnimation(addFavouriteContact);
        AnimUtils.clearPendingAnimation(favouritesConfirmationText);

        // The add path marks the contact before starting the task, because the task chooses
        // between adding and deleting from the contact's state when it runs. It then expands the
        // confirmation text, pulses the add icon out and the tick in, and logs one favourites
        // update.
        if (!favouriteContact.isFavourite()) {
            favouriteContact.shouldSetAsFavourite(true);
            new ModifyFavoriteContactsAsyncTask().execute(favouriteContact);
            AnimUtils.expandView(favouritesConfirmationText);
            AnimUtils.startAnimation(getActivity(),
                    addFavouriteContact,
                    favouriteContactTickView,
                    AnimUtils.AnimationType.PULSE_OUT,
                    AnimUtils.AnimationType.PULSE_IN,
                    DEFAULT_DELAY);

            DittoAnalytics.logEvent(DittoAnalytics.ANALYTICS_EVENTS.EVENT_UPDATED_FAVORITES, 1);
        } else {
            removeContactFromFavorites(favouriteContact,
                    favouriteContactTickView,
                    addFavouriteContact,
                    favouritesConfirmationText);
        }
    }

    /**
     * Mirror of the add path: the confirmation text collapses and the tick pulses out while the
     * add icon pulses in; no analytics event is logged here.
     */
    private void removeContactFromFavorites(Contact favouriteContact,
                                            ImageView favouriteContactView,
                                            ImageView favouriteContactAddButton,
                                            TextView favouritesConfirmationText) {
        favouriteContact.shouldSetAsFavourite(false);
        new ModifyFavoriteContactsAsyncTask().execute(favouriteContact);
        AnimUtils.collapseView(favouritesConfirmationText);
        AnimUtils.startAnimation(getActivity(),
                favouriteContactView,
                favouriteContactAddButton,
                AnimUtils.AnimationType.PULSE_OUT,
                AnimUtils.AnimationType.PULSE_IN,
                DEFAULT_DELAY);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while the view still exists, before the base class tears it down.
        UiUtils.hideKeyboard(getView());
        super.onDestroyView();
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mAdapter != null) {
            // Filtering goes through the adapter's Filter, which does its work asynchronously and
            // then refreshes the list.
            mAdapter.getFilter().filter(s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean handleOnBackPressed() {
        if (mIsRunning) {
            // Hides a progress bar that may still show from a contact load, but only while
            // mIsRunning is set; otherwise returns false.
            if (mProgressbar != null) {
                mProgressbar.setVisibility(View.GONE);
            }
            return super.handleOnBackPressed();
        }
        return false;
    }

    /**
     * Inner class, so it can reach the fragment's views. It shows the progress bar, waits 400 ms
     * and loads contacts off the main thread, then builds the adapter on the main thread.
     */
    private class GetContactsAsyncTask extends AsyncTask<Void, Void, ArrayList<Contact>> {
        @Override
        protected void onPreExecute() {
            mProgressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> contacts) {
            // A null result, as when the activity was gone during loading, becomes an empty list.
            if (contacts == null) {
                contacts = new ArrayList<>();
            }

            // The adapter is set up only if the fragment is still attached; the empty view is
            // looked up in the activity and shows when the list has no rows.
            if (getActivity() != null) {
                mProgressbar.setVisibility(View.GONE);
                mAdapter = new ContactsAdapter(getActivity(), contacts);
                mContactsListView.setAdapter(mAdapter);
                mContactsListView.setEmptyView(getActivity().findViewById(R.id.empty_view));
            }
        }

        @Override
        protected ArrayList<Contact> doInBackground(Void... voids) {
            SleepUtils.sleepInMillis(400L);
            // Returns null when the fragment has no activity, which onPostExecute handles.
            return getActivity() != null ? ContactUtils
                    .getFilteredContacts(getActivity()) : null;
        }
    }

    /**
     * Adds or removes one favourite in the background. Only params[0] is used, and the add path
     * first fetches the contact's full details. It uses the application context, as the user may
     * have left the screen before it runs.
     */
    private class ModifyFavoriteContactsAsyncTask extends AsyncTask<Contact, Void, Void> {

        @Override
        protected Void doInBackground(Contact... params) {
            Contact contact = params[0];
            if (contact.isFavourite()) {
                ContactFetcher contactFetcher = new ContactFetcher(DittoApplication.getAppContext());
                contactFetcher.fetchContactDetails(contact);
                ContactUtils.addToFavoriteContacts(DittoApplication.getAppContext(), contact);
            } else {
                ContactUtils.deleteFromFavoriteContacts(DittoApplication.getAppContext(), contact);
            }
            return null;
        }
    }
}
