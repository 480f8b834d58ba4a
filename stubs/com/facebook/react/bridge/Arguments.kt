// Stand-in for React Native's argument maps and arrays: they hold what is put in them, and a
// missing key reads as null.
package com.facebook.react.bridge

interface ReadableMap {
  fun getString(name: String): String?

  fun getArray(name: String): ReadableArray?

  fun getMap(name: String): ReadableMap?

  /** The map as JS sees it, nested maps and arrays included. */
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putDouble(key: String, value: Double)

  fun putInt(key: String, value: Int)

  fun putBoolean(key: String, value: Boolean)

  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int

  fun getString(index: Int): String?

  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushString(value: String?)

  fun pushMap(value: ReadableMap?)
}

private fun toJs(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}

class JavaOnlyMap(vararg entries: Pair<String, Any?>) : WritableMap {
  private val values = hashMapOf(*entries)

  override fun getString(name: String) = values[name] as String?

  override fun getArray(name: String) = values[name] as ReadableArray?

  override fun getMap(name: String) = values[name] as ReadableMap?

  override fun toHashMap() = HashMap(values.mapValues { toJs(it.value) })

  override fun putString(key: String, value: String?) = values.set(key, value)

  override fun putDouble(key: String, value: Double) = values.set(key, value)

  override fun putInt(key: String, value: Int) = values.set(key, value)

  override fun putBoolean(key: String, value: Boolean) = values.set(key, value)

  override fun putArray(key: String, value: ReadableArray?) = values.set(key, value)
}

class JavaOnlyArray(vararg items: Any?) : WritableArray {
  private val values = arrayListOf(*items)

  override fun size() = values.size

  override fun getString(index: Int) = values[index] as String?

  override fun toArrayList() = ArrayList(values.map(::toJs))

  override fun pushString(value: String?) {
    values += value
  }

  override fun pushMap(value: ReadableMap?) {
    values += value
  }
}

object Arguments {
  /**
   * Gives a JavaOnlyMap or JavaOnlyArray, whereas React Native's Arguments returns the
   * native-backed WritableNativeMap and WritableNativeArray.
   */
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}
