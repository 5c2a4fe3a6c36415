package com.renlerex.ditto.upgrade;

/**
 * downloadUpdate reports through onUpdateFileDownloaded, passing null on any failure.
 */
public interface UpdateDataListener {
    /**
     * Listener to get notified by file download
     * @param fileDetails details of the downloaded file, or null on failure
     */
    void onUpdateFileDownloaded(UpgradeUtils.FileDetails fileDetails);

    /**
     * Listener to get notified whether update data is available
     * @param details details of the available update
     */
    void isUpdateDataAvailable(UpgradeUtils.FileDetails details);
}
