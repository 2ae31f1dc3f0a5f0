/*
 * Prints bitmaps, text and a label on a USB printer whose bytes UsbPrinterShadow collects in sent,
 * then checks each job byte by byte. raster() checks the header and size of one raster and clears
 * sent for the next job.
 */
package BriraVel.mylibrary

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** BriraVel_2's image and label jobs, printed to a USB printer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePrintTest {
  private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val printer = UsbConnectivity(null, act).run {
    plugUsbPrinter(act)
    connectToPrinter(0x0416, 0x5011)
    usbPrinter
  }

  private fun bmp(w: Int, h: Int, c: Int = Color.BLACK) =
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }

  /** Takes what the printer received, checks it is one GS v 0 raster of [wb] bytes by [h] rows. */
  private fun raster(wb: Int, h: Int = -1): ByteArray {
    val s = UsbPrinterShadow.sent.toByteArray().also { UsbPrinterShadow.sent.reset() }
    // Rows are little-endian in header bytes 6 and 7, so 153 rows arrive as 153 and 0.
    val rows = (s[6].toInt() and 255) + s[7] * 256
    assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, wb.toByte(), 0), s.copyOf(6))
    if (h >= 0) assertEquals(h, rows)
    assertEquals(8 + wb * rows, s.size)
    return s.copyOfRange(8, s.size)
  }

  @Test
  fun imagesAreSentAsRastersOfTheirPrintWidth() {
    assertTrue(printer.printImage(bmp(100, 40), 0, true))
    // A 100 by 40 image is scaled to 384 dots, 48 bytes, wide; 40 × 384 / 100 = 153.6 gives 153
    // rows, and a black image sets every bit.
    assertTrue(raster(48, 153).all { it == (-1).toByte() })
    // With no saved file deleteFile returns false; the file is then created so the later delete
    // succeeds.
    assertFalse(printer.deleteFile())
    act.openFileOutput("my_monochrome_image.bmp", 0).close()
    val logo = bmp(500, 100)
    repeat(2) { // the caller's bitmap stays usable: the same logo prints again
      printer.printImage(logo, act, 0)
      assertTrue(raster(48, 76).all { it == (-1).toByte() })
    }
    assertTrue(printer.deleteFile() && !act.getFileStreamPath("my_monochrome_image.bmp").exists())
    // Paper code 1 scales 100 by 50 to 384 by 192 dots and code 2 scales it to 576 by 288; a white
    // image gives all-zero bytes.
    printer.printImageBytes(bmp(100, 50, Color.WHITE), 1)
    assertTrue(raster(48, 192).all { it == 0.toByte() })
    printer.printImageBytes(bmp(100, 50, Color.WHITE), 2)
    assertTrue(raster(72, 288).all { it == 0.toByte() })
    printer.printImageBytes(bmp(100, 50), 0)
    // A black image with code 0 sends nothing.
    assertEquals(0, UsbPrinterShadow.sent.size())
  }

  @Test
  fun textIsPrintedAsImageAndInvertedUpsideDown() {
    printer.printTextAsImage("Hi", 1)
    assertTrue(raster(48).any { it != 0.toByte() })
    printer.POS_text_Invert_text("Hi")
    val ink = raster(48).withIndex().filter { it.value != 0.toByte() }.map { it.index % 48 }
    // Inverted text inks only byte columns 24 to 47, the right half, because the image is turned
    // upside down.
    assertTrue(ink.isNotEmpty() && ink.all { it >= 24 })
  }

  @Test
  fun labelIsSentAsTsplSizeBitmapAndPrint() {
    val img = bmp(100, 60).apply { eraseColor(Color.WHITE); for (y in 0 until 30) for (x in 0 until 100) setPixel(x, y, Color.BLACK) }
    printer.printLabel(img, 50, 30, 2, 0, "mm", 3, 0)
    val head = "SIZE 50 mm,30 mm\r\nDIRECTION 0\r\nREFERENCE 0,0\r\nCLS\r\nBITMAP 0,16,50,240,0,".toByteArray()
    val data = ByteArray(6000) + ByteArray(6000) { -1 }
    // The 50-byte by 240-row bitmap is 12000 bytes: the black top half goes out as zero bytes and
    // the white lower half as 0xFF.
    assertArrayEquals(head + data + "\r\nPRINT 1,3\r\n".toByteArray(), UsbPrinterShadow.sent.toByteArray())
  }
}
