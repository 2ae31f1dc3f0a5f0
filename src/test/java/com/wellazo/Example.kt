/*
 * Runs the two printing modules end to end and prints the outcome instead of asserting. It resumes
 * MainActivity, grants the Bluetooth permissions, bonds one device named InnerPrinter and routes
 * the shared RFCOMM socket's output into an in-memory buffer. Each module is then asked, in turn,
 * for paired printers, to connect and to print the same text. After each print the buffer is
 * dumped and cleared.
 */
package com.wellazo

import android.Manifest
import android.bluetooth.BluetoothManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID

/**
 * The start (see README): does the host's part. Robolectric starts the app from its manifest and
 * resumes MainActivity; the native modules are taken from the app's React host by name and called
 * as the JavaScript would; a bonded Bluetooth printer is played by Robolectric's shadows. Prints
 * each answer and the bytes that the printer received. Not run by the test command.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    // Passing -Dtext to the JVM replaces the default order line.
    val text = System.getProperty("text", "Table 4: 2 x Masala Dosa")
    val app = RuntimeEnvironment.getApplication()
    Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice("00:11:22:33:44:55")
    shadowOf(device).setName("InnerPrinter")
    shadowOf(adapter).setBondedDevices(setOf(device))
    val received = ByteArrayOutputStream()
    val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    // The shadow's setter takes a PipedOutputStream. Overriding both write forms sends every byte
    // into received, so the pipe itself is never connected.
    shadowOf(socket).setOutputStream(object : PipedOutputStream() {
      override fun write(b: Int) = received.write(b)
      override fun write(b: ByteArray, off: Int, len: Int) = received.write(b, off, len)
    })

    val host = (app as ReactApplication).reactHost
    val bluPrint = host.getNativeModule("BluPrint") as BluPrintModule
    val kotPrint = host.getNativeModule("KotPrint") as KotPrintModule
    // Waits up to 30 s. Arrays print as lists of strings and other values as they are; a rejection
    // prints its code and message.
    fun call(name: String, job: (TestPromise) -> Unit) {
      val promise = TestPromise().also(job).await(30)
      val answer = (promise.value as? WritableArray)?.let { a -> (0 until a.size()).map { a.getString(it) } } ?: promise.value
      println("$name -> ${promise.code?.let { "rejected $it: ${promise.message}" } ?: answer}")
    }
    fun printerReceived() {
      // The buffer is reset after reading, so each dump holds only the bytes of the print just
      // made.
      val bytes = received.toByteArray().also { received.reset() }
      println("  printer received ${bytes.size} bytes: " + bytes.joinToString(" ") { "%02X".format(it) })
      // Control bytes other than LF, and U+FFFD where bytes are not valid UTF-8, show as dots.
      println("  as text: " + String(bytes, Charsets.UTF_8).replace(Regex("[\\x00-\\x09\\x0B-\\x1F\\uFFFD]"), "."))
    }

    call("BluPrint.getPairedPrinters") { bluPrint.getPairedPrinters(it) }
    // BluPrint expects a printer named as name - address.
    call("BluPrint.connectPrinter") { bluPrint.connectPrinter("InnerPrinter - 00:11:22:33:44:55", it) }
    val options = Arguments.createMap().apply {
      putString("printerName", "InnerPrinter - 00:11:22:33:44:55")
      putInt("extraLines", 2)
    }
    call("BluPrint.printText") { bluPrint.printText(text, options, it) }
    printerReceived()
    call("KotPrint.getPairedPrinters") { kotPrint.getPairedPrinters(it) }
    // KotPrint takes the bonded name alone, so the options are reused with printerName changed;
    // extraLines 2 carries over.
    call("KotPrint.connectPrinter") { kotPrint.connectPrinter("InnerPrinter", it) }
    options.putString("printerName", "InnerPrinter")
    call("KotPrint.printEscPos") { kotPrint.printEscPos(text, options, it) }
    printerReceived()
  }
}
