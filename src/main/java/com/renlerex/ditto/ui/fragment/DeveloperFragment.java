/*
 * Shows a list of developer options and carries out the one tapped: opening the notification
 * access page, emailing a log file, sending vibration patterns, crashing the app on purpose,
 * opening an update screen with a bundled raw firmware resource, starting a backup upgrade or a
 * repair, sending an OTA command, or forcing a sync. The list is first built in the
 * CHECKING_SYNC_STATE state. When addedServiceListener runs, it asks the service for firmware
 * information. Any later device signal carrying KEY_IS_DITTO_IN_SYNC rebuilds the list in the
 * SYNC_REQUIRED or SYNC_NOT_REQUIRED state. One shared switch listener, passed to every adapter,
 * stores the force-upgrade choice in preferences.
 */
package com.renlerex.ditto.ui.fragment;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.renlerex.ditto.R;
import com.renlerex.ditto.data.preferences.DittoPreferences;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.service.ServiceMessageConstants;
import com.renlerex.ditto.ui.BaseActivity;
import com.renlerex.ditto.ui.BaseFragment;
import com.renlerex.ditto.ui.adapter.DevListAdapter;
import com.renlerex.ditto.ui.adapter.model.DevListItem;
import com.renlerex.ditto.ui.utils.UiUtils;
import com.renlerex.ditto.utils.DeveloperUtils;
import com.renlerex.ditto.utils.EmailUtils;

public class DeveloperFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = DeveloperFragment.class.getSimpleName();
    private static final String FRAGMENT_TAG = "FRAGMENT_TAG_DEVELOPER";

    private ListView mDevOptionsList;

    /**
     * Reuses the fragment already registered under FRAGMENT_TAG, and then the args given here are
     * not applied to it. Otherwise it creates a new fragment with args, or with an empty Bundle
     * when args is null, so getArguments() on a new instance is never null.
     */
    public static DeveloperFragment getInstance(FragmentManager fragmentManager, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        DeveloperFragment displayFrag = (DeveloperFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (displayFrag == null) {
            displayFrag =  DeveloperFragment.newInstance(args);
        }

        return displayFrag;
    }

    /**
     * Private so that callers go through getInstance and its lookup by tag.
     */
    private static DeveloperFragment newInstance(Bundle args) {
        DeveloperFragment fragment = new DeveloperFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_developer, container, false);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews reads getView(), so it must run after onCreateView has inflated the layout.
        // setAdapter must follow initViews because it uses mDevOptionsList, which initViews
        // assigns.
        super.onActivityCreated(savedInstanceState);
        initViews();
        setAdapter();
    }

    @Override
    public void addedServiceListener() {
        // Asks for firmware information once the base class has set up its service listener.
        super.addedServiceListener();
        getFirmwareState();
    }

    private void getFirmwareState() {
        // With no service bound, nothing is requested; the request is not retried here.
        if(getService() != null) {
            getService().getFirmwareInformation();
        }
    }

    private void initViews() {
        mDevOptionsList = getView().findViewById(R.id.developer_activity_list);
        mDevOptionsList.setOnItemClickListener(this);
    }

    private void setAdapter() {
        // Builds the first list in the CHECKING_SYNC_STATE state; onDeviceSignal later replaces
        // this adapter with one built for the known sync state.
        DevListAdapter devOptionsListAdapter = new DevListAdapter(getActivity(), R.layout.dev_option_item, DeveloperUtils.getDeveloperOptions(getActivity(), DeveloperUtils.SyncState.CHECKING_SYNC_STATE), mForceUpgradeListener);
        mDevOptionsList.setAdapter(devOptionsListAdapter);
    }

    /**
     * Shared by every adapter this fragment builds, so the force-upgrade switch keeps writing to
     * DittoPreferences after the list is rebuilt.
     */
    private CompoundButton.OnCheckedChangeListener mForceUpgradeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            DittoPreferences.enableForceUpgrade(getActivity(), isChecked);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row is expected to be a DevListItem; the cast fails for any other item type.
        DevListItem model = (DevListItem) parent.getItemAtPosition(position);
        LogHelper.logD(TAG, " Developer Item clicked = " + model.devOptions);

        switch (model.devOptions) {
            // Each case below ends in break, except the crash case, which throws. An option with
            // no case reaches default and only shows a coming-soon toast.
            case DEV_ENABLE_NOTIFICATION:
                UiUtils.showNotificationsAccessPage((BaseActivity) getActivity());
                break;
            case DEV_CONTACT_SUPPORT:
                startActivity(EmailUtils.createLogFileAndGetIntent(getActivity(), hasDittoConnected()));
                break;
            case DEV_VIBRATE_THREE:
                // Both vibration options send the triple pattern: once here and twice in the next
                // case.
                sendVibration(VibrationType.VIBRATION_TYPE_TRIPLE, 1);
                break;
            case DEV_VIBRATE_THREE_REPEAT_TWO:
                sendVibration(VibrationType.VIBRATION_TYPE_TRIPLE, 2);
                break;

            case DEV_CRASH_APP:
                // Thrown on purpose from the click handler; nothing here catches it, so it ends
                // the app.
                throw new RuntimeException("The app is crashed for analytics purpose");

            // Each DEV_UPGRADE_* case needs a connected ditto. It passes a different raw firmware
            // resource id to UpdateFragment under EXTRA_ARG_UPGRADE_FW; with no connected ditto,
            // it only shows a toast.
            case DEV_UPGRADE_65:
                if (!hasDittoConnected()) {
                    Toast.makeText(getActivity(), "There is no connected ditto", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(UpdateFragment.EXTRA_ARG_UPGRADE_FW, R.raw.ditto_test_fw);
                    requestFragmentSwitch(UpdateFragment.getInstance(getSupportFragmentManager(), bundle), true);
                }
                break;
            case DEV_UPGRADE_68:
                if (!hasDittoConnected()) {
                    Toast.makeText(getActivity(), "There is no connected ditto", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(UpdateFragment.EXTRA_ARG_UPGRADE_FW, R.raw.ditto_fw_68);
                    requestFragmentSwitch(UpdateFragment.getInstance(getSupportFragmentManager(), bundle), true);
                }
                break;
            case DEV_UPGRADE_73:
                if (!hasDittoConnected()) {
                    Toast.makeText(getActivity(), "There is no connected ditto", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(UpdateFragment.EXTRA_ARG_UPGRADE_FW, R.raw.ditto_fw_73);
                    requestFragmentSwitch(UpdateFragment.getInstance(getSupportFragmentManager(), bundle), true);
                }
                break;
            case DEV_UPGRADE_79:
                if (!hasDittoConnected()) {
                    Toast.makeText(getActivity(), "There is no connected ditto", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(UpdateFragment.EXTRA_ARG_UPGRADE_FW, R.raw.ditto_fw_79);
                    requestFragmentSwitch(UpdateFragment.getInstance(getSupportFragmentManager(), bundle), true);
                }
                break;
            case DEV_UPGRADE_99:
                if (!hasDittoConnected()) {
                    Toast.makeText(getActivity(), "There is no connected ditto", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(UpdateFragment.EXTRA_ARG_UPGRADE_FW, R.raw.ditto_fw_99);
                    requestFragmentSwitch(UpdateFragment.getInstance(getSupportFragmentManager(), bundle), true);
                }
                break;
            case DEV_UPGRADE_115:
                if (!hasDittoConnected()) {
                    Toast.makeText(getActivity(), "There is no connected ditto", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(UpdateFragment.EXTRA_ARG_UPGRADE_FW, R.raw.ditto_fw_115);
                    requestFragmentSwitch(UpdateFragment.getInstance(getSupportFragmentManager(), bundle), true);
                }
                break;
            case DEV_UPGRADE_122:
                if (!hasDittoConnected()) {
                    Toast.makeText(getActivity(), "There is no connected ditto", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(UpdateFragment.EXTRA_ARG_UPGRADE_FW, R.raw.ditto_fw_122);
                    requestFragmentSwitch(UpdateFragment.getInstance(getSupportFragmentManager(), bundle), true);
                }
                break;
            // Unlike the other upgrade options, this needs only a bound service, not a connected
            // ditto. With no service, the tap does nothing.
            case DEV_UPGRADE_FALLBACK_65:
                if (getService() != null) {
                    Toast.makeText(getActivity(), "Initializing upgrade request. Check Notification Bar for progress", Toast.LENGTH_LONG).show();
                    getService().initializeBackupUpgradeRequest();
                }
                break;
            case DEV_UPGRADE_54:
                if (!hasDittoConnected()) {
                    Toast.makeText(getActivity(), "There is no connected ditto", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt(UpdateFragment.EXTRA_ARG_UPGRADE_FW, R.raw.ditto_fw_0_54);
                    requestFragmentSwitch(UpdateFragment.getInstance(getSupportFragmentManager(), bundle), true);
                }
                break;
            case DEV_REPAIR_FW:
                // The reverse of the upgrade checks: repair is offered only while no ditto is
                // connected, and it opens RepairUpdateFragment with an empty Bundle.
                if (hasDittoConnected()) {
                    Toast.makeText(getActivity(), "There is already a connected ditto, cannot repair...", Toast.LENGTH_SHORT).show();
                } else {
                    Bundle bundle = new Bundle();
                    requestFragmentSwitch(RepairUpdateFragment.getInstance(getSupportFragmentManager(), bundle), true);
                }
                break;
            case SEND_OTA:
                if(!hasDittoConnected()) {
                    Toast.makeText(getActivity(), "There is no connected ditto", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Sending OTA command", Toast.LENGTH_LONG).show();
                    getService().sendOtaCommand();

                }
                break;
            case DEV_FW_REVISION_SYNC:
                // Needs only a bound service; the forced sync is requested with true.
                if(getService() != null) {
                    Toast.makeText(getActivity(), "Checking firmware revision sync status", Toast.LENGTH_LONG).show();
                    getService().syncDataForce(true);
                }
                break;
            default:
                UiUtils.showComingSoonToast(getActivity());
        }
    }

    @Override
    public void onDeviceSignal(BluetoothDevice device, Bundle data) {
        // The base handling runs first, then the fragment may ignore the signal.
        super.onDeviceSignal(device, data);
        // With no activity, there is no context for the adapter or for getDeveloperOptions, so the
        // signal is dropped.
        if (getActivity() == null) {
            return;
        }
        // Signals without this key leave the list as it is. Each signal with the key builds a
        // fresh adapter: for example, false rebuilds the list in the SYNC_REQUIRED state.
        if(data.containsKey(ServiceMessageConstants.KEY_IS_DITTO_IN_SYNC)) {
            boolean isInSync = data.getBoolean(ServiceMessageConstants.KEY_IS_DITTO_IN_SYNC);
            LogHelper.logD(TAG, "Ditto in sync " + isInSync);
            if (isInSync) {
                DevListAdapter devOptionsListAdapter = new DevListAdapter(getActivity(), R.layout.dev_option_item, DeveloperUtils.getDeveloperOptions(getActivity(), DeveloperUtils.SyncState.SYNC_NOT_REQUIRED), mForceUpgradeListener);
                mDevOptionsList.setAdapter(devOptionsListAdapter);
                devOptionsListAdapter.notifyDataSetChanged();
            } else {
                DevListAdapter devOptionsListAdapter = new DevListAdapter(getActivity(), R.layout.dev_option_item, DeveloperUtils.getDeveloperOptions(getActivity(), DeveloperUtils.SyncState.SYNC_REQUIRED), mForceUpgradeListener);
                mDevOptionsList.setAdapter(devOptionsListAdapter);
                devOptionsListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing when no ditto is connected; repeatCount is passed through unchanged, as 1 or 2
     * from onItemClick.
     */
    private void sendVibration(VibrationType vibrationType, int repeatCount) {
        if (hasDittoConnected()) {
            getService().sendVibrationRequest(vibrationType, repeatCount);
        }
    }
}
