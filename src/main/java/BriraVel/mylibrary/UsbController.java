/*
 * Finds a USB printer by vendor and product id, asks for access through a one-shot permission
 * broadcast, and moves bytes over its bulk endpoints. Writes and reads open the device lazily
 * through open(). open() keeps the connection while the same device is passed, and closes it first
 * when another device is passed. The connection, open device, claimed interface and both endpoints
 * are one piece of state: open() fills it and close() clears it together.
 */
package BriraVel.mylibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

/**
 * USB host access to one printer: finds it, asks permission (then sends what == 0 to the handler),
 * and moves bytes over the bulk endpoints of its first interface that has a bulk OUT endpoint.
 */
public class UsbController {
    private static final String ACTION_USB_PERMISSION = "BriraVel.mylibrary.USB_PERMISSION";

    private final Context mContext;
    private final Handler mHandler;
    private final UsbManager mUsbManager;

    private UsbDevice mOpenDev;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointOut;
    private UsbEndpoint mEndpointIn;

    private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
            // The receiver unregisters itself on the first matching answer, so every getPermission
            // call has to register it again.
            try { mContext.unregisterReceiver(this); } catch (Exception ignored) {}
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                mHandler.sendEmptyMessage(0);
            } else {
                Log.e("USB_CONN", "USB permission denied");
            }
        }
    };

    public UsbController(Activity activity, Handler handler) {
        mContext = activity;
        mHandler = handler;
        mUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns the first attached device that matches both ids, or null when there is no USB
     * service or no match.
     */
    public UsbDevice getDev(int vendorId, int productId) {
        if (mUsbManager == null) return null;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) return device;
        }
        return null;
    }

    public boolean isHasPermission(UsbDevice dev) {
        return mUsbManager != null && mUsbManager.hasPermission(dev);
    }

    public void getPermission(UsbDevice dev) {
        ContextCompat.registerReceiver(mContext, mPermissionReceiver,
                new IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);
        // From Android 12 a PendingIntent must state its mutability; mutable lets the system add
        // the permission result extras that the receiver reads.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        mUsbManager.requestPermission(dev, PendingIntent.getBroadcast(mContext, 0, intent, flags));
    }

    /** Like writeToUsb, but a failed write throws, as UsbConnectivity.writeToUsb expects. */
    public void sendByte(byte[] bytes, UsbDevice dev) {
        if (!writeToUsb(bytes, dev)) throw new IllegalStateException("USB write failed");
    }

    public boolean writeToUsb(byte[] bytes, UsbDevice dev) {
        // Returns false for a null array, a device that won't open or a device without a bulk OUT
        // endpoint; an empty array returns true after sending nothing.
        if (bytes == null || !open(dev) || mEndpointOut == null) return false;
        int offset = 0;
        while (offset < bytes.length) {
            // Each transfer carries at most 16384 bytes with a 5000 ms timeout, and offset
            // advances by what was really written, so 40000 bytes take at least three transfers:
            // 16384, 16384 and 7232.
            int length = Math.min(16384, bytes.length - offset);
            int written = mConnection.bulkTransfer(mEndpointOut, bytes, offset, length, 5000);
            // A zero or negative count ends the job with false; bytes from earlier transfers have
            // already gone out.
            if (written <= 0) return false;
            offset += written;
        }
        return true;
    }

    public byte[] readFromUsb(UsbDevice dev, int timeout) {
        if (!open(dev) || mEndpointIn == null) return null;
        // The buffer is one max packet but at least 64 bytes: a 512-byte endpoint reads 512, an
        // 8-byte one reads 64, and longer replies need more calls.
        byte[] buffer = new byte[Math.max(64, mEndpointIn.getMaxPacketSize())];
        int read = mConnection.bulkTransfer(mEndpointIn, buffer, buffer.length, timeout);
        // null means there is no IN endpoint or nothing arrived before the timeout.
        return read > 0 ? Arrays.copyOf(buffer, read) : null;
    }

    /**
     * Releases the claimed interface before closing the connection, then clears all state even
     * when nothing was open.
     */
    public synchronized void close() {
        if (mConnection != null) {
            if (mInterface != null) mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
        mConnection = null;
        mOpenDev = null;
        mInterface = null;
        mEndpointOut = null;
        mEndpointIn = null;
    }

    /** Opens dev and claims its printer interface, unless it is already open. */
    private synchronized boolean open(UsbDevice dev) {
        if (dev == null || mUsbManager == null) return false;
        if (mConnection != null && dev.equals(mOpenDev)) return true;
        // close() has to run first: the interface scan below stops as soon as mEndpointOut is
        // non-null.
        close();
        // Interfaces are scanned in order up to the first one with a bulk OUT endpoint; inside
        // that interface the last bulk OUT and the last bulk IN seen are kept.
        for (int i = 0; i < dev.getInterfaceCount() && mEndpointOut == null; i++) {
            UsbInterface usbInterface = dev.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) mEndpointOut = endpoint;
                else mEndpointIn = endpoint;
            }
            mInterface = usbInterface;
            // Dropping IN when an interface has no OUT keeps both endpoints from the same
            // interface.
            if (mEndpointOut == null) mEndpointIn = null;
        }
        if (mEndpointOut == null) return false;
        UsbDeviceConnection connection = mUsbManager.openDevice(dev);
        // A forced claim detaches a bound kernel driver; on failure the new connection is closed
        // and all state is cleared.
        if (connection == null || !connection.claimInterface(mInterface, true)) {
            if (connection != null) connection.close();
            close();
            return false;
        }
        mConnection = connection;
        mOpenDev = dev;
        return true;
    }
}
