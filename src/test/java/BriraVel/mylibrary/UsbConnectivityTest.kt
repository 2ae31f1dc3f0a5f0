/*
 * Tests UsbConnectivity against a fake USB printer. UsbPrinterShadow replaces Robolectric's
 * UsbDeviceConnection: it appends bulk writes to a shared buffer and answers bulk reads from a
 * queue of replies. plugUsbPrinter registers a matching device with Robolectric's UsbManager. The
 * shadow's state sits in its companion object and is shared by every connection, so plugUsbPrinter
 * clears it before each use. One test drives the permission broadcast by hand, and the other
 * writes, reads, flushes and unplugs through an open connection.
 */
package BriraVel.mylibrary

import android.app.Activity
import android.content.Intent
import android.hardware.usb.*
import android.os.Looper
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream

/** The printer end of a USB connection: keeps bulk OUT bytes, answers bulk IN from [replies]. */
@Implements(UsbDeviceConnection::class)
class UsbPrinterShadow : ShadowUsbDeviceConnection() {
  companion object {
    val sent = ByteArrayOutputStream()
    val replies = ArrayDeque<ByteArray>()
    var unplugged = false
  }

  @Implementation
  override fun bulkTransfer(ep: UsbEndpoint, b: ByteArray, off: Int, len: Int, t: Int): Int {
    // Once unplugged, transfers in both directions fail with -1.
    if (unplugged) return -1
    // OUT transfers always succeed in full: len bytes from off are appended to sent and len is
    // returned.
    if (ep.direction == UsbConstants.USB_DIR_OUT) return len.also { sent.write(b, off, len) }
    // IN takes the oldest queued reply; an empty queue gives -1, which the test below sees as a
    // null read.
    val r = replies.removeFirstOrNull() ?: return -1
    return r.size.also { r.copyInto(b, off) }
  }

  @Implementation
  override fun bulkTransfer(ep: UsbEndpoint, b: ByteArray, len: Int, t: Int) = bulkTransfer(ep, b, 0, len, t)
}

/** Plugs a printer with a bulk OUT and a bulk IN endpoint into Robolectric's USB manager. */
fun plugUsbPrinter(a: Activity, vendor: Int = 0x0416, product: Int = 0x5011, granted: Boolean = true) {
  UsbPrinterShadow.sent.reset()
  UsbPrinterShadow.replies.clear()
  UsbPrinterShadow.unplugged = false
  val intf = UsbInterface(0, 0, "p", 7, 1, 2)
  // 0x81 has the IN direction bit set and 0x01 does not; type 2 is bulk and 64 is the packet size.
  intf.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0)))
  val conf = UsbConfiguration(1, "c", 0, 50).apply { setInterfaces(arrayOf(intf)) }
  val dev = UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 7, 0, 0, "m", "p", "1",
    arrayOf(conf), "s", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
    override fun getSerial(p: String) = "s"
  })
  // With granted false, UsbManager reports no permission yet, so connecting has to ask for it.
  shadowOf(a.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dev, granted)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterShadow::class])
class UsbConnectivityTest {
  private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
  private var connected = 0
  private val usb = UsbConnectivity(object : Scrybe {
    override fun onDiscoveryComplete(devices: ArrayList<String>) {}
    override fun onUsbConnected() { connected++ }
  }, act)

  /**
   * Setting the package limits the broadcast to this app, and idling the main looper delivers it
   * before the next assertion.
   */
  private fun answerPermission(granted: Boolean) {
    act.sendBroadcast(Intent("BriraVel.mylibrary.USB_PERMISSION").setPackage(act.packageName)
      .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun knownPrinterIsReportedOnceAfterPermissionGranted() {
    assertFalse(usb.connectToPrinter())
    plugUsbPrinter(act, granted = false)
    // True here means permission was asked for, not that the printer is connected; connected stays
    // 0 until a grant.
    assertTrue(usb.connectToPrinter())
    answerPermission(false)
    assertEquals(0, connected)
    assertTrue(usb.connectToPrinter())
    answerPermission(true)
    // A repeated grant does not report the printer a second time, so connected stays at 1.
    answerPermission(true)
    assertEquals(1, connected)
  }

  @Test
  fun writeReadFlushPrintAndDisconnect() {
    plugUsbPrinter(act)
    assertFalse(usb.connectToPrinter(0x0416, 0x9999))
    assertNull(usb.usbPrinter)
    // 1046 and 20497 are 0x0416 and 0x5011 in decimal, the ids that plugUsbPrinter used.
    assertTrue(usb.connectToPrinter("UsbDevice[mVendorId=1046,mProductId=20497]"))
    assertTrue(usb.connectToPrinter(0x0416, 0x5011))
    assertTrue(usb.writeToUsb(byteArrayOf(0x1B, 0x40)))
    assertTrue(usb.usbPrinter.print("A"))
    // Both writes arrive in order: the raw 1B 40, then 0A 41 from print("A").
    assertArrayEquals(byteArrayOf(0x1B, 0x40, 10, 65), UsbPrinterShadow.sent.toByteArray())
    UsbPrinterShadow.replies += byteArrayOf(0x12)
    // The second read finds no reply, gets -1 and yields null.
    assertArrayEquals(byteArrayOf(0x12), usb.readFromUsb(100))
    assertNull(usb.readFromUsb(100))
    UsbPrinterShadow.replies += listOf(byteArrayOf(1), byteArrayOf(2))
    usb.flushBuffer()
    assertTrue(UsbPrinterShadow.replies.isEmpty())
    UsbPrinterShadow.unplugged = true
    assertFalse(usb.writeToUsb(byteArrayOf(1)))
    // Disconnecting succeeds while unplugged; afterwards writes and a second disconnect both
    // report false.
    assertTrue(usb.disConnectPrinter())
    assertFalse(usb.writeToUsb(byteArrayOf(1)))
    assertFalse(usb.disConnectPrinter())
  }
}
