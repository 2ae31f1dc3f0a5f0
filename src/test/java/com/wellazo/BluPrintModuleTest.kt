/*
 * Tests the BluPrint native module against one bonded Bluetooth printer played by Robolectric's
 * shadows. Before each test, bondPrinter enables the adapter, grants the Bluetooth permissions and
 * bonds a device named KP-80. The module names a printer as its name, " - ", then its address.
 * Everything it writes goes to the RFCOMM socket, whose output sink the print test reads back as
 * hex. Other tests cover connecting and disconnecting, blank or unreachable printers, and
 * discovery, which needs a resumed activity.
 */
package com.wellazo

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluPrintModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = (app as ReactApplication).reactHost.getNativeModule("BluPrint") as BluPrintModule
  private val adapter = BluetoothAdapter.getDefaultAdapter()
  /**
   * This is the same address as in printer, so that entry names this device.
   */
  private val device = adapter.getRemoteDevice("00:11:22:33:44:55")
  private val printer = "KP-80 - 00:11:22:33:44:55"

  /** The RFCOMM socket that the SDK connects (Robolectric hands out one socket). */
  private val socket by lazy { device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")) }

  @Before
  fun bondPrinter() {
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
    shadowOf(device).setName("KP-80")
    shadowOf(adapter).setBondedDevices(setOf(device))
  }

  /**
   * Runs one module call with a fresh promise and waits for its answer while main-looper posts
   * run.
   */
  private fun call(job: (TestPromise) -> Unit) = TestPromise().also(job).await()

  @Test
  fun pairedPrintersJoinBondedNamesAndSdkEntries() {
    val list = call { module.getPairedPrinters(it) }.value as WritableArray
    // The bonded device appears twice: first by its bare name, then as the name - address entry.
    assertEquals(listOf("KP-80", printer), (0 until list.size()).map { list.getString(it) })
  }

  @Test
  fun connectThenDisconnect() {
    // Connecting by the joined entry resolves true, and isConnected follows the link through the
    // disconnect.
    assertEquals(true, call { module.connectPrinter(printer, it) }.value)
    assertEquals(true, call { module.isConnected(it) }.value)
    assertEquals(true, call { module.disconnectPrinter(it) }.value)
    assertEquals(false, call { module.isConnected(it) }.value)
  }

  @Test
  fun printTextWritesEachCopyWithFeedsCutAndDrawer() {
    val options = Arguments.createMap().apply {
      putString("printerName", printer)
      putInt("copies", 2)
      putInt("extraLines", 2)
      putBoolean("autoCut", true)
      putBoolean("openDrawer", true)
    }
    // The two copies are written back to back, with nothing between them.
    assertEquals(true, call { module.printText("Hi", options, it) }.value)
    // ESC @, ESC ! 0x80, ESC a 0, LF "Hi" LF, two LF feeds, GS V 1 cut, ESC p 0 25 250 drawer pulse
    val copy = "1b40 1b2180 1b6100 0a48690a 0a0a 1d5601 1b700019fa".replace(" ", "")
    // Takes whatever the socket has received so far and writes each byte as two lowercase hex
    // digits to compare with copy.
    val sink = shadowOf(socket).outputStreamSink
    val sent = ByteArray(sink.available()).also { sink.read(it) }.joinToString("") { "%02x".format(it) }
    assertEquals(copy + copy, sent)
  }

  @Test
  fun blankPrinterNameRejectsPrinter() {
    // An options map with no printerName counts as blank, like the lone space below.
    assertEquals("PRINTER", call { module.printText("Hi", Arguments.createMap(), it) }.code)
    assertEquals("PRINTER", call { module.connectPrinter(" ", it) }.code)
  }

  @Test
  fun unpairedPrinterRejectsConnect() {
    // The closed socket makes the link fail, so connect rejects with CONNECT and leaves nothing
    // connected.
    socket.close() // the printer refuses the RFCOMM link
    val answer = call { module.connectPrinter("Ghost - 00:11:22:33:44:99", it) }
    assertEquals("CONNECT", answer.code)
    assertEquals(false, call { module.isConnected(it) }.value)
  }

  @Test
  fun discoveryListsBondedAndFoundPrintersAndNeedsAnActivity() {
    // With no resumed activity, discovery rejects at once.
    assertEquals("NO_ACTIVITY", call { module.discoverPrinters(it) }.code)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val promise = TestPromise().also { module.discoverPrinters(it) }
    // Waits until the module has started discovery before a device is reported.
    idleUntil { adapter.isDiscovering }
    val found = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")
    // A found device with no name is listed as Unknown Device - its address, after the bonded
    // entries.
    app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
    val list = promise.await().value as WritableArray
    assertEquals(listOf("KP-80", printer, "Unknown Device - AA:BB:CC:DD:EE:FF"), (0 until list.size()).map { list.getString(it) })
  }
}
