/*
 * Finds, pairs and connects to Bluetooth devices over RFCOMM and exchanges raw bytes with the
 * connected one. startDiscover seeds remoteDeviceList with bonded devices, adds devices found by a
 * scan, and after each change hands the listener a list of "name - address" strings; pairPrinter
 * and connectToPrinter take those strings back. The Context given to startDiscover is kept for
 * later permission checks, which are skipped before the first startDiscover. One BluetoothSocket
 * is held at a time: connectToPrinter replaces it, and the write, read, status and card reader
 * methods use it.
 */
package BriraVel.mylibrary;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BluetoothConnectivity {

    /**
     * Service UUID for every RFCOMM socket opened here, both the held connection and the probe in
     * checkPrinterOnlineByMAC.
     */
    private static final UUID MY_UUID_SECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Guarded by synchronizing on the list itself. Entries are unique by address: the bonded set
     * goes into an empty list and found devices are checked before adding.
     */
    public final ArrayList<BluetoothDevice> remoteDeviceList = new ArrayList<>();

    private Scrybe scrybeDeviceInterface;

    private boolean pairResult = false;
    private Context context;

    private BluetoothSocket bluetoothSocket;

    public BluetoothConnectivity(Scrybe scrybe) {
        scrybeDeviceInterface = scrybe;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    // ================= DISCOVERY =================

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A name change for a device already listed triggers no report; the new name appears
            // in the next one, since reportDevices reads getName each time.
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action) ||
                    BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {

                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null) {
                    addUniqueDeviceAndReport(device);
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("BT", "Discovery Finished");
                // Reports the whole list again, even when the scan found nothing new.
                reportDevices();
            }
        }
    };

    /**
     * Runs the report while still holding the list's lock; reportDevices takes the same lock
     * again, which Java monitors allow.
     */
    private void addUniqueDeviceAndReport(BluetoothDevice device) {
        synchronized (remoteDeviceList) {
            for (BluetoothDevice d : remoteDeviceList) {
                if (d.getAddress().equals(device.getAddress())) return;
            }
            remoteDeviceList.add(device);
            reportDevices();
        }
    }

    /**
     * Builds the strings from the list's current order; a device with no name gives "Unknown
     * Device - " followed by its address.
     */
    private void reportDevices() {
        ArrayList<String> list = new ArrayList<>();
        synchronized (remoteDeviceList) {
            for (BluetoothDevice d : remoteDeviceList) {
                String name = d.getName();
                String address = d.getAddress();
                if (name == null || name.isEmpty()) name = "Unknown Device";
                list.add(name + " - " + address);
            }
        }
        if (scrybeDeviceInterface != null) {
            scrybeDeviceInterface.onDiscoveryComplete(list);
        }
    }

    public void startDiscover(Context currentContext) {

        // An earlier scan's receiver is dropped first, so it is registered once and each event
        // arrives once.
        if (context != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when the previous call returned before registering it.
            try { context.unregisterReceiver(mReceiver); } catch (IllegalArgumentException ignored) {}
        }
        // store context
        this.context = currentContext;

        // Without an adapter the device has no Bluetooth; the context is still stored for later
        // permission checks.
        if (bluetoothAdapter == null) return;

        // needs both the scan (startDiscovery) and the connect (getBondedDevices) permissions, which
        // exist from Android 12 on; before that they always read as denied
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {

            Log.e("BT", "Missing permissions for scanning/connecting");
            return;
        }

        // Bonded devices are listed even if out of range, so the first report lists them before
        // the scan finds anything.
        synchronized (remoteDeviceList) {
            remoteDeviceList.clear();
            Set<BluetoothDevice> bonded = bluetoothAdapter.getBondedDevices();
            if (bonded != null) remoteDeviceList.addAll(bonded);
        }

        reportDevices();

        if (!bluetoothAdapter.isEnabled()) {
            // enable() only asks the adapter to turn on and returns without waiting.
            bluetoothAdapter.enable();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        context.registerReceiver(mReceiver, filter);

        // A running scan is cancelled so startDiscovery starts a fresh one.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        bluetoothAdapter.startDiscovery();
    }

    /**
     * Returns either the String "PERMISSION_DENIED" or an ArrayList of strings, so callers must
     * check the type. Devices with no name are skipped here, while reportDevices lists them as
     * "Unknown Device".
     */
    public Object getPairedPrinters() {

        // safe permission check using stored context
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return "PERMISSION_DENIED";
        }

        ArrayList<String> paired = new ArrayList<>();

        if (bluetoothAdapter == null) return paired;

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                String name = device.getName();
                if (name != null) {
                    paired.add(name + " - " + device.getAddress());
                }
            }
        }

        return paired;
    }

    // ================= CONNECT =================

    public boolean connectToPrinter(String deviceSelection) {
        try {
            // Exactly one " - " separator is allowed: a name that itself contains " - " splits
            // into three parts and is rejected.
            if (deviceSelection == null || !deviceSelection.contains(" - ")) return false;

            String[] split = deviceSelection.split(" - ");
            if (split.length != 2) return false;

            String macAddress = split[1].trim();

            if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            // A malformed address makes getRemoteDevice throw IllegalArgumentException, caught
            // below as a failed connection.
            BluetoothDevice bluetoothPrinter = bluetoothAdapter.getRemoteDevice(macAddress);

            // A running scan competes with the connection attempt, so it is stopped first.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            // The previous socket is closed even if the new connect then fails, leaving an
            // unconnected socket held, for which BtConnStatus returns false.
            if (bluetoothSocket != null) {
                try { bluetoothSocket.close(); } catch (Exception ignored) {}
            }

            bluetoothSocket =
                    bluetoothPrinter.createRfcommSocketToServiceRecord(MY_UUID_SECURE);

            // Blocks the caller until connected or until it throws IOException.
            bluetoothSocket.connect();

            return true;

        } catch (Exception e) {
            Log.e("BT", "Connection failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Only the part after " - " is used, so any placeholder name works here.
     */
    public boolean connectToPrinterusingMac(String macAddress) {
        return connectToPrinter("Printer - " + macAddress);
    }

    /**
     * Blocks the caller for at least 500 ms; failures closing the streams are ignored, but an
     * IOException from closing the socket reaches the caller.
     */
    public boolean disConnectPrinter() throws IOException {
        if (bluetoothSocket != null) {
            SystemClock.sleep(500);
            try { bluetoothSocket.getInputStream().close(); } catch (Exception ignored) {}
            try { bluetoothSocket.getOutputStream().close(); } catch (Exception ignored) {}
            bluetoothSocket.close();
            bluetoothSocket = null;
            return true;
        }
        return false;
    }

    /**
     * Opens a separate probe socket and closes it again, leaving the held one untouched. It waits
     * at most 2 seconds; a timeout, a failed connect or a missing permission all give false.
     */
    public boolean checkPrinterOnlineByMAC(String macAddress) {

        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);

        ExecutorService ex = Executors.newSingleThreadExecutor();

        Future<Boolean> future = ex.submit(() -> {
            try {
                BluetoothSocket s =
                        device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
                s.connect();
                s.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        });

        try {
            return future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            // cancel(true) interrupts the probe thread, and shutdown() lets a running connect
            // finish on its own.
            future.cancel(true);
            return false;
        } finally {
            ex.shutdown();
        }
    }

    /**
     * Matches against the same string reportDevices builds, so the argument should come from an
     * onDiscoveryComplete list; no match gives "PAIR_FAILED".
     */
    public Object pairPrinter(String printerName) {

        // permission check
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return "PERMISSION_DENIED";
        }

        pairResult = false;
        synchronized (remoteDeviceList) {
            for (BluetoothDevice device : remoteDeviceList) {
                String name = device.getName();
                if (printerName.equals((name == null || name.isEmpty() ? "Unknown Device" : name) + " - " + device.getAddress())) {
                    // Only the first matching entry is tried.
                    pairResult = pairDevice(device);
                    break;
                }
            }
        }
        if (pairResult) {
            return "PAIR_SUCCESS";
        }
        else {
            return "PAIR_FAILED";
        }
    }

    /**
     * True when already bonded, or once createBond was invoked without throwing. Its own boolean
     * result is not read, and bonding finishes later, so true means requested, not bonded.
     */
    private boolean pairDevice(BluetoothDevice device) {

        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            try {
                device.getClass().getMethod("createBond").invoke(device);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null until connectToPrinter has assigned a socket, which may be one whose connect failed.
     */
    public CardReader getCardReader(CardScanner cr) {
        if (bluetoothSocket == null) return null;
        return new CardReader(bluetoothSocket, cr);
    }

    public BriraVel_2 getAemPrinter() {
        // Unlike the TCP client's getBriraVel, this returns a printer even when no socket is
        // connected.
        return new BriraVel_2(this);
    }

    /**
     * Synchronized with readFromBluetooth. A failed write closes and drops the socket, so
     * BtConnStatus turns false and connectToPrinter is needed before further writes.
     */
    public synchronized boolean writeToBluetooth(byte[] data) {
        try {

            if (bluetoothSocket == null || !bluetoothSocket.isConnected()) {
                return false;
            }

            bluetoothSocket.getOutputStream().write(data);
            bluetoothSocket.getOutputStream().flush();

            return true;

        } catch (IOException e) {
            try { bluetoothSocket.close(); } catch (Exception ignored) {}
            bluetoothSocket = null;
            return false;
        }
    }

    /**
     * Never waits for data: it reads only bytes already buffered, returns null at once if there
     * are none, and decodes them with the platform default charset.
     */
    public synchronized String readFromBluetooth() {

        try {

            if (bluetoothSocket == null || !bluetoothSocket.isConnected())
                return null;

            InputStream is = bluetoothSocket.getInputStream();

            if (is.available() > 0) {
                byte[] buffer = new byte[is.available()];
                int len = is.read(buffer);

                if (len > 0) {
                    return new String(buffer, 0, len);
                }
            }

        } catch (IOException e) {
            Log.e("BT", "Read error: " + e.getMessage());
        }

        return null;
    }

    /**
     * Reflects the local socket's state: true after a successful connect until it is closed.
     */
    public boolean BtConnStatus() {

        return bluetoothSocket != null &&
                bluetoothSocket.isConnected();
    }

}
