/*
 * Two callbacks that carry only data: onDiscoveryComplete passes a whole list of entries, and
 * onUsbConnected passes no arguments.
 */
package BriraVel.mylibrary;

import java.util.ArrayList;

/**
 * Callbacks from the transports: BluetoothConnectivity reports discovered printers as
 * "name - address" entries, UsbConnectivity reports a USB printer whose permission was granted.
 */
public interface Scrybe {
    void onDiscoveryComplete(ArrayList<String> devices);

    void onUsbConnected();
}
