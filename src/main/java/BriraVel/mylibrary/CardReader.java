/*
 * Pairs a Bluetooth socket with the CardScanner meant to get its card reads; the constructor just
 * stores both references.
 */
package BriraVel.mylibrary;

import android.bluetooth.BluetoothSocket;

/**
 * Card reader on a connected Bluetooth printer; its reads go to the given CardScanner.
 */
public class CardReader {
    BluetoothSocket bluetoothSocket;
    CardScanner cardScanner;

    public CardReader(BluetoothSocket socket, CardScanner scanner) {
        bluetoothSocket = socket;
        cardScanner = scanner;
    }
}
