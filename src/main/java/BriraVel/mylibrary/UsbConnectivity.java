package BriraVel.mylibrary;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsbConnectivity {
    private Activity mCurrentActivity = null;
    Scrybe scrybeDeviceInterface;
    ConnMon m_conmon = null;

    UsbController usbCtrl = null;
    UsbDevice dev = null;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this object must be
     * created on a thread that has one. Only what == 0 is handled; other messages are ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    claimPrinterInterface();
                    scrybeDeviceInterface.onUsbConnected();
                    break;
            }
        }
    };

    public UsbConnectivity(Scrybe scrybe, Activity activity) {
        scrybeDeviceInterface = scrybe;
        mCurrentActivity = activity;
        usbCtrl = new UsbController(mCurrentActivity, mHandler);
        // Mảng định danh Vendor/Product ID của các máy in được hỗ trợ
        printerIds = new int[6][2];
        printerIds[0][0] = 0x1CBE;
        printerIds[0][1] = 0x0003;
        printerIds[1][0] = 0x4B43;
        printerIds[1][1] = 0x3830;
        printerIds[2][0] = 0x0483;
        printerIds[2][1] = 0x5840;
        printerIds[3][0] = 0x0493;
        printerIds[3][1] = 0x8760;
        printerIds[4][0] = 0x0416;
        printerIds[4][1] = 0x5011;
        printerIds[5][0] = 0x0416;
        printerIds[5][1] = 0xAABB;
    }
    private int[][] printerIds;

    /** Lấy interface đầu tiên của thiết bị khi đã kết nối */
    private void claimPrinterInterface() {
        try {
            if (usbCtrl != null && dev != null) {
                dev.getInterface(0); // Interface dùng để điều khiển in
                Log.d("USB_CONN", "Interface claimed for data transfer.");
            }
        } catch (Exception e) {
            Log.e("USB_CONN", "Claim interface failed", e);
        }
    }

    /** 1. Connect theo Vendor/Product ID trực tiếp */
    public boolean connectToPrinter(int vendorId, int productId) {
        if (this.usbCtrl != null) {
            // Any previous connection is closed before the lookup, even if the lookup then fails.
            this.usbCtrl.close();
        }

        this.dev = this.usbCtrl.getDev(vendorId, productId);

        if (this.dev != null) {
            if (!this.usbCtrl.isHasPermission(this.dev)) {
                // The permission request does not block. True means the device was found, not that
                // permission has been granted yet.
                this.usbCtrl.getPermission(this.dev);
            }
            return true;
        }
        return false;
    }

    /** 2. Connect theo chuỗi thông tin (String info) */
    public boolean connectToPrinter(String info) {
        m_conmon = new ConnMon();
        if (usbCtrl == null || info == null) return false;

        usbCtrl.close();

        // The printer that info names by vendor and product ID is the one looked up; an info
        // without them scans the fixed list, like the no-argument overload.
        Pattern ptn = Pattern.compile("mVendorId=(\\d+),mProductId=(\\d+)");
        Matcher ids = ptn.matcher(info);

        if (ids.find()) this.dev = this.usbCtrl.getDev(Integer.parseInt(ids.group(1)), Integer.parseInt(ids.group(2)));
        else for (int i = 0; i < 6; i++) {
            this.dev = this.usbCtrl.getDev(printerIds[i][0], printerIds[i][1]);
            if (this.dev != null) break;
        }

        if (this.dev != null) {
            if (!this.usbCtrl.isHasPermission(this.dev)) {
                this.usbCtrl.getPermission(this.dev);
            }
            return true;
        }
        return false;
    }

    /** 3. Quét qua danh sách ID chuẩn */
    public boolean connectToPrinter() {
        // A new ConnMon is created on every call, even when no device is found.
        m_conmon = new ConnMon();
        if (usbCtrl == null) return false;

        usbCtrl.close();

        // Quét qua mảng định danh để tìm máy in
        for (int i = 0; i < 6; i++) {
            this.dev = this.usbCtrl.getDev(printerIds[i][0], printerIds[i][1]);
            if (this.dev != null) break;
        }

        if (this.dev != null) {
            if (!this.usbCtrl.isHasPermission(this.dev)) {
                this.usbCtrl.getPermission(this.dev);
            }
            return true;
        }
        return false;
    }

    /** Ngắt kết nối và giải phóng tài nguyên */
    public boolean disConnectPrinter() throws IOException {
        if (this.dev != null) {
            // Blocks the calling thread for 300 ms. When no device is set, the controller is not
            // closed and false is returned.
            SystemClock.sleep(300);
            if (this.usbCtrl != null) {
                this.usbCtrl.close(); // Đóng kết nối thật sự trong UsbController
            }
            this.dev = null;
            this.m_conmon = null;
            return true;
        }
        return false;
    }

    /** Dọn sạch lỗi timeout trước khi gửi lệnh in */
    public void flushBuffer() {
        Log.d("USB_READ", "Flushing buffer...");
        int count = 0;
        // Thử đọc ngắn với timeout thấp (50ms) để vét sạch đồ thừa
        while (readFromUsb(50) != null && count < 10) {
            count++;
        }
    }

    /** Gửi byte[] xuống máy in qua đường truyền OUT Endpoint */
    public boolean writeToUsb(byte[] bytes) {
        if (usbCtrl != null && dev != null) {
            if (bytes == null || bytes.length == 0) return false;

            try {
                usbCtrl.sendByte(bytes, dev);

                // Code dòng này để hiện hex data của lệnh vừa gửi
                StringBuilder sb = new StringBuilder();
                // The whole payload is logged in hex at 3 characters per byte, so a large raster
                // image produces very long log lines.
                for (byte b : bytes) sb.append(String.format("%02X ", b));
                Log.d("USB_SENT", "Data: " + sb.toString());

                return true;
            } catch (Exception e) {
                Log.e("USB_WRITE", "Write Error", e);
                return false;
            }
        }
        Log.e("USB_WRITE", "Controller or Device is NULL");
        return false;
    }

    /** Đọc dữ liệu phản hồi từ máy in qua IN Endpoint */
    public byte[] readFromUsb(int timeout) {
        if (usbCtrl != null && dev != null) {
            // Every call blocks for at least 150 ms, plus 250 ms after each empty attempt. An
            // exception is retried immediately, without that wait.
            SystemClock.sleep(150); // Cho máy in thời gian suy nghĩ

            int maxRetry = 3;
            for (int i = 0; i < maxRetry; i++) {
                try {
                    byte[] bytes = usbCtrl.readFromUsb(dev, timeout);

                    if (bytes != null && bytes.length > 0) {
                        // Log hex data để kiểm tra phản hồi
                        StringBuilder sb = new StringBuilder();
                        for (byte b : bytes) sb.append(String.format("%02X ", b));

                        Log.d("USB_READ", "Attempt " + (i + 1) + " SUCCESS! Bytes: " + bytes.length);
                        Log.d("USB_READ", "Data: " + sb.toString());

                        return bytes;
                    } else {
                        Log.w("USB_READ", "Attempt " + (i + 1) + ": No data. Retrying...");
                        SystemClock.sleep(250);
                    }
                } catch (Exception e) {
                    Log.e("USB_READ", "Exception on attempt " + (i + 1), e);
                }
            }
            Log.e("USB_READ", "Final Result: Printer stayed silent. Check Command or Checksum.");
            return null;
        }
        Log.e("USB_READ", "Read failed: Controller or Device is NULL");
        return null;
    }

    /** Trả về đối tượng máy in để gọi các hàm in nhãn tự động */
    public BriraVel_2 getUsbPrinter() {
        // Each call builds a new printer object that shares this controller and device. It returns
        // null until a device is found.
        if (this.usbCtrl != null && this.dev != null) {
            // Truyền controller và device sang BriraVel để xử lý logic in
            return new BriraVel_2(this.usbCtrl, this.dev);
        }
        return null;
    }

    /** Hàm ghi log print debug file */
    public void appendLog(String text) {
        // The path is relative. If createNewFile fails, the error is only printed and the append
        // is still attempted.
        File logFile = new File("sdcard/printerlib.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/HH:mm:ss:SS");
            buf.append(sdf.format(new Date())).append(" ").append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
