/*
 * Exposes the sampleBuffer field of one CompositionAudioEncoder as a mutable Kotlin property
 * reference, so get and set read and write that instance's ShortArray directly.
 */
package ly.img.android.pesdk.backend.encoder.video

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SampleBufferReference(owner: CompositionAudioEncoder) : MutablePropertyReference0Impl(
    owner,
    CompositionAudioEncoder::class.java, "sampleBuffer", "getSampleBuffer()[S", 0
) {
    override fun get() = (this.receiver as CompositionAudioEncoder).sampleBuffer

    override fun set(value: Any?) {
        (this.receiver as CompositionAudioEncoder).sampleBuffer = value as ShortArray
    }
}
