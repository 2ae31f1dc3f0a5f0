/*
 * Pins the sizes, pixels and printer bytes that PrintRasterImage, PrintLabelImage,
 * ThermalDitherUtils and Converter produce from flat-coloured bitmaps whose output can be worked
 * out by hand. Helpers read pixels back as colour sets, black counts or ink tests.
 */
package BriraVel.mylibrary

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageUtilsTest {
  private val bw = setOf(Color.BLACK, Color.WHITE)

  private fun bmp(w: Int, h: Int, c: Int = Color.BLACK) =
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }

  private fun gray() = bmp(16, 16, Color.rgb(100, 100, 100))
  private fun Bitmap.colors() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }.toSet()
  private fun Bitmap.size() = listOf(width, height)
  private fun Bitmap.blacks() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }.count { it == Color.BLACK }
  private fun Bitmap.hasInk() = colors().any { Color.alpha(it) > 128 && Color.red(it) < 128 }
  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  @Test
  fun rasterImageWidthRules() {
    // A 1152-wide image is halved to 576, and its height scales with it, 800 to 400.
    assertEquals(listOf(576, 400), PrintRasterImage(bmp(1152, 800)).run { listOf(width, height) })
    // Widths become multiples of 8: 300 rounds down to 296, with height 98, while 5 rounds up to
    // 8.
    assertEquals(listOf(296, 98), PrintRasterImage(bmp(300, 100)).sourceImage.size())
    assertEquals(listOf(8, 8), PrintRasterImage(bmp(5, 5)).sourceImage.size())
    // Each case is source width, paper code, enlarge flag and expected width, and heights stay
    // half the width; for example code 2 with enlarge gives 760 by 380.
    val cases = listOf(listOf(400, 0, 0, 384), listOf(100, 1, 0, 96), listOf(100, 1, 1, 576),
      listOf(100, 2, 1, 760), listOf(100, 9, 1, 384), listOf(6, 0, 0, 8))
    for ((w, code, enlarge, out) in cases) {
      assertEquals(listOf(out, out / 2), PrintRasterImage(bmp(w, w / 2), code, enlarge == 1).sourceImage.size())
    }
  }

  @Test
  fun rasterDithersGivePrintDataAndBands() {
    for (mode in PrintRasterImage.dither.values()) {
      val img = PrintRasterImage(gray()).apply { PrepareImage(mode, 128) }
      // Threshold turns the mid-gray all black; every other dither mixes black and white.
      assertEquals(mode.name, if (mode == PrintRasterImage.dither.threshold) setOf(Color.BLACK) else bw, img.printImage.colors())
    }
    val img = bmp(16, 4, Color.WHITE).apply { for (x in 0 until 16) setPixel(x, 0, Color.BLACK) }
    val r = PrintRasterImage(img).apply { PrepareImage(PrintRasterImage.dither.threshold, 128) }
    // A 16 by 4 image with a black top row gives 2 bytes by 2 rows: FF FF, then a blank row.
    assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 255, 255, 0, 0), r.printImageData)
    val bands = PrintRasterImage(bmp(8, 50)).apply { PrepareImage(PrintRasterImage.dither.threshold, 128) }
    val band = bytes(0x1D, 0x76, 0x30, 0, 1, 0, 24, 0) + ByteArray(24) { -1 }
    // 50 black rows are split into bands of 24, 24 and 2 rows, each band with its own header.
    assertArrayEquals(band + band + bytes(0x1D, 0x76, 0x30, 0, 1, 0, 2, 0, 255, 255), bands.imagePacketData)
  }

  @Test
  fun rasterDithersWeighGreenOverBlueReachTheEdgesAndOutliveExport() {
    for (mode in PrintRasterImage.dither.values()) {
      val (blue, green) = listOf(Color.BLUE, Color.GREEN).map { PrintRasterImage(bmp(16, 16, it)).apply { PrepareImage(mode, 128) }.printImage.blacks() }
      // In every mode a blue image gets more black dots than a green one, because green counts for
      // more brightness.
      assertTrue(mode.name, blue > green)
    }
    val dark = PrintRasterImage(bmp(16, 16, Color.rgb(40, 40, 40))).apply { PrepareImage(PrintRasterImage.dither.floyd_steinberg, 128) }.printImage
    assertTrue((0 until 16).any { dark.getPixel(15, it) == Color.BLACK } && (0 until 16).any { dark.getPixel(it, 15) == Color.BLACK })
    val img = bmp(8, 4, Color.rgb(200, 200, 200)).apply { for (x in 0 until 8) setPixel(x, 0, Color.BLACK) }
    val r = PrintRasterImage(img).apply { PrepareImage(PrintRasterImage.dither.threshold, 128) }
    assertEquals(2, r.printImageData[6].toInt())
    // A second PrepareImage after the data has been read still yields only black and white.
    r.PrepareImage(PrintRasterImage.dither.floyd_steinberg, 128)
    assertEquals(bw, r.printImage.colors())
  }

  @Test
  fun labelImageDotsHeaderBitsAndDithers() {
    // 50 by 30 mm becomes 50 bytes by 240 rows, which is 8 dots per mm; x 10 becomes 80, and y 5
    // becomes 56, that is 40 dots plus 16.
    assertEquals("BITMAP 80,56,50,240,0,", PrintLabelImage(bmp(10, 10), 50, 30, "mm", 0).generateTSPL_BITMAP_cmd_header(10, 5))
    val inch = PrintLabelImage(bmp(10, 10), 1, 1, "inch", 1)
    // In inch mode 1, one inch is 300 dots, which takes 38 bytes per row.
    assertEquals("BITMAP 0,24,38,300,0,", inch.generateTSPL_BITMAP_cmd_header(0, 0))
    val row = ByteArray(37) + bytes(0x0F)
    // The black image fills all 300 dots as 0 bits; only the 4 padding bits past dot 300 are 1,
    // which gives 0x0F.
    assertArrayEquals((1..300).fold(ByteArray(0)) { a, _ -> a + row }, inch.Get_BITMAP_cmd_data())
    val pixels = PrintLabelImage::class.java.getDeclaredField("pixels").apply { isAccessible = true }
    for (d in PrintLabelImage.Dither.values()) {
      val img = PrintLabelImage(gray(), 2, 2, "mm", 0).apply { prepareImage(d, 128) }
      val want = if (d == PrintLabelImage.Dither.THRESHOLD) setOf(Color.BLACK) else bw
      assertEquals(d.name, want, (pixels.get(img) as IntArray).toSet())
    }
  }

  @Test
  fun thermalDitherUtils() {
    // 58 mm at 203 dots per inch gives 464 dots, and the height is halved along with it.
    assertEquals(listOf(464, 232), ThermalDitherUtils.resizeToMM(bmp(1000, 500), 58f, 203f).size())
    assertEquals(setOf(Color.rgb(140, 140, 140)), ThermalDitherUtils.toGrayscale(bmp(2, 2, Color.rgb(100, 150, 200))).colors())
    val g = gray()
    for (out in listOf(ThermalDitherUtils.floydSteinberg(g), ThermalDitherUtils.atkinson(g), ThermalDitherUtils.orderedBayer(g),
        ThermalDitherUtils.jarvisJudiceNinke(g), ThermalDitherUtils.Dither_Jarvis_Judice_Ninke(g, 128))) {
      assertEquals(bw, out.colors())
    }
    assertTrue(ThermalDitherUtils.Dither_Jarvis_Judice_Ninke(bmp(16, 16, Color.BLUE), 128).blacks() >
      ThermalDitherUtils.Dither_Jarvis_Judice_Ninke(bmp(16, 16, Color.GREEN), 128).blacks())
    // Gray 100 turns black when the threshold is above it and white when the threshold equals it.
    assertEquals(setOf(Color.BLACK), ThermalDitherUtils.threshold(g, 101).colors())
    assertEquals(setOf(Color.WHITE), ThermalDitherUtils.threshold(g, 100).colors())
    val esc = bytes(0x1B, 0x2A, 0x21, 8, 0)
    val tail = (1..8).fold(ByteArray(0)) { a, _ -> a + bytes(0xFC, 0, 0) }
    // 30 rows take two strips of 24 dots, each ended by a line feed; the second strip holds the 6
    // remaining rows as 0xFC, the top six bits, in each of the 8 columns.
    assertArrayEquals(esc + ByteArray(24) { -1 } + bytes(10) + esc + tail + bytes(10), ThermalDitherUtils.bitmapToESCPOS(bmp(8, 30)))
    // Ten black dots fill 8 bits plus 2 bits of the next byte, giving FF C0 per row with the
    // padding clear.
    assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0xFF, 0xC0, 0xFF, 0xC0), ThermalDitherUtils.bitmapToRasterGSv0(bmp(10, 2)))
    assertEquals(setOf(Color.rgb(255, 30, 120)), ThermalDitherUtils.adjustBrightness(bmp(1, 1, Color.rgb(250, 10, 100)), 20).colors())
    // Contrast 2 doubles each channel's distance from 128 and clamps: 200 goes to 255, 100 to 72,
    // and 128 stays.
    assertEquals(setOf(Color.rgb(255, 72, 128)), ThermalDitherUtils.increaseContrast(bmp(1, 1, Color.rgb(200, 100, 128)), 2f).colors())
    val dots = bmp(5, 5, Color.WHITE).apply { setPixel(2, 2, Color.BLACK) }
    // A lone black dot is removed, but a dot with two black neighbours is kept.
    assertEquals(setOf(Color.WHITE), ThermalDitherUtils.despeckle(dots).colors())
    dots.setPixel(1, 1, Color.BLACK); dots.setPixel(2, 1, Color.BLACK)
    assertEquals(Color.BLACK, ThermalDitherUtils.despeckle(dots).getPixel(2, 2))
  }

  @Test
  fun converterDrawsTextAndBorder() {
    val c = Converter()
    val one = c.textAsBitmap("Hi", 30f, 5f, Color.BLACK, Typeface.MONOSPACE)
    assertTrue(one.width == 435 && one.hasInk())
    assertTrue(c.textAsBitmap("word ".repeat(40), 30f, 5f, Color.BLACK, Typeface.MONOSPACE).height > one.height)
    for ((paperType, w) in listOf(1 to 576, 0 to 384)) {
      // Paper type 1 gives a width of 576 pixels and type 0 a width of 384.
      val b = c.textAsBitmap("Hi", 25f, 0f, Color.BLACK, Typeface.MONOSPACE, 1, paperType)
      assertTrue(b.width == w && b.hasInk())
    }
    val line = c.textAsBitmap("Hi", 25f, 0f, Color.BLACK, Typeface.MONOSPACE, 0)
    assertTrue(line.size() == listOf(384, 30) && line.hasInk() && line.getPixel(383, 29) == Color.WHITE)
    val framed = c.addBorder(bmp(10, 5, Color.WHITE), 2, Color.RED)
    // A 2-pixel border adds 4 to each side length; the corner takes the border colour and the
    // inner pixel stays white.
    assertEquals(listOf(14, 9, Color.RED, Color.WHITE), framed.size() + framed.getPixel(0, 0) + framed.getPixel(7, 4))
  }
}
