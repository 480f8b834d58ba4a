/*
 * Robolectric tests of VpnBridgeModule, driven as JS would drive it: connecting from wg-quick text
 * or a field map, status events, transfer counters, consent, logs, network state, the launcher app
 * list and a TCP ping. A small UDP server on loopback plays the peer, either replying to every
 * datagram or never replying, so a test can reach a completed or a failed handshake. Before each
 * test, prepare returning null stands for consent already given, and a test that needs the consent
 * screen sets an intent instead. Calls wait up to 25 seconds because a connect to a silent peer
 * settles only once its wait runs out.
 */
package us.fenmevan.back2home

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnBridgeTest {
  /** Plays the VPN server on loopback: answers each datagram, or stays silent. */
  private class VpnServer(answers: Boolean = true) : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port, which is read back into port so each config can
     * aim its Endpoint there.
     */
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val port = socket.localPort

    init {
      Thread {
        // One reusable 1500-byte buffer. Each reply is a single byte sent to the datagram's source
        // address, and in these tests any reply is enough for a connect to succeed.
        val packet = DatagramPacket(ByteArray(1500), 1500)
        try {
          // Runs until close, which makes receive throw. That exception, caught and dropped below,
          // is the loop's only exit.
          while (true) {
            socket.receive(packet)
            if (answers) socket.send(DatagramPacket(byteArrayOf(2), 1, packet.socketAddress))
          }
        } catch (closed: Exception) {}
      }.start()
    }

    override fun close() = socket.close()
  }

  private val privateKey = key(1)
  private val presharedKey = key(3)

  /**
   * Thirty-two bytes all set to fill, then Base64-encoded, so fills 1, 2 and 3 give distinct keys
   * of the right length for the private, public and preshared keys.
   */
  private fun key(fill: Int) = Base64.getEncoder().encodeToString(ByteArray(32) { fill.toByte() })

  /**
   * A minimal config aimed at the loopback server. It also carries Jc and H1 interface lines,
   * which the module must accept because connects from it succeed.
   */
  private fun wgQuick(port: Int) =
    "[Interface]\nPrivateKey = $privateKey\nAddress = 10.8.0.2/32\nJc = 4\nH1 = 1\n\n" +
      "[Peer]\nPublicKey = ${key(2)}\nPresharedKey = $presharedKey\nEndpoint = 127.0.0.1:$port\nAllowedIPs = 0.0.0.0/0\n"

  private fun Activity.vpn() = module<VpnBridgeModule>("B2HVpnBridge")

  /** The device's VPN consent was given earlier, unless a test says otherwise. */
  @Before
  fun consentGiven() = ShadowVpnService.setPrepareResult(null)

  /**
   * Allows 25 seconds instead of 5, enough for a connect that waits out a silent server before
   * rejecting.
   */
  private fun call(action: (JsPromise) -> Unit) = JsPromise().also(action).await(25)

  @Test
  fun connectsFromWgQuickTextWithStatusAndTransfer(): Unit = VpnServer().use { server ->
    val app = launchApp().get()
    val events = app.subscribe("B2HVpnStatus")
    val connect = call { app.vpn().connect(JavaOnlyMap("wgQuick" to wgQuick(server.port)), it) }
    // Asserts that code is null and shows the reject message when it is not.
    assertNull(connect.message, connect.code)
    assertEquals("connected", events.last()["status"])
    assertEquals("connected", call { app.vpn().getStatus(it) }.value)
    val transfer = call { app.vpn().getTransfer(it) }.map
    // Both counters above zero show that datagrams crossed in each direction, including the
    // server's replies.
    assertTrue(transfer["rx"] as Double > 0 && transfer["tx"] as Double > 0)
    call { app.vpn().disconnect(it) }
  }

  @Test
  fun connectsFromFieldMapAndDisconnects(): Unit = VpnServer().use { server ->
    val app = launchApp().get()
    val events = app.subscribe("B2HVpnStatus")
    // Fields use the wg-quick key names in camel case. The map leaves out AllowedIPs and
    // PersistentKeepalive, which the log checks below show the module filling in.
    val config = JavaOnlyMap(
      "privateKey" to privateKey, "address" to "10.8.0.2/32", "dns" to JavaOnlyArray("1.1.1.1", "9.9.9.9"),
      "publicKey" to key(2), "endpoint" to "127.0.0.1:${server.port}",
    )
    assertNull(call { app.vpn().connect(JavaOnlyMap("config" to config, "region" to "US East #1"), it) }.code)
    // The module logs the wg-quick text it builds, one indexed line per entry, under the
    // B2HVpnBridge tag, so these checks pin each line's wording and its position.
    val dump = ShadowLog.getLogsForTag("B2HVpnBridge").map { it.msg }
    assertTrue(dump.contains("wg-quick[3]: DNS = 1.1.1.1, 9.9.9.9"))
    // Defaults that the module adds: all of IPv4 and IPv6 go through the tunnel, with a 25-second
    // keepalive.
    assertTrue(dump.contains("wg-quick[8]: AllowedIPs = 0.0.0.0/0, ::/0"))
    assertTrue(dump.contains("wg-quick[9]: PersistentKeepalive = 25"))

    call { app.vpn().disconnect(it) }
    assertEquals("disconnected", events.last()["status"])
    assertEquals("disconnected", call { app.vpn().getStatus(it) }.value)
    // After disconnect both counters read 0.0 instead of keeping the last session's totals.
    assertEquals(mapOf("rx" to 0.0, "tx" to 0.0), call { app.vpn().getTransfer(it) }.map)
  }

  @Test
  fun consentResultResumesOrDeniesTheConnect(): Unit = VpnServer().use { server ->
    ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
    val app = launchApp().get()
    val events = app.subscribe("B2HVpnStatus")
    // Denial comes first, so after E_DENIED the same module must still start a fresh consent
    // request and then connect.
    for (resultCode in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
      val connect = JsPromise().also { app.vpn().connect(JavaOnlyMap("wgQuick" to wgQuick(server.port)), it) }
      assertEquals("awaiting_permission", events.last()["status"])
      // The consent screen is started for a result with VPN_PREPARE_REQ. Feeding the result back
      // with the same intent routes it through the activity to the module.
      val consent = shadowOf(app).nextStartedActivityForResult
      assertEquals(VpnBridgeModule.VPN_PREPARE_REQ, consent.requestCode)
      shadowOf(app).receiveResult(consent.intent, resultCode, null)
      connect.await(25)
      if (resultCode == Activity.RESULT_OK) {
        assertNull(connect.code)
        assertTrue(events.any { it["status"] == "permission_granted" })
      } else {
        assertEquals("E_DENIED", connect.code)
      }
    }
    call { app.vpn().disconnect(it) }
  }

  @Test
  fun consentWithoutAnActivityRejects() {
    ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
    val controller = launchApp()
    controller.pause()
    // The config is empty, which would otherwise give E_NO_CONFIG, so E_NO_ACTIVITY shows that the
    // consent step runs first and needs an activity.
    assertEquals("E_NO_ACTIVITY", call { controller.get().vpn().connect(JavaOnlyMap(), it) }.code)
  }

  @Test
  fun badConfigsReject() {
    val app = launchApp().get()
    assertEquals("E_NO_CONFIG", call { app.vpn().connect(JavaOnlyMap("region" to "x"), it) }.code)
    // A key too short to decode gives E_PARSE. Its message carries the parser's exception chain:
    // the reason, the field and the underlying KeyFormatException.
    val parse = call { app.vpn().connect(JavaOnlyMap("wgQuick" to "[Interface]\nPrivateKey = abc\n"), it) }
    assertEquals("E_PARSE", parse.code)
    assertTrue(parse.message!!, parse.message!!.contains("BadConfigException") && parse.message!!.contains("[reason=INVALID_KEY] [where=PRIVATE_KEY] <- KeyFormatException"))
  }

  @Test
  fun silentServerRejectsWithNoHandshake(): Unit = VpnServer(answers = false).use { server ->
    val app = launchApp().get()
    // The server never replies, so connect rejects once its wait runs out and the status falls
    // back to disconnected.
    assertEquals("E_NO_HANDSHAKE", call { app.vpn().connect(JavaOnlyMap("wgQuick" to wgQuick(server.port)), it) }.code)
    assertEquals("disconnected", call { app.vpn().getStatus(it) }.value)
  }

  @Test
  fun aTimedOutConnectLeavesTheNewerTunnelUp(): Unit = VpnServer(answers = false).use { silent ->
    VpnServer().use { server ->
      val app = launchApp().get()
      val events = app.subscribe("B2HVpnStatus")
      // This first connect targets the silent server and is still waiting when the second one
      // succeeds. Its later E_NO_HANDSHAKE must not tear down the newer tunnel or change its
      // status.
      val first = JsPromise().also { app.vpn().connect(JavaOnlyMap("wgQuick" to wgQuick(silent.port)), it) }
      assertNull(call { app.vpn().connect(JavaOnlyMap("wgQuick" to wgQuick(server.port)), it) }.code)
      assertEquals("E_NO_HANDSHAKE", first.await(25).code)
      assertEquals("connected", events.last()["status"])
      assertEquals("connected", call { app.vpn().getStatus(it) }.value)
      call { app.vpn().disconnect(it) }
    }
  }

  @Test
  fun recentLogsAreTheAppsOwnWithKeysRedacted(): Unit = VpnServer().use { server ->
    val app = launchApp().get()
    call { app.vpn().connect(JavaOnlyMap("wgQuick" to wgQuick(server.port)), it) }
    val logs = call { app.vpn().getRecentLogs(it) }.value as String
    // Both key lines appear with their values replaced by the marker, and neither key's Base64
    // text appears anywhere in the logs.
    assertTrue(logs, logs.contains("PrivateKey = ***REDACTED***") && logs.contains("PresharedKey = ***REDACTED***"))
    assertFalse(logs.contains(privateKey) || logs.contains(presharedKey))
    call { app.vpn().disconnect(it) }
  }

  @Test
  fun vpnIsActiveOnlyWithTheVpnTransport() {
    val app = launchApp().get()
    // No capabilities have been set yet, so the active network has no VPN transport and the answer
    // is false.
    assertEquals(false, call { app.vpn().isVpnActive(it) }.value)
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    // Giving the active network the VPN transport is enough to flip the answer to true.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    assertEquals(true, call { app.vpn().isVpnActive(it) }.value)
  }

  @Test
  fun listsLauncherAppsButThisOneAndNotUpdatedSystemApps() {
    val app = launchApp().get()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // Four launcher entries: an ordinary app, a system app, an updated system app and this app.
    // Only the first and the third come back, in that order, so plain system apps and the app
    // itself are dropped.
    for ((pkg, flags) in listOf(
      "org.example.maps" to 0,
      "org.example.camera" to ApplicationInfo.FLAG_SYSTEM,
      "org.example.clock" to (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP),
      app.packageName to 0,
    )) {
      // nonLocalizedLabel supplies a label without resources; for example, org.example.maps gets
      // "org.example.maps label".
      val info = ApplicationInfo().also { it.packageName = pkg; it.flags = flags; it.nonLocalizedLabel = "$pkg label" }
      val resolve = ResolveInfo().also { it.activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info } }
      shadowOf(app.packageManager).addResolveInfoForIntent(launcher, resolve)
    }
    @Suppress("UNCHECKED_CAST")
    val apps = (call { app.vpn().listInstalledApps(it) }.value as com.facebook.react.bridge.ReadableArray).toArrayList() as List<Map<String, Any?>>
    assertEquals(listOf("org.example.maps", "org.example.clock"), apps.map { it["packageName"] })
    assertEquals("org.example.maps label", apps[0]["label"])
    // Icons arrive as PNG data URIs.
    assertTrue((apps[0]["icon"] as String).startsWith("data:image/png;base64,"))
  }

  @Test
  fun tcpPingTimesTheFirstOpenPortOrGivesMinusOne() {
    val app = launchApp().get()
    // A listener on loopback 443 gives the ping an open port. Any non-negative time passes, since
    // a local connect can take zero milliseconds.
    ServerSocket(443, 1, InetAddress.getLoopbackAddress()).use {
      assertTrue(call { app.vpn().tcpPing("localhost", 1000, it) }.value as Int >= 0)
    }
    // A host that cannot be resolved gives -1 rather than a rejection.
    assertEquals(-1, call { app.vpn().tcpPing("[not-an-address]", 1000, it) }.value)
  }
}
