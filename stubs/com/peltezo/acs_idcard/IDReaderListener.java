/*
 * Stand-in for the maker's ACS USB ID-card reader library (it drives a device, not to be had here):
 * the callbacks of a reader.
 */
package com.peltezo.acs_idcard;

import com.peltezo.idthaibaselib.IDCardData;

public interface IDReaderListener {
    void onUsbDeviceConnected();

    void onUsbDeviceDisconnected();

    void onCardStatusChanged(boolean present);

    void onCardLoadProgress(int progress);

    void onCardLoadCompleted(IDCardData data);

    void onCardLoadError(int errorCode, String errorMessage);
}
