/*
 * Stand-in for the maker's ACS USB ID-card reader library (it drives a device, not to be had here):
 * what MainActivity calls on a reader.
 */
package com.peltezo.acs_idcard;

public interface IDReaderInterface {
    void open();

    void close();

    void addListener(IDReaderListener listener);

    void removeListener(IDReaderListener listener);

    void startAutoDetect(boolean detectCard, boolean readCard);

    void stopAutoDetect();
}
