/*
 * Writes media into a NativeMediaMuxer through a MediaCodec, either by re-encoding raw data pulled
 * from an optional MediaDecoder or by copying already-encoded source samples straight to the
 * muxer. Construction registers the encoder with the muxer, and start() starts the codec and a
 * background thread running drainEncoder, which takes encoded output, adds the muxer track when
 * the output format arrives and writes samples until end of stream. The caller pushes input with
 * decodeSource or decodeSourceFrame, or in copy mode calls startCopyMode once and then
 * copySourceSample repeatedly. bufferInfo, trackIndex, endOfStreamIsFlushed and
 * encodedPresentationTimeInNanoseconds are shared between the caller's thread and the drain
 * thread. stop() ends the thread, then releases the codec and the source.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.util.Log
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * Encoder for Native Encoding
 *
 * @param codec The codec to encode the Data to.
 * @param copySource The optional input to encode to the codec.
 * @param muxer NativeMediaMuxer
 * @param startAtNanosecond The lower time range of this encoding
 * @param endAtNanosecond The upper time range of this encoding
 */
@Suppress("DEPRECATION")
class NativeCodecEncoder(
    private val muxer: NativeMediaMuxer,
    private var codec: MediaCodec,
    @Suppress("MemberVisibilityCanBePrivate")
    private var startAtNanosecond: Long = 0L,
    @Suppress("MemberVisibilityCanBePrivate")
    private var endAtNanosecond: Long = Long.MAX_VALUE,
    private val copySource: MediaDecoder? = null

) : CodecEncoder {

    companion object {
        /**
         * A zero timeout makes dequeueOutputBuffer return at once, so the drain loop polls rather
         * than blocks.
         */
        private const val TIMEOUT_IN_MICROSECONDS = 0L
        private const val DEBUG = false
    }

    /**
     * Stays -1 until startCopyMode or an output format change adds a muxer track; drainEncoder
     * only waits for the muxer once a track exists.
     */
    private var trackIndex: Int = -1

    private var bufferInfo = MediaCodec.BufferInfo()
    /**
     * Null until the first copySourceSample call, and that null is what makes the first copy
     * search for a key frame.
     */
    private var sampleBuffer: ByteBuffer? = null

    /**
     * Set once the end-of-stream sample has been written; after that the decode, copy and drain
     * paths return or stop, and signalEndOfInputStream does nothing.
     */
    private var endOfStreamIsFlushed = false
    private var encoderOutputBuffers = OutputBufferCompat(codec)
    private val encoderInputBuffers by lazy { InputBufferCompat(this.codec) }

    /**
     * Set by stop(); the drain loop only exits on an INFO_TRY_AGAIN_LATER, that is, once no
     * encoded output is pending.
     */
    @Volatile
    private var encoderAskToStop = false
    /**
     * Holds the time of the last drained buffer plus 999 ns; copySourceSample skips source samples
     * earlier than this.
     */
    private var encodedPresentationTimeInNanoseconds = -1L

    /**
     * The thread is created on the first access to value; the name carries System.nanoTime() to
     * tell instances apart.
     */
    private val terminableThread = SingletonReference {
        TerminableThread("Encoder " + System.nanoTime(), ::drainEncoder)
    }

    init {
        muxer.addEncoder(this)
    }

    /** start the Thread to get the data to encode to the codec */
    fun start() {
        // The codec has to be started before the drain thread begins dequeuing its output.
        codec.start()

        terminableThread.value.start()
    }

    private fun release(releaseSource: Boolean) {
        codec.stop()
        codec.release()

        if (releaseSource) {
            copySource?.release()
        }
    }

    /** Stop the Thread that will get the data to the codec */
    fun stop(releaseSource: Boolean = true) {
        // If start was never called no thread exists, so nothing is stopped or released.
        if (terminableThread.exists()) {
            encoderAskToStop = true
            // The thread is terminated synchronously before release(), so the codec is not
            // released while drainEncoder still uses it.
            terminableThread.destroy {
                it.terminateSync(false)
                release(releaseSource)
            }
        }
    }

    /** Hot change the Codec during running */
    fun hotChangeCodec(codec: MediaCodec) {
        // copySource stays open for the new codec, which is started with a fresh drain thread
        // that reads the new codec's output and runs until stopped again.
        stop(releaseSource = false)
        this.codec = codec
        encoderOutputBuffers = OutputBufferCompat(codec)
        encoderAskToStop = false
        start()
    }

    /** Copy and encode the input to the maybe changed codec */
    fun decodeSource(
        maxPresentationTimeInNanoseconds: Long,
        sendEndOfStream: Boolean = false
    ) {
        // The empty body is intended, since decodeSourceFrame does all the work and the loop
        // repeats until it reports no frames left.
        while (decodeSourceFrame(maxPresentationTimeInNanoseconds, sendEndOfStream)) {
        }
    }

    /** Copy and encode the next input frame to the maybe changed codec */
    fun decodeSourceFrame(
        maxPresentationTimeInNanoseconds: Long = Long.MAX_VALUE,
        sendEndOfStream: Boolean = false
    ): Boolean {
        if (endOfStreamIsFlushed) {
            return false
        }
        var presentationTimeInNanoseconds: Long = Long.MAX_VALUE
        // The frame returns false when there is no copySource or when pullNextRawData yields null.
        val notEndOfStream =
            copySource?.pullNextRawData { bufferInfo, rawDataBuffer ->
                try {
                    // Waits up to 0.5 s for an input buffer; if none frees up, this raw frame is
                    // not queued.
                    val inputBufferIndex = codec.dequeueInputBuffer(500000)
                    if (inputBufferIndex >= 0) {
                        encoderInputBuffers[inputBufferIndex]?.apply {
                            clear()
                            put(rawDataBuffer)
                        }?.also {
                            // Moves source time onto the output timeline in microseconds, e.g.
                            // 2,000,000 µs with startAtNanosecond 1,500,000,000 gives 500,000 µs.
                            val presentationTimeUs = bufferInfo.presentationTimeUs - startAtNanosecond / 1000
                            presentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000 - startAtNanosecond
                            // Frames before startAtNanosecond produce a negative time and are not
                            // queued.
                            if (presentationTimeUs >= 0) {
                                // The first frame at or past endAtNanosecond is queued with the
                                // end-of-stream flag so the codec flushes.
                                if (bufferInfo.presentationTimeUs * 1000 >= endAtNanosecond) {
                                    bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                }
                                codec.queueInputBuffer(
                                    inputBufferIndex,
                                    0,
                                    rawDataBuffer.size,
                                    presentationTimeUs,
                                    bufferInfo.flags
                                )
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            } ?: return false

        // For example, a frame at 500,000,000 ns against a limit of 400,000,000 ns leaves no
        // frames, which stops decodeSource.
        val framesLeft = notEndOfStream && presentationTimeInNanoseconds < maxPresentationTimeInNanoseconds

        // A codec fed through input buffers takes the end of stream as an empty flagged buffer.
        if (sendEndOfStream && !framesLeft) {
            val inputBufferIndex = codec.dequeueInputBuffer(500000)
            if (inputBufferIndex >= 0) {
                codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            }
        }

        return framesLeft
    }

    /** Adds the format of the copy source as muxer track, if no track was added yet. */
    fun startCopyMode() {
        try {
            // Only the first call adds a track; copySource!! throws if no source was given.
            if (trackIndex < 0) {
                copySource!!
                trackIndex = muxer.addTrack(copySource.streamingFormat())
            }
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
    }


    /** Write copied source no more encoding, because encoded output is the same as source input. */
    fun copySourceSample(maxPresentationTimeInNanoseconds: Long = Long.MAX_VALUE): Long {
        // Returns -1 when there is no source, and 0 while the muxer has not started so the caller
        // can retry.
        val copySource = copySource ?: return -1


        if (!muxer.muxerStarted) {
            return 0
        }

        if (endOfStreamIsFlushed) {
            return -1
        }

        var searchKeyFrame = false
        val buffer = sampleBuffer ?: copySource.createSampleBuffer().also {
            searchKeyFrame = true
            sampleBuffer = it
        }
        val minSampleTimeUs = encodedPresentationTimeInNanoseconds / 1000
        // Until end of stream, the loop runs while the sample is earlier than the last encoded time,
        // or while a key frame is still being searched for.
        do {
            copySource.pullNextSampleData(buffer, bufferInfo)

        } while (bufferInfo.presentationTimeUs < minSampleTimeUs && bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0 || (searchKeyFrame && bufferInfo.flags and (MediaCodec.BUFFER_FLAG_KEY_FRAME or MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0))


        // Uses the raw source time, with no startAtNanosecond offset, for the limit check and the
        // return value.
        val presentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000

        var framesLeft = presentationTimeInNanoseconds < maxPresentationTimeInNanoseconds

        // A sample at or past the limit is still written, but it carries the end-of-stream flag
        // and ends copying.
        if (!framesLeft) {
            bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
            endOfStreamIsFlushed = true
            framesLeft = false

        } else if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {

            bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
            endOfStreamIsFlushed = true
            framesLeft = false
        }

        try {
            muxer.writeSampleData(trackIndex, buffer, bufferInfo)

            // Returns the time of the written sample so the caller can continue, or -1 once the
            // stream has ended.
            return if (framesLeft) {
                presentationTimeInNanoseconds
            } else {
                -1
            }
        } catch (e: IllegalStateException) {
            throw IllegalStateException()
        }
    }


    /** Drains the encoded output of the codec into the muxer */
    internal fun drainEncoder(loop: TerminableLoop) {
        while (loop.isAlive) {
            if (endOfStreamIsFlushed) {
                break
            }

            // Waits only while a track exists but the muxer is not started; with no track yet it
            // keeps dequeuing so the format change can add one.
            if (!muxer.muxerStarted && trackIndex != -1) {
                Thread.sleep(1)
                continue
            }

            val encoderStatus: Int = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)

            when {
                encoderStatus >= 0 -> {
                    val encodedData = encoderOutputBuffers[encoderStatus]
                        ?: throw RuntimeException(
                            "EncoderOutputBuffer " + encoderStatus + " was null."
                        )

                    // The added 999 ns keeps the microsecond precision when copySourceSample
                    // divides by 1000, e.g. 40,000 µs becomes 40,000,999 ns and then 40,000 µs
                    // again.
                    encodedPresentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000 + 999

                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 && bufferInfo.size != 0) {
                        // codec config data is not written to the muxer
                    } else if (bufferInfo.size != 0) {
                        // Narrows the buffer to the valid bytes the codec reported before muxing.
                        encodedData.position(bufferInfo.offset)
                        encodedData.limit(bufferInfo.offset + bufferInfo.size)

                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
                    }

                    // The output buffer goes back to the codec every time, including for config
                    // data and empty buffers.
                    codec.releaseOutputBuffer(encoderStatus, false)

                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        endOfStreamIsFlushed = true
                    }
                }

                encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // no output available yet
                    if (encoderAskToStop) {
                        loop.isAlive = false
                    }
                }

                encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                }

                encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val newFormat = codec.outputFormat
                    // Each format change adds a new muxer track and replaces trackIndex.
                    trackIndex = muxer.addTrack(newFormat)
                }

                else -> {
                    Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $encoderStatus")
                }
            }
        }
    }

    fun signalEndOfInputStream() {
        // Does nothing once end of stream is flushed; failures are printed rather than thrown.
        if (!endOfStreamIsFlushed) {
            try {
                codec.signalEndOfInputStream()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
