package ly.img.android.pesdk.backend.encoder.video

/**
 * An encoder that writes one track into a [NativeMediaMuxer].
 */
interface CodecEncoder
