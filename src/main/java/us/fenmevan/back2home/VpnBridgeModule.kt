package us.fenmevan.back2home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.BufferedReader
import java.io.File
import java.io.StringReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * RN-facing surface for tunnel lifecycle. Owns the single AmneziaWG
 * [GoBackend] instance for the process and a shared [B2HTunnel] handle.
 *
 * Flow:
 *  1. connect(opts) — if no consent yet, calls VpnService.prepare()
 *     and pends the promise for onActivityResult().
 *  2. On consent, calls GoBackend.setState(UP) with the parsed config
 *     and waits for a handshake.
 *  3. disconnect() flips the tunnel to DOWN and emits
 *     `B2HVpnStatus { status: "disconnected" }`.
 *
 * Status events are emitted via RCTDeviceEventEmitter as
 * `B2HVpnStatus { status, ip, ping, message }`.
 */
class VpnBridgeModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  // getStatistics is called off the main thread on a dedicated
  // single-thread executor.
  private val statsExec: ExecutorService = Executors.newSingleThreadExecutor()

  init { reactContext.addActivityEventListener(this) }

  override fun getName() = "B2HVpnBridge"

  override fun invalidate() {
    statsExec.shutdown()
    super.invalidate()
  }

  private var pending: Promise? = null
  private var pendingOpts: ReadableMap? = null

  companion object {
    const val VPN_PREPARE_REQ = 4242
    /** One backend + one tunnel per process. */
    @Volatile private var backend: GoBackend? = null
    @Volatile private var activeTunnel: B2HTunnel? = null
    @Volatile internal var firstTunnelDone: Boolean = false
    const val EVENT = "B2HVpnStatus"
  }

  @ReactMethod
  fun connect(opts: ReadableMap, promise: Promise) {
    // Full early-throw safety net: if anything below throws *before*
    // reaching promise.resolve, the JS side sees a rejection instead of
    // hanging.
    try {
      // prepare returns null once consent exists, so setup starts immediately.
      val prep = VpnService.prepare(reactContext)
      if (prep != null) {
        // Stored before the activity lookup and cleared again if there is no activity, so no
        // promise stays pending. A connect still waiting for consent is superseded by this one.
        pending?.reject("E_SUPERSEDED", "Replaced by a newer connect")
        pending = promise
        pendingOpts = opts
        val activity = reactContext.currentActivity ?: run {
          promise.reject("E_NO_ACTIVITY", "No foreground activity to request VPN consent")
          pending = null
          pendingOpts = null
          return
        }
        sendEvent("awaiting_permission", null, 0, null)
        // The promise stays unresolved until onActivityResult delivers VPN_PREPARE_REQ.
        activity.startActivityForResult(prep, VPN_PREPARE_REQ)
        return
      }
      setupAndStart(opts, promise)
    } catch (e: Throwable) {
      Log.e("B2HVpnBridge", "connect failed", e)
      promise.reject("E_CONNECT_PRE", e.message ?: e.javaClass.simpleName, e)
    }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    Thread {
      try {
        // With no backend or no tunnel this is skipped, yet "disconnected" is still emitted and
        // the promise resolved.
        backend?.let { bk -> activeTunnel?.let { tn -> bk.setState(tn, Tunnel.State.DOWN, null) } }
        activeTunnel = null
        sendEvent("disconnected", null, 0, null)
        promise.resolve(null)
      } catch (e: Throwable) {
        Log.e("B2HVpnBridge", "disconnect failed", e)
        promise.reject("E_DISCONNECT", e.message ?: e.javaClass.simpleName, e)
      }
    }.start()
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == VPN_PREPARE_REQ) onVpnPrepareResult(resultCode)
  }

  fun onVpnPrepareResult(resultCode: Int) {
    // Capture and clear first, so that a second result or a later connect cannot resume the same
    // promise twice.
    val p = pending
    val opts = pendingOpts
    pending = null
    pendingOpts = null
    // Any code other than RESULT_OK, including a dismissed dialog, is treated as a denial.
    if (resultCode != Activity.RESULT_OK) {
      // User denied the system dialog.
      sendEvent("permission_denied", null, 0, null)
      p?.reject("E_DENIED", "User denied VPN permission")
      return
    }
    sendEvent("permission_granted", null, 0, null)
    // Both must be present to resume; otherwise JS has to call connect again itself.
    if (p != null && opts != null) {
      setupAndStart(opts, p)
    } else {
      // No pending request to resume; signal JS so it can re-call
      // connect(opts) now that the permission is granted.
      sendEvent("permission_granted_retry", null, 0, null)
    }
  }

  /**
   * Assemble a wg-quick text string from discrete fields, as passed in
   * `config: { privateKey, address, publicKey, endpoint, allowedIps, dns }`
   * rather than the full `wgQuick` blob.
   */
  private fun assembleWgQuickFromMap(cfg: ReadableMap?): String? {
    if (cfg == null) return null
    val sb = StringBuilder()
    sb.append("[Interface]\n")
    // Absent fields are simply omitted; Config.parse decides whether the result is usable.
    cfg.getString("privateKey")?.let { sb.append("PrivateKey = $it\n") }
    cfg.getString("address")?.let    { sb.append("Address = $it\n") }
    cfg.getArray("dns")?.let { arr ->
      if (arr.size() > 0) sb.append("DNS = " +
        (0 until arr.size()).joinToString(", ") { arr.getString(it) ?: "" } + "\n")
    }
    sb.append("\n[Peer]\n")
    cfg.getString("publicKey")?.let { sb.append("PublicKey = $it\n") }
    cfg.getString("endpoint")?.let  { sb.append("Endpoint = $it\n") }
    val allowed = cfg.getArray("allowedIps")
    // A missing or empty allowedIps routes everything, IPv4 and IPv6, through the tunnel. Null
    // array entries become empty strings.
    if (allowed != null && allowed.size() > 0) sb.append("AllowedIPs = " +
      (0 until allowed.size()).joinToString(", ") { allowed.getString(it) ?: "" } + "\n")
    else sb.append("AllowedIPs = 0.0.0.0/0, ::/0\n")
    // Always appended, whatever the caller passed.
    sb.append("PersistentKeepalive = 25\n")
    return sb.toString()
  }

  private fun setupAndStart(opts: ReadableMap, promise: Promise) {
    try {
      // Accept either a pre-formed wg-quick string (`wgQuick:`) or the
      // field map (`config: { privateKey, address, … }`).
      // Whichever's present, we get a single wg-quick string into Config.parse.
      // wgQuick wins when both forms are given. assembleWgQuickFromMap returns null only when the
      // config map is absent, so that is the only case that reaches E_NO_CONFIG.
      val wgQuick = opts.getString("wgQuick") ?: assembleWgQuickFromMap(opts.getMap("config"))
                    ?: run { promise.reject("E_NO_CONFIG", "No wg-quick config supplied"); return }

      Log.i("B2HVpnBridge", "setupAndStart: wgQuick length=${wgQuick.length}")

      // Dump wg-quick line by line, with PrivateKey / PresharedKey
      // values redacted.
      run {
        var i = 0
        for (line in wgQuick.split('\n')) {
          val lower = line.lowercase()
          // The match is case-insensitive and anchored at the line start.
          val redacted = if (lower.startsWith("privatekey") ||
                             lower.startsWith("presharedkey")) {
            // Keeps the key name as written, e.g. "PrivateKey = ***REDACTED***".
            val key = line.substringBefore('=').trim()
            "$key = ***REDACTED***"
          } else line
          Log.i("B2HVpnBridge", "wg-quick[$i]: $redacted")
          i++
        }
      }

      // Make sure the amneziawg IPC subdirectory under cacheDir exists.
      val ipcDir = File(reactContext.cacheDir, "amneziawg")
      if (!ipcDir.exists()) {
        // The mkdirs result is only logged; a failure here does not stop setup.
        val ok = ipcDir.mkdirs()
        Log.i("B2HVpnBridge", "created IPC dir ${ipcDir.absolutePath} ok=$ok")
      }

      val cfg = try {
        Config.parse(BufferedReader(StringReader(wgQuick)))
      } catch (e: Throwable) {
        // Walk the cause chain and pull everything available into a
        // single message the UI can display.
        val sb = StringBuilder()
        // Produces e.g. "A: msg [reason=x] <- B: msg", one entry per cause, outermost first.
        // Classes without getReason, getLocation or getText just skip that tag.
        var cur: Throwable? = e
        while (cur != null) {
          sb.append(cur.javaClass.simpleName)
          if (!cur.message.isNullOrBlank()) sb.append(": ").append(cur.message)
          try {
            // optional accessors, looked up by reflection
            val reason = cur.javaClass.getMethod("getReason").invoke(cur)
            sb.append(" [reason=").append(reason).append("]")
          } catch (ignored: Throwable) {}
          try {
            val loc = cur.javaClass.getMethod("getLocation").invoke(cur)
            sb.append(" [where=").append(loc).append("]")
          } catch (ignored: Throwable) {}
          try {
            val text = cur.javaClass.getMethod("getText").invoke(cur)
            if (text != null) sb.append(" [text=").append(text).append("]")
          } catch (ignored: Throwable) {}
          cur = cur.cause
          // The separator goes only between entries, never after the last one.
          if (cur != null) sb.append(" <- ")
        }
        Log.e("B2HVpnBridge", "Config.parse failed: $sb", e)
        promise.reject("E_PARSE", "wg-quick parse failed: $sb", e)
        return
      }

      // Created once and reused by every later connect; it is built from the application context.
      val bk = backend ?: GoBackend(reactContext.applicationContext).also {
        backend = it
        Log.i("B2HVpnBridge", "GoBackend created, version=${it.version}")
      }
      // Only a missing region falls back to "tunnel"; an empty string stays empty.
      val name = sanitiseTunnelName(opts.getString("region") ?: "tunnel")

      // Tear down any previous tunnel first.
      activeTunnel?.let { prev ->
        try { bk.setState(prev, Tunnel.State.DOWN, null) } catch (ignored: Throwable) {}
      }

      // This callback emits "connected" on state UP, and the handshake check emits it again, so JS
      // can see "connected" twice and before any handshake.
      val tunnel = B2HTunnel(name) { state ->
        Log.i("B2HVpnBridge", "Tunnel state → $state")
        when (state) {
          Tunnel.State.UP -> sendEvent("connected", null, 0, null)
          Tunnel.State.DOWN -> sendEvent("disconnected", null, 0, null)
          else -> {}
        }
      }
      // Published before setState UP, so a disconnect() during the handshake wait targets this
      // tunnel.
      activeTunnel = tunnel

      // No-op status callback; state changes are reported through the
      // tunnel's own callback above.
      bk.setStatusCallback { _ -> }

      // Bring the tunnel up and wait for a handshake on a worker thread.
      Thread {
        try {
          Log.i("B2HVpnBridge", "calling setState UP")
          bk.setState(tunnel, Tunnel.State.UP, cfg)
          Log.i("B2HVpnBridge", "setState UP returned")

          // The first tunnel in the process gets a longer handshake window.
          val firstTunnel = !firstTunnelDone
          // A failed first attempt leaves firstTunnelDone false, so the next attempt keeps the 18
          // s window. With 250 ms sleeps that is about 72 polls, or about 36 in the 9 s window.
          val timeoutMs = if (firstTunnelDone) 9_000L else 18_000L

          // Poll getLastHandshake() every 250 ms until it is non-zero
          // or the deadline passes.
          val deadlineMs = System.currentTimeMillis() + timeoutMs
          var hs = 0L
          while (System.currentTimeMillis() < deadlineMs) {
            // A throwing getLastHandshake counts as "no handshake yet", so polling continues until
            // the deadline instead of failing early.
            hs = try { bk.getLastHandshake(tunnel) } catch (e: Throwable) { 0L }
            if (hs > 0L) break
            Thread.sleep(250)
          }

          if (hs > 0L) {
            firstTunnelDone = true
            Log.i("B2HVpnBridge", "handshake ok (ts=$hs, firstTunnel=$firstTunnel)")
            sendEvent("connected", null, 0, null)
            promise.resolve(null)
          } else {
            Log.w("B2HVpnBridge", "no handshake within ${timeoutMs}ms — tearing down")
            // Only a tunnel that is still the active one is torn down and cleared; a newer connect
            // or a disconnect has already taken this one down. Teardown errors are swallowed so
            // that activeTunnel is still cleared and the promise is still rejected.
            if (activeTunnel === tunnel) {
              try { bk.setState(tunnel, Tunnel.State.DOWN, null) } catch (_: Throwable) {}
              activeTunnel = null
            }
            promise.reject("E_NO_HANDSHAKE",
              "Handshake didn't complete in ${timeoutMs / 1000} s — " +
              "server may have rotated keys or peer is disabled. " +
              "Refreshing config…")
          }
        } catch (e: Throwable) {
          Log.e("B2HVpnBridge", "setState UP failed", e)
          promise.reject("E_SETSTATE", e.message ?: e.javaClass.simpleName, e)
        }
      }.start()
    } catch (e: Throwable) {
      // Outer catch so we always reject instead of hang.
      Log.e("B2HVpnBridge", "setupAndStart outer failure", e)
      promise.reject("E_CONNECT", e.message ?: e.javaClass.simpleName, e)
    }
  }

  /** Wireguard tunnel names are alnum + "_=+.-", max 15 chars. */
  private fun sanitiseTunnelName(raw: String): String {
    // Example: "US East #1" becomes "US_East__1", and "Frankfurt-Germany-2" (19 chars) is cut to
    // "Frankfurt-Germa".
    val kept = raw.replace(Regex("[^a-zA-Z0-9_=+.-]"), "_")
    return if (kept.length <= 15) kept else kept.substring(0, 15)
  }

  private fun sendEvent(status: String, ip: String?, ping: Int, message: String?) {
    val params = Arguments.createMap().apply {
      putString("status", status)
      if (ip != null) putString("ip", ip)
      putInt("ping", ping)
      if (message != null) putString("message", message)
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT, params)
  }

  override fun onNewIntent(intent: Intent) { /* no-op */ }

  /**
   * Stub required by NativeEventEmitter consumers on the JS side.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Keep this empty — our event stream is Java → JS only
    // (via DeviceEventEmitter.emit in sendEvent()).
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Pair of the addListener stub above.
  }

  // -------------------------------------------------------------------------
  // isVpnActive() — whether the active network has the VPN transport,
  // via ConnectivityManager.activeNetwork + NetworkCapabilities.TRANSPORT_VPN.
  @ReactMethod
  fun isVpnActive(promise: Promise) {
    try {
      val cm = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE)
        as? ConnectivityManager
        ?: run { promise.resolve(false); return }
      val active = cm.activeNetwork
      val caps   = active?.let { cm.getNetworkCapabilities(it) }
      // No active network or no capabilities gives false.
      val isVpn  = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
      promise.resolve(isVpn)
    } catch (t: Throwable) {
      promise.resolve(false)
    }
  }

  // -------------------------------------------------------------------------
  // getRecentLogs() — tail of our own process's logcat, for the in-app
  // Debug screen.
  //
  // Strategy: shell out to `logcat -d -t 400 -v brief --pid=<our pid>`.
  // `-d` = dump + exit, so we get one snapshot not a stream. `-t 400`
  // = tail the last ~400 entries. `--pid=<pid>` filters to our app only.
  @ReactMethod
  fun getRecentLogs(promise: Promise) {
    try {
      val pid = android.os.Process.myPid().toString()
      val proc = ProcessBuilder()
        .command("logcat", "-d", "-t", "400", "-v", "brief", "--pid=$pid")
        .redirectErrorStream(true)
        .start()
      // Returns once logcat exits; -d makes the output finite.
      val text = proc.inputStream.bufferedReader().readText()
      proc.destroy()
      // Blank output is replaced by a hint string, so this never resolves empty.
      promise.resolve(text.ifBlank { "(logcat returned no lines for B2HVpnBridge — does the app have READ_LOGS permission? On stock Android only your own UID's logs are returned, which is usually enough.)" })
    } catch (t: Throwable) {
      promise.reject("E_LOG", t.message ?: "logcat failed", t)
    }
  }

  // -------------------------------------------------------------------------
  // listInstalledApps — enumerate all packages with a launcher entry,
  // so the split-tunnel picker can show them. Returns an array
  // of { packageName, label, icon } objects.
  //
  // Icon is returned as a 72×72 px data-URI string
  // ("data:image/png;base64,...") for direct use as
  // `<Image source={{ uri: icon }}/>` in RN.
  @ReactMethod
  fun listInstalledApps(promise: Promise) {
    Thread {
      try {
        val pm = reactContext.packageManager
        val ownPkg = reactContext.packageName
        // Query every app holding a launcher-category activity —
        // same set the launcher grid would surface.
        val query = Intent(Intent.ACTION_MAIN).apply {
          addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val resolveList = pm.queryIntentActivities(query, 0)
        val seen = HashSet<String>()
        val out  = Arguments.createArray()
        for (info in resolveList) {
          val ai = info.activityInfo?.applicationInfo ?: continue
          val pkg = ai.packageName ?: continue
          if (pkg == ownPkg) continue  // don't list ourselves
          // One package can expose several launcher activities; only the first is kept.
          if (!seen.add(pkg)) continue
          // Skip system apps unless they have been updated.
          val isSystem = (ai.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
          val isUpdated = (ai.flags and android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
          // Preinstalled apps appear only once they have been updated.
          if (isSystem && !isUpdated) continue

          val label = try { pm.getApplicationLabel(ai).toString() } catch (_: Throwable) { pkg }
          val item = Arguments.createMap().apply {
            putString("packageName", pkg)
            putString("label", label)
          }
          // Best-effort icon — don't fail the whole enumeration just
          // because one package's drawable couldn't be rendered.
          try {
            val drawable = info.loadIcon(pm)
            val dataUri  = drawableToDataUri(drawable, 72)
            if (dataUri != null) item.putString("icon", dataUri)
          } catch (_: Throwable) { /* icon missing */ }
          out.pushMap(item)
        }
        promise.resolve(out)
      } catch (t: Throwable) {
        Log.e("B2HVpnBridge", "listInstalledApps failed", t)
        promise.reject("E_LIST_APPS", t.message ?: t.javaClass.simpleName, t)
      }
    }.start()
  }

  /** Render a Drawable to a PNG data URI string. Size in pixels. */
  private fun drawableToDataUri(d: android.graphics.drawable.Drawable, size: Int): String? {
    return try {
      // Every icon is drawn into a fixed square, so non-square drawables are scaled to fit it.
      val bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
      val c   = android.graphics.Canvas(bmp)
      d.setBounds(0, 0, size, size)
      d.draw(c)
      val baos = java.io.ByteArrayOutputStream()
      bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, baos)
      // The PNG bytes are already in baos, so the bitmap can be released.
      bmp.recycle()
      // NO_WRAP keeps line breaks out of the data URI.
      val b64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP)
      "data:image/png;base64,$b64"
    } catch (t: Throwable) {
      null
    }
  }

  // -------------------------------------------------------------------------
  // tcpPing — TCP reachability test to a host.
  //
  // Implementation: try connect() on a handful of common TCP ports in
  // sequence. The first to succeed returns the round-trip-time in ms.
  // If the host can't be resolved or all ports fail/time out we
  // return -1 (peer unreachable).
  //
  // Timeout per port is `timeoutMs`, clamped to 200..3000 ms. Runs on
  // a background thread so RN JS stays responsive.
  @ReactMethod
  fun tcpPing(host: String, timeoutMs: Int, promise: Promise) {
    Thread {
      // Tried in this order; the first port that accepts wins.
      val ports = intArrayOf(443, 80, 22)
      // Example: 50 becomes 200 and 5000 becomes 3000. The worst case is 3 ports × 3000 ms = 9 s
      // plus DNS resolution.
      val portTimeoutMs = timeoutMs.coerceAtLeast(200).coerceAtMost(3000)
      // An unresolvable host resolves -1, the same value as all ports failing.
      val addr = try { java.net.InetAddress.getByName(host) } catch (_: Throwable) {
        promise.resolve(-1)
        return@Thread
      }
      for (p in ports) {
        val sock = java.net.Socket()
        try {
          val t0 = System.nanoTime()
          sock.connect(java.net.InetSocketAddress(addr, p), portTimeoutMs)
          // Integer division truncates, e.g. 12_345_678 ns gives 12 ms. nanoTime is monotonic, so
          // wall-clock changes do not skew the result.
          val rtt = ((System.nanoTime() - t0) / 1_000_000L).toInt()
          try { sock.close() } catch (_: Throwable) {}
          promise.resolve(rtt)
          return@Thread
        } catch (_: Throwable) {
          try { sock.close() } catch (_: Throwable) {}
          // try next port
        }
      }
      promise.resolve(-1)
    }.start()
  }

  // -------------------------------------------------------------------------
  // getStatus() — "connected" if the active tunnel has a non-zero last
  // handshake, otherwise "disconnected".
  @ReactMethod
  fun getStatus(promise: Promise) {
    try {
      val bk = backend
      val tn = activeTunnel
      if (bk == null || tn == null) {
        promise.resolve("disconnected")
        return
      }
      // Status comes from the handshake timestamp, not the tunnel state, so a tunnel that is up
      // but has no handshake reads "disconnected".
      val hs = try { bk.getLastHandshake(tn) } catch (_: Throwable) { 0L }
      promise.resolve(if (hs > 0L) "connected" else "disconnected")
    } catch (t: Throwable) {
      promise.resolve("disconnected")
    }
  }

  // -------------------------------------------------------------------------
  // getTransfer() — total rx/tx bytes of the active tunnel.
  //
  // Each call runs on a dedicated single-thread executor and is
  // wrapped in a try/catch as a safety net.
  @ReactMethod
  fun getTransfer(promise: Promise) {
    // The single thread serialises getStatistics calls, so polls never overlap.
    statsExec.execute {
      val out = Arguments.createMap()
      try {
        val bk = backend
        val tn = activeTunnel
        if (bk == null || tn == null) {
          out.putDouble("rx", 0.0); out.putDouble("tx", 0.0)
          promise.resolve(out)
          return@execute
        }
        val stats = bk.getStatistics(tn)
        // RN maps carry no 64-bit integers, so counts travel as doubles and are exact only up to
        // 2^53.
        out.putDouble("rx", stats.totalRx().toDouble())
        out.putDouble("tx", stats.totalTx().toDouble())
        promise.resolve(out)
      } catch (t: Throwable) {
        // Report zeros rather than rejecting.
        out.putDouble("rx", 0.0); out.putDouble("tx", 0.0)
        promise.resolve(out)
      }
    }
  }
}
