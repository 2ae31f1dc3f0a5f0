/*
 * Exposes a React Native module that prints to thermal receipt printers in two ways. Plain text is
 * turned into ESC/POS bytes and sent over a kept-open classic Bluetooth socket chosen by name.
 * HTML is rendered in an off-screen WebView, captured as a bitmap, converted to ESC/POS raster or
 * ZPL graphics, and sent over USB first, then Bluetooth. All printer I/O runs on one single-thread
 * executor, so jobs run one at a time in call order, while WebView work runs on the UI thread. The
 * cached socket and its printer name are shared state guarded by socketLock.
 */
package com.wellazo

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds one optional Bluetooth socket across calls so repeated prints to the same printer skip
 * reconnecting.
 */
class KotPrintModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Single worker thread: jobs queue in order, and the sleeps and blocking socket calls inside
   * them stay off the bridge and UI threads.
   */
  private val printerExecutor = Executors.newSingleThreadExecutor()
  /**
   * Guards classicSocket and classicPrinterName together; the fields are volatile because
   * printBluetooth reads classicSocket without taking the lock.
   */
  private val socketLock = Any()

  @Volatile private var classicSocket: BluetoothSocket? = null

  /**
   * Name stored with the open socket; openClassicSocket compares it to the requested name,
   * ignoring case, to decide on reuse.
   */
  @Volatile private var classicPrinterName: String? = null

  override fun getName() = MODULE_NAME

  @ReactMethod
  fun getPairedPrinters(promise: Promise) {
    printerExecutor.execute {
      try {
        val printers = Arguments.createArray()
        // A missing adapter yields an empty list rather than an error. Names are trimmed before
        // deduping, so "POS58" and " POS58 " appear once, sorted.
        val names = bluetoothAdapter()?.bondedDevices.orEmpty()
          .mapNotNull { it.name?.trim() }
          .filter { it.isNotBlank() }
          .distinct()
          .sorted()
        names.forEach { printers.pushString(it) }
        promise.resolve(printers)
      } catch (error: Exception) {
        // Any exception, such as one raised for a missing Bluetooth permission, rejects with code
        // BLUETOOTH.
        promise.reject("BLUETOOTH", error.message ?: "Could not read paired printers.")
      }
    }
  }

  @ReactMethod
  fun connectPrinter(printerName: String, promise: Promise) {
    printerExecutor.execute {
      try {
        // Opens or reuses the cached socket; it stays open afterwards for later printEscPos calls.
        openClassicSocket(printerName)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("CONNECT", error.message ?: OFFLINE_MESSAGE)
      }
    }
  }

  @ReactMethod
  fun printEscPos(text: String, options: ReadableMap, promise: Promise) {
    printerExecutor.execute {
      try {
        // A missing or null printerName becomes empty and is rejected before any Bluetooth work.
        val printerName = options.getString("printerName").orEmpty()
        if (printerName.isBlank()) {
          promise.reject("PRINTER", "Set a default thermal printer first.")
          return@execute
        }
        // Out-of-range options are clamped, not rejected: copies 20 becomes 9, extraLines -1
        // becomes 0.
        val copies = options.getIntOr("copies", 1).coerceIn(1, 9)
        val extraLines = options.getIntOr("extraLines", 3).coerceIn(0, 12)
        val autoCut = options.getBooleanOr("autoCut", true)
        val openDrawer = options.getBooleanOr("openDrawer", false)
        val nativeLanguage = options.getBooleanOr("nativeLanguage", true)
        // The payload is built once and resent for each copy.
        val payload = buildEscPosText(text, extraLines, autoCut, openDrawer, nativeLanguage)
        val socket = openClassicSocket(printerName)
        repeat(copies) {
          writeClassic(socket.outputStream, payload)
          // The 120 ms pause also runs after the last copy, before the promise resolves.
          Thread.sleep(120)
        }
        promise.resolve(true)
      } catch (error: Exception) {
        // Dropping the cached socket after any failure makes the next call reconnect instead of
        // reusing it.
        closeClassicSocket()
        promise.reject("PRINT", error.message ?: OFFLINE_MESSAGE)
      }
    }
  }

  @ReactMethod
  fun printHtml(html: String, jobName: String, paperWidth: String, promise: Promise) {
    // A live activity is needed because the WebView must be attached to its view tree to lay out
    // and draw.
    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No activity available to print.")
      return
    }

    activity.runOnUiThread {
      try {
        val metrics = activity.resources.displayMetrics
        // Pixel width comes from the paper width at the screen's horizontal density: "80mm" is
        // 3149 mils, so at xdpi 160 the WebView is 3.149 × 160 = 503 px wide.
        val widthPx = ((paperWidthMils(paperWidth) / 1000f) * metrics.xdpi).toInt().coerceAtLeast(1)
        // Detaches a WebView left by an earlier call that has not finished capturing.
        printWebView?.let { old -> (old.parent as? ViewGroup)?.removeView(old) }
        val webView =
          WebView(activity).apply {
            setBackgroundColor(Color.WHITE)
            isClickable = false
            // INVISIBLE keeps the view out of sight while it still takes part in layout.
            visibility = View.INVISIBLE
          }
        printWebView = webView
        activity.findViewById<ViewGroup>(android.R.id.content).addView(
          webView,
          ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        webView.webViewClient =
          object : WebViewClient() {
            // onPageFinished can fire more than once for one load; this flag makes the capture and
            // the promise happen once.
            private var finished = false

            override fun onPageFinished(view: WebView, url: String) {
              if (finished) return
              finished = true
              // Waits 280 ms after the page finishes before measuring and drawing.
              view.postDelayed({
                try {
                  // Height is the scaled content height, but never less than the view's current
                  // height or 1 px, so an empty page still gives a valid bitmap.
                  val height =
                    ((view.contentHeight * view.scale).toInt())
                      .coerceAtLeast(1)
                      .coerceAtLeast(view.height)
                      .coerceAtLeast(1)
                  // Exact measure and layout give the view the capture size before draw; the
                  // bitmap is filled white first so transparent areas print as bare paper.
                  view.measure(
                    View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                  )
                  view.layout(0, 0, widthPx, height)
                  val bitmap = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888)
                  val canvas = Canvas(bitmap)
                  canvas.drawColor(Color.WHITE)
                  view.draw(canvas)
                  (view.parent as? ViewGroup)?.removeView(view)
                  // Clears the shared reference only if a newer call has not replaced it.
                  if (printWebView === view) printWebView = null

                  // Conversion and sending move to the printer thread so the UI thread is not
                  // blocked; the captured bitmap is recycled on both the success and failure
                  // paths.
                  printerExecutor.execute {
                    try {
                      printToThermal(activity, bitmap, paperWidth)
                      bitmap.recycle()
                      promise.resolve(true)
                    } catch (error: Exception) {
                      bitmap.recycle()
                      promise.reject("NO_PRINTER", error.message ?: OFFLINE_MESSAGE)
                    }
                  }
                } catch (error: Exception) {
                  (view.parent as? ViewGroup)?.removeView(view)
                  // Capture failures report the generic offline message, not the error text.
                  promise.reject("NO_PRINTER", OFFLINE_MESSAGE)
                }
              }, 280)
            }
          }
        // The client is set before loading starts, so onPageFinished reaches the capture code.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
      } catch (error: Exception) {
        promise.reject("NO_PRINTER", OFFLINE_MESSAGE)
      }
    }
  }

  private fun printToThermal(context: Context, source: Bitmap, paperWidth: String) {
    // Any width string containing "58" selects 384 dots; anything else, including "80mm", selects
    // 576.
    val printerDots = if (paperWidth.contains("58")) 384 else 576
    val bitmap = scaleToPrinterWidth(source, printerDots)
    try {
      // USB is tried first, and Bluetooth only when printUsb returns false. A refused USB
      // permission throws, so Bluetooth is then skipped; a throw from printBluetooth passes its
      // own error up.
      if (!printUsb(context, bitmap, paperWidth) && !printBluetooth(context, bitmap, paperWidth)) {
        throw Exception(OFFLINE_MESSAGE)
      }
    } finally {
      // Recycles only the scaled copy; the caller owns and recycles source.
      if (bitmap !== source && !bitmap.isRecycled) bitmap.recycle()
    }
  }

  @Suppress("DEPRECATION")
  private fun printUsb(context: Context, bitmap: Bitmap, paperWidth: String): Boolean {
    val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
    // Takes the first attached device that looks like a printer by name or interface class.
    val device = usbManager.deviceList.values.firstOrNull { isUsbPrinter(it) } ?: return false
    // Asks for permission when it is missing and blocks this worker thread until the user answers
    // or the wait ends.
    if (!usbManager.hasPermission(device) && !requestUsbPermission(context, usbManager, device)) {
      throw Exception(OFFLINE_MESSAGE)
    }
    // If the device cannot be opened, false lets printToThermal fall back to Bluetooth.
    val connection = usbManager.openDevice(device) ?: return false
    // Prefer a printer-class interface, otherwise any interface with a bulk OUT endpoint.
    val usbInterface =
      (0 until device.interfaceCount)
        .map { device.getInterface(it) }
        .firstOrNull { usbInterface ->
          usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER ||
            (0 until usbInterface.endpointCount)
              .map { usbInterface.getEndpoint(it) }
              .any { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        } ?: run { connection.close(); return false }
    // The chosen interface may be printer class yet lack a bulk OUT endpoint; then the connection
    // is closed and USB is skipped.
    val endpoint =
      (0 until usbInterface.endpointCount)
        .map { usbInterface.getEndpoint(it) }
        .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        ?: run { connection.close(); return false }
    // The forced claim (true) detaches any kernel driver bound to the interface.
    if (!connection.claimInterface(usbInterface, true)) {
      connection.close()
      return false
    }
    try {
      // USB devices supply product and manufacturer names, which decide between ZPL and ESC/POS.
      val payload = buildPayload(device.productName, device.manufacturerName, bitmap, paperWidth)
      var offset = 0
      while (offset < payload.size) {
        // Chunks follow the endpoint packet size, raised to at least 64: with maxPacketSize 512, a
        // 1300-byte payload goes as 512, 512, 276.
        val length = minOf(endpoint.maxPacketSize.coerceAtLeast(64), payload.size - offset)
        val written = connection.bulkTransfer(endpoint, payload, offset, length, 8000)
        // A zero or negative count means the transfer failed or hit the 8 s timeout; the finally
        // block still releases and closes.
        if (written <= 0) throw Exception(OFFLINE_MESSAGE)
        offset += written
      }
    } finally {
      connection.releaseInterface(usbInterface)
      connection.close()
    }
    return true
  }

  private fun printBluetooth(context: Context, bitmap: Bitmap, paperWidth: String): Boolean {
    // A missing permission or a disabled adapter returns false, so printToThermal reports the
    // offline message.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      return false
    }
    val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
    if (!adapter.isEnabled) return false

    // Likely printers come first, with known-name matches ahead of ones matched only by device
    // class; when none match, every bonded device is tried.
    val candidates =
      (adapter.bondedDevices.orEmpty().filter { isBluetoothPrinter(it) }.sortedByDescending { isPreferredPrinterName(it.name) })
        .ifEmpty { adapter.bondedDevices.orEmpty().toList() }
    if (candidates.isEmpty()) return false

    // Keeps the most recent failure so the final throw explains why the last candidate failed.
    var lastError: Exception? = null
    candidates.forEach { device ->
      val socket =
        try {
          // A socket still open to this printer is used again: a second connection is often refused.
          classicSocket?.takeIf { it.isConnected && classicPrinterName.equals(device.name, ignoreCase = true) }
            ?: connectClassicSocket(adapter, device)
        } catch (error: Exception) {
          lastError = error
          return@forEach
        }
      try {
        // Bluetooth devices give only a name, so it is passed as both labels for the ZPL check.
        val payload = buildPayload(device.name, device.name, bitmap, paperWidth)
        writeClassic(socket.outputStream, payload)
        // A successful socket replaces the cached one, so a later printEscPos to the same name
        // reuses it.
        keepClassicSocket(device.name, socket)
        return true
      } catch (error: Exception) {
        lastError = error
        try {
          // If this was the cached socket, its isConnected check later fails and openClassicSocket
          // reconnects.
          socket.close()
        } catch (_: Exception) {}
      }
    }
    throw lastError ?: Exception(OFFLINE_MESSAGE)
  }

  @Suppress("DEPRECATION")
  private fun requestUsbPermission(context: Context, usbManager: UsbManager, device: UsbDevice): Boolean {
    // The latch hands the answer from the broadcast receiver to this blocked thread; the
    // one-element array lets the receiver set the result.
    val latch = CountDownLatch(1)
    val granted = booleanArrayOf(false)
    val receiver =
      object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
          if (intent.action != USB_PERMISSION) return
          granted[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
          latch.countDown()
        }
      }
    ContextCompat.registerReceiver(
      context,
      receiver,
      IntentFilter(USB_PERMISSION),
      // ContextCompat needs the flag on every version (it rejects 0); before Android 13 it guards the
      // receiver with the DYNAMIC_RECEIVER_NOT_EXPORTED permission that the manifest declares.
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
    // FLAG_MUTABLE on Android 12 and later lets the system add the grant extra to the broadcast.
    val flags =
      PendingIntent.FLAG_UPDATE_CURRENT or
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    // The explicit package keeps the broadcast within this app, so the not-exported receiver can
    // receive it.
    val intent = Intent(USB_PERMISSION).setPackage(context.packageName)
    val pending = PendingIntent.getBroadcast(context, 0, intent, flags)
    usbManager.requestPermission(device, pending)
    // A timeout after 25 s counts as denied, as does an explicit refusal.
    val ok = latch.await(25, TimeUnit.SECONDS) && granted[0]
    try {
      // Unregister errors are ignored so the result is still returned.
      context.unregisterReceiver(receiver)
    } catch (_: Exception) {}
    return ok
  }

  /**
   * Reads the first number before "mm", ignoring case and defaulting to 80, and converts it to
   * thousandths of an inch: "58 mm" gives 58 / 25.4 × 1000 = 2283.
   */
  private fun paperWidthMils(paperWidth: String): Int =
    ((Regex("(?i)(\\d+)\\s*mm").find(paperWidth)?.groupValues?.get(1)?.toIntOrNull() ?: 80) / 25.4f * 1000f).toInt()
      .coerceAtLeast(1)

  private fun bluetoothAdapter(): BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

  private fun findBondedDevice(printerName: String): BluetoothDevice {
    val adapter = bluetoothAdapter() ?: throw Exception("Turn on Bluetooth, then try again.")
    if (!adapter.isEnabled) throw Exception("Turn on Bluetooth, then try again.")
    val name = printerName.trim()
    val devices = adapter.bondedDevices.orEmpty()
    // Matches in order of strictness: exact name ignoring case, then MAC address, then any name
    // containing the text, so "POS" picks the first of several POS printers.
    return devices.firstOrNull { it.name.equals(name, ignoreCase = true) }
      ?: devices.firstOrNull { it.address?.equals(name, ignoreCase = true) == true }
      ?: devices.firstOrNull { it.name?.contains(name, ignoreCase = true) == true }
      ?: throw Exception("Pair $name in Bluetooth settings, then set it as the default printer.")
  }

  @Suppress("MissingPermission")
  private fun openClassicSocket(printerName: String): BluetoothSocket {
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.BLUETOOTH_CONNECT) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      throw Exception("Allow Bluetooth permission, then try again.")
    }
    // The lock makes check, close and connect one step, so two callers cannot open two sockets at
    // once.
    synchronized(socketLock) {
      val existing = classicSocket
      if (
        existing != null &&
        existing.isConnected &&
        classicPrinterName.equals(printerName, ignoreCase = true)
      ) {
        return existing
      }

      // The socket is dead or belongs to another printer, so it is closed before connecting.
      closeClassicSocketLocked()
      val adapter = bluetoothAdapter() ?: throw Exception("Turn on Bluetooth, then try again.")
      val device = findBondedDevice(printerName)
      val socket = connectClassicSocket(adapter, device)
      classicSocket = socket
      // Stores the device's own name, so later requests by that name reuse the socket even if this
      // request used an address or partial name.
      classicPrinterName = device.name ?: printerName
      return socket
    }
  }

  /**
   * Does nothing when the socket is already the cached one; otherwise the previous cached socket
   * is closed first.
   */
  private fun keepClassicSocket(printerName: String?, socket: BluetoothSocket) {
    synchronized(socketLock) {
      if (classicSocket !== socket) {
        closeClassicSocketLocked()
        classicSocket = socket
        classicPrinterName = printerName
      }
    }
  }

  private fun closeClassicSocket() {
    synchronized(socketLock) {
      closeClassicSocketLocked()
    }
  }

  /**
   * The caller must hold socketLock; close errors are ignored so both fields always reset.
   */
  private fun closeClassicSocketLocked() {
    try {
      classicSocket?.close()
    } catch (_: Exception) {}
    classicSocket = null
    classicPrinterName = null
  }

  /**
   * BluetoothSocket.connect takes no timeout, so it runs on a helper thread while this thread
   * waits; on timeout, closing the socket makes the pending connect fail and ends that thread.
   */
  private fun connectWithTimeout(socket: BluetoothSocket, timeoutMs: Long) {
    val latch = CountDownLatch(1)
    val error = arrayOfNulls<Exception>(1)
    Thread {
      try {
        socket.connect()
      } catch (connectError: Exception) {
        error[0] = connectError
      } finally {
        latch.countDown()
      }
    }.start()
    if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
      try {
        socket.close()
      } catch (_: Exception) {}
      throw Exception(OFFLINE_MESSAGE)
    }
    // A connect failure within the timeout is rethrown to the caller.
    error[0]?.let { throw it }
  }

  @Suppress("MissingPermission")
  private fun connectClassicSocket(adapter: BluetoothAdapter, device: BluetoothDevice): BluetoothSocket {
    var lastError: Exception? = null
    // Discovery slows connections, so it is cancelled first, followed by an 80 ms pause.
    adapter.cancelDiscovery()
    Thread.sleep(80)

    // Try secure, insecure, then the reflective channel-1 socket.
    listOf<(BluetoothDevice) -> BluetoothSocket>(
      { it.createRfcommSocketToServiceRecord(SPP_UUID) },
      { it.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
      { fallbackDevice ->
        val method = fallbackDevice.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
        // The channel-1 socket is made by reflection and is reached only when both service-record
        // sockets fail to connect.
        method.invoke(fallbackDevice, 1) as BluetoothSocket
      }
    ).forEach { createSocket ->
      var socket: BluetoothSocket? = null
      try {
        // Each attempt gets its own 2.5 s timeout, so three failed attempts take up to about 7.5 s
        // plus the pause.
        socket = createSocket(device)
        connectWithTimeout(socket, CONNECT_TIMEOUT_MS)
        return socket
      } catch (error: Exception) {
        lastError = error
        try {
          socket?.close()
        } catch (_: Exception) {}
      }
    }

    throw lastError ?: Exception(OFFLINE_MESSAGE)
  }

  /**
   * Sends 512-byte chunks, flushing each and pausing 20 ms between them: a 1300-byte payload goes
   * as 512, 512, 276 with two pauses.
   */
  private fun writeClassic(stream: OutputStream, payload: ByteArray) {
    var offset = 0
    while (offset < payload.size) {
      val length = minOf(512, payload.size - offset)
      stream.write(payload, offset, length)
      stream.flush()
      offset += length
      if (offset < payload.size) Thread.sleep(20)
    }
  }

  private fun buildEscPosText(
    text: String,
    extraLines: Int,
    autoCut: Boolean,
    openDrawer: Boolean,
    nativeLanguage: Boolean
  ): ByteArray {
    return ByteArrayOutputStream().use { out ->
      out.write(byteArrayOf(0x1B, 0x40))
      out.write(byteArrayOf(0x1B, 0x74, 0x10))
      out.write(byteArrayOf(0x1B, 0x61, 0x00))
      out.write(byteArrayOf(0x1B, 0x32))
      if (nativeLanguage) {
        out.write(byteArrayOf(0x1C, 0x26))
        out.write(byteArrayOf(0x1C, 0x28, 0x43, 0x02, 0x00, 0x30, 0x02))
      } else {
        out.write(byteArrayOf(0x1C, 0x2E))
      }

      // The newline check runs before line endings are normalized: "Total\r" gains \n and becomes
      // "Total\n", so the text ends in exactly one newline.
      val printable = if (text.endsWith("\n")) text else "$text\n"
      // Without nativeLanguage, characters outside ISO-8859-1 become '?' when encoded.
      val charset = if (nativeLanguage) Charsets.UTF_8 else Charsets.ISO_8859_1
      out.write(printable.replace("\r\n", "\n").replace('\r', '\n').toByteArray(charset))
      // Blank feed lines are clamped here as well as in printEscPos.
      repeat(extraLines.coerceIn(0, 12)) { out.write(0x0A) }

      if (openDrawer) {
        // The drawer command is sent twice, once with each of two values in its third byte.
        out.write(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()))
        out.write(byteArrayOf(0x1B, 0x70, 0x01, 0x19, 0xFA.toByte()))
      }
      if (autoCut) {
        // The cut comes last, after the feed lines.
        out.write(byteArrayOf(0x1D, 0x56, 0x42, 0x00))
      }
      out.toByteArray()
    }
  }

  /**
   * Absent or null keys give the fallback, as does a wrong-typed value that makes getInt throw.
   */
  private fun ReadableMap.getIntOr(key: String, fallback: Int): Int {
    if (hasKey(key) && !isNull(key)) {
      return try { getInt(key) } catch (_: Exception) { fallback }
    }
    return fallback
  }

  private fun ReadableMap.getBooleanOr(key: String, fallback: Boolean): Boolean {
    if (hasKey(key) && !isNull(key)) {
      return try { getBoolean(key) } catch (_: Exception) { fallback }
    }
    return fallback
  }

  companion object {
    private const val MODULE_NAME = "KotPrint"
    /**
     * Action for the USB permission broadcast, matched by both the receiver filter and the pending
     * intent.
     */
    private const val USB_PERMISSION = "com.wellazo.USB_PERMISSION"
    private const val CONNECT_TIMEOUT_MS = 2500L
    private const val OFFLINE_MESSAGE = "Thermal printer is not connected. Connect the printer, then try again."
    /**
     * Holds the WebView of the capture in progress so a later printHtml call can detach a leftover
     * one; it is only touched on the UI thread.
     */
    @JvmStatic var printWebView: WebView? = null

    /**
     * Standard Serial Port Profile UUID used for the RFCOMM sockets.
     */
    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Name hints are checked before the interface class.
     */
    private fun isUsbPrinter(device: UsbDevice): Boolean {
      val label = ("${device.productName.orEmpty()} ${device.manufacturerName.orEmpty()}").lowercase()
      if (isPreferredPrinterName(label)) return true
      for (i in 0 until device.interfaceCount) {
        if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) return true
      }
      return false
    }

    private fun isBluetoothPrinter(device: BluetoothDevice): Boolean {
      if (isPreferredPrinterName(device.name)) return true
      // Devices with no class info are rejected unless the name matched; uncategorized devices
      // count as printers.
      val major = device.bluetoothClass?.majorDeviceClass ?: return false
      return major == BluetoothClass.Device.Major.IMAGING ||
        major == BluetoothClass.Device.Major.UNCATEGORIZED ||
        major == BluetoothClass.Device.Major.PERIPHERAL
    }

    /**
     * Substring test on the lowercased name, so short entries like "pos" or "star" also match
     * names that merely contain them; a null name counts as empty.
     */
    private fun isPreferredPrinterName(name: String?): Boolean {
      val n = name.orEmpty().lowercase()
      return listOf(
        "printer", "thermal", "pos", "receipt", "zebra", "tsc", "epson", "star",
        "xprinter", "rongta", "bixolon", "citizen", "bluprint", "blueprint", "hprt",
        "mtp-ii", "rpp02", "pt-210", "innerprinter", "pos58", "pos80", "gprinter", "hoin", "sunmi"
      ).any { n.contains(it) }
    }

    /**
     * Keeps the aspect ratio: a 503×1000 capture scaled to 576 dots becomes 576×1145, since 1000 ×
     * 576 / 503 = 1145.1.
     */
    private fun scaleToPrinterWidth(source: Bitmap, printerDots: Int): Bitmap =
      if (source.width == printerDots) source
      else Bitmap.createScaledBitmap(
        source,
        printerDots,
        (source.height * (printerDots.toFloat() / source.width)).toInt().coerceAtLeast(1),
        true
      )

    private fun Bitmap.isBlack(x: Int, y: Int): Boolean {
      val p = getPixel(x, y)
      // An RGB average below 160 prints as black: (150,150,150) is black and (170,170,170) is
      // white; alpha is ignored.
      return (Color.red(p) + Color.green(p) + Color.blue(p)) / 3 < 160
    }

    private fun toEscPos(source: Bitmap): ByteArray {
      // Width is rounded down to whole bytes, dropping up to 7 rightmost columns.
      val width = source.width / 8 * 8
      val height = source.height
      val bytesPerRow = width / 8
      val output = ByteArrayOutputStream()
      output.write(byteArrayOf(0x1B, 0x40))
      output.write(byteArrayOf(0x1B, 0x61, 0x01))

      // Raster image sent in bands of at most 255 rows.
      var y = 0
      // Each band header gives bytes per row and row count as low/high byte pairs: a 600-row image
      // at 576 dots goes as bands of 255, 255 and 90 rows of 72 bytes.
      while (y < height) {
        val slice = minOf(255, height - y)
        output.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        output.write(bytesPerRow and 0xff)
        output.write((bytesPerRow shr 8) and 0xff)
        output.write(slice and 0xff)
        output.write((slice shr 8) and 0xff)
        repeat(slice) { row ->
          repeat(bytesPerRow) { column ->
            var value = 0
            repeat(8) { bit ->
              val x = column * 8 + bit
              // Bit 7 holds the leftmost pixel of each byte.
              if (x < source.width && source.isBlack(x, y + row)) value = value or (0x80 shr bit)
            }
            output.write(value)
          }
        }
        y += slice
      }
      // These closing bytes are sent on every image job; the second command matches the one
      // buildEscPosText sends when autoCut is set.
      output.write(byteArrayOf(0x1B, 0x64, 0x03))
      output.write(byteArrayOf(0x1D, 0x56, 0x42, 0x00))
      return output.toByteArray()
    }

    private fun toZpl(source: Bitmap, printerDots: Int): ByteArray {
      // Row width is truncated to whole bytes (576 dots gives 72 per row), and ^GFA declares the
      // same total for data and field size.
      val widthBytes = source.width / 8
      val totalBytes = widthBytes * source.height
      val hex = StringBuilder(totalBytes * 2)
      for (y in 0 until source.height) {
        for (column in 0 until widthBytes) {
          var value = 0
          repeat(8) { bit ->
            val x = column * 8 + bit
            if (x < source.width && source.isBlack(x, y)) value = value or (0x80 shr bit)
          }
          // Two hex digits per byte, so the string is twice totalBytes long.
          hex.append("%02X".format(value))
        }
      }
      // trimIndent drops the leading and trailing blank lines and the two-space indent, leaving
      // one command per line.
      return ("\n  ^XA\n  ^PW" + printerDots + "\n  ^FO0,0\n  ^GFA," + totalBytes + "," + totalBytes + "," + widthBytes + "," + hex + "\n  ^FS\n  ^XZ\n")
        .trimIndent().toByteArray(Charsets.US_ASCII)
    }

    private fun buildPayload(productName: String?, manufacturerName: String?, bitmap: Bitmap, paperWidth: String): ByteArray {
      val label = ("${productName.orEmpty()} ${manufacturerName.orEmpty()}").lowercase()
      // Zebra printers are detected by brand name or by a model prefix followed by a digit, such
      // as "zd420"; everything else gets ESC/POS.
      return if (label.contains("zebra") || Regex("\\b(zd|zt|zq|gk|gx)\\d").containsMatchIn(label)) {
        // The ZPL print width follows the same 58-versus-other rule as printToThermal.
        toZpl(bitmap, if (paperWidth.contains("58")) 384 else 576)
      } else toEscPos(bitmap)
    }
  }
}
