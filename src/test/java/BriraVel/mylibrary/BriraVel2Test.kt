/*
 * Checks the exact bytes BriraVel_2 sends for formatting commands, text, barcodes, column layouts
 * and alignment tags, and how it parses status replies. The printer side is one accepted socket.
 * got() drains whatever that socket received, and h() writes expected bytes as hex, so each
 * assertion compares one burst of output.
 */
package BriraVel.mylibrary

import com.wellazo.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** BriraVel_2 on a network printer played by a ServerSocket on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class BriraVel2Test {
  private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
  private lateinit var peer: Socket
  private lateinit var client: BPTcpClient
  private lateinit var p: BriraVel_2
  /**
   * Template of a command that some calls append after their output; format fills in the value.
   */
  private val density = "\u001b~BP|SET|DARKNESS|%d|END_PR^"

  @Before
  fun connect() {
    val status = mutableListOf<String>()
    client = BPTcpClient(object : BPTcpClient.OnMessageReceived {
      override fun messageReceived(message: String) {}
      override fun onStatusChange(s: String) { status += s }
    }, "127.0.0.1", server.localPort)
    client.connect()
    server.soTimeout = 5000
    // The 400 ms read timeout is how got() knows the printer has gone quiet.
    peer = server.accept().apply { soTimeout = 400 }
    idleUntil { "Connected" in status }
    p = client.briraVel
  }

  @After
  fun close() {
    client.stopClient()
    client.disconnect()
    peer.close()
    server.close()
  }

  /** What the printer received until it has been quiet for 400 ms. */
  private fun got(): String {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(4096)
    try {
      // read returns -1 at end of stream, which takeIf turns into null and so a break; a timeout
      // ends the loop through the exception.
      while (true) out.write(buf, 0, peer.getInputStream().read(buf).takeIf { it > 0 } ?: break)
    } catch (_: SocketTimeoutException) {
    }
    return String(out.toByteArray(), Charsets.ISO_8859_1)
  }

  /**
   * Each pair of hex digits becomes one char of that value and spaces are ignored, so "1b 40"
   * gives the two chars 0x1B and 0x40.
   */
  private fun h(hex: String) = hex.replace(" ", "").chunked(2).map { it.toInt(16).toChar() }.joinToString("")

  @Test
  fun formatCommandsSendTheirBytes() {
    p.POS_set_text_Emphasized(10) // density out of range: nothing sent
    p.POS_Set_Char_Mode(0x08)
    p.POS_Set_Char_Font(1)
    p.POS_set_text_Emphasized(1.toByte())
    p.POS_set_text_Emphasized(5)
    p.POS_Right_CharSpacing(2)
    p.POS_text_Character_Spacing(4)
    p.POS_FeedPaper(3)
    p.POS_Set_Text_alingment(1)
    p.POS_set_text_Underline(1)
    p.POS_text_Reverse_Printing(1)
    p.EscAbsolutePOS(0x10, 0x01)
    p.AutoCut()
    p.PaperCut()
    p.CashDrawer(0, 0x19)
    p.sendByte(0x0a)
    assertTrue(p.sendData(byteArrayOf(0x1b, 0x40)))
    // Every call above except the rejected first one shows up, in call order, in one burst.
    assertEquals(h("1b2108 1b4d01 1b4501") + density.format(5) +
      h("1b2002 1b2004 1b6403 1b6101 1b2d01 1d4201 1b241001 1d5601 1d5600 1b70000019 0a 1b40"), got())
    p.println("Hi")
    p.readRFID()
    p.exitRFID()
    // println puts a newline before and after the text, and each RFID command also starts with a
    // newline.
    assertEquals("\nHi\n\n\u001b~BP|RFID|READ|END_PR^\n\u001b~BP|RFID|EXIT|END_PR^", got())
    p.print_Formatted_Image("[<left>Hi", 1)
    assertEquals(h("1d7630004800"), got().take(6)) // GS v 0 raster, 72 bytes a row
  }

  @Test
  fun commandsAndTextArriveInCallOrder() {
    p.Initialize_Printer()
    p.POS_Set_Text_alingment(1)
    p.print("A")
    p.POS_Set_Text_alingment(0)
    p.print("B")
    p.AutoCut()
    // print sends a newline before its text, and commands and text keep their call order.
    assertEquals(h("1b40 1b6101") + "\nA" + h("1b6100") + "\nB" + h("1d5601"), got())
  }

  @Test
  fun barcodesSetHeightAndHriThenPrintBars() {
    p.printBarcode("4006381333931", BriraVel_2.BARCODE_TYPE.EAN13, BriraVel_2.BARCODE_HEIGHT.HT_MEDIUM,
      BriraVel_2.CHAR_POSITION.POS_BELOW)
    // The byte before the data is its length: 0d is 13, the digits in this code.
    assertEquals(h("1d6864 1d4802 1d6b43 0d") + "4006381333931", got())
    p.printBarcode("AB12", BriraVel_2.BARCODE_TYPE.CODE128, BriraVel_2.BARCODE_HEIGHT.HT_LARGE,
      BriraVel_2.CHAR_POSITION.POS_BOTH)
    // Here the length 06 counts the two prefix characters plus the four of AB12.
    assertEquals(h("1d6896 1d4803 1d6b49 06") + "{BAB12", got())
  }

  @Test
  fun columnsArePaddedAndWrappedToTheirWidths() {
    // Both parts are trimmed, then padded to 5 and 6 columns with one space between: "Tea" plus
    // two spaces, a space, then "10.00" plus one space.
    assertEquals("Tea   10.00 \n", BriraVel_2.TableFormatting2Col("Tea, 10.00", 5, 6))
    p.set_twocoloumn_col_width(16, 15)
    p.print_twocol("Masala Dosa Special", "120.00")
    // A 19-character name wraps at 16, and the rest goes on a second row whose other column is
    // blank.
    assertEquals("Masala Dosa Spec 120.00         \nial${" ".repeat(13)} ${" ".repeat(15)}\n", got())
    p.print_twocol("Tea", "10.00", 3)
    // A third argument appends the template command with that value after the line.
    assertEquals("Tea${" ".repeat(13)} 10.00${" ".repeat(10)}\n" + density.format(3), got())
    // a new printer's three columns: 24, 20 and 2
    assertTrue(p.print_threecol("Idli", "x2", "60"))
    assertEquals("Idli${" ".repeat(20)} x2${" ".repeat(18)} 60\n", got())
    p.set_threecolumn_col_width(16, 7, 7)
    p.print_threecol(" Tea ", "2", "20.00")
    assertEquals("Tea${" ".repeat(13)} 2       20.00  \n", got())
    // [width] prefixes fix a column; the unprefixed one takes the rest of the 32 columns
    val table = p.Print_TableFormatting("[20]Tea<split>2<split>[6]20.00", 3, 0)
    // 32 − 20 − 6 leaves 6 columns for "2".
    assertEquals("Tea${" ".repeat(17)} 2      20.00 \n", table)
    assertEquals(table, got())
  }

  @Test
  fun alignmentTagsPlaceEachColumn() {
    val line = p.print_column_formated_text("[<left>Tea[<center>2[<right>9.50", 0)
    // The 32 columns split 11, 11 and 10 with no separator, and each text sits left, centred or
    // right within its part.
    assertEquals("Tea${" ".repeat(8)}    2      ${" ".repeat(6)}9.50\n", line)
    assertEquals(line, got())
    // no tag: left; <Rupee> keeps one column free for the sign
    assertEquals("Tea${" ".repeat(13)}9.50${" ".repeat(11)}\n", p.processString("[Tea[<Rupee>9.50", 0))
  }

  @Test
  fun statusQueriesParseThePrinterReplies() {
    // A query blocks until the reply comes or it times out, so it runs on another thread while
    // this one reads the request and answers.
    val asker = Executors.newSingleThreadExecutor()
    fun ask(reply: String?, query: () -> String): String {
      val job = asker.submit(query)
      val sent = got()
      reply?.let { peer.getOutputStream().write(it.toByteArray()) }
      return sent + "=" + job.get(5, TimeUnit.SECONDS)
    }
    val get = "\u001b~BP|GET|END_PR^="
    assertEquals(get + "PaperOK", ask("~&&&^") { p.get_paper_status() })
    assertEquals(get + "NoPaper", ask("~NOPAPER^") { p.get_paper_status() })
    assertEquals(get + "Unknown", ask(null) { p.get_paper_status() })
    // The battery reply is mapped rather than echoed: this one gives 80.
    assertEquals("\u001b~BP|BATTERY|END_PR^=80", ask("~3.9%^") { p.Battery_Status() })
    assertEquals("\u001b~BP|PAPER_USED|END_PR^=1234", ask("~1234^") { p.get_paper_used_status() })
    assertEquals("\u001b~BP|RESET_PAPER_USED|END_PR^=Unknown", ask(null) { p.reset_paper_used_status() })
    asker.shutdown()
  }
}
