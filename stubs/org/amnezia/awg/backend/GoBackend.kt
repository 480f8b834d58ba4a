// Stand-in for AmneziaWG's GoBackend, the tunnel device (its native library is not served). On UP
// it sends a datagram to the first peer's Endpoint and records a handshake when that endpoint
// answers; DOWN closes it. It routes no traffic; statistics count the bytes sent and received.
package org.amnezia.awg.backend

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.amnezia.awg.config.Config

class GoBackend(context: Context) {
  private class Device(val socket: DatagramSocket) {
    @Volatile var lastHandshake = 0L
    val rx = AtomicLong()
    val tx = AtomicLong()
  }

  private val devices = ConcurrentHashMap<Tunnel, Device>()
  private var statusCallback: (Tunnel.State) -> Unit = {}

  val version: String = "stand-in device"

  fun setStatusCallback(callback: (Tunnel.State) -> Unit) {
    statusCallback = callback
  }

  /**
   * Unlike AmneziaWG's, TOGGLE is not turned into the opposite state but reported as given, and UP
   * with a null config throws NullPointerException.
   */
  fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
    devices.remove(tunnel)?.socket?.close()
    if (state == Tunnel.State.UP) {
      val endpoint = config!!.wg.peers[0].endpoint.get()
      val device = Device(DatagramSocket().apply { connect(InetSocketAddress(endpoint.host, endpoint.port)) })
      devices[tunnel] = device
      val hello = "handshake ${tunnel.getName()}".toByteArray()
      device.socket.send(DatagramPacket(hello, hello.size))
      device.tx.addAndGet(hello.size.toLong())
      Thread {
        val packet = DatagramPacket(ByteArray(1500), 1500)
        try {
          while (true) {
            device.socket.receive(packet)
            device.rx.addAndGet(packet.length.toLong())
            device.lastHandshake = System.currentTimeMillis()
          }
        } catch (closed: Exception) {}
      }.start()
    }
    statusCallback(state)
    tunnel.onStateChange(state)
    return state
  }

  fun getLastHandshake(tunnel: Tunnel): Long = devices[tunnel]?.lastHandshake ?: 0L

  fun getStatistics(tunnel: Tunnel): Statistics =
    devices[tunnel].let { Statistics(it?.rx?.get() ?: 0L, it?.tx?.get() ?: 0L) }
}

class Statistics(private val rx: Long, private val tx: Long) {
  fun totalRx() = rx

  fun totalTx() = tx
}
