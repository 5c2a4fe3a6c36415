/*
 * Builds queued device requests for a connected Ditto wearable, each an anonymous DittoDataRequest
 * whose execute method does the real work only when a DittoCommunicationHandler runs it. Creating
 * a request touches no device; settings, payload bytes and remaining times are read or computed
 * inside execute, so they reflect the moment of sending rather than the moment of creation. Most
 * execute methods follow one pattern: fetch a service from the handler, return false if it is
 * null, otherwise write a byte payload from DittoBytePacketUtils, or start a read, on the
 * handler's device GATT, returning that call's result. The two sync markers are the exception and
 * do no device I/O at all.
 */
package com.renlerex.ditto.connectivity.services.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renlerex.ditto.connectivity.DittoCommunicationHandler;
import com.renlerex.ditto.connectivity.services.DittoBatteryService;
import com.renlerex.ditto.connectivity.services.DittoDataRequest;
import com.renlerex.ditto.connectivity.services.DittoSerialService;
import com.renlerex.ditto.connectivity.services.DittoVibrationService;
import com.renlerex.ditto.device.model.VibrationType;
import com.renlerex.ditto.log.LogHelper;
import com.renlerex.ditto.model.NotificationCategory;
import com.renlerex.ditto.timer.TimerUtils;
import com.renlerex.ditto.ui.utils.TetherUtils;
import com.renlerex.ditto.utils.TimeConversionUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Class helps to provide characteristic requests for the connected Ditto device
 */

public class DittoServiceRequestFactory {

    /**
     * Log tag shared by every request built here, so all factory log lines are grouped under the
     * class's simple name.
     */
    private static final String TAG = DittoServiceRequestFactory.class.getSimpleName();

    /**
     * Get request for Ditto vibration characteristic write with notification type
     *
     * @param context          Context
     * @param notificationType Notification category defined by {@link NotificationCategory}
     * @return Vibration request {@link DittoDataRequest}
     */
    public static DittoDataRequest getVibrationRequest(Context context,
        final NotificationCategory notificationType) {
        // Only the request type is passed here, so this request carries no explicit command type
        // or priority, unlike most of the other factory methods.
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                // The byte mapping for the category is resolved at execute time, even when the
                // service turns out to be missing and the bytes go unused.
                byte[] value = DittoBytePacketUtils.getNotificationByteType(notificationType);
                DittoVibrationService vibrationService = communicationHandler.getVibrationService();

                // Without this guard the write below would dereference a null service; returning
                // false instead tells the handler the request failed.
                if (vibrationService == null) {
                    LogHelper.logD(TAG,
                        "Cannot find the vibration characteristic, something is wrong");
                    return false;
                }

                LogHelper.logD(TAG,
                    "Writing characteristics to connected devices for vibration notification type");

                // The request's success is whatever writeCharacteristic reports for writing the
                // payload to the vibration characteristic on the handler's GATT.
                return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                    vibrationService.mVibrationCharacteristic, value);
            }
        };
    }

    /**
     * Pattern-based vibration: sends a vibration type code plus a repeat count, and lets the
     * caller pick the queue priority.
     */
    public static DittoDataRequest getVibrationRequest(Context context,
        final VibrationType vibrationType, final int repeat, final boolean isHighPriority) {
        // The flag maps only to HIGH when true and NORMAL when false; the command type
        // DITTO_VIBRATE is set so the request can be told apart from other writes.
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE,
            DittoDataRequest.CommandType.DITTO_VIBRATE,
            isHighPriority ? DittoDataRequest.RequestPriority.HIGH
                : DittoDataRequest.RequestPriority.NORMAL) {

            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                LogHelper.logD(TAG, "Send vibration request " + vibrationType + " repeat " + repeat);

                DittoVibrationService vibrationService = communicationHandler.getVibrationService();
                // The vibration type is turned into an integer code whose low 16 bits are sent;
                // any higher bits are dropped by the masks below.
                int value = DittoBytePacketUtils.getVibrationIntType(vibrationType);
                byte[] byteArray = new byte[3];
                // Three-byte payload, code low byte first, then code high byte, then repeat.
                // Example: code 0x0102 and repeat 3 give {0x02, 0x01, 0x03}.
                byteArray[0] = (byte) (value & 0xFF);
                byteArray[1] = (byte) (value >> 8 & 0xFF);
                // Only the low 8 bits of repeat survive, so 256 would be sent as 0 and 300 as 44.
                byteArray[2] = (byte) (repeat & 0xFF);

                // The payload is built before this check, so a missing service wastes that work
                // but still returns false before any write.
                if (vibrationService == null) {
                    LogHelper.logD(TAG,
                        "Cannot find the vibration characteristic, something is wrong");
                    return false;
                }

                LogHelper.logD(TAG,
                    "Writing characteristics to connected devices, vibrate with vibration pattern");

                // Written to the same vibration characteristic as the category-based overload;
                // only the payload layout differs.
                return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                    vibrationService.mVibrationCharacteristic, byteArray);
            }
        };
    }

    public static DittoDataRequest getVibrationRequest(Context context,
        final VibrationType vibrationType, final int repeat) {
        // Convenience overload that always queues at NORMAL priority by passing false.
        return getVibrationRequest(context, vibrationType, repeat, false);
    }

    public static DittoDataRequest getSetPatternRequest(final Context context) {
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE,
            DittoDataRequest.CommandType.SET_PATTERNS) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                // Pattern bytes come from the context when the request runs, so a change to the
                // stored patterns made while the request waits in the queue is still picked up.
                byte[] patternBytes = DittoBytePacketUtils.getPatternBytes(context);

                DittoVibrationService vibrationService = communicationHandler.getVibrationService();

                if (vibrationService == null) {
                    LogHelper.logD(TAG, "Vibration service is null");
                    return false;
                }

                LogHelper.logD(TAG,
                    "Writing characteristics to connected devices, set vibration pattern ");

                // Uses the pattern characteristic rather than the vibration characteristic, so
                // this only configures patterns and does not trigger a vibration itself.
                return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                    vibrationService.mPatternCharacteristic, patternBytes);
            }
        };
    }

    /**
     * Sends only the enables bytes, with no tether byte appended, to the enables characteristic.
     */
    public static DittoDataRequest getSetEnablesRequest(final Context context) {
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE,
            DittoDataRequest.CommandType.SET_ENABLES) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {

                // Like the pattern bytes, the enables payload is read from the context at execute
                // time, not when the factory method is called.
                byte[] enablesBytes = DittoBytePacketUtils.getEnablesBytes(context);

                DittoVibrationService vibrationService = communicationHandler.getVibrationService();

                if (vibrationService == null) {
                    LogHelper.logD(TAG, "Vibration service is null");
                    return false;
                }

                LogHelper.logD(TAG,
                    "Writing characteristics to connected devices, set enables request");

                return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                    vibrationService.mEnablesCharacteristic, enablesBytes);
            }
        };
    }

    /**
     * Shares the SET_ENABLES command type with getSetEnablesRequest, so the two are
     * indistinguishable by command type; only this one appends a tether delay byte to the same
     * characteristic.
     */
    public static DittoDataRequest getEnablesAndTetherRequest(final Context context) {
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE,
            DittoDataRequest.CommandType.SET_ENABLES) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {

                byte[] enablesBytes = DittoBytePacketUtils.getEnablesBytes(context);
                // Only the low 8 bits of the preferred delay are kept. Example: 30 seconds is sent
                // as 30, while 300 seconds would be sent as 44 (300 minus 256).
                byte tetherTime = (byte) (TetherUtils.getPreferredDelaySeconds(context) & 0xff);

                // The buffer is sized exactly one byte longer than the enables bytes, so the
                // tether byte is always last. Example: 4 enables bytes yield a 5-byte payload with
                // the tether delay at index 4.
                byte[] enablesAndTetherBytes =
                    ByteBuffer.allocate(enablesBytes.length + 1).put(enablesBytes).put(tetherTime)
                        .array();

                DittoVibrationService vibrationService = communicationHandler.getVibrationService();

                if (vibrationService == null) {
                    LogHelper.logD(TAG, "Vibration service is null");
                    return false;
                }

                LogHelper.logD(TAG,
                    "Writing characteristics to connected devices, set enables and tether time");

                return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                    vibrationService.mEnablesCharacteristic, enablesAndTetherBytes);
            }
        };
    }

    /**
     * A READ request: the outcome reported here is the result of readBattery on the handler's
     * GATT.
     */
    public static DittoDataRequest getBatteryRequest(final Context context) {
        return new DittoDataRequest(DittoDataRequest.RequestType.READ,
            DittoDataRequest.CommandType.GET_BATTERY) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoBatteryService batteryService = communicationHandler.getBatteryService();

                // Same null guard as the writes; returning false keeps a missing battery service
                // from becoming an exception inside the handler.
                if (batteryService == null) {
                    LogHelper.logD(TAG, "Battery service is not working, something is wrong");
                    return false;
                }

                LogHelper.logD(TAG,
                    "Reading characteristics from connected devices, get battery");

                return batteryService.readBattery(communicationHandler.getDeviceGatt());
            }
        };
    }

    public static DittoDataRequest getBatteryCharacteristicChangeRequest(final Context context) {
        // REGISTER_CHANGE request: asks the battery service to enable battery notifications
        // instead of doing a one-off read.
        return new DittoDataRequest(DittoDataRequest.RequestType.REGISTER_CHANGE,
            DittoDataRequest.CommandType.REGISTER_BATTERY_CHANGE) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoBatteryService batteryService = communicationHandler.getBatteryService();

                if (batteryService == null) {
                    LogHelper.logD(TAG, "Battery service is not working, something is wrong");
                    return false;
                }

                LogHelper.logD(TAG,
                    "Registering for change-characteristic from connected devices, battery");

                return batteryService.setBatteryNotification(communicationHandler.getDeviceGatt());
            }
        };
    }

    /**
     * The firmware revision is read through the vibration service, not a separate service, so a
     * missing vibration service also makes this request fail.
     */
    public static DittoDataRequest getFirmwareRevisionRequest(final Context context) {
        return new DittoDataRequest(DittoDataRequest.RequestType.READ,
            DittoDataRequest.CommandType.GET_FW_INFO) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoVibrationService revisionService =
                    communicationHandler.getVibrationService();

                if (revisionService == null) {
                    LogHelper.logD(TAG, "Revision service is not working, something is wrong");
                    return false;
                }

                LogHelper.logD(TAG,
                    "Reading characteristics from connected devices, get revision");

                return revisionService.readRevision(communicationHandler.getDeviceGatt());
            }
        };
    }

    /**
     * Performs exactly the same revision read as getFirmwareRevisionRequest; only the
     * SYNC_FIRMWARE command type distinguishes this request from the others that read the
     * revision.
     */
    public static DittoDataRequest getRevisionAndSync(final Context context) {
        return new DittoDataRequest(DittoDataRequest.RequestType.READ,
            DittoDataRequest.CommandType.SYNC_FIRMWARE) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoVibrationService revisionService =
                    communicationHandler.getVibrationService();

                if (revisionService == null) {
                    LogHelper.logD(TAG,
                        "Revision service is not working, something is wrong");
                    return false;
                }

                LogHelper.logD(TAG,
                    "Reading characteristics from connected devices, get revision");

                return revisionService.readRevision(communicationHandler.getDeviceGatt());
            }
        };
    }

    /**
     * Start marker: its execute does nothing and always returns true, so its command type
     * SYNC_FIRMWARE_START is the only information it carries.
     */
    public static DittoDataRequest getStartSyncMarker(final Context context) {
        DittoDataRequest syncData = new DittoDataRequest(DittoDataRequest.RequestType.READ,
            DittoDataRequest.CommandType.SYNC_FIRMWARE_START) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                return true;
            }
        };

        // The wait-for-ack flag is turned off because execute sends nothing to the device.
        syncData.setWaitForAck(false);
        return syncData;
    }

    /**
     * End marker, the counterpart to getStartSyncMarker, built the same way but with command type
     * SYNC_FIRMWARE_END.
     */
    public static DittoDataRequest getEndSyncMarker(final Context context) {
        DittoDataRequest syncData = new DittoDataRequest(DittoDataRequest.RequestType.READ,
            DittoDataRequest.CommandType.SYNC_FIRMWARE_END) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                return true;
            }
        };

        // As with the start marker, the flag is turned off because no characteristic is written or
        // read.
        syncData.setWaitForAck(false);
        return syncData;
    }

    /**
     * A third request with the same revision read; the SAVE_REVISION_HASH command type is all that
     * separates it from the other two.
     */
    public static DittoDataRequest getSaveRevisionHash(final Context context) {
        return new DittoDataRequest(DittoDataRequest.RequestType.READ,
            DittoDataRequest.CommandType.SAVE_REVISION_HASH) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoVibrationService revisionService =
                    communicationHandler.getVibrationService();

                if (revisionService == null) {
                    LogHelper.logD(TAG,
                        "Revision service is not working, something is wrong");
                    return false;
                }

                LogHelper.logD(TAG,
                    "Reading characteristics from connected devices, get revision");

                return revisionService.readRevision(communicationHandler.getDeviceGatt());
            }
        };
    }

    //Set actual alarm time
    public static DittoDataRequest getDittoAlarmRequest(final Context context,
        @NonNull final TimerUtils.TimerType alarmType, final long expiryMilliSeconds) {
        // Alarm write to the timer characteristic; the expiry is an absolute wall-clock time in
        // milliseconds, converted to a relative delay only when the request runs.
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE,
            DittoDataRequest.CommandType.SET_ALARM) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoVibrationService vibrationService = communicationHandler.getVibrationService();
                if (vibrationService == null) {
                    LogHelper.logD(TAG, "Cannot find the vibration service, something is wrong");
                    return false;
                }

                // Measured against the current clock at execute time, so time spent in the queue
                // shortens the delay sent to the device.
                long timeDiff = expiryMilliSeconds - System.currentTimeMillis();
                // TimeUnit conversion truncates toward zero. Example: 90,500 ms remaining becomes
                // 90 seconds; 800 ms remaining becomes 0.
                int timeInSeconds = (int) TimeUnit.SECONDS.convert(timeDiff, TimeUnit.MILLISECONDS);

                // Only a positive whole number of seconds is sent; an expiry already past, or less
                // than a second away, makes the request return false without writing.
                if (timeInSeconds > 0) {
                    byte[] value = DittoBytePacketUtils.getAlarmBytes(alarmType, timeInSeconds);

                    LogHelper.logD(TAG,
                        "Writing characteristics to connected devices, set alarm " + timeInSeconds +
                            " seconds.");

                    return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                        vibrationService.mTimerCharacteristic, value);
                }

                return false;
            }
        };
    }

    /**
     * Same flow as the other alarm overload, with the snooze length in minutes also packed into
     * the payload.
     */
    public static DittoDataRequest getDittoAlarmRequest(final Context context,
        @NonNull final TimerUtils.TimerType alarmType, final long expiryMilliSeconds,
        final int snoozeMinutes) {
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE,
            DittoDataRequest.CommandType.SET_ALARM) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoVibrationService vibrationService = communicationHandler.getVibrationService();
                if (vibrationService == null) {
                    LogHelper.logD(TAG, "Cannot find the vibration service, something is wrong");
                    return false;
                }

                long timeDiff = expiryMilliSeconds - System.currentTimeMillis();
                int timeInSeconds = (int) TimeUnit.SECONDS.convert(timeDiff, TimeUnit.MILLISECONDS);

                // As above, a non-positive remaining time returns false without writing, so a
                // stale alarm is not sent.
                if (timeInSeconds > 0) {
                    byte[] value =
                        DittoBytePacketUtils.getAlarmBytes(alarmType, timeInSeconds, snoozeMinutes);

                    LogHelper.logD(TAG,
                        "Writing characteristics to connected devices, set alarm " + timeInSeconds +
                            " seconds.");

                    return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                        vibrationService.mTimerCharacteristic, value);
                }

                return false;
            }
        };
    }

    //Set DND
    public static DittoDataRequest getDittoDNDRequest(final Context context,
        final long expiryMilliSeconds) {
        // Do-not-disturb write to the timer characteristic, again from an absolute expiry in
        // milliseconds.
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE,
            DittoDataRequest.CommandType.SET_DND) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoVibrationService vibrationService = communicationHandler.getVibrationService();
                if (vibrationService == null) {
                    LogHelper.logD(TAG, "Cannot find the vibration service, something is wrong");
                    return false;
                }

                long timeDiff = expiryMilliSeconds - System.currentTimeMillis();
                // Unlike the alarm requests, seconds come from TimeConversionUtils.getTimeInSecond
                // rather than TimeUnit, so any rounding is whatever that helper applies.
                int duration = TimeConversionUtils.getTimeInSecond(timeDiff);

                // A non-positive duration means the DND period has already ended, so nothing is
                // written and false is returned.
                if (duration > 0) {
                    byte value[] = DittoBytePacketUtils.getDNDBytes(duration);

                    LogHelper.logD(TAG,
                        "Writing characteristics to connected devices, set DND " + duration);

                    // The timer characteristic is shared by alarm, DND, countdown and the cancel
                    // requests; only the payload from DittoBytePacketUtils tells them apart.
                    return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                        vibrationService.mTimerCharacteristic, value);
                }

                return false;
            }
        };
    }

    /**
     * Set cancel DND request
     *
     * @param context Context
     * @return {@link DittoDataRequest}
     */
    public static DittoDataRequest getDittoCancelDNDRequest(final Context context) {
        // Cancel request built with only the WRITE type and no command type, and with no time
        // check, since its payload depends on nothing but the helper.
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoVibrationService vibrationService = communicationHandler.getVibrationService();
                if (vibrationService == null) {
                    LogHelper.logD(TAG, "Cannot find the vibration service, something is wrong");
                    return false;
                }

                // The cancel payload takes no arguments, so every cancel-DND request writes the
                // same bytes.
                byte value[] = DittoBytePacketUtils.getCancelDNDBytes();

                LogHelper.logD(TAG,
                    "Writing characteristics to connected devices, cancel DND request");

                return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                    vibrationService.mTimerCharacteristic, value);
            }
        };
    }

    /**
     * Set timer data request
     *
     * @param context Context
     * @return {@link DittoDataRequest}
     */
    public static DittoDataRequest getDittoTimerRequest(final Context context,
        final long expiryMilliSeconds) {
        // Countdown timer write; it has the same remaining-time logic as DND but builds countdown
        // bytes.
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE,
            DittoDataRequest.CommandType.SET_TIMER) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoVibrationService vibrationService = communicationHandler.getVibrationService();
                if (vibrationService == null) {
                    LogHelper.logD(TAG,
                        "Cannot find the vibration characteristic, something is wrong");
                    return false;
                }

                long timeDiff = expiryMilliSeconds - System.currentTimeMillis();
                // Remaining seconds are computed when the request runs, so a countdown queued for
                // a while starts with less time left.
                int duration = TimeConversionUtils.getTimeInSecond(timeDiff);

                // Returns false without writing when the countdown has already expired.
                if (duration > 0) {
                    byte[] value = DittoBytePacketUtils.getCountdownBytes(duration);

                    LogHelper.logD(TAG,
                        "Writing characteristics to connected devices, set countdown timer " +
                            duration);

                    return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                        vibrationService.mTimerCharacteristic, value);
                }

                return false;
            }
        };
    }

    /**
     * Cancel alarm data request
     *
     * @param context   Context
     * @param alarmType defines alarm category
     * @return {@link DittoDataRequest}
     */
    public static DittoDataRequest getDittoCancelAlarmRequest(final Context context,
        @NonNull final TimerUtils.TimerType alarmType) {
        // Only the alarm type is passed to the payload helper, so the cancel is chosen per alarm
        // type rather than per expiry time.
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoVibrationService vibrationService = communicationHandler.getVibrationService();
                if (vibrationService == null) {
                    LogHelper.logD(TAG, "Cannot find the vibration service, something is wrong");
                    return false;
                }

                byte value[] = DittoBytePacketUtils.getCancelAlarmBytes(alarmType);

                LogHelper.logD(TAG,
                    "Writing characteristics to connected devices, cancel alarm request");

                return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                    vibrationService.mTimerCharacteristic, value);
            }
        };
    }

    /**
     * Cancel timer data request
     *
     * @param context Context
     * @return {@link DittoDataRequest}
     */
    public static DittoDataRequest getDittoCancelTimerRequest(final Context context) {
        // Cancels the countdown with a fixed payload to the timer characteristic; like the other
        // cancel requests it sets no command type.
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoVibrationService vibrationService = communicationHandler.getVibrationService();
                if (vibrationService == null) {
                    LogHelper.logD(TAG, "Cannot find the vibration service, something is wrong");
                    return false;
                }

                // getCancelTimerBytes takes no arguments, so every cancel-timer request writes the
                // same bytes.
                byte value[] = DittoBytePacketUtils.getCancelTimerBytes();

                LogHelper.logD(TAG,
                    "Writing characteristics to connected devices, cancel countdown");

                return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                    vibrationService.mTimerCharacteristic, value);
            }
        };
    }

    //Set OTA
    public static DittoDataRequest getOTARequest(final Context context) {
        // Writes the OTA payload to its own OTA characteristic on the vibration service rather
        // than to the timer or vibration characteristics.
        return new DittoDataRequest(DittoDataRequest.RequestType.WRITE,
            DittoDataRequest.CommandType.SET_OTA) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                // The OTA bytes take no input, so every request built here sends an identical
                // payload.
                byte value[] = DittoBytePacketUtils.getOTABytes();

                DittoVibrationService vibrationService = communicationHandler.getVibrationService();

                if (vibrationService == null) {
                    LogHelper.logD(TAG, "Cannot find the vibration service, something is wrong");
                    return false;
                }

                LogHelper.logD(TAG,
                    "Writing characteristics to connected devices for OTA");

                return vibrationService.writeCharacteristic(communicationHandler.getDeviceGatt(),
                    vibrationService.mOtaCharacteristic, value);
            }
        };
    }

    /**
     * Get serial number characteristic request
     *
     * @param context Context
     * @return {@link DittoDataRequest}
     */
    public static DittoDataRequest getSerialNumberRequest(@NonNull final Context context) {
        // Reads the serial number through the separate serial service; unlike the other requests,
        // the null case is not logged.
        return new DittoDataRequest(DittoDataRequest.RequestType.READ,
            DittoDataRequest.CommandType.GET_SERIAL_NUMBER) {
            @Override
            public boolean execute(DittoCommunicationHandler communicationHandler) {
                DittoSerialService characteristicService =
                    communicationHandler.getSerialService();

                //if service is null execution is failed
                if (characteristicService == null) {
                    return false;
                }

                //Read characteristic and return its status
                return characteristicService.readSerial(communicationHandler.getDeviceGatt());
            }
        };
    }
}
