package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

/**
 * Converts [value] from [fromUnit] to [toUnit].
 */
fun convert(value: Long, fromUnit: TimeUnit, toUnit: TimeUnit): Long = toUnit.convert(value, fromUnit)
