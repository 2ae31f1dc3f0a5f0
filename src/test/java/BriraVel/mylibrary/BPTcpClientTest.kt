/*
 * Plays a TCP printer with a loopback ServerSocket and checks BPTcpClient's status strings,
 * message callbacks, byte sends and timed reads. It also checks how disconnect, stop and reconnect
 * interact. The listener records every status and message in order for the assertions.
 */
package BriraVel.mylibrary

import com.wellazo.idleUntil
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class BPTcpClientTest {
  /**
   * Port 0 picks a free port; the 8000 ms timeouts make a missing connection or read fail the test
   * instead of hanging it.
   */
  private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).apply { soTimeout = 8000 }
  private val status = mutableListOf<String>()
  private val messages = mutableListOf<String>()
  private val listener = object : BPTcpClient.OnMessageReceived {
    override fun messageReceived(message: String) { messages += message }
    override fun onStatusChange(s: String) { status += s }
  }
  private val client = BPTcpClient(listener, "127.0.0.1", server.localPort)

  @After
  fun close() { client.disconnect(); client.stopClient(); server.close() }

  private fun accept(): Socket {
    // Statuses are counted before connecting so that only a "Connected" from this new connection
    // ends the wait, not one left over from earlier.
    val n = status.size
    client.connect()
    return server.accept().apply { soTimeout = 8000 }.also { idleUntil { "Connected" in status.drop(n) } }
  }

  private fun Socket.read(n: Int) = ByteArray(n).also { getInputStream().readNBytes(it, 0, n) }

  @Test
  fun connectReceiveSendPrintAndDisconnect() {
    assertNull(client.briraVel)
    val printer = accept()
    assertEquals(listOf("Connecting...", "Connected"), status)
    // A second connect while connected reports "Already connected".
    client.connect()
    idleUntil { "Already connected" in status }
    printer.getOutputStream().write(byteArrayOf(16, 4))
    idleUntil { messages.isNotEmpty() }
    assertEquals(listOf("Received: [16, 4]"), messages)
    client.sendMessage("ab")
    client.send(byteArrayOf(1, 2))
    // Text and raw bytes reach the socket in call order; 97 and 98 are "ab" in ASCII.
    assertArrayEquals(byteArrayOf(97, 98, 1, 2), printer.read(4))
    assertTrue(client.briraVel.print("hi"))
    // print sends a newline before the text, so "hi" arrives as three bytes.
    assertArrayEquals("\nhi".toByteArray(), printer.read(3))
    client.disconnect()
    // -1 is end of stream: the peer sees the client's socket closed.
    assertEquals(-1, printer.getInputStream().read())
    assertFalse(client.writeToTcp(byteArrayOf(1)))
    assertNull(client.briraVel)
    client.send(byteArrayOf(1))
    idleUntil { "Disconnected" in status && "Cannot send, not connected" in status }
  }

  @Test
  fun serverCloseTimeoutStopReconnectAndRefusal() {
    accept().close()
    idleUntil { status.last() == "Connection closed by server" }
    val printer = accept()
    assertNull(client.readFromTcp(300))
    printer.getOutputStream().write(byteArrayOf(7, 8))
    assertArrayEquals(byteArrayOf(7, 8), client.readFromTcp(3000))
    client.stopClient()
    assertEquals(-1, printer.getInputStream().read())
    accept()
    // Binding port 0 and closing at once gives a port with no listener, so this connect is
    // refused.
    val port = ServerSocket(0).run { close(); localPort }
    BPTcpClient(listener, "127.0.0.1", port).connect()
    idleUntil { status.any { it.startsWith("Failed to connect: ") } }
  }

  @Test
  fun connectRightAfterStopKeepsTheNewConnection() {
    val old = accept()
    client.stopClient()
    val printer = accept()
    old.close() // the stopped loop ends only now, after the new connection is up
    idleUntil { "Connection closed by server" in status }
    assertTrue(client.isConnected)
    client.send(byteArrayOf(5))
    assertArrayEquals(byteArrayOf(5), printer.read(1))
  }
}
