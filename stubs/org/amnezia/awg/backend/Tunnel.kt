// Stand-in for AmneziaWG's Tunnel handle (its tunnel library is not served).
package org.amnezia.awg.backend

interface Tunnel {
  fun getName(): String

  fun onStateChange(newState: State)

  enum class State { DOWN, TOGGLE, UP }
}
