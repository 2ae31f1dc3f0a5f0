/*
 * Tests the KotPrint native module: listing and connecting bonded Bluetooth printers by name,
 * ESC/POS text printing, and printHtml. printHtml lays a page out in a WebView and sends it either
 * as a raster image over Bluetooth or as a ZPL label over USB. Robolectric gives every device the
 * same RFCOMM socket, so sent returns, as uppercase hex, every byte written since the last call.
 * bond and attachUsb set up the printers a test needs. The printHtml helper drives the WebView by
 * hand, checking its width and finishing the page. The ZPL test swaps in UsbPrinterShadow and
 * resets that shadow's shared state itself.
 */
package com.wellazo

import BriraVel.mylibrary.UsbPrinterShadow
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class KotPrintModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = (app as ReactApplication).reactHost.getNativeModule("KotPrint") as KotPrintModule
  private val adapter = BluetoothAdapter.getDefaultAdapter()
  // The one socket Robolectric hands out for every device: what the code writes comes out of its sink.
  private val socket by lazy { shadowOf(adapter.getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID())) }
  /**
   * Reading the sink consumes bytes, so each call to sent sees only bytes written since the
   * previous one.
   */
  private val sink by lazy { socket.outputStreamSink }

  /**
   * Runs for every test before its own setup: Bluetooth is on and only BLUETOOTH_CONNECT is
   * granted.
   */
  init {
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
  }

  /**
   * Bonds one device per name at addresses ending 00, 01 and so on, so a null or repeated name
   * still gives a distinct device.
   */
  private fun bond(vararg names: String?) = shadowOf(adapter).setBondedDevices(
    names.mapIndexed { i, name ->
      adapter.getRemoteDevice("00:11:22:33:44:%02X".format(i)).also { shadowOf(it).setName(name) }
    }.toSet()
  )

  private fun sent() = ByteArray(sink.available()).also { sink.read(it) }.hex()

  private fun ByteArray.hex() = joinToString("") { "%02X".format(it) }

  /**
   * Builds a bridge map from pairs; a value that is neither String nor Int is cast to Boolean.
   */
  private fun options(vararg entries: Pair<String, Any>) = Arguments.createMap().apply {
    entries.forEach { (key, value) ->
      when (value) {
        is String -> putString(key, value)
        is Int -> putInt(key, value)
        else -> putBoolean(key, value as Boolean)
      }
    }
  }

  /** Attaches a USB device with one interface of [interfaceClass] that has a bulk OUT endpoint. */
  private fun attachUsb(product: String, interfaceClass: Int) {
    // The only endpoint is a bulk (type 2) OUT endpoint at 0x01, so interfaceClass alone tells the
    // devices apart.
    val usbInterface = UsbInterface(0, 0, "data", interfaceClass, 0, 0).apply { setEndpoints(arrayOf(UsbEndpoint(0x01, 2, 64, 0))) }
    val config = UsbConfiguration(1, "config", 0x80, 50).apply { setInterfaces(arrayOf(usbInterface)) }
    val device = UsbDevice.Builder(
      "/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Acme", product, "1.0", arrayOf(config), "1",
      false, false, false, false, false
    ).build(IUsbSerialReader.Default())
    // Permission is granted up front, so no permission broadcast is needed.
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
  }

  /** Starts printHtml, checks the page width it laid out, then lets the page finish and waits for the answer. */
  private fun printHtml(paperWidth: String, widthMils: Int): TestPromise {
    val promise = TestPromise()
    module.printHtml("<p>Order 12</p>", "Order", paperWidth, promise)
    // Idling runs the main-looper work that sets up the WebView.
    shadowOf(Looper.getMainLooper()).idle()
    val web = KotPrintModule.printWebView!!
    // The width in pixels is inches times xdpi, since widthMils is in thousandths of an inch. For
    // example, 58 mm is 2.283 in, which at 160 dpi gives (2.283 * 160).toInt() = 365.
    assertEquals((widthMils / 1000f * app.resources.displayMetrics.xdpi).toInt(), web.layoutParams.width)
    // The shadowed WebView never finishes a page itself, so onPageFinished is called by hand to
    // let the capture go ahead.
    web.webViewClient.onPageFinished(web, "about:blank")
    // 300 ms of main-looper time then pass for the work the module posts after the page finishes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    return promise.await()
  }

  @Test
  fun getPairedPrintersListsBondedNamesSortedWithoutBlanksOrRepeats() {
    // Names are trimmed, the empty and null ones are dropped, the repeated Alpha is kept once, and
    // the rest are sorted.
    bond(" Zeta ", "Alpha", "", null, "Alpha", "Mid")
    val names = TestPromise().also { module.getPairedPrinters(it) }.await().value as WritableArray
    assertEquals(listOf("Alpha", "Mid", "Zeta"), (0 until names.size()).map { names.getString(it) })
  }

  @Test
  fun connectPrinterFindsBondedNameAndRejectsUnknownOrBluetoothOff() {
    bond("Kitchen Printer")
    // Name matching ignores case.
    assertEquals(true, TestPromise().also { module.connectPrinter("kitchen printer", it) }.await().value)
    val unknown = TestPromise().also { module.connectPrinter("Bar", it) }.await()
    assertEquals("CONNECT", unknown.code)
    assertEquals("Pair Bar in Bluetooth settings, then set it as the default printer.", unknown.message)
    // With Bluetooth off, even a bonded name is rejected, with a message of its own.
    shadowOf(adapter).setEnabled(false)
    val off = TestPromise().also { module.connectPrinter("Kitchen Printer", it) }.await()
    assertEquals("CONNECT" to "Turn on Bluetooth, then try again.", off.code to off.message)
  }

  @Test
  fun printEscPosWritesTextWithSetUpDrawerAndCutPerOptions() {
    bond("Kitchen Printer")
    // These set-up bytes start every ESC/POS job in both modes.
    val setUp = "1B40" + "1B7410" + "1B6100" + "1B32"
    val job = TestPromise().also {
      module.printEscPos(
        "Café",
        options("printerName" to "Kitchen Printer", "copies" to 2, "extraLines" to 3, "autoCut" to false, "openDrawer" to true),
        it
      )
    }.await()
    assertEquals(true, job.value)
    // UTF-8 mode (FS &, FS ( C UTF-8), UTF-8 text, three feeds, both drawer pulses, no cut; twice.
    val copy = setUp + "1C26" + "1C28430200" + "3002" + "436166C3A90A" + "0A0A0A" + "1B700019FA" + "1B700119FA"
    assertEquals(copy + copy, sent())

    // Defaults: one copy, three feeds, cut; plain mode sends Latin-1 text after FS . (cancel multi-byte mode).
    TestPromise().also {
      // nativeLanguage false selects the plain mode. The trailing \r\n still yields a single LF,
      // as with plain Café above.
      module.printEscPos("Café\r\n", options("printerName" to "Kitchen Printer", "nativeLanguage" to false), it)
    }.await()
    // Here é is the single Latin-1 byte E9, where the UTF-8 job sent C3 A9.
    assertEquals(setUp + "1C2E" + "436166E90A" + "0A0A0A" + "1D564200", sent())
  }

  @Test
  fun printEscPosRejectsBlankOrUnknownPrinter() {
    // A blank name rejects with PRINTER and an unbonded one with PRINT, so the two cases can be
    // told apart.
    val blank = TestPromise().also { module.printEscPos("x", options("printerName" to " "), it) }.await()
    assertEquals("PRINTER", blank.code)
    val unknown = TestPromise().also { module.printEscPos("x", options("printerName" to "Bar"), it) }.await()
    assertEquals("PRINT", unknown.code)
  }

  @Test
  fun printHtmlSendsRasterToBondedBluetoothPrinter() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    // With nothing bonded and no USB printer attached, the job rejects with NO_PRINTER; 2283 mils
    // is 58 mm.
    assertEquals("NO_PRINTER", printHtml("58mm", 2283).code)

    bond("Kitchen Printer")
    attachUsb("Flash Disk", 8) // not a printer: the job goes to Bluetooth
    // Widths other than "<n>mm" are taken as 80 mm.
    assertEquals(true, printHtml("80 mm", 3149).value)
    // Discards the 80 mm job's bytes, so that only the 58 mm job is checked.
    sent()
    assertEquals(true, printHtml("58mm", 2283).value)
    val out = sent()
    // ESC @, centre, GS v 0 with 48 bytes (384 dots) a row and the band's rows, the rows, feed 3, cut.
    assertTrue(out, out.startsWith("1B40" + "1B6101" + "1D763000" + "3000"))
    // Hex offsets 22 to 26 hold the row count, low byte first, after 11 header bytes (1B40,
    // 1B6101, 1D763000, 3000). A high byte of 00 means fewer than 256 rows.
    val rows = out.substring(22, 24).toInt(16)
    assertEquals("00", out.substring(24, 26))
    // Two hex digits per byte: 13 header bytes, 48 bytes per row, and 7 trailing bytes (1B6403,
    // 1D564200).
    assertEquals(2 * (13 + 48 * rows + 7), out.length)
    assertTrue(out.endsWith("1B6403" + "1D564200"))
  }

  @Test
  fun printHtmlUsesTheSocketKeptOpenToThePrinter() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    bond("Kitchen Printer")
    assertEquals(true, TestPromise().also { module.connectPrinter("Kitchen Printer", it) }.await().value)
    // From here a new connection would fail, so success shows that the job went over the socket
    // connectPrinter opened.
    socket.blockConnect() // the printer answers no second connection while the first is open
    assertEquals(true, printHtml("58mm", 2283).value)
    assertTrue(sent().startsWith("1B40" + "1B6101" + "1D763000"))
  }

  @Test
  @Config(shadows = [UsbPrinterShadow::class])
  fun printHtmlSendsZplLabelToUsbZebraPrinter() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    attachUsb("ZD421-203dpi", 7)
    // plugUsbPrinter is not used here, so the sent buffer and the unplugged flag are cleared by
    // hand.
    UsbPrinterShadow.sent.reset()
    UsbPrinterShadow.unplugged = false

    // letter is not of the form <n>mm, so the page is laid out 80 mm wide.
    assertEquals(true, printHtml("letter", 3149).value)
    val label = UsbPrinterShadow.sent.toString(Charsets.US_ASCII.name())
    // The label must be a single graphic field: ^PW576 is the width in dots, and ^GFA carries the
    // total byte count, the same count again, 72 bytes per row, then the hex data. 72 bytes hold
    // the 576 dots at 8 dots per byte.
    val zpl = Regex("\\^XA\n\\^PW576\n\\^FO0,0\n\\^GFA,(\\d+),(\\d+),72,([0-9A-F]+)\n\\^FS\n\\^XZ").matchEntire(label)
    assertTrue(label, zpl != null)
    val (total, count, hex) = zpl!!.destructured
    // The hex must cover exactly the byte count, and the count must be whole rows of 72.
    assertEquals(total, count)
    assertEquals(total.toInt() * 2, hex.length)
    assertEquals(0, total.toInt() % 72)
  }

  @Test
  fun printHtmlWithoutActivityRejects() {
    val promise = TestPromise().also { module.printHtml("<p/>", "Order", "58mm", it) }
    // No activity is built in this test, and printHtml rejects with NO_ACTIVITY instead of
    // waiting.
    assertEquals("NO_ACTIVITY", promise.await().code)
  }
}
