/*
 * Drives BluetoothConnectivity against Robolectric's shadow Bluetooth adapter. Discovery reports
 * arrive through a Scrybe that keeps every list it gets, while pairing and permission checks
 * answer with status strings. Link traffic is checked through the shadow socket's streams, and
 * DisconnectTimer runs on the paused main looper.
 */
package BriraVel.mylibrary

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.io.PipedOutputStream
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothConnectivityTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
  private val reports = mutableListOf<List<String>>()
  private val bt = BluetoothConnectivity(object : Scrybe {
    override fun onDiscoveryComplete(devices: ArrayList<String>) { reports += devices.toList() }
    override fun onUsbConnected() {}
  })
  private val mac = "00:11:22:33:44:55"
  private val socket by lazy {
    adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
  }

  /**
   * A device with a null name is listed as "Unknown Device".
   */
  private fun device(mac: String, name: String?) = adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) }
  private fun grant() = shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)

  @Test
  fun discoveryReportsBondedThenEachNewDeviceAndPairs() {
    grant()
    shadowOf(adapter).setBondedDevices(setOf(device(mac, "P1")))
    bt.startDiscover(app)
    // Bonded devices are reported at once, as one list, before any scan result.
    assertEquals(listOf(listOf("P1 - $mac")), reports)
    val found = device("00:11:22:33:44:77", null)
    // The same device found twice adds only one entry: there are exactly two reports, the bonded
    // list and then that list with the new device appended.
    repeat(2) { app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found)) }
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("P1 - $mac", "Unknown Device - 00:11:22:33:44:77"), reports.single { it.size == 2 })
    assertEquals(2, reports.size)
    assertEquals(listOf("P1 - $mac"), bt.pairedPrinters)
    // pairPrinter takes a whole "name - address" entry; a device the adapter doesn't know gives
    // PAIR_FAILED.
    assertEquals("PAIR_SUCCESS", bt.pairPrinter(reports.last()[1]))
    assertEquals("PAIR_FAILED", bt.pairPrinter("P9 - 00:11:22:33:44:99"))
    assertTrue(bt.checkPrinterOnlineByMAC(mac))
  }

  @Test
  fun withoutPermissionsNothingIsReportedOrPaired() {
    shadowOf(adapter).setBondedDevices(setOf(device(mac, "P1")))
    bt.startDiscover(app)
    assertTrue(reports.isEmpty())
    // Without permissions, pairedPrinters returns the PERMISSION_DENIED string instead of a list.
    assertEquals("PERMISSION_DENIED", bt.pairedPrinters)
    assertEquals("PERMISSION_DENIED", bt.pairPrinter("P1 - $mac"))
    assertFalse(bt.connectToPrinter("P1 - $mac"))
    assertFalse(bt.checkPrinterOnlineByMAC(mac))
    // Scanning needs both permissions: with the connect one alone nothing is listed or scanned.
    shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
    bt.startDiscover(app)
    assertTrue(reports.isEmpty())
    assertFalse(adapter.isDiscovering)
  }

  @Test
  fun connectWriteReadAndDisconnect() {
    assertNull(bt.getCardReader(null))
    // connectToPrinter expects the "name - address" form and a bare address returns false;
    // connectToPrinterusingMac, used further down, takes the bare address.
    assertFalse(bt.connectToPrinter(mac))
    assertTrue(bt.connectToPrinter("P1 - $mac"))
    assertNotNull(bt.getCardReader(null))
    assertTrue(bt.writeToBluetooth(byteArrayOf(0x1B, 0x40)))
    val out = ByteArray(2).also { shadowOf(socket).outputStreamSink.read(it) }
    assertArrayEquals(byteArrayOf(0x1B, 0x40), out)
    // With no bytes waiting the read returns null.
    assertNull(bt.readFromBluetooth())
    shadowOf(socket).inputStreamFeeder.write("OK".toByteArray())
    assertEquals("OK", bt.readFromBluetooth())
    assertTrue(bt.disConnectPrinter())
    // After a disconnect, writes fail through both paths and a second disconnect returns false.
    assertFalse(bt.BtConnStatus())
    assertFalse(bt.writeToBluetooth(byteArrayOf(1)))
    assertFalse(bt.aemPrinter.sendData(byteArrayOf(1)))
    assertFalse(bt.disConnectPrinter())
  }

  @Test
  fun failedWriteDropsLinkAndProbeSeesPrinterOffline() {
    assertTrue(bt.connectToPrinterusingMac(mac))
    // The replacement stream throws on every write, so the next write fails and the link is
    // dropped.
    shadowOf(socket).setOutputStream(object : PipedOutputStream() {
      override fun write(b: ByteArray, off: Int, len: Int) = throw IOException("gone")
    })
    assertFalse(bt.writeToBluetooth(byteArrayOf(1)))
    assertFalse(bt.BtConnStatus())
    // A connect exception on the socket makes the online probe report false.
    shadowOf(socket).setConnectException(IOException("off"))
    assertFalse(bt.checkPrinterOnlineByMAC(mac))
  }

  @Test
  fun disconnectTimerDropsIdleLinkAfterFiveMinutes() {
    bt.connectToPrinter("P1 - $mac")
    val timer = DisconnectTimer(bt)
    val looper = shadowOf(Looper.getMainLooper())
    timer.startOrRestart()
    // Restarting at 4 minutes resets the countdown, so 8 minutes in all still leaves the link up;
    // stopTimer cancels the countdown.
    looper.idleFor(Duration.ofMinutes(4))
    timer.startOrRestart()
    looper.idleFor(Duration.ofMinutes(4))
    assertTrue(bt.BtConnStatus())
    timer.stopTimer()
    looper.idleFor(Duration.ofMinutes(6))
    assertTrue(bt.BtConnStatus())
    timer.startOrRestart()
    // The idle limit is exactly 300 seconds: at 299 the link is still up, and one second later it
    // is gone.
    looper.idleFor(Duration.ofSeconds(299))
    assertTrue(bt.BtConnStatus())
    looper.idleFor(Duration.ofSeconds(1))
    assertFalse(bt.BtConnStatus())
  }
}
