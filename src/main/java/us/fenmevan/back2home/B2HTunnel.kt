/*
 * Implements the backend Tunnel with a fixed name, forwarding every state change to the supplied
 * callback.
 */
package us.fenmevan.back2home

import org.amnezia.awg.backend.Tunnel

class B2HTunnel(
  private val name: String,
  private val onChange: (Tunnel.State) -> Unit,
) : Tunnel {
  override fun getName(): String = name

  override fun onStateChange(newState: Tunnel.State) {
    onChange(newState)
  }
}
