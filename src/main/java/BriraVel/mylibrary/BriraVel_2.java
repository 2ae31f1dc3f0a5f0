/*
 * Drives a receipt or label printer by building command bytes and writing them over one transport,
 * chosen by whichever constructor was used: a BPTcpClient, a UsbController with its UsbDevice, or
 * a BluetoothConnectivity. Almost every public method builds a short command, a rendered and
 * dithered raster image, a TSPL label job or a fixed-width text table, then repeats the same
 * three-way branch on m_connectiontype to send it, where an absent or disconnected link is skipped
 * or only logged rather than thrown. The status queries write a vendor text command, wait, read a
 * reply and pull out the text between '~' and '^'. Column widths for the two- and three-column
 * printers are static fields shared by every instance, and each constructor resets them to
 * defaults, so custom widths must be set after the last instance is built.
 */
package BriraVel.mylibrary;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one transport per instance: the constructor that was used sets m_connectiontype and its
 * own link fields and leaves the other link fields null, and no method of this class changes
 * m_connectiontype after construction.
 */
public class BriraVel_2 {
    /**
     * Only CONN_TYPE_USB and CONN_TYPE_TCP are compared in the send branches; the Bluetooth path
     * is the final else, so it also runs for any value other than these two.
     */
    static final int CONN_TYPE_BT = 1;
    static final int CONN_TYPE_USB = 2;
    static final int CONN_TYPE_TCP = 3;

    /**
     * Read by every send method to choose the transport branch; assigned only by the constructors.
     */
    int m_connectiontype;
    private String lastGeneratedTSPLCommand = "";

    BluetoothSocket bluetoothSocket;
    /**
     * Set only by printImage(Bitmap, Context, byte) and read only by deleteFile, so it stays null
     * until that overload has run.
     */
    Context m_Context;
    /**
     * Non-null only for an instance built with the TCP constructor; USB and Bluetooth instances
     * leave it null.
     */
    BPTcpClient mBPTcpClient;
    /**
     * getResizedBitmap multiplies this by 8, so images are fitted to a target width of 48 * 8 =
     * 384 pixels.
     */
    int effectivePrintWidth=48;
    /**
     * Writes only the two bytes of Exclamation_ESC, with nothing after them; POS_Set_Char_Mode
     * sends the same two bytes followed by its argument.
     */
    public void Esc_Exclamation() throws IOException {
        // The USB branch writes only when both the controller and the device are set; if either is
        // null the call does nothing, logs nothing and returns without any sign of failure.
        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(Exclamation_ESC, m_usbdev);
            }
            return;
        }

       else if (m_connectiontype == CONN_TYPE_TCP) {
            // The TCP branch also skips silently when the client is null or reports it is not
            // connected, and the outcome of send is not checked.
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(Exclamation_ESC);
            }
            return;
        }

        else {
            // Bluetooth problems are logged under the PRINT tag and the method returns normally,
            // so a caller learns of them only from the log.
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(Exclamation_ESC)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }
    }

    /**
     * Single control bytes sent one at a time by setLineFeed, printnewline and setCarriageReturn,
     * and put in front of text by print.
     */
    public static final byte CARRIAGE_RETURN = 0xD;
    public static final byte LINE_FEED = 0xA;

    public byte ESC_font[] = { 0x1B };
    public byte ESC_alignmenText[] = { 0x61 };
    public byte ESC_Bold_text[] = { 0x1B, 0x45 };
    /**
     * CR and LF are joined by FeedLine into one two-byte write.
     */
    public byte LF[] = { 0x0A };
    public byte CR[] = { 0x0D };

    boolean Rupee_UTF8_flag = false;

    /**
     * Values for the last byte of the POS_Set_Char_Font command, which copies its argument there
     * unchanged.
     */
    public static final byte FONT_Normal = 0;
    public static final byte FONT_Tahoma = 1;
    public static final byte FONT_Calibri = 2;
    public static final byte FONT_Verdana = 3;
    public static final byte FONT_001 = 3;
    public static final byte FONT_002 = 20;
    public static final byte FONT_003 = 22;

    /**
     * Each of these and Bold is a single distinct bit, so they can be OR-ed into one argument for
     * POS_Set_Char_Mode, e.g. Bold | Double_Height is 0x18.
     */
    public static final byte normal_size = 0x00;
    public static final byte Double_Height = 0x10;
    public static final byte Double_width = 0x20;
    /**
     * 0x80 does not fit a signed byte, so the cast stores it as -128; the bit pattern sent is
     * still 0x80.
     */
    public static final byte Double_Underline = (byte) 0x80;

    /**
     * Arguments for POS_Set_Text_alingment, which places the value as its command's last byte.
     */
    public static final byte CENTER = 0x01;
    public static final byte LEFT = 0x00;
    public static final byte RIGHT = 0x02;

    public static final byte Bold = 0x08;
    public static final byte Char_selection_byte_10 = 0x10;
    /**
     * Set together by the USB constructor; the USB branches require both to be non-null before
     * writing, except print, which checks only m_usbCtrl.
     */
    UsbController m_usbCtrl = null;
    UsbDevice m_usbdev = null;
    ConnMon m_conmon;
    public static byte[] Change_Character_Font = { 0x1B, 0x4D };
    public static byte[] Character_Size = { 0x1D, 0x21 };
    public static byte[] Black_Reverse_Printing = { 0x1D, 0x42 };
    /**
     * Used by Initialize_Printer, which sends a new array built from it by byteArraysToBytes
     * rather than this array itself.
     */
    public static final byte[] Initialize_printer = { 0x1B, 0x40 };
    public static byte[] Horizontal_Tab = { 0x9 };
    /**
     * Autocut_Cmd is sent by AutoCut and FullCut by PaperCut; the two differ only in their last
     * byte.
     */
    public static byte[] Autocut_Cmd = { 0x1D, 0x56, 0x01 };
    /**
     * CashDrawer builds a command with the same first three bytes as this array but puts the
     * caller's two timing bytes in place of the fixed ones here.
     */
    public static byte[] Cash_Drawer = { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA };
    public static byte[] Line_Spacing = {0x1b,0x33};
    public static byte[] ESC_dollors_nL_nH = { 0x1B, 0x24 };
    public static byte[] GS_exclamationmark_n = { 0x1D, 0x21 };
    public static byte[] GS_E_n = { 0x1D, 0x45 };
    public static byte[] ESC_line_n = { 0x1B, 0x2D };
    public static byte[] FS_line_n = { 0x1C, 0x2D };
    public static byte[] ESC_lbracket_n = { 0x1B, 0x7B };
    public static byte[] GS_B_n = { 0x1D, 0x42 };
    public static byte[] ESC_V_n = { 0x1B, 0x56 };
    public static byte[] ESC_M_n = { 0x1B, 0x4D };
    public static byte[] FullCut = { 0x1D, 0x56, 0x00 };

    public final static byte IMAGE_CENTER_ALIGNMENT = 0x63;
    public final static byte IMAGE_LEFT_ALIGNMENT = 0x6c;
    public final static byte IMAGE_RIGHT_ALIGNMENT = 0x72;

    public static final byte[] Exclamation_ESC = { 0x1B, 0x21 }; // 1B 21 n

    /**
     * Sends 1B 21 emp in one write; emp can be an OR of Bold and the size flags, e.g. Bold |
     * Double_width gives 1B 21 28. Unlike most siblings it declares no IOException.
     */
    public void POS_Set_Char_Mode(byte emp)

    {
        byte cmdsel[] = { 0x1B, 0x21, 0x00 };
        cmdsel[2] = emp;
        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(cmdsel, m_usbdev);
            }
            return;
        }

        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(cmdsel);
            }
            return;
        }

        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(cmdsel)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }

    }

    /**
     * Overloaded with POS_set_text_Emphasized(byte), which sends a different command: an int
     * argument, including a plain literal such as 5, binds here, while a byte variable binds to
     * the other overload. The allowed range is 0 to 9 because the value becomes one ASCII digit;
     * anything outside is logged and nothing is sent.
     */
    public void POS_set_text_Emphasized(int density) throws IOException {

        if (density < 0 || density > 9) {
            Log.e("PRINT", "Density must be between 0 and 9");
            return;
        }
        // Vendor text command; index 18 holds the '0' placeholder that sits between "DARKNESS|"
        // and "|END_PR^".
        byte cmdDensity[] = { 0x1B, '~', 'B', 'P', '|', 'S', 'E', 'T', '|', 'D', 'A', 'R', 'K', 'N', 'E', 'S', 'S', '|', '0', '|', 'E', 'N', 'D', '_', 'P', 'R', '^' };

        // Adding 48 turns the digit into its ASCII character, e.g. density 7 becomes 55, the
        // character '7'.
        cmdDensity[18] = (byte) ( density + 48);

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(cmdDensity, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(cmdDensity);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(cmdDensity)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }
    }

    /**
     * Sends 1B 4D FONT in one write; FONT is copied into the last byte as given, with no range
     * check.
     */
    public void POS_Set_Char_Font(byte FONT)
    {
        byte cmdfont[] = { 0x1B, 0x4D, 0x00 };
        cmdfont[2] = FONT;


        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(cmdfont, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(cmdfont);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(cmdfont)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }


    }

    /**
     * Reached only with a byte argument; see the int overload above. The byte is placed after the
     * 1B 45 prefix unchanged.
     */
    public void POS_set_text_Emphasized(byte emphasized) throws IOException {

        byte cmdEmphasized[] = { 0x1B, 0x45, 0x00 };
        cmdEmphasized[2] = emphasized;


        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(cmdEmphasized, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(cmdEmphasized);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(cmdEmphasized)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }

    }
    /**
     * The value byte is size * 10 cast to a byte, which keeps only the low eight bits: size 3
     * gives 30, size 26 gives 260 - 256 = 4. The same three-byte command is then written size
     * times in a row, so a size of 0 or less sends nothing.
     */
    public void POS_LineSpacing(byte size) throws IOException
    {
        byte cmdSize[] = { 0x1b, 0x33,0 };
        cmdSize[2] = (byte)(size*10);

        if(cmdSize[2]<=255)
        {
            for(int i=0;i<size;i++)
            {
                if (m_connectiontype == CONN_TYPE_USB) {
                    if (m_usbCtrl != null && m_usbdev != null) {
                        m_usbCtrl.sendByte(cmdSize, m_usbdev);
                    }
                }
                else if (m_connectiontype == CONN_TYPE_TCP) {
                    if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                        mBPTcpClient.send(cmdSize);
                    }

                }
                else {
                    if (BpScrybeDevice == null) {
                        Log.e("PRINT", "BluetoothConnectivity is NULL");
                        return;
                    }
                    // A failed Bluetooth write is logged and the loop carries on with the
                    // remaining repeats; only a null device ends it early.
                    if (!BpScrybeDevice.writeToBluetooth(cmdSize)) {
                        Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                    }
                }
            }
        }
        else
        {
            byte send[]={};
            if (m_connectiontype == CONN_TYPE_USB) {
                if (m_usbCtrl != null && m_usbdev != null) {
                    m_usbCtrl.sendByte(send, m_usbdev);
                }
                return;
            }
            else if (m_connectiontype == CONN_TYPE_TCP) {
                if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                    mBPTcpClient.send(cmdSize);
                }
                return;
            }
            else {
                if (BpScrybeDevice == null) {
                    Log.e("PRINT", "BluetoothConnectivity is NULL");
                    return;
                }
                if (!BpScrybeDevice.writeToBluetooth(send)) {
                    Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                    return;
                }
            }

        }




    }
    /**
     * Builds the same bytes as POS_text_Character_Spacing, 1B 20 s, so the two methods send
     * identical commands.
     */
    public void POS_Right_CharSpacing(byte s) throws IOException

    {
        byte send[]={ 0x1B, 0x20, 0x00 };
        send[2] = s;


        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(send, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(send);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }

            if(!BpScrybeDevice.writeToBluetooth(send)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }

    }

    /**
     * Sends 1B 64 s in one write; s is copied unchanged, so values above 127 must be passed as
     * negative bytes, e.g. (byte) 200.
     */
    public void POS_FeedPaper(byte s) throws IOException {



        byte send[]={ 0x1B, 0x64, 0x00 };
       send[2] = s;

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(send, m_usbdev);
            }

            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(send);
            }
            return;
        }

        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }

            if(!BpScrybeDevice.writeToBluetooth(send)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }

    }

    /**
     * Pass LEFT, CENTER or RIGHT from this class; the byte is copied unchanged after 1B 61. Unlike
     * most siblings it declares no IOException.
     */
    public void POS_Set_Text_alingment(byte s) {
        byte cmdAlign[]={ 0x1B, 0x61, 0x00 };
        cmdAlign[2] = s;


        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(cmdAlign, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(cmdAlign);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(cmdAlign)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }

    }

    /**
     * Sends 1B 2D s in one write; s is copied unchanged.
     */
    public void POS_set_text_Underline(byte s) throws IOException {

        byte cmdUnderline[]={ 0x1B, 0x2D, 0x00 };
        cmdUnderline[2] = s;

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(cmdUnderline, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(cmdUnderline);
            }
            return;
        }

        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(cmdUnderline)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }
    }

    /**
     * Sends the same three bytes as POS_Right_CharSpacing, 1B 20 ce.
     */
    public void POS_text_Character_Spacing(byte ce) throws IOException {
        byte cmdSpace[]={ 0x1B, 0x20, 0x00 };
        cmdSpace[2] = ce;

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(cmdSpace, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(cmdSpace);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(cmdSpace)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }

    }
    /**
     * Sends 1D 42 re, the same prefix as the Black_Reverse_Printing and GS_B_n arrays, with re as
     * the last byte.
     */
    public void POS_text_Reverse_Printing(byte re) throws IOException {
        byte cmdReverse[]={ 0x1D, 0x42, 0x00 };
        cmdReverse[2] = re;
        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(cmdReverse, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(cmdReverse);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(cmdReverse)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }

    }

    /**
     * byteArraysToBytes with a single array returns a new array holding the same bytes, so the
     * public Initialize_printer array is not itself handed to the transport.
     */
    public void Initialize_Printer() throws IOException {
        byte init[] = byteArraysToBytes(new byte[][] {Initialize_printer});

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(init, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(init);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(init)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }
    }

    /**
     * Sends the carriage return and the line feed as one two-byte write rather than two separate
     * ones.
     */
    public void FeedLine() throws IOException {
        // Carriage return followed by line feed
        byte feed[] = byteArraysToBytes(new byte[][] {CR, LF});

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(feed, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(feed);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(feed)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }
    }

    /**
     * Sends a new array copied from Autocut_Cmd by byteArraysToBytes.
     */
    public void AutoCut() throws IOException {
        byte cut[] = byteArraysToBytes(new byte[][] {Autocut_Cmd});

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(cut, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(cut);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(cut)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }
    }

    /**
     * Renders str to a bitmap with Converter.textAsBitmap in a black monospace typeface, turns it
     * upside down, fits it with getResizedBitmap, dithers it with Floyd-Steinberg and sends the
     * resulting raster bytes in one write. Nothing is returned, so an unsent image shows up only
     * in the Bluetooth log.
     */
    public void POS_text_Invert_text(String str) throws IOException {
        Converter converter = new Converter();
        Bitmap mBitmap = converter.textAsBitmap(str, 30, 5, Color.BLACK, Typeface.MONOSPACE);

        // Rotate the rendered text upside down
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        // A 180-degree turn keeps width and height, so rotated has the same size as mBitmap; the
        // last argument asks for filtered sampling.
        Bitmap rotated = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);

        // getResizedBitmap may recycle rotated and return a new bitmap, so rotated must not be
        // drawn or read after this line.
        PrintRasterImage img = new PrintRasterImage(getResizedBitmap(rotated));
        img.PrepareImage(PrintRasterImage.dither.floyd_steinberg, 128);
        byte[] data = img.getPrintImageData();

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(data, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(data);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(data)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }
    }


/**
 * Each constructor writes the static column widths, so building any instance, even one for another
 * transport, resets widths set earlier through set_twocoloumn_col_width or
 * set_threecolumn_col_width for every instance.
 */
public BriraVel_2(BPTcpClient client) {
    // Init TCP connectivity for printing
    m_connectiontype = CONN_TYPE_TCP;
    mBPTcpClient = client;

    // These defaults make a two-column row of 16 + 1 + 15 = 32 characters, counting the separating
    // space.
    twocol_leftcol_wd = 16;
    twocol_right_col_wd = 15;

    // These defaults make a three-column row of 24 + 1 + 20 + 1 + 2 = 48 characters, counting both
    // separating spaces.
    threecol_col1_wd = 24;
    threecol_col2_wd = 20;
    threecol_col3_wd = 2;
}


    /**
     * USB instance: the TCP client and the Bluetooth device stay null, and m_conmon is created
     * only here.
     */
    public BriraVel_2(UsbController m_usbCtrl, UsbDevice usbdev) {
        // Init USB connectivity for printing
        m_conmon = new ConnMon();
        m_connectiontype = CONN_TYPE_USB;
        this.m_usbCtrl = m_usbCtrl;
        m_usbdev = usbdev;
        twocol_leftcol_wd = 16;
        twocol_right_col_wd = 15;

        threecol_col1_wd = 24;
        threecol_col2_wd = 20;
        threecol_col3_wd = 2;
    }
   /**
    * Set only by the Bluetooth constructor; null on USB and TCP instances, whose branches never
    * reach the Bluetooth code while m_connectiontype is unchanged.
    */
   BluetoothConnectivity BpScrybeDevice;

    /**
     * Bluetooth instance: if connectivity is null, every Bluetooth branch logs and returns, or
     * returns false, instead of writing.
     */
    public BriraVel_2(BluetoothConnectivity connectivity) {
        // Init bluetooth connectivity for printing
        m_connectiontype = CONN_TYPE_BT;
        this.BpScrybeDevice=connectivity;

        twocol_leftcol_wd = 16;
        twocol_right_col_wd = 15;

        threecol_col1_wd = 24;
        threecol_col2_wd = 20;
        threecol_col3_wd = 2;
    }



    /**
     * Unlike most send paths this one reports an outcome. USB returns true as soon as sendByte
     * returns, so it reflects only that both objects were set; TCP uses writeToTcp's result
     * without asking isConnected first; Bluetooth uses writeToBluetooth's result. Only
     * RuntimeException is caught and turned into false.
     */
    public boolean sendData(byte[] bytes) {
        try {
            if (m_connectiontype == CONN_TYPE_USB) {
                UsbController usb = m_usbCtrl;
                if (usb != null && m_usbdev != null) {
                    usb.sendByte(bytes, m_usbdev);
                    return true;
                } else {
                    return false;
                }
            } else if (m_connectiontype == CONN_TYPE_TCP) {
                return mBPTcpClient != null && mBPTcpClient.writeToTcp(bytes);
            } else {
                return BpScrybeDevice != null && BpScrybeDevice.writeToBluetooth(bytes);
            }
        } catch (RuntimeException e) {
            Log.e("SendData", "Error sending data", e);
            return false;
        }
    }


    /**
     * Dispatches on m_connectiontype exactly as printBytes does, so it writes over USB and TCP as
     * well as Bluetooth.
     */
    public void sendByteArrayBT(byte [] s) throws IOException
    {


        if (m_connectiontype == CONN_TYPE_USB)
        {
            if(m_usbCtrl != null && m_usbdev != null) m_usbCtrl.sendByte(s, m_usbdev);
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(s);
            }
            return;
        }
        else
        {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(s)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }
    }



    /**
     * Writes the single LINE_FEED byte feed times, each as its own write; a feed of 0 or less
     * sends nothing and logs nothing. On USB and TCP the link is checked once before the loop; on
     * Bluetooth a failed write is logged and the loop goes on.
     */
    public void setLineFeed(int feed) throws IOException {
        byte send[] = new byte[1];
        send[0] = LINE_FEED;

        int i = 0;
        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                while (i < feed) {
                    m_usbCtrl.sendByte(send, m_usbdev);
                    i++;
                }
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                while (i < feed) {
                    mBPTcpClient.send(send);
                    i++;
                }
            }
            return;
        }
        else {
            while (i < feed) {
                if (BpScrybeDevice == null)
                {
                    Log.e("PRINT", "BluetoothConnectivity is NULL");
                    return;
                }
                if(!BpScrybeDevice.writeToBluetooth(send)) {
                    Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                }
                i++;
            }

        }
    }



    /**
     * Writes CARRIAGE_RETURN feed times as separate one-byte writes; otherwise it follows
     * setLineFeed step for step.
     */
    public void printnewline(int feed) throws IOException



    {
        byte send[] = new byte[1];
        send[0] = CARRIAGE_RETURN;
        int i = 0;
        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                while (i < feed) {
                    m_usbCtrl.sendByte(send, m_usbdev);
                    i++;
                }
            }
            return;
        }

        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                while (i < feed) {
                    mBPTcpClient.send(send);
                    i++;
                }
            }
            return;
        }

        else {
            while (i < feed) {
                if (BpScrybeDevice == null)
                {
                    Log.e("PRINT", "BluetoothConnectivity is NULL");
                    return;
                }
                if(!BpScrybeDevice.writeToBluetooth(send)) {
                    Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                }
                i++;
            }
        }
    }

    /**
     * Writes a single LINE_FEED byte, the same byte that setLineFeed(1) sends.
     */
    public void setCarriageReturn() throws IOException

    {
        byte send[] = new byte[1];
        send[0] = LINE_FEED;
        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(send, m_usbdev);
            }
            return;
        }

        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(send);
            }
            return;
        }

        else {
            if (BpScrybeDevice == null)
            {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(send)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }

    }


    /**
     * Type bytes placed third in the barcode command by createBarcodePacket; CODE128 has no field
     * here and uses the literal 0x49 instead. These are instance fields, unlike the static command
     * constants above.
     */
    public final byte BARCODE_TYPE_UPCA = 0x41;
    public final byte BARCODE_TYPE_UPCE = 0x42;
    public final byte BARCODE_TYPE_EAN13 = 0x43;
    public final byte BARCODE_TYPE_EAN8 = 0x44;
    public final byte BARCODE_TYPE_CODE39 = 0x45;

    /**
     * Selects the branch in createBarcodePacket; each constant has its own branch there.
     */
    public enum BARCODE_TYPE {
        UPCA, UPCE, EAN13, EAN8, CODE39,CODE128
    }

    /**
     * Mapped to HEIGHT_SMALL, HEIGHT_MEDIUM or HEIGHT_LARGE by getBarcodeHeight.
     */
    public enum BARCODE_HEIGHT {
        HT_SMALL, HT_MEDIUM, HT_LARGE
    }

    /**
     * Mapped to one of the HRI_CHAR_* commands by getCharPosition.
     */
    public enum CHAR_POSITION {
        POS_ABOVE, POS_BELOW, POS_BOTH, POS_NONE
    }

    /**
     * The three height commands differ only in the last byte, 50, 100 and 150 in decimal; 0x96
     * needs a byte cast because it exceeds 127. getBarcodeHeight returns these arrays themselves,
     * so a caller that changes a returned array changes later barcodes too.
     */
    public byte HEIGHT_SMALL[] = new byte[]{ 0x1D, 0x68, 0x32 };
    public byte HEIGHT_MEDIUM[] = new byte[]{ 0x1D, 0x68, 0x64 };
    public byte HEIGHT_LARGE[] = new byte[]{ 0x1D, 0x68, (byte) 0x96 };

    /**
     * Returned as these same array objects by getCharPosition, which maps POS_NONE, POS_ABOVE,
     * POS_BELOW and POS_BOTH to last bytes 0, 1, 2 and 3.
     */
    public byte HRI_CHAR_ABOVE[] = new byte[]{ 0x1D, 0x48, 0x01 };
    public byte HRI_CHAR_BELOW[] = new byte[]{ 0x1D, 0x48, 0x02 };
    public byte HRI_CHAR_BOTH[] = new byte[]{ 0x1D, 0x48, 0x03 };
    public byte HRI_CHAR_NONE[] = new byte[]{ 0x1D, 0x48, 0x00 };

   /**
    * Returns false and sends nothing for null or empty text. Every "<Rupee>" tag is removed, then
    * one LINE_FEED is put in front, so "AB" goes out as 0A 41 42. Success is taken from
    * writeToUsb, writeToTcp or writeToBluetooth rather than from the void send calls the rest of
    * the class uses.
    */
   public boolean print(String str) {
       if (str == null || str.length() == 0) {
           Log.e("PRINT", "Text is empty");
           return false;
       }
       Rupee_UTF8_flag = false;

       if (str.contains("<Rupee>")) {

           str = str.replace("<Rupee>", "");
       }
       byte[] lineFeed = { LINE_FEED };
       // String.getBytes uses the platform default charset, which is UTF-8 on Android, so a
       // non-ASCII character becomes two or more bytes.
       byte[] dataBytes = str.getBytes();

       byte[] combinedBytes = new byte[lineFeed.length + dataBytes.length];
       System.arraycopy(lineFeed, 0, combinedBytes, 0, lineFeed.length);
       System.arraycopy(dataBytes, 0, combinedBytes, lineFeed.length, dataBytes.length);

       if (m_connectiontype == CONN_TYPE_USB) {
           // Only the controller is checked here; m_usbdev is passed to writeToUsb as it is.
           if (m_usbCtrl == null) {
               Log.e("PRINT", "UsbConnectivity is NULL");
               return false;
           }
           return m_usbCtrl.writeToUsb(combinedBytes, m_usbdev);
       }

     else if (m_connectiontype == CONN_TYPE_TCP) {
           // The TCP path does not ask isConnected first; writeToTcp's result alone decides the
           // return value.
           if (mBPTcpClient == null) {
               Log.e("PRINT", "TCP client is NULL");
               return false;
           }
         if (!mBPTcpClient.writeToTcp(combinedBytes)) {
             Log.e("PRINT", "TCP printer OFF or disconnected");
             return false;
         }
         return true;
       }

       if (BpScrybeDevice == null) {
           Log.e("PRINT", "BluetoothConnectivity is NULL");
           return false;
       }
       if (!BpScrybeDevice.writeToBluetooth(combinedBytes)) {
           Log.e("PRINT", "Bluetooth printer OFF or disconnected");
           return false;
       }
       return true;
   }


    /**
     * Makes a grayscale copy of mBitmap, converts it with PrintRasterImage using rotate and
     * shouldImageBeClipped, and sends the raster in one write. Unlike the other image methods it
     * does not call getResizedBitmap, and mBitmap itself is neither changed nor recycled. Returns
     * true only when the data was handed to a link, for Bluetooth only when writeToBluetooth
     * succeeds; any exception is printed and gives false.
     */
    public boolean printImage(Bitmap mBitmap, int rotate,boolean shouldImageBeClipped) {
        try {
            // Convert to grayscale first
            int w = mBitmap.getWidth();
            int h = mBitmap.getHeight();
            // The new ARGB_8888 bitmap starts fully transparent and drawing onto it keeps the
            // source alpha, so transparent source pixels stay transparent in gray.
            Bitmap gray = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(gray);
            Paint p = new Paint();
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 maps each colour to a gray level, so the dither step below sees only
            // luminance.
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            p.setColorFilter(f);
            c.drawBitmap(mBitmap, 0, 0, p);

            // Convert using the rotate parameter
            PrintRasterImage img = new PrintRasterImage(gray,rotate,shouldImageBeClipped);
            img.PrepareImage(PrintRasterImage.dither.floyd_steinberg, 128);
            byte[] data = img.getPrintImageData();

            // Send to printer
            if (m_connectiontype == CONN_TYPE_USB) {
                if (m_usbCtrl != null && m_usbdev != null) {
                    m_usbCtrl.sendByte(data, m_usbdev);
                    return true;
                }
                return false;
            }
            else if (m_connectiontype == CONN_TYPE_TCP) {
                if(mBPTcpClient != null && mBPTcpClient.isConnected()){
                    mBPTcpClient.send(data);
                    return true;
                }
                return false;
            }
            else {
                if (BpScrybeDevice == null) return false;
                return BpScrybeDevice.writeToBluetooth(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Splits input at the first comma only, so "Tea,1,50" gives a right text of "1,50"; text with
     * no comma comes back unchanged and without a trailing newline. Each side is cut into
     * fixed-width chunks, mid-word if needed, and the chunks are laid side by side one row per
     * line. Both widths must be positive for the chunking loops to end. Example with widths 5 and
     * 5: "Tea,10.00" becomes "Tea   10.00" and a newline.
     */
    public static String TableFormatting2Col(String input, int leftColumnWidth, int rightColumnWidth){
        // Split the input string into two parts based on the first occurrence of a comma
        String[] parts = input.split(",", 2);

        // Check if there are two parts; if not, return the original string
        if (parts.length < 2) {
            return input;
        }

        // Trim whitespace from each part
        String leftText = parts[0].trim();
        String rightText = parts[1].trim();

        // Split the text in each part into chunks that fit the specified column widths
        List<String> leftLines = new ArrayList<String>();
        while (leftText.length() > leftColumnWidth) {
            String line = leftText.substring(0, leftColumnWidth);
            leftLines.add(line);
            leftText = leftText.substring(leftColumnWidth);
        }
        leftLines.add(leftText);

        List<String> rightLines = new ArrayList<String>();
        while (rightText.length() > rightColumnWidth) {
            String line = rightText.substring(0, rightColumnWidth);
            rightLines.add(line);
            rightText = rightText.substring(rightColumnWidth);
        }
        rightLines.add(rightText);

        // Format the text into columns
        StringBuilder sb = new StringBuilder();
        // The shorter column is filled with empty cells, so every row carries both columns at full
        // width.
        int maxLines = Math.max(leftLines.size(), rightLines.size());
        for (int i = 0; i < maxLines; i++) {
            String leftLine = i < leftLines.size() ? leftLines.get(i) : "";
            String rightLine = i < rightLines.size() ? rightLines.get(i) : "";
            // %-Ns left-justifies and pads to N characters; chunks are never longer than N, so
            // nothing is cut here.
            sb.append(String.format("%-" + leftColumnWidth + "s", leftLine));
            sb.append(" "); // space between columns
            sb.append(String.format("%-" + rightColumnWidth + "s", rightLine));
            sb.append("\n");
        }

        // Return the formatted string
        return sb.toString();
    }


    /**
     * Wraps the byte in a one-element array and sends it through printBytes.
     */
    public void sendByte(byte d) throws IOException {

        printBytes(new byte[]{ d });
    }

    /**
     * Sends three separate writes in order: the height command, the HRI position command, then the
     * barcode itself; a null from any builder, as for a null enum or type, skips only that write.
     * data is encoded with the platform default charset before the packet is built.
     */
    public void printBarcode(String data,BARCODE_TYPE type,BARCODE_HEIGHT height,CHAR_POSITION position) throws IOException {

        // Set barcode height
        byte[] htcmd = getBarcodeHeight(height);
        if (htcmd != null) {
            sendPacket(htcmd);
        }

        // Set HRI character position
        byte[] hri = getCharPosition(position);
       if(hri!=null)
    {
        sendPacket(hri);
    }

        byte[] barcodeData = data.getBytes();

        // Barcode command (height and position were sent above)
        byte[] barcode = createBarcodePacket(barcodeData, type, height, position);
        if (barcode != null) {
            sendPacket(barcode);
        }

        // Wait after printing barcode
        try {
            // An interrupt cuts this 300 ms pause short and is swallowed, so the method returns
            // normally with the thread's interrupt status cleared.
            Thread.sleep(300);
        } catch (InterruptedException e) {}


    }
    /**
     * Private sender used by printBarcode; a null packet is ignored, so builder results can be
     * passed straight through. A failed Bluetooth write is logged and otherwise ignored.
     */
    private void sendPacket(byte[] data) throws IOException {
        if (data == null) return;

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(data, m_usbdev);
            }
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(data);
            }
            return;
        }
        else {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(data)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
            }
        }
    }

    /**
     * Every packet starts 1D 6B, then the type byte, a length byte and the data. CODE39 wraps the
     * data in '*' and counts both in the length, so "123" becomes 1D 6B 45 05 * 1 2 3 *; CODE128
     * puts a two-character prefix before the data and counts it too; the other four types send the
     * data as given with its own length. An unknown or null type returns null; null input throws
     * for any known type.
     */
    public byte[] createBarcodePacket(byte[] input,BARCODE_TYPE type, BARCODE_HEIGHT height, CHAR_POSITION position)
    {

        if (type == BARCODE_TYPE.CODE39) {

            byte[] cmd = new byte[6 + input.length];

            cmd[0] = 0x1D;
            cmd[1] = 0x6B;
            cmd[2] = BARCODE_TYPE_CODE39;
            // The length byte is a cast, so data of 254 bytes or more wraps around, e.g. 300 + 2 =
            // 302 becomes 302 - 256 = 46.
            cmd[3] = (byte)(input.length + 2);

            cmd[4] = '*';
            for(int i=0;i<input.length;i++)
                cmd[5+i] = input[i];

            // An array of 6 + n holds four header bytes, two '*' and n data bytes, so the closing
            // '*' lands at index 5 + n, the last slot.
            cmd[5+input.length] = '*';

            return cmd;
        }

        else if (type == BARCODE_TYPE.UPCA) {

            byte[] cmd = new byte[4 + input.length];

            cmd[0] = 0x1D;
            cmd[1] = 0x6B;
            cmd[2] = BARCODE_TYPE_UPCA; // UPC-A
            cmd[3] = (byte) input.length;

            for(int i=0;i<input.length;i++)
                cmd[4+i] = input[i];

            return cmd;
        }

        else if (type == BARCODE_TYPE.UPCE) {

            byte[] cmd = new byte[4 + input.length];

            cmd[0] = 0x1D;
            cmd[1] = 0x6B;
            cmd[2] = BARCODE_TYPE_UPCE; // UPC-E
            cmd[3] = (byte) input.length;

            for(int i=0;i<input.length;i++)
                cmd[4+i] = input[i];

            return cmd;
        }

        else if (type == BARCODE_TYPE.EAN13) {

            byte[] cmd = new byte[4 + input.length];

            cmd[0] = 0x1D;
            cmd[1] = 0x6B;
            cmd[2] = BARCODE_TYPE_EAN13; // EAN-13
            cmd[3] = (byte) input.length;

            for(int i=0;i<input.length;i++)
                cmd[4+i] = input[i];

            return cmd;
        }

        else if (type == BARCODE_TYPE.EAN8) {

            byte[] cmd = new byte[4 + input.length];

            cmd[0] = 0x1D;
            cmd[1] = 0x6B;
            cmd[2] = BARCODE_TYPE_EAN8; // EAN-8
            cmd[3] = (byte) input.length;

            for(int i=0;i<input.length;i++)
                cmd[4+i] = input[i];

            return cmd;
        }

        else if (type == BARCODE_TYPE.CODE128) {

            // An array of 6 + n holds four header bytes, the two prefix characters and n data
            // bytes, which fill indexes 6 to 5 + n.
            byte[] cmd = new byte[6 + input.length];

            cmd[0] = 0x1D;
            cmd[1] = 0x6B;
            cmd[2] = 0x49; // CODE128
            cmd[3] = (byte) (input.length + 2);

            cmd[4] = '{';
            cmd[5] = 'B'; // code set B
            for(int i=0;i<input.length;i++)
                cmd[6+i] = input[i];

            return cmd;
        }
        return null;
    }

    /**
     * Returns one of the shared HEIGHT_* arrays, not a copy; null for a null argument, which
     * printBarcode treats as sending no height command.
     */
    public byte[] getBarcodeHeight(BARCODE_HEIGHT h)
    {
        if(h== BARCODE_HEIGHT.HT_SMALL)
            return HEIGHT_SMALL;

        else if(h== BARCODE_HEIGHT.HT_MEDIUM)
            return HEIGHT_MEDIUM;

        else if(h== BARCODE_HEIGHT.HT_LARGE)
            return HEIGHT_LARGE;

        return null;
    }

    /**
     * Same contract as getBarcodeHeight: a shared HRI_CHAR_* array, or null for a null argument.
     */
    public byte[] getCharPosition(CHAR_POSITION p) {
        if(p== CHAR_POSITION.POS_ABOVE)
        {
            return HRI_CHAR_ABOVE;
        }

        else if(p == CHAR_POSITION.POS_BELOW)
        {
            return HRI_CHAR_BELOW;
        }

        else if(p == CHAR_POSITION.POS_BOTH)
        {
            return HRI_CHAR_BOTH;
        }

        else if(p == CHAR_POSITION.POS_NONE)
        {
            return HRI_CHAR_NONE;
        }
        return null;
    }

    /**
     * Fits a bitmap to 384 pixels across, effectivePrintWidth * 8, keeping its aspect ratio. A
     * bitmap already 384 wide, 16 pixels wide or less, or narrower than 384 with a width that is a
     * multiple of 8 is returned unchanged. A narrower width that is not a multiple of 8 is shrunk
     * to the multiple of 8 below it, and anything wider than 384 is scaled down to 384. Whenever a
     * new bitmap is made, the one passed in is recycled.
     */
    public Bitmap getResizedBitmap(Bitmap bm) {
        int neww=Math.round(effectivePrintWidth *8);
        int width = bm.getWidth();
        int height = bm.getHeight();
        if(width !=neww)
        {
            if(width<neww && width>16)
            {
                if(width%8!=0)
                {
                    // Example: 100 x 50 gives new_width 96 and new_height 96 * 50 / 100 = 48.
                    int new_width=width-width%8;
                    // The product and the division are integer arithmetic, so the height is
                    // truncated before Math.round sees it: 96 * 51 / 100 = 48, not 49.
                    int new_height = (Math.round(new_width*height/width));
                    float scaleWidth = ((float) new_width) / width;
                    float scaleHeight = ((float) new_height) / height;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);
                    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width,height, matrix, false);
                    // After recycle the caller's bitmap can no longer be drawn or read; only the
                    // returned bitmap holds pixels.
                    bm.recycle();
                    bm=resizedBitmap;
                }
            }
            else if(width>16)
            {
                // Example: 768 x 200 scales to 384 x 100; the height is truncated as above, so 768
                // x 201 also gives 100.
                int new_height = (Math.round(neww*height/width));
                float scaleWidth = ((float) neww) / width;
                float scaleHeight = ((float) new_height) / height;
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width,height, matrix, false);
                bm.recycle();
                bm=resizedBitmap;
            }
        }
        return bm;
    }




    /**
     * Context.deleteFile returns false when no such file exists, so false does not tell a null
     * context apart from an absent file.
     */
    public boolean deleteFile() {
        // No constructor takes a context: printImage keeps the one it is given. Without one there
        // is no file of this app's to delete.
        return m_Context != null && m_Context.deleteFile("my_monochrome_image.bmp");
    }

    /**
     * Concatenates the arrays in order into one new array: a first pass adds up the lengths, a
     * second copies each byte while k runs on across array boundaries, e.g. {1B, 40} and {0A} give
     * 1B 40 0A. An empty outer array gives an empty result; a null inner array throws.
     */
    public static byte[] byteArraysToBytes(byte[][] data) {
        int length = 0;
        for (int i = 0; i < data.length; i++)
            length += data[i].length;
        byte[] send = new byte[length];
        for (int i = 0, k = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++, k++) {
                send[k] = data[i][j];
            }
        }
        return send;
    }

    /**
     * Renders str with Converter.textAsBitmap in a monospace typeface, passing bold 1 and
     * paperType through, fits it to 384 pixels with getResizedBitmap, dithers it and sends the
     * raster in one write. The converter's bitmap may be recycled by the resize.
     */
    public void printTextAsImage(String str,int paperType) throws IOException {
        Converter converter = new Converter();
        Bitmap mBitmap = converter.textAsBitmap(str, 25, 10, Color.BLACK, Typeface.MONOSPACE,1,paperType);

        PrintRasterImage img = new PrintRasterImage(getResizedBitmap(mBitmap));
        img.PrepareImage(PrintRasterImage.dither.floyd_steinberg, 128);
        byte[] data = img.getPrintImageData();

        // Send to printer
        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(data, m_usbdev);
            }
        }
       else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(data);
            }
        }
        else {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(data)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }
    }

    /**
     * Stores context for deleteFile, then resizes a copy of mBitmap, dithers it with
     * Floyd-Steinberg and sends the raster in one write.
     */
    public void printImage(Bitmap mBitmap, Context context,byte rotate) throws IOException {
        m_Context = context;

        // getResizedBitmap recycles what it resizes, so it gets a copy and the caller keeps its bitmap.
        PrintRasterImage img = new PrintRasterImage(getResizedBitmap(mBitmap.copy(mBitmap.getConfig(), false)));
        img.PrepareImage(PrintRasterImage.dither.floyd_steinberg, 128);
        byte[] data = img.getPrintImageData();


        if (m_connectiontype == CONN_TYPE_USB) {
            {
                if (m_usbCtrl != null && m_usbdev != null) {
                    m_usbCtrl.sendByte(data, m_usbdev);
                }
                return;
            }
        }
       else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(data);
            }
            return;
        }

        else {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(data)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }
    }



    /**
     * Builds and sends one TSPL label job in four writes: the page header from getHeader, the
     * bitmap command header placed at startX and startY, the raw bitmap bytes, and a print command
     * for the requested copies. The image is first drawn into a grayscale copy, so imageToPrint is
     * left unchanged. dpi 0 selects 203 dots per inch and any other value 300. On Bluetooth the
     * write results are ignored, and a USB or TCP link that is not ready makes it return without
     * sending.
     */
    public void printLabel(Bitmap imageToPrint, int pageWidth, int pageHeight, int gapHeight, int speed, String unit,  int copies,int dpi) throws IOException {


        int w = imageToPrint.getWidth();
        int h = imageToPrint.getHeight();
        Bitmap gray = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(gray);
        Paint p = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        p.setColorFilter(f);
        c.drawBitmap(imageToPrint, 0, 0, p);
        PrintLabelImage img = new PrintLabelImage(gray,pageWidth,pageHeight,unit,dpi);
        img.prepareImage(PrintLabelImage.Dither.FLOYD_STEINBERG, 128);
        // Calculate horizontal center
        int dotsPerInch = dpi == 0 ? 203 : 300;
        // scale is dots per inch divided by ThermalDitherUtils.MM_PER_INCH; pageWidth and speed
        // are both converted to dots with it, and speed is used only to set the vertical start
        // startY.
        float scale = dotsPerInch / ThermalDitherUtils.MM_PER_INCH;
        int pageWidthInPixels = Math.round(pageWidth * scale);
        // Centres the image: for a page 800 dots wide and an image 600 dots wide, startX is (800 -
        // 600) / 2 = 100.
        int startX = (pageWidthInPixels - img.bm_width) / 2;
        if (startX < 0) startX = 0; // Don't go negative if image is too wide

        // Calculate vertical position
        int startY = Math.round(speed * scale);

        // Get the complete TSPL command strings (without sending)
        byte[] header = img.getHeader(pageWidth, pageHeight).getBytes();
        byte[] bitmapHeader = img.generateTSPL_BITMAP_cmd_header(startX, startY).getBytes();
        byte[] bitmapData = img.Get_BITMAP_cmd_data();

        // The footer starts with CR LF so the print command follows the raw bitmap bytes on a line
        // of its own.
        byte[] footer = ("\r\n" + img.Generate_TSPL_PRINT_cmd(1, copies)).getBytes();
        if (m_connectiontype == CONN_TYPE_USB) {

            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(header, m_usbdev);
                m_usbCtrl.sendByte(bitmapHeader, m_usbdev);
                m_usbCtrl.sendByte(bitmapData, m_usbdev);
                m_usbCtrl.sendByte(footer, m_usbdev);
            }
            return;
        }

        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(header);
                mBPTcpClient.send(bitmapHeader);
                mBPTcpClient.send(bitmapData);
                mBPTcpClient.send(footer);
            }
            return;
        }


        else {
            if (BpScrybeDevice == null) return;


            BpScrybeDevice.writeToBluetooth(header);
            BpScrybeDevice.writeToBluetooth(bitmapHeader);
            BpScrybeDevice.writeToBluetooth(bitmapData);
            BpScrybeDevice.writeToBluetooth(footer);
        }
    }

    /**
     * Crops rows off the bottom while always keeping at least one: a 100-row bitmap keeps 70 rows
     * for reduceBy 30, and 1 row for reduceBy 150.
     */
    private Bitmap reduceHeightFromBottom(Bitmap original, int reduceBy) {
        int width = original.getWidth();
        int height = original.getHeight();

        // Ensure we don't create an invalid height
        int newHeight = height - (reduceBy >= height ? height - 1 : reduceBy);

        // Create a new bitmap with reduced height
        return Bitmap.createBitmap(original, 0, 0, width, newHeight);
    }


    /**
     * Unlike printTextAsImage(String, int), this overload does not call getResizedBitmap, so the
     * raster keeps the converter's width. An IOException from printBytes is caught and only
     * "IOException " is printed to standard output.
     */
    public void printTextAsImage(String str,float FontSize,int bold,int paperType) throws IOException {
        Converter converter = new Converter();
        Bitmap mBitmap = converter.textAsBitmap(str, FontSize, 0, Color.BLACK, Typeface.MONOSPACE,bold,paperType);
        PrintRasterImage img = new PrintRasterImage(mBitmap);
        img.PrepareImage( PrintRasterImage.dither.floyd_steinberg,128);

        byte[] data = img.getPrintImageData();
        try {
            printBytes(data);
        } catch (IOException e) {
            System.out.print("IOException ");
        }
    }



    /**
     * Sends 1B 70 00 onTime offTime in one write, with the third byte fixed at 0. Values above 127
     * must be passed as negative bytes, e.g. (byte) 250.
     */
    public void CashDrawer(byte onTime, byte offTime) throws IOException{

        byte cmdDrawer[] = { 0x1B, 0x70, 0x00, 0x00, 0x00 };
        cmdDrawer[3] = onTime;
        cmdDrawer[4] = offTime;

        if (m_connectiontype == CONN_TYPE_USB)
        {
            if(m_usbCtrl != null && m_usbdev != null) m_usbCtrl.sendByte(cmdDrawer, m_usbdev);
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(cmdDrawer);
            }
        }
        else
        {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(cmdDrawer)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
            }
        }
    }

    /**
     * Central send used by sendByte, printTextAsImage(String, float, int, int),
     * Print_TableFormatting and print_column_formated_text; it follows the common branch and
     * reports nothing back.
     */
    public void printBytes(byte[] data) throws IOException {


        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) m_usbCtrl.sendByte(data, m_usbdev);
            return;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(data);
            }
            return ;
        }
        else {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if (!BpScrybeDevice.writeToBluetooth(data)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }
    }

    /**
     * Sends 1B 24 n1 n2 in one write, with n1 and n2 placed in argument order.
     */
    public void EscAbsolutePOS(byte n1, byte n2) throws IOException

    {byte cmdPos[] = { 0x1B, 0x24, 0x00, 0x00 };

        cmdPos[2] = n1;
        cmdPos[3] = n2;

        if (m_connectiontype == CONN_TYPE_USB)
        {
            if(m_usbCtrl != null && m_usbdev != null) m_usbCtrl.sendByte(cmdPos, m_usbdev);
            return;
        }
       else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(cmdPos);
            }
        }


        else
        {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(cmdPos)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }




    }


    /**
     * Scales the bitmap with ThermalDitherUtils.resizeToMM, passing 48 for paper type 1 or 72 for
     * paper type 2 with 203 as the dpi, converts it to grayscale, dithers it with
     * Jarvis-Judice-Ninke and packs it with bitmapToRasterGSv0 before one write. For any other
     * paperType bmpToUse stays null and is passed on as it is. Every exception on the way is
     * printed and swallowed, so the caller sees no failure.
     */
    public void printImageBytes(Bitmap bitmap, int paperType) {
        try {

            Bitmap bmpToUse = null;

            // Select resize based on paper type
            if (paperType == 1) {  // 58mm
                bmpToUse = ThermalDitherUtils.resizeToMM(bitmap, 48, 203);

            } else if (paperType == 2) {  // 80mm
                bmpToUse = ThermalDitherUtils.resizeToMM(bitmap, 72, 203);
            }

            // Convert to grayscale
            Bitmap grayBMP = ThermalDitherUtils.toGrayscale(bmpToUse);

            // Dither
            Bitmap ditBMP = ThermalDitherUtils.Dither_Jarvis_Judice_Ninke(grayBMP, 165);

            // Convert to RASTER BYTES
            byte[] raster = ThermalDitherUtils.bitmapToRasterGSv0(ditBMP);

            // Send to printer
            if (m_connectiontype == CONN_TYPE_USB) {
                if (m_usbCtrl != null && m_usbdev != null) {
                    m_usbCtrl.sendByte(raster, m_usbdev);
                }
                return;
            }
            else if (m_connectiontype == CONN_TYPE_TCP) {
                if(mBPTcpClient != null && mBPTcpClient.isConnected()) {
                    mBPTcpClient.send(raster);
                }
                return;
            }


            else {
                if (BpScrybeDevice == null) {
                    Log.e("PRINT", "BluetoothConnectivity is NULL");
                    return;
                }
                if(!BpScrybeDevice.writeToBluetooth(raster)) {
                    Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                    return;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the RFID read command through print, which puts a LINE_FEED in front and encodes with
     * the default charset; print's boolean result is dropped, so a failed write shows only in the
     * log. No reply is read here.
     */
    public void readRFID() throws IOException {
        String command = new String(new char[]{ 0x1B, '~', 'B', 'P', '|', 'R', 'F', 'I', 'D', '|', 'R', 'E', 'A', 'D', '|', 'E', 'N', 'D', '_', 'P', 'R', '^' });
        print(command);
    }


    /**
     * Same path as readRFID, carrying the exit command instead.
     */
    public void exitRFID() throws IOException {
        String command = new String(new char[]{ 0x1B, '~', 'B', 'P', '|', 'R', 'F', 'I', 'D', '|', 'E', 'X', 'I', 'T', '|', 'E', 'N', 'D', '_', 'P', 'R', '^' });
        print(command);
    }

    /**
     * Sends a new array copied from FullCut by byteArraysToBytes.
     */
    public void PaperCut() throws IOException {
        byte fc[] =
                byteArraysToBytes(new byte[][] {FullCut});
        if (m_connectiontype == CONN_TYPE_USB)
        {
            if(m_usbCtrl != null && m_usbdev != null) m_usbCtrl.sendByte(fc, m_usbdev);
            return;
        }
       else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(fc);
            }
            return;
        }

        else
        {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return;
            }
            if(!BpScrybeDevice.writeToBluetooth(fc)) {
                Log.e("PRINT", "Bluetooth printer OFF or disconnected");
                return;
            }
        }



    }


    /**
     * Sends the paper status command, waits 300 ms and maps the reply: "PaperOK" if it contains
     * "&&&", "NoPaper" if it contains "NOPAPER", otherwise "Unknown". "&&&" is tested first, so a
     * reply holding both reads as PaperOK. An unready link, an error or an empty reply also gives
     * "Unknown". Every sleep runs inside a try that catches Exception, so an interrupt is logged
     * and ends as "Unknown" instead of leaving through the throws clause.
     */
    public String get_paper_status() throws InterruptedException {
        // \033 is the octal escape for the ESC character 0x1B, the same lead byte the char-array
        // commands start with.
        String cmd = "\033~BP|GET|END_PR^";


        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {

                try {
                    // USB waits 100 ms before writing as well as 300 ms after; the TCP and
                    // Bluetooth paths wait only after the write.
                    Thread.sleep(100);

                    m_usbCtrl.sendByte(cmd.getBytes(), m_usbdev);

                    // wait for USB response
                    Thread.sleep(300);

                    // 1000 is passed to readFromUsb as given; a null or empty result is logged and
                    // reported as "Unknown".
                    byte[] read_byteArr = m_usbCtrl.readFromUsb(m_usbdev, 1000);

                    if (read_byteArr == null || read_byteArr.length == 0) {
                        Log.e("PAPER_STATUS", "No USB response");
                        return "Unknown";
                    }

                    String readString = new String(read_byteArr);
                    Log.d("PAPER_STATUS", "USB Response = " + readString);

                    if (readString.contains("&&&")) return "PaperOK";
                    if (readString.contains("NOPAPER")) return "NoPaper";

                    return "Unknown";

                } catch (Exception e) {
                    Log.e("PAPER_STATUS", "USB Error", e);
                }
            } else {
                Log.e("PAPER_STATUS", "USB printer not connected");
            }

        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {

                try {
                    mBPTcpClient.send(cmd.getBytes());

                    //  wait for response
                    Thread.sleep(300);

                    byte[] read_byteArr = mBPTcpClient.readFromTcp(1000);
                    if (read_byteArr == null || read_byteArr.length == 0) {
                        Log.e("PAPER_STATUS", "No TCP response");
                        return "Unknown";
                    }

                    String readString = new String(read_byteArr);
                    Log.d("PAPER_STATUS", "TCP Response = " + readString);

                    if (readString.contains("&&&")) return "PaperOK";
                    if (readString.contains("NOPAPER")) return "NoPaper";

                    return "Unknown";

                } catch (Exception e) {
                    Log.e("PAPER_STATUS", "TCP Error", e);
                }
            } else {
                Log.e("PAPER_STATUS", "TCP printer not connected");
            }
        }

        else {

            if (BpScrybeDevice == null)
            {
                Log.e("PAPER_STATUS", "Bluetooth device is NULL");
                return "Unknown";
            }

            // Pending replies are read and dropped first, pausing 50 ms between reads until
            // readFromBluetooth returns null, so the read after the write sees the answer to this
            // command rather than an older one.
            try {

                // clear old incoming buffer
                while (BpScrybeDevice.readFromBluetooth() != null) {
                    Thread.sleep(50);
                }

                // send paper status command
                if (!BpScrybeDevice.writeToBluetooth(cmd.getBytes())) {
                    Log.e("PAPER_STATUS", "Bluetooth write failed");
                    return "Unknown";
                }

                // wait for response
                Thread.sleep(300);

                // Only one read is made after the 300 ms wait; a reply that arrives later is left
                // for the next query's drain loop.
                String responseBT = BpScrybeDevice.readFromBluetooth();

                if (responseBT == null || responseBT.isEmpty()) {
                    Log.e("PAPER_STATUS", "No Bluetooth response");
                    return "Unknown";
                }

                Log.d("PAPER_STATUS", "BT Response = " + responseBT);

                if (responseBT.contains("&&&")) return "PaperOK";
                if (responseBT.contains("NOPAPER")) return "NoPaper";

                return "Unknown";

            } catch (Exception e) {
                Log.e("PAPER_STATUS", "Bluetooth Error", e);
            }
        }

        return "Unknown";
    }


    /**
     * Sends the battery command over the current link, waits 300 ms and reads once, then keeps the
     * text from the first '~' through the next '^' and strips both. A value containing '%' is
     * taken as a voltage and turned into a percentage; anything else comes back as extracted,
     * which is empty when the reply has no '~'. An unready link, an error or an empty reply gives
     * "Unknown".
     */
    public String Battery_Status() throws InterruptedException, IOException {
        String cmd = "\033~BP|BATTERY|END_PR^";
        byte[] responseBytes = null;

        // USB MODE
        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl == null || m_usbdev == null) {
                Log.e("BATTERY_STATUS", "USB printer not connected");
                return "Unknown";
            }

            try {
                m_usbCtrl.sendByte(cmd.getBytes(), m_usbdev);
                Thread.sleep(300);

                responseBytes = m_usbCtrl.readFromUsb(m_usbdev, 1000);
            } catch (Exception e) {
                Log.e("BATTERY_STATUS", "USB Error", e);
                return "Unknown";
            }
        }

        // TCP MODE
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient == null || !mBPTcpClient.isConnected()) {
                Log.e("BATTERY_STATUS", "TCP printer not connected");
                return "Unknown";
            }

            try {
                mBPTcpClient.send(cmd.getBytes());

                Thread.sleep(300);

                responseBytes = mBPTcpClient.readFromTcp(1000);
            } catch (Exception e) {
                Log.e("BATTERY_STATUS", "TCP Error", e);
                return "Unknown";
            }
        }

        // BLUETOOTH MODE
        else {
            if (BpScrybeDevice == null) {
                Log.e("BATTERY_STATUS", "Bluetooth printer not connected");
                return "Unknown";
            }

            try {
                // Drains stale replies as get_paper_status does, so the read below gets this
                // command's answer.
                while (BpScrybeDevice.readFromBluetooth() != null) {
                    Thread.sleep(50);
                }

                if (!BpScrybeDevice.writeToBluetooth(cmd.getBytes())) {
                    return "Unknown";
                }

                Thread.sleep(300);

                String btResp = BpScrybeDevice.readFromBluetooth();
                if (btResp != null) {
                    responseBytes = btResp.getBytes();
                }
            } catch (Exception e) {
                Log.e("BATTERY_STATUS", "Bluetooth Error", e);
                return "Unknown";
            }
        }

        // --------------------------------- PARSE RESPONSE -------------------------------------

        if (responseBytes == null || responseBytes.length == 0) {
            return "Unknown";
        }

        String result = "";
        boolean startFound = false;

        // Example: the reply "ab~3.75%^cd" collects "~3.75%^"; bytes before the '~' and after the
        // first '^' that follows it are dropped.
        for (int i = 0; i < responseBytes.length; i++) {

            if (responseBytes[i] == '~') {   // start marker
                startFound = true;
            }

            if (startFound) {
                // Each byte is cast straight to a char, so only ASCII replies come through as the
                // same characters.
                result += (char) responseBytes[i];
            }

            if (responseBytes[i] == '^' && startFound) {
                break; // end marker found
            }
        }

        // strip the markers
        if (result != null) {
            result = result.replace("~", "");
            result = result.replace("^", "");
        }

        // convert the reported voltage to a percentage
        if (result.indexOf('%') >= 0) {
            result = result.replace("%", "");
            // Float.parseFloat throws NumberFormatException for non-numeric text; it is not
            // caught, so it leaves this method.
            float voltage = Float.parseFloat(result);
            // The mapping is linear with 3.5 as 0 and 4.0 as 100, e.g. "3.75%" becomes 3.75 and
            // then 100 - (0.25 / 0.5) * 100 = 50. The result is not clamped, so 4.25 gives 150 and
            // 3.0 gives -100.
            return String.valueOf((int) (float) (100.0 - (4.0 - voltage) / 0.5 * 100.0));
        }

        return result;
    }


    /**
     * Same send, wait, read and '~' to '^' extraction as Battery_Status, returning the extracted
     * text without conversion; unlike that method, an unready link returns "Unknown" without a log
     * entry.
     */
    public String get_paper_used_status() throws InterruptedException, IOException {
        String cmd = "\033~BP|PAPER_USED|END_PR^";
        byte[] responseBytes = null;
        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl == null || m_usbdev == null) {
                return "Unknown";
            }

            try {
                m_usbCtrl.sendByte(cmd.getBytes(), m_usbdev);

                Thread.sleep(300);

                responseBytes = m_usbCtrl.readFromUsb(m_usbdev, 1000);

            } catch (Exception e) {
                Log.e("PAPER_USED", "USB Error", e);
                return "Unknown";
            }

        }

        // =========================
        // TCP MODE
        // =========================
        else if (m_connectiontype == CONN_TYPE_TCP) {

            if (mBPTcpClient == null || !mBPTcpClient.isConnected()) {
                return "Unknown";
            }

            try {
                mBPTcpClient.send(cmd.getBytes());

                Thread.sleep(300);

                responseBytes = mBPTcpClient.readFromTcp(1000);

            } catch (Exception e) {
                Log.e("PAPER_USED", "TCP Error", e);
                return "Unknown";
            }
        }

        // =========================
        // BLUETOOTH MODE
        // =========================
        else {

            if (BpScrybeDevice == null) {
                return "Unknown";
            }

            // Stale replies are drained first, as in get_paper_status, so the single read below
            // sees this command's answer.
            try {
                // Clear old buffer
                while (BpScrybeDevice.readFromBluetooth() != null) {
                    Thread.sleep(50);
                }

                // Send command
                if (!BpScrybeDevice.writeToBluetooth(cmd.getBytes())) {
                    return "Unknown";
                }

                Thread.sleep(300);

                String btResp = BpScrybeDevice.readFromBluetooth();

                if (btResp != null) {
                    responseBytes = btResp.getBytes();
                }

            } catch (Exception e) {
                Log.e("PAPER_USED", "Bluetooth Error", e);
                return "Unknown";
            }
        }

        // =========================
        // PARSE RESPONSE (~ ... ^)
        // =========================
        if (responseBytes == null || responseBytes.length == 0) {
            return "Unknown";
        }

        String result = "";
        boolean startFound = false;

        for (int i = 0; i < responseBytes.length; i++) {

            if (responseBytes[i] == '~') {   // start marker
                startFound = true;
            }

            if (startFound) {
                result += (char) responseBytes[i];
            }

            if (responseBytes[i] == '^' && startFound) {
                break; // end marker found
            }
        }

        // Clean extracted string
        if (result != null) {
            result = result.replace("~", "");
            result = result.replace("^", "");
        }

        return result;
    }


    /**
     * Sends the paper-used reset command and reads the reply by the same send, wait and read steps
     * as get_paper_used_status, then scans it with the same '~' to '^' loop.
     */
    public String reset_paper_used_status() throws InterruptedException, IOException {
        String cmd = "\033~BP|RESET_PAPER_USED|END_PR^";
        byte[] responseBytes = null;
        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl == null || m_usbdev == null) {
                return "Unknown";
            }

            try {
                m_usbCtrl.sendByte(cmd.getBytes(), m_usbdev);

                Thread.sleep(300);

                responseBytes = m_usbCtrl.readFromUsb(m_usbdev, 1000);

            } catch (Exception e) {
                Log.e("RESET_PAPER", "USB Error", e);
                return "Unknown";
            }

        }

    // =========================
    // TCP MODE
    // =========================
        else if (m_connectiontype == CONN_TYPE_TCP) {

        if (mBPTcpClient == null || !mBPTcpClient.isConnected()) {
            return "Unknown";
        }

        try {
            mBPTcpClient.send(cmd.getBytes());

            Thread.sleep(300);

            responseBytes = mBPTcpClient.readFromTcp(1000);

        } catch (Exception e) {
            Log.e("RESET_PAPER", "TCP Error", e);
            return "Unknown";
        }
    }

        // =========================
        // BLUETOOTH MODE
        // =========================
        else {

        if (BpScrybeDevice == null) {
            return "Unknown";
        }

        try {
            // Clear old buffer
            while (BpScrybeDevice.readFromBluetooth() != null) {
                Thread.sleep(50);
            }

            // Send command
            if (!BpScrybeDevice.writeToBluetooth(cmd.getBytes())) {
                return "Unknown";
            }

            Thread.sleep(300);

            String btResp = BpScrybeDevice.readFromBluetooth();

            if (btResp != null) {
                responseBytes = btResp.getBytes();
            }

        } catch (Exception e) {
            Log.e("RESET_PAPER", "Bluetooth Error", e);
            return "Unknown";
        }
    }

        // =========================
        // PARSE RESPONSE (~ ... ^)
        // =========================
        if (responseBytes == null || responseBytes.length == 0) {
            return "Unknown";
        }

    String result = "";
    boolean startFound = false;

        for (int i = 0; i < responseBytes.length; i++) {

        if (responseBytes[i] == '~') {   // start marker
            startFound = true;
        }

        if (startFound) {
            result += (char) responseBytes[i];
        }

        if (responseBytes[i] == '^' && startFound) {
            break; // end marker found
        }
    }

        // Clean extracted string
        if (result != null) {
            result = result.replace("^", "");
        }

        return result;
}


    /**
     * Crops borders whose pixels all equal paperColor: it copies the pixels into an [x][y] array,
     * scans rows from the top and bottom and columns from the left and right for the first pixel
     * of another colour, and cuts the bitmap to what lies between. If every pixel equals
     * paperColor the margins stay 0 and a bitmap of the full size comes back. The test is exact
     * ARGB equality, so a near-white pixel counts as content. Each margin found and the time taken
     * are logged.
     */
    private static Bitmap removeMargins2(Bitmap bitmap, int paperColor) {
        long start = System.currentTimeMillis();

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

        // pixels2D holds as many ints again as pixels, so the method keeps two full copies of the
        // image in memory.
        int[][] pixels2D = new int[bitmap.getWidth()][bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
                bitmap.getWidth(), bitmap.getHeight());

        // create 2d array indexed by [x][y]
        int i = 0;
        int j = 0;
        // getPixels fills pixels row by row, so k = j * width + i; with width 4, k = 5 maps to x
        // 1, y 1.
        for (int k = 0; k < pixels.length; k++) {


            pixels2D[i][j] = pixels[k];
            i++;
            if (i >= bitmap.getWidth()) {
                j++;
                if (j >= bitmap.getHeight())
                    break;
                i = 0;
            }
        }

        int margineTop = 0;
        int margineBottom = 0;
        int margineLeft = 0;
        int margineRight = 0;

        boolean boolTop = false;
        boolean boolBottom = false;
        boolean boolLeft = false;
        boolean boolRight = false;

        //margineTop


        for (int y = 0; y < pixels2D[0].length; y++) {
            if (boolTop)
                break;
            for (int x = 0; x < pixels2D.length; x++) {
                if (boolTop)
                    break;
                if (pixels2D[x][y] != paperColor) {
                    margineTop = y;
                    boolTop = true;
                    Log.e("MTop 2", "Pixel found @" + y);
                    break;
                }
            }
        }
        //margineBottom
        for (int y = pixels2D[0].length - 1; y >= 0; y--) {
            if (boolBottom)
                break;
            for (int x = 0; x < pixels2D.length; x++) {
                if (boolBottom)
                    break;

                if (pixels2D[x][y] != paperColor) {
                    Log.e("", "Pixel found @" + y);
                    boolBottom = true;
                    margineBottom = bitmap.getHeight() - y;
                    break;
                }
            }
        }

        //margineLeft
        for (int x = 0; x < pixels2D.length; x++) {
            if (boolLeft)
                break;
            for (int y = 0; y < pixels2D[0].length; y++) {
                if (boolLeft)
                    break;
                if (pixels2D[x][y] != paperColor) {
                    margineLeft = x;
                    boolLeft = true;
                    Log.e("MLeft 2", "Pixel found @" + x);
                    break;
                }
            }
        }


        //margineRight
        for (int x = pixels2D.length - 1; x >= 0; x--) {
            if (boolRight)
                break;
            for (int y = 0; y < pixels2D[0].length; y++) {
                if (boolRight)
                    break;
                if (pixels2D[x][y] != paperColor) {
                    margineRight = bitmap.getWidth() - x;
                    boolRight = true;
                    Log.e("MRight 2", "Pixel found @" + x);
                    break;
                }
            }
        }
        Bitmap bm = Bitmap.createBitmap(bitmap,
                margineLeft,
                margineTop,
                bitmap.getWidth() - margineRight - margineLeft,
                bitmap.getHeight() - margineBottom - margineTop);

        long end = System.currentTimeMillis();
        Log.e("Margin   2", "Time needed " + (end - start) + "" + bitmap.getWidth() + ""
                + bitmap.getHeight() + "\n" + "array x:" + pixels2D.length + ""
                + pixels2D[0].length);
        return bm;
    }

    /**
     * Alignment choices used by TableFormatting_old and applyAlignment.
     */
    private enum Align {
        LEFT, CENTER, RIGHT
    }

    /**
     * Lays str out with processString for paper_type, prints it to standard output, then renders
     * it as an image with printTextAsImage at font size 28, bold 1 and paper type 1, whatever
     * paper_type was.
     */
    public void print_Formatted_Image(String str,int paper_type) throws IOException {


        String output = processString(str,paper_type);
        System.out.println(output);

        printTextAsImage(output,28,1,1);
    }

    /**
     * Static, so every instance shares these widths, and every constructor resets them to 16 and
     * 15.
     */
    static int twocol_leftcol_wd,twocol_right_col_wd;

    /**
     * No checks are made: the widths go straight into the "[n]" prefixes that print_twocol hands
     * to TableFormatting, which cuts cells to them.
     */
    public void set_twocoloumn_col_width(int left_col_wd,int right_col_wd)
    {
        twocol_leftcol_wd = left_col_wd;
        twocol_right_col_wd = right_col_wd;

    }


    /**
     * Joins the cells as "[16]" + str1 + "<split>" + "[15]" + str2, using the current widths, and
     * formats two columns with TableFormatting at paper type 0. Example: "Tea" and "10.00" give
     * "Tea" padded to 16, a space, "10.00" padded to 15 and a newline. A "<split>" inside str1 or
     * str2 adds cells, which wrap into more rows. Returns true once the text was handed to USB or
     * TCP, and writeToBluetooth's result on Bluetooth.
     */
    public boolean print_twocol(String str1, String str2) throws IOException {

        String token1 = "[" + twocol_leftcol_wd + "]";
        String token2 = "[" + twocol_right_col_wd +  "]" ;
        String token3 = "<split>";
        String token_final = token1+str1+token3+token2+str2;
        String output = TableFormatting(token_final, 2, 0);

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(output.getBytes(), m_usbdev);
                return true;
            }
            return false;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(output.getBytes());
                return true;
            }
            return false;
        }
        else {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return false;
            }
            return BpScrybeDevice.writeToBluetooth(output.getBytes());
        }
    }

    /**
     * Same as print_twocol(String, String), but the density variant of TableFormatting puts the
     * darkness command after each row's newline; density is not range-checked on this path.
     */
    public boolean print_twocol(String str1, String str2, int density) throws IOException {

        String token1 = "[" + twocol_leftcol_wd + "]";
        String token2 = "[" + twocol_right_col_wd +  "]" ;
        String token3 = "<split>";
        String token_final = token1+str1+token3+token2+str2;
        String output = TableFormatting(token_final, 2, 0, density);

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(output.getBytes(), m_usbdev);
                return true;
            }
            return false;
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(output.getBytes());
                return true;
            }
            return false;
        }
        else {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return false;
            }
            return BpScrybeDevice.writeToBluetooth(output.getBytes());
        }
    }


    /**
     * Static like the two-column widths; every constructor sets them back to 24, 20 and 2.
     */
    static int threecol_col1_wd,threecol_col2_wd,threecol_col3_wd;
	
	 public void set_threecolumn_col_width(int col1_wd,int col2_wd,int col3_wd)
    {
        threecol_col1_wd = col1_wd;
        threecol_col2_wd = col2_wd;
        threecol_col3_wd = col3_wd;
    }
	
    /**
     * Trims each cell, joins the cells with width prefixes and "<split>", and formats three
     * columns at paper type 0, where the explicit widths replace the paper width. A null cell
     * throws at trim. The return value follows the same rules as print_twocol.
     */
    public  boolean print_threecol(String str1, String str2,String str3) throws IOException
    {
        str1 = str1.trim( );
        str2 = str2.trim( );
        str3 = str3.trim( );

        String token1 = "[" + threecol_col1_wd + "]";
        String token2 = "[" + threecol_col2_wd  + "]" ;
        String token3 = "[" + threecol_col3_wd  + "]" ;
        String token4 = "<split>";
        String token_final = token1+str1+token4+token2+str2+token4+token3+str3;

        String output = TableFormatting(token_final, 3, 0);


        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(output.getBytes(), m_usbdev);
                return true;
            }
            return false;
        }
       else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(output.getBytes());
                return true;
            }
            return false;
        }
        else {
            if (BpScrybeDevice == null) {
                Log.e("PRINT", "BluetoothConnectivity is NULL");
                return false;
            }
            return BpScrybeDevice.writeToBluetooth(output.getBytes());
        }



    }


    /**
     * Formats str with TableFormatting, prints it to standard output, writes it over the current
     * link and returns the text whether or not anything was sent. On Bluetooth it goes through
     * printBytes, whose IOException is caught and reported only as "IOException " on standard
     * output.
     */
    public String Print_TableFormatting(String str, int colmns, int paper_type) throws IOException {
        String output = TableFormatting(str,colmns,paper_type);
        System.out.println(output);

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(output.getBytes(), m_usbdev);
            }
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(output.getBytes());
            }
        }

        else {
            try {
                printBytes(output.getBytes());
            } catch (IOException io) {
                System.out.print("IOException ");
            }
        }

        return output;
    }

	
    /**
     * Builds a fixed-width text table from cells separated by "<split>"; cell k belongs to column
     * k mod CoLCount, so more cells than columns continue the table. A cell starting with "[n]"
     * sets its column's width to n, and the width left from 32 (paperType 0) or 48 (any other
     * paperType) is shared equally by columns with no width. Long cells are cut into width-sized
     * pieces that fill that column's successive rows, and each row is the padded cells joined by
     * single spaces plus a newline.
     */
    private static String TableFormatting(String str1, int CoLCount, int paperType) {

        int maxWidth = (paperType == 0 ? 32 : 48);

        int[] colsizes = new int[CoLCount];

        //Example string :
        //[16]Red China Beetle<split>[15]10.00<split>[5]20.50<split>30.00<split>[10]40.00
        String[] buffer;
        buffer = str1.split("<split>");

        List<List<String>> allColSplitString = new ArrayList<List<String>>();
        // column number
        for (int i = 0; i < CoLCount; i++)
        {
            allColSplitString.add(new ArrayList<String>());
        }
        // Each width prefix counts this down once, even when it repeats a column that already has
        // a width.
        int cols_needing_autoresize = CoLCount;// no_of_cols_NOT_having_custom_width
        int remaining_width = maxWidth; // reqd to calculate remaining width during division.
        int index = 0;


        // this will calculate the total width and cols which have NOT specified any width.
        // Also, maps cols to its width where custom width is specified..
        for (int i = 0; i < buffer.length; i++) {
            String cellText = buffer[i];
            // String.matches needs the whole cell to match and '.' does not match a line break, so
            // a cell with a newline after its prefix keeps the prefix as text. A digit run too
            // long for an int makes parseInt throw.
            if (cellText.matches("^\\[\\d+\\].*")) {
                int closeindex = cellText.indexOf("]");
                colsizes[index] = Integer.parseInt(cellText.substring(1, closeindex));
                remaining_width -= colsizes[index];
                cols_needing_autoresize--;

                buffer[i] = cellText.substring(closeindex + 1);
            }
            index++;
            index %= CoLCount;

        }

        // divide remaining space to cols that require autoresize
        if (cols_needing_autoresize > 0) {
            // Example: "[20]Tea<split>10.00<split>2" with CoLCount 3 and paperType 1 leaves 48 -
            // 20 = 28 for two columns, 14 each. The row is then 20 + 1 + 14 + 1 + 14 = 50
            // characters, since the joining spaces come on top of the widths.
            int resize_width = remaining_width / cols_needing_autoresize;

            for (int i = 0; i < CoLCount; i++) {
                if (colsizes[i] == 0)
                    colsizes[i] = resize_width;
            }
        }

        index = 0;

        // this will store the strings in a table matrix post text breaking
        for (String cols : buffer) {
            int ColumnWidth = colsizes[index];
            // Example: "Red China Beetle" in a width-10 column gives "Red China " and "Beetle" on
            // two rows; an empty cell adds no row to its column.
            while (cols.length() > ColumnWidth) {
                allColSplitString.get(index).add(cols.substring(0, ColumnWidth));

                cols = cols.substring(ColumnWidth);
            }

            if (cols.length() > 0)
            {
                allColSplitString.get(index).add(cols);
            }

            index++;
            index %= CoLCount;
        }

        // get max number of rows
        int maxrows = 0;
        for (List<String> column : allColSplitString) {
            if (column.size() > maxrows)
                maxrows = column.size();
        }

        // do the table formatting
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < maxrows; i++) {
            for (int j = 0; j < CoLCount; j++) {
                List<String> currentColumn = allColSplitString.get(j);

                int currentWidth = colsizes[j];

                String cellContent;

                if (i < currentColumn.size()) {
                    cellContent =currentColumn.get(i);
                }
                else
                {
                    cellContent = "";
                }

                // Short or absent cells are padded to full width, so the columns line up down the
                // table.
                sb.append(String.format("%-" + currentWidth + "s", cellContent));
                if (j < CoLCount - 1) {
                    sb.append(" "); // *add space between columns*
                }
            }
            sb.append("\n"); // *add new line after each row*
        }

        return sb.toString();

    }

    /**
     * Same layout rules as TableFormatting(String, int, int), plus the vendor darkness command
     * appended after every row's newline. density is not range-checked: 12 gives 60, the character
     * '<', in the digit slot.
     */
    private static String TableFormatting(String str1, int CoLCount, int paperType, int density) {

        int maxWidth = (paperType == 0 ? 32 : 48);

        // command appended after every row
        byte cmdDensity[] = { 0x1B, '~', 'B', 'P', '|', 'S', 'E', 'T', '|', 'D', 'A', 'R', 'K', 'N', 'E', 'S', 'S', '|', '0', '|', 'E', 'N', 'D', '_', 'P', 'R', '^' };
        cmdDensity[18] = (byte) (density + 48);
        // new String decodes the command with the default charset; every byte is ASCII, so
        // getBytes on the finished text yields the same bytes again.
        String densityCmd = new String(cmdDensity);

        String[] buffer;
        buffer = str1.split("<split>");

        List<List<String>> allColSplitString = new ArrayList<List<String>>();
        for (int i = 0; i < CoLCount; i++)
        {
            allColSplitString.add(new ArrayList<String>());
        }
        int[] colsizes = new int[CoLCount];
        int cols_needing_autoresize = CoLCount;
        int remaining_width = maxWidth;
        int index = 0;

        for (int i = 0; i < buffer.length; i++) {
            String cellText = buffer[i];
            if (cellText.matches("^\\[\\d+\\].*")) {
                int closeindex = cellText.indexOf("]");
                colsizes[index] = Integer.parseInt(cellText.substring(1, closeindex));
                remaining_width -= colsizes[index];
                cols_needing_autoresize--;

                buffer[i] = cellText.substring(closeindex + 1);
            }
            index++;
            index %= CoLCount;
        }

        if (cols_needing_autoresize > 0) {
            int resize_width = remaining_width / cols_needing_autoresize;

            for (int i = 0; i < CoLCount; i++) {
                if (colsizes[i] == 0)
                    colsizes[i] = resize_width;
            }
        }

        index = 0;

        for (String cols : buffer) {
            int ColumnWidth = colsizes[index];
            while (cols.length() > ColumnWidth) {
                allColSplitString.get(index).add(cols.substring(0, ColumnWidth));
                cols = cols.substring(ColumnWidth);
            }

            if (cols.length() > 0)
            {
                allColSplitString.get(index).add(cols);
            }

            index++;
            index %= CoLCount;
        }

        int maxrows = 0;
        for (List<String> column : allColSplitString) {
            if (column.size() > maxrows)
                maxrows = column.size();
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < maxrows; i++) {
            for (int j = 0; j < CoLCount; j++) {
                List<String> currentColumn = allColSplitString.get(j);
                String cellContent = i < currentColumn.size() ? currentColumn.get(i) : "";

                sb.append(String.format("%-" + colsizes[j] + "s", cellContent));
                if (j < CoLCount - 1) {
                    sb.append(" ");
                }
            }
            sb.append("\n");
            sb.append(densityCmd);
        }

        return sb.toString();
    }

    /**
     * Older table layout with per-cell alignment: a cell may start with \033a0, \033a1 or \033a2
     * (ESC, 'a', a digit) for left, centre or right, which is stripped and applied by
     * applyAlignment. It uses the same width prefixes and sharing of leftover width, but takes one
     * off the last column's width, and moves to the next column only after storing a non-empty
     * remainder.
     */
    private static String TableFormatting_old(String str1, int CoLCount, int paperType) {

        int maxWidth = (paperType == 0 ? 32 : 48);

        String[] buffer = str1.split("<split>");

        List<List<String>> allColSplitString = new ArrayList<List<String>>();
        List<List<Align>> allTableAlign = new ArrayList<List<Align>>();
        for (int i = 0; i < CoLCount; i++)
        {
            allColSplitString.add(new ArrayList<String>());
            allTableAlign.add(new ArrayList<Align>());
        }
        int[] colsizes = new int[CoLCount];
        int cols_needing_autoresize = CoLCount;
        int used_width = 0;
        int index = 0;

        for (int i = 0; i < buffer.length; i++) {
            String cellText = buffer[i];
            if (cellText.matches("^\\[\\d+\\].*")) {
                int closeindex = cellText.indexOf("]");
                int width = Integer.parseInt(cellText.substring(1, closeindex));
                buffer[i] = cellText.substring(closeindex + 1);
                colsizes[index] = width;
                used_width += width;
                cols_needing_autoresize--;
            }
            index++;
            index %= CoLCount;
        }

        int resize_width = (maxWidth - used_width) / cols_needing_autoresize;
        for (int i = 0; i < CoLCount; i++) {
            if (colsizes[i] == 0)
                colsizes[i] = resize_width;
        }
        int lastCol = CoLCount - 1;
        colsizes[lastCol]--;

        index = 0;

        for (String cols : buffer) {
            Align align = Align.LEFT;
            if (cols.startsWith("\033a0")) {
                align = Align.LEFT;
                cols = cols.substring(3); // Skip the escape characters
            } else if (cols.startsWith("\033a1")) {
                align = Align.CENTER;
                cols = cols.substring(3);
            } else if (cols.startsWith("\033a2")) {
                align = Align.RIGHT;
                cols = cols.substring(3);
            }

            int ColumnWidth = colsizes[index];
            while (cols.length() > ColumnWidth) {
                allColSplitString.get(index).add(cols.substring(0, ColumnWidth));
                allTableAlign.get(index).add(align);
                cols = cols.substring(ColumnWidth);
            }

            if (!cols.isEmpty())
            {
                allColSplitString.get(index).add(cols);
                allTableAlign.get(index).add(align);
                index++;
                index %= CoLCount;
            }
        }

        // maxrows is the longest column's row count, or 0 when no cell produced text.
        int maxrows = allColSplitString.stream().mapToInt(List::size).max().orElse(0);

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < maxrows; i++) {
            for (int j = 0; j < CoLCount; j++) {
                List<String> currentColumn = allColSplitString.get(j);
                List<Align> alignList = allTableAlign.get(j);
                int currentWidth = colsizes[j];

                if (i < currentColumn.size()) {
                    sb.append(applyAlignment(currentColumn.get(i), currentWidth, alignList.get(i)));
                } else {
                    sb.append(applyAlignment("", currentWidth, Align.LEFT));
                }
                if (j < lastCol) {
                    sb.append(" ");
                }
            }
            sb.append("\n");
        }

        return sb.toString();
    }
	
	/**
	 * Returns count copies of str; a count of 0 or less gives an empty string.
	 */
	private static String repeat(String str, int count) {
	    StringBuilder builder = new StringBuilder();
	    for (int i = 0; i < count; i++) {
	        builder.append(str);
	    }
	    return builder.toString();
	}

    /**
     * Pads a cell to width by the chosen alignment; centring puts the odd space on the right, e.g.
     * "ab" in width 5 gives one space, "ab", two spaces. A cell as long as width or longer comes
     * back unchanged, not cut, and null counts as empty.
     */
    private static String applyAlignment(String cell, int width, Align align) {
        if (cell == null) cell = "";

        if (cell.length() >= width) {
            return cell; // too long, no alignment needed
        }

        int paddingLength = width - cell.length();
        int leftPadding = 0;
        int rightPadding = 0;

        switch (align) {
            // *center-align text*
            case CENTER:
                leftPadding = paddingLength / 2;
                rightPadding = paddingLength - leftPadding;
                break;

            // *right-align text*
            case RIGHT:
                leftPadding = paddingLength;
                break;
            // *left-align text*
            case LEFT:
            default:
                rightPadding = paddingLength;
                break;
        }

        return repeat(" ", leftPadding) + cell + repeat(" ", rightPadding);
    }

    /**
     * Lays str out with processString, prints it to standard output, writes it as raw text and
     * returns it whether or not it was sent; the Bluetooth path goes through printBytes and prints
     * only "IOException " on failure.
     */
    public String print_column_formated_text(String str, int paper_type) throws IOException {
        String output = processString(str, paper_type);
        System.out.println(output);

        if (m_connectiontype == CONN_TYPE_USB) {
            if (m_usbCtrl != null && m_usbdev != null) {
                m_usbCtrl.sendByte(output.getBytes(), m_usbdev);
            }
        }
        else if (m_connectiontype == CONN_TYPE_TCP) {
            if (mBPTcpClient != null && mBPTcpClient.isConnected()) {
                mBPTcpClient.send(output.getBytes());
            }
        }
        else {
            try {
                printBytes(output.getBytes());
            } catch (IOException io) {
                System.out.print("IOException ");
            }
        }
        return output;
    }



    /**
     * Builds one line of equal-width columns: newlines are removed, the text is split at every
     * '[', and each piece becomes a column whose tag <left>, <right> or <center> picks the
     * alignment, left if none. Unlike TableFormatting, '[' is only a separator, not a width
     * prefix. Total width is 32 for paperType 0, 48 for 1 and 0 for anything else; pieces longer
     * than their column are not cut and push later columns right.
     */
    public String processString(String input, int paperType)
    {
        // Remove all occurrences of "\n"
        input = input.replace("\n", "");

        // Split the input string by "["
        String[] parts = input.split("\\[");

        StringBuilder result = new StringBuilder();

        // Number of columns
        int numberOfColumns = parts.length;
        // Remove first empty part if present
        if (parts[0].isEmpty())
        {
            // Shift the array to the left
            for (int i = 0; i < numberOfColumns - 1; i++)
            {
                // Drops the empty piece that split leaves before a leading '[': "[a[b" splits to
                // "", "a", "b" and becomes two columns; the array keeps its length and
                // numberOfColumns bounds the loops.
                parts[i] = parts[i + 1];
            }
            numberOfColumns--;
        }

        // Calculate column width based on paperType
        int totalWidth = 0;
        if (paperType == 0) {
            totalWidth = 32;
        } else if (paperType == 1) {
            totalWidth = 48;
        }

        // Calculate column width
        int columnWidth = totalWidth / numberOfColumns;
        // Example: 48 over 5 columns gives width 9 and remainder 3, and the first three columns
        // get one extra trailing space below. Input with no text at all, such as "", leaves zero
        // columns, and the division above throws ArithmeticException.
        int remainingSpaces = totalWidth % numberOfColumns;

        // Format each part to the column width and pad with spaces as necessary
        for (int i = 0; i < numberOfColumns; i++)
        {
            // trim removes spaces around each piece, so spacing around the separators in the input
            // does not carry over to the output.
            String part = parts[i].trim();
            String formattedPart;
            String leftAlignTag = "<left>";
            String rightAlignTag = "<right>";
            String centerAlignTag = "<center>";
            boolean rupeePresent = false;
            // Check for alignment tags
            if (part.contains(leftAlignTag))
            {
                // Only the first tag found in the order left, right, center is removed; a
                // "<Rupee>" tag is removed too and reduces that cell's padding by one character.
                part = part.replace(leftAlignTag, "");
                if(part.contains("<Rupee>"))
                {
                    part = part.replace("<Rupee>", "");
                    rupeePresent = true;
                }
                formattedPart = padLeft(part, columnWidth,rupeePresent);
            }
            else if(part.contains(rightAlignTag))
            {
                part = part.replace(rightAlignTag, "");
                if(part.contains("<Rupee>"))
                {
                    part = part.replace("<Rupee>", "");
                    rupeePresent = true;
                }
                formattedPart = padRight(part, columnWidth,rupeePresent);
            }else if(part.contains(centerAlignTag))
            {
                part = part.replace(centerAlignTag, "");
                if(part.contains("<Rupee>"))
                {
                    part = part.replace("<Rupee>", "");
                    rupeePresent = true;
                }
                formattedPart = padCenter(part, columnWidth,rupeePresent);
            }
            else
            {
                if(part.contains("<Rupee>"))
                {
                    part = part.replace("<Rupee>", "");
                    rupeePresent = true;
                }
                formattedPart = padLeft(part, columnWidth,rupeePresent);
            }
            //  if there are remaining spaces, add one more space to this column
            if (remainingSpaces > 0) {
                formattedPart += " ";
                remainingSpaces--;
            }
            result.append(formattedPart);
        }
        // Append a newline character at the end
        result.append('\n');
        return result.toString();
    }
    /**
     * Puts the spaces before the text, so the text ends at the column edge: "Amt" in width 8 gives
     * five spaces then "Amt", four spaces with rupeePresent. A negative space count adds nothing.
     */
    private String padRight(String part, int columnWidth, boolean rupeePresent) {
        StringBuilder paddedPart = new StringBuilder();
        int spnum = columnWidth - part.length();
        if(rupeePresent)
            spnum--;
        for (int j = 0; j < spnum; j++) {
            paddedPart.append(" ");
        }
        paddedPart.append(part);
        return paddedPart.toString();
    }

    /**
     * Puts the spaces after the text: "Item" in width 16 gives "Item" plus twelve spaces, eleven
     * with rupeePresent.
     */
    private String padLeft(String part, int columnWidth, boolean rupeePresent) {
        StringBuilder paddedPart = new StringBuilder(part);
        int spnum = columnWidth - part.length();
        if(rupeePresent)
            spnum--;
        for (int j = 0; j < spnum; j++) {
            paddedPart.append(" ");
        }
        return paddedPart.toString();
    }

    /**
     * Splits the spare space in half with the odd one on the right: "ab" in width 7 gives two
     * spaces, "ab", three spaces. With rupeePresent one space comes off each side and the odd
     * space is dropped.
     */
    private String padCenter(String part, int columnWidth, boolean rupeePresent) {
        StringBuilder paddedPart = new StringBuilder();
        int spnum = (columnWidth - part.length()) / 2;
        int remainder = (columnWidth - part.length()) % 2;
        if(rupeePresent){
            spnum--;
            remainder = 0;
        }
        // Add padding on the left side
        for (int j = 0; j < spnum; j++) {
            paddedPart.append(" ");
        }
        paddedPart.append(part);
        // Add padding on the right side
        for (int j = 0; j < spnum + remainder; j++) {
            paddedPart.append(" ");
        }
        return paddedPart.toString();
    }

    /**
     * Appends a newline to str and sends it through print, which also puts a LINE_FEED in front,
     * so "Hi" goes out as 0A 48 69 0A.
     */
    public void println(String str) {
        print(str + "\n");
    }

}
