package com.renlerex.ditto.ui;

import android.os.Bundle;

import com.renlerex.ditto.service.DittoService;
import com.renlerex.ditto.service.ServiceMessageConstants;

/**
 * This interface is the communication channel between fragment and activity.
 * The activity holding the fragment should implement this interface to receive
 * relevant messages from the fragment and change the view etc.
 */
interface FragmentCommunicationInterface {

    /**
     * Switch fragment to another fragment. Implementing activity must handle this.
     */
    void switchFragment(
            BaseFragment toFragment, boolean addToBackStack);

    /**
     * Pops the back stack.
     */
    void popBackStack();

    /**
     * To get the connected service from activity.
     */
    DittoService getConnectedService();

    /**
     * Display contextual messages.
     */
    void showDittoStatus(ServiceMessageConstants.DittoStatusType statusType,
            Bundle data);

    /**
     * Is the container activity having an action bar.
     */
    boolean hasActionBar();

    /**
     * Show Settings screen.
     */
    void showSettingsScreen();
}
