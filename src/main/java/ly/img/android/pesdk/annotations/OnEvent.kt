package ly.img.android.pesdk.annotations

/**
 * Marks a method of a settings event listener: the state handler calls it whenever one of the
 * events named in [value] ("<ModelClass>.<EVENT>") is dispatched, and with [doInitCall] also once
 * when the listener is registered.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class OnEvent(val value: Array<String>, val doInitCall: Boolean)
