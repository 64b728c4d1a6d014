// Stand-in for the DJI Mobile SDK v5: the Kotlin extensions that make keys from key descriptions.
package dji.v5.et

import dji.sdk.keyvalue.key.DJIActionKeyInfo
import dji.sdk.keyvalue.key.DJIKey
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.KeyTools

/** The key of the main component (index 0). */
fun <T> DJIKeyInfo<T>.create(): DJIKey<T> = KeyTools.createKey(this)

fun <T> DJIKeyInfo<T>.create(index: Int): DJIKey<T> = KeyTools.createKey(this, index)

fun <P, R> DJIActionKeyInfo<P, R>.create(): DJIKey.ActionKey<P, R> = KeyTools.createKey(this)
