/*
 * Handles every incoming Firebase Cloud Messaging message, whatever it contains, by asking the
 * running DittoService to vibrate the device with the fast-five pattern. With no running service,
 * the message is dropped.
 */
package com.renlerex.ditto.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renlerex.ditto.connectivity.services.DittoDataRequest;
import com.renlerex.ditto.connectivity.services.request.DittoServiceRequestFactory;
import com.renlerex.ditto.device.model.VibrationType;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        DittoService dittoService = DittoService.getInstance();
        // A null instance skips the vibration request entirely.
        if (dittoService != null) {
            DittoDataRequest request = DittoServiceRequestFactory
                    .getVibrationRequest(this,VibrationType.VIBRATION_TYPE_FAST_FIVE, 1);
            dittoService.sendDittoServiceRequest(request);
        }
    }
}
