/*
 * Base for BLE command requests: each request carries a request type, command type and priority
 * fixed at construction, plus mutable flags for acknowledgement, completion and command group.
 * Subclasses perform the actual transfer in execute against a DittoCommunicationHandler.
 */
package com.renlerex.ditto.connectivity.services;

import com.renlerex.ditto.connectivity.DittoCommunicationHandler;

public abstract class DittoDataRequest {
    private final RequestType mType;
    private final CommandType mCommandType;
    private final RequestPriority mRequestPriority;

    /**
     * Defaults to NONE; only setCommandGroupType changes it.
     */
    private CommandGroupType mCommandGroupType = CommandGroupType.NONE;

    /**
     * mExecuted only moves from false to true through setExecuted, and no method resets it.
     * Requests wait for an acknowledgement unless setWaitForAck(false) is called.
     */
    private boolean mExecuted = false;
    private boolean waitForAck = true;

    /**
     * Constructors that omit a value fall back to CommandType.OTHERS and RequestPriority.NORMAL;
     * for example, a request built with READ alone becomes READ, OTHERS, NORMAL.
     */
    public DittoDataRequest(RequestType type) {
        mType = type;
        mCommandType = CommandType.OTHERS;
        mRequestPriority = RequestPriority.NORMAL;
    }

    public DittoDataRequest(RequestType type, CommandType cType) {
        mType = type;
        mCommandType = cType;
        mRequestPriority = RequestPriority.NORMAL;
    }

    public DittoDataRequest(RequestType requestType, CommandType commandType, RequestPriority requestPriority) {
        mType = requestType;
        mCommandType = commandType;
        mRequestPriority = requestPriority;
    }

    public DittoDataRequest(RequestType type, RequestPriority requestPriority) {
        mType = type;
        mCommandType = CommandType.OTHERS;
        mRequestPriority = requestPriority;
    }

    public boolean isExecuted() {
        return mExecuted;
    }

    public boolean waitForAck() {
        return waitForAck;
    }

    public void setWaitForAck(boolean ackRequired) {
        waitForAck = ackRequired;
    }

    public void setExecuted() {
        mExecuted = true;
    }

    public CommandType getCommandType() {
        return mCommandType;
    }

    public RequestType getRequestType() {
        return mType;
    }

    public CommandGroupType getCommandGroupType() {
        return mCommandGroupType;
    }

    public RequestPriority getRequestPriority() {
        return mRequestPriority;
    }

    public void setCommandGroupType(CommandGroupType commandGroupType) {
        mCommandGroupType = commandGroupType;
    }

    /**
     * True only for SET_ENABLES and SET_PATTERNS; every other command type, including OTHERS,
     * falls through the switch and returns false.
     */
    public boolean isHashDependentCommand() {
        boolean isDependent = false;
        switch (mCommandType) {
            case SET_ENABLES:
            case SET_PATTERNS:
                isDependent = true;
                break;
        }
        return isDependent;
    }

    /**
     * The base class does not mark the request executed here; setExecuted must be called
     * separately.
     */
    public abstract boolean execute(DittoCommunicationHandler dittoService);

    public enum RequestPriority {
        NORMAL,
        HIGH
    }

    public enum CommandGroupType {
        RESET_DEFAULT,
        NONE
    }

    public enum CommandType {
        SYNC_FIRMWARE,
        SYNC_FIRMWARE_START,
        SYNC_FIRMWARE_END,
        SAVE_REVISION_HASH,
        GET_FW_INFO,
        SET_ENABLES,
        DITTO_VIBRATE,
        GET_BATTERY,
        SET_OTA,
        SET_PATTERNS,
        SET_ALARM,
        SET_TIMER,
        SET_DND,
        REGISTER_BATTERY_CHANGE,
        GET_SERIAL_NUMBER,
        OTHERS
    }

    public enum RequestType {
        READ,
        WRITE,
        REGISTER_CHANGE
    }
}
