/*
 * Bridges a Bluetooth thermal printer SDK to React Native as the "BluPrint" module, and each
 * JavaScript call settles through a Promise. The slow calls (listing, discovery, connect,
 * disconnect, print) run on one single-thread executor, so they run strictly in order and an
 * 8-second discovery delays everything queued behind it. Connection state lives in the volatile
 * connectivity, printer and connectedName fields. These change only under lock, except when a
 * failed print clears them. The module passes itself as the SDK's Scrybe listener, so discovery
 * callbacks append to the shared discovered list that discoverPrinters later reads.
 */
package com.wellazo

import BriraVel.mylibrary.BluetoothConnectivity
import BriraVel.mylibrary.BriraVel_2
import BriraVel.mylibrary.Scrybe

import android.bluetooth.BluetoothManager
import android.content.Context

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class BluPrintModule(
  reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), Scrybe {

  override fun getName(): String = "BluPrint"

  /**
   * A single worker thread keeps SDK calls from overlapping, so connect retries and the discovery
   * sleep block every later queued call.
   */
  private val printerExecutor = Executors.newSingleThreadExecutor()
  /**
   * Copy-on-write, so onDiscoveryComplete can add names from another thread while the worker reads
   * the list; duplicates are checked on insert and again with distinct() when read.
   */
  private val discovered = CopyOnWriteArrayList<String>()
  /**
   * Guards creation of the connectivity object and every change to the connection fields, except
   * the reset in printText.
   */
  private val lock = Any()

  @Volatile
  private var connectivity: BluetoothConnectivity? = null

  @Volatile
  private var printer: BriraVel_2? = null

  @Volatile
  private var connectedName: String? = null

  @ReactMethod
  fun getPairedPrinters(promise: Promise) {
    printerExecutor.execute {
      try {
        // The insertion-ordered set drops names reported by both the system bond list and the SDK;
        // the result is sorted alphabetically anyway.
        val names = linkedSetOf<String>()
        names += bondedPrinterNames()
        names += sdkPairedNames()
        val array = Arguments.createArray()
        names.sorted().forEach { array.pushString(it) }
        promise.resolve(array)
      } catch (error: Exception) {
        promise.reject("BLUETOOTH", error.message ?: "Could not read paired printers.")
      }
    }
  }

  @ReactMethod
  fun discoverPrinters(promise: Promise) {
    // currentActivity is read on the calling thread before work is queued, so a missing activity
    // is rejected at once instead of occupying the worker.
    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Open Invoice Print and try again.")
      return
    }

    printerExecutor.execute {
      try {
        // Each discovery starts from the bonded devices alone, so names from an earlier scan
        // appear only if reported again.
        discovered.clear()
        bondedPrinterNames().forEach { name ->
          if (!discovered.contains(name)) discovered.add(name)
        }

        val bt = ensureConnectivity()
        // startDiscover is dispatched to the UI thread; if it throws with the activity, it is
        // retried once with the application context, and a second failure is ignored.
        activity.runOnUiThread {
          try {
            bt.startDiscover(activity)
          } catch (_: Exception) {
            try { bt.startDiscover(reactApplicationContext) } catch (_: Exception) {}
          }
        }

        // Give discovery time, then return whatever callbacks have
        // arrived (plus bonded printers).
        Thread.sleep(8000)

        val array = Arguments.createArray()
        // Example: bonded ["B"] plus callback names ["A", "B"] resolves to ["A", "B"].
        discovered.distinct().sorted().forEach { array.pushString(it) }
        promise.resolve(array)
      } catch (error: Exception) {
        promise.reject("DISCOVER", error.message ?: "Printer discovery failed.")
      }
    }
  }

  @ReactMethod
  fun connectPrinter(printerName: String, promise: Promise) {
    // Blank names are rejected before queueing; connectInternal resolves true without reconnecting
    // when that name is already connected.
    if (printerName.isBlank()) {
      promise.reject("PRINTER", "Select a thermal printer first.")
      return
    }

    printerExecutor.execute {
      try {
        if (connectInternal(printerName)) {
          promise.resolve(true)
        } else {
          promise.reject("CONNECT", "Could not connect to $printerName. Turn the printer on and pair it.")
        }
      } catch (error: Exception) {
        promise.reject("CONNECT", error.message ?: "Could not connect to the printer.")
      }
    }
  }

  @ReactMethod
  fun disconnectPrinter(promise: Promise) {
    printerExecutor.execute {
      try {
        // SDK disconnect errors are swallowed inside, so the cached printer and name are cleared
        // even when the SDK call fails.
        disconnectInternal()
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("DISCONNECT", error.message ?: "Could not disconnect.")
      }
    }
  }

  @ReactMethod
  fun isConnected(promise: Promise) {
    // Reads the volatile fields without the lock or any printer round trip; true only means a
    // connection was recorded and not yet cleared.
    promise.resolve(printer != null && !connectedName.isNullOrBlank())
  }

  @ReactMethod
  fun printText(text: String, options: ReadableMap, promise: Promise) {
    val printerName = options.getString("printerName").orEmpty()
    if (printerName.isBlank()) {
      promise.reject("PRINTER", "Set a default thermal printer first.")
      return
    }

    printerExecutor.execute {
      try {
        // Each print first ensures a connection to the named printer, which disconnects any other
        // printer currently held.
        if (!connectInternal(printerName)) {
          promise.reject("CONNECT", "Thermal printer is not connected. Connect the printer, then try again.")
          return@execute
        }

        // Values are clamped: copies 0 becomes 1 and 20 becomes 9, and extraLines 50 becomes 12;
        // missing, null or wrongly typed keys use the defaults shown.
        val copies = options.getIntOr("copies", 1).coerceIn(1, 9)
        val extraLines = options.getIntOr("extraLines", 3).coerceIn(0, 12)
        val autoCut = options.getBooleanOr("autoCut", true)
        val openDrawer = options.getBooleanOr("openDrawer", false)
        val nativeLanguage = options.getBooleanOr("nativeLanguage", true)

        val current = printer ?: throw Exception("Thermal printer is not connected.")

        // Every copy repeats the full sequence, so a 3-copy job sends three initialisations, three
        // bodies and, with autoCut, three cuts.
        repeat(copies) {
          current.Initialize_Printer()

          if (nativeLanguage) {
            try {
              current.POS_Set_Char_Mode(0x80.toByte())
            } catch (_: Exception) {
            }
          }

          current.POS_Set_Text_alingment(0x00)
          // Ensures the body ends in a line break before the extra feed lines are sent.
          val body = if (text.endsWith("\n")) text else "$text\n"
          if (!current.print(body)) {
            throw Exception("Thermal printer is not connected. Connect the printer, then try again.")
          }

          repeat(extraLines) { current.setCarriageReturn() }

          // AutoCut is tried first, then PaperCut if it throws; if both fail, the failure is
          // ignored and the job still resolves.
          if (autoCut) {
            try {
              current.AutoCut()
            } catch (_: Exception) {
              try { current.PaperCut() } catch (_: Exception) {}
            }
          }

          // Drawer and character-mode failures are ignored too, so only initialise, alignment,
          // print or feed errors fail the job.
          if (openDrawer) {
            try {
              current.CashDrawer(0x19.toByte(), 0xFA.toByte())
            } catch (_: Exception) {
            }
          }
        }

        promise.resolve(true)
      } catch (error: Exception) {
        // Any failure drops the cached printer without calling the SDK disconnect, so the next
        // print or connect goes through the full connect path.
        printer = null
        connectedName = null
        promise.reject("PRINT", error.message ?: "Thermal printer is not connected. Connect the printer, then try again.")
      }
    }
  }

  // --- Scrybe callbacks ----------------------------------------------------

  override fun onDiscoveryComplete(devices: ArrayList<String>?) {
    // Reached through the Scrybe interface; blank names and names already present are skipped, and
    // a null list adds nothing.
    devices.orEmpty().forEach { name ->
      if (name.isNotBlank() && !discovered.contains(name)) discovered.add(name)
    }
  }

  override fun onUsbConnected() {
  }

  // --- Internals -----------------------------------------------------------

  private fun ensureConnectivity(): BluetoothConnectivity {
    // Lazily creates one BluetoothConnectivity with this module as its listener, and reuses it
    // from then on.
    synchronized(lock) {
      val existing = connectivity
      if (existing != null) return existing
      val created = BluetoothConnectivity(this)
      connectivity = created
      return created
    }
  }

  private fun connectInternal(printerName: String): Boolean {
    synchronized(lock) {
      // A live printer with the same name needs no work; a different recorded name is disconnected
      // first, so only one printer is held at a time.
      if (printer != null && connectedName == printerName) return true
      if (connectedName != null && connectedName != printerName) {
        disconnectInternalLocked()
      }

      val bt = connectivity ?: BluetoothConnectivity(this).also { connectivity = it }
      var ok = false
      // Up to three attempts, with a 1.5 s pause after each of the first two failures, so total
      // failure costs about 3 s plus the SDK's connect time; other locked calls wait throughout.
      repeat(3) {
        if (ok) return@repeat
        ok = bt.connectToPrinter(printerName)
        if (!ok && it < 2) Thread.sleep(1500)
      }
      if (!ok) return false

      // The name is recorded even if no printer object comes back; the result is then false, and
      // the next call reconnects because printer is still null.
      printer = bt.aemPrinter
      connectedName = printerName
      return printer != null
    }
  }

  private fun disconnectInternal() {
    synchronized(lock) {
      disconnectInternalLocked()
    }
  }

  private fun disconnectInternalLocked() {
    try {
      connectivity?.disConnectPrinter()
    } catch (_: Exception) {
    }
    printer = null
    connectedName = null
  }

  private fun sdkPairedNames(): List<String> {
    return try {
      val bt = ensureConnectivity()
      // The SDK value is accepted as an array or a list; any other type, or an exception, yields
      // an empty list.
      when (val raw = bt.pairedPrinters) {
        is Array<*> -> raw.mapNotNull { it?.toString() }.filter { it.isNotBlank() }
        is List<*> -> raw.mapNotNull { it?.toString() }.filter { it.isNotBlank() }
        else -> emptyList()
      }
    } catch (_: Exception) {
      emptyList()
    }
  }

  @Suppress("MissingPermission")
  private fun bondedPrinterNames(): List<String> {
    // Returns every bonded device with a non-blank name, not only printers; a missing manager or
    // adapter gives an empty list.
    val manager = reactApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter?.bondedDevices
      .orEmpty()
      .mapNotNull { it.name }
      .filter { it.isNotBlank() }
      .distinct()
      .sorted()
  }

  private fun ReadableMap.getIntOr(key: String, fallback: Int): Int {
    // Missing or null keys, and values getInt rejects, fall back to the given default.
    if (!hasKey(key) || isNull(key)) return fallback
    return try {
      getInt(key)
    } catch (_: Exception) {
      fallback
    }
  }

  private fun ReadableMap.getBooleanOr(key: String, fallback: Boolean): Boolean {
    if (!hasKey(key) || isNull(key)) return fallback
    return try {
      getBoolean(key)
    } catch (_: Exception) {
      fallback
    }
  }
}
