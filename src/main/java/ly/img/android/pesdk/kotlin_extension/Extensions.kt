package ly.img.android.pesdk.kotlin_extension

import android.media.MediaFormat
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty0
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * The integer under [key], or [default] when the format has none.
 */
fun MediaFormat.get(key: String, default: Int): Int = if (containsKey(key)) getInteger(key) else default

/**
 * The model of the given class from this handler.
 */
operator fun <T : StateObservable> StateHandler.get(type: KClass<T>): T = getStateModel(type.java)

/**
 * Stores this value in [property] and returns it.
 */
fun <T> T.setField(property: KMutableProperty0<T>): T = also { property.set(it) }
