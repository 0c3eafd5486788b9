/*
 * Encodes the audio track of a video composition into the shared muxer. A decode thread fills the
 * codec's input buffers with 16-bit PCM read from each composition part's audio source, mixed with
 * an optional overlay track, and an encode thread drains the codec's output into the muxer.
 * Callers run start(), raise the decode target through decodeSource(), then call
 * signalEndOfInputStream() and finally stop(). Both threads share the codec, the end-of-stream
 * flags and the timeline position, and the decode target is written under audioDecoderSleepLock.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.nio.ShortBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.encoder.MultiAudio
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.get
import ly.img.android.pesdk.kotlin_extension.setField
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.convert

/**
 * Output timestamps are measured from startAtNanosecond, and the input buffer whose read reaches
 * endAtNanosecond is flagged as end of stream.
 */
class CompositionAudioEncoder(
  stateHandler: StateHandler,
  private val muxer: NativeMediaMuxer,
  private val codec: AudioCodec,
  private val startAtNanosecond: Long = 0,
  private val endAtNanosecond: Long = Long.MAX_VALUE
) : CodecEncoder {
  private val videoComposition = stateHandler[VideoCompositionSettings::class]
  private val trimSettings = stateHandler[TrimSettings::class]
  private val audioOverlay = stateHandler[AudioOverlaySettings::class]

  private var mediaFormat: MediaFormat = codec.format
  private var trackIndex = -1
  private var bufferInfo = MediaCodec.BufferInfo()

  /**
   * When the codec format lacks a key, the companion defaults are used.
   */
  private var sampleRate: Int = mediaFormat.get(MediaFormat.KEY_SAMPLE_RATE, DEFAULT_SAMPLE_RATE)
  private var channelCount: Int = mediaFormat.get(MediaFormat.KEY_CHANNEL_COUNT, DEFAULT_CHANNEL_COUNT)
  private val channelMask: Int = mediaFormat.get(MediaFormat.KEY_CHANNEL_MASK, DEFAULT_CHANNEL_MASK)


  /**
   * getMinBufferSize returns bytes, so halving gives 16-bit samples; these sizes are only a start,
   * because decodeSourceFrame swaps in arrays that match each input buffer's capacity.
   */
  var sampleBuffer = ShortArray(AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT) / 2)
  var overlaySampleBuffer = ShortArray(AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT) / 2)

  private var endOfStreamIsFlushed = false
  private var endOfStreamIsSent = false
  private var encoderOutputBuffers = OutputBufferCompat(codec)
  private val encoderInputBuffers by lazy { InputBufferCompat(codec) }
  @Volatile
  private var encoderAskToStop = false

  @Volatile
  internal var audioDecoderAskToStop = false
  @Volatile
  internal var audioEncoderDone = false
  private var encodedPresentationTimeInNanoseconds: Long = -1L

  /**
   * Timeline position up to which the decode thread keeps queuing input; written by decodeSource
   * under audioDecoderSleepLock.
   */
  internal var maxPresentationTimeInNanoseconds = 0L
  internal val audioDecoderSleepLock = ReentrantLock()

  private val decodeThread = SingletonReference<TerminableThread> {
    TerminableThread("Decoder ${System.nanoTime()}") { loop ->
      // Decode source frames up to the requested presentation time until asked to stop
      while (loop.isAlive) {
        val framesLeft = decodeSourceFrame(maxPresentationTimeInNanoseconds, audioDecoderAskToStop)
        // Reaching the target alone does not end the loop; it ends only after
        // signalEndOfInputStream has set audioDecoderAskToStop.
        if (!framesLeft && audioDecoderAskToStop) {
          break
        }
      }
    }
  }

  private val encodeThread = SingletonReference<TerminableThread> {
    TerminableThread("Encoder ${System.nanoTime()}") { loop ->
      drainEncoder(loop)
      // Set once drainEncoder returns, so other threads can see that all output was handled.
      audioEncoderDone = true
    }
  }

  init {
    muxer.addEncoder(this)
  }


  private val pcmDataCache = ConditionalCache<PCMAudioData> { it.release() }

  /**
   * Timeline position of the next sample to queue; it starts at startAtNanosecond and advances by
   * the span each buffer read.
   */
  private var currentGlobalPresentationTimeNanoseconds: Long = startAtNanosecond

  private fun getCompositionPart(presentationTimeInNanoseconds: Long): CompositionPart? {
    return videoComposition.getPart(presentationTimeInNanoseconds)
  }

  private fun getPcmCache(audioSource: AudioSource): PCMAudioData {
    return pcmDataCache.useIf {
      it.source == audioSource
    }.orCreate {
      PCMAudioData(audioSource)
    }
  }

  /**
   * Built once when the overlay settings hold an audio source; null means nothing is mixed in.
   */
  private val overlayPcmData = audioOverlay.audioOverlay?.audioSource?.let {
    PCMAudioData(it)
  }


  fun start() {
    // The codec has to be running before either thread starts dequeuing buffers.
    codec.start()
    decodeThread.value.start()
    encodeThread.value.start()
  }

  private fun release() {
    codec.stop()
    codec.release()

    pcmDataCache.release()
    overlayPcmData?.release()
  }

  /**
   * Only acts if the encode thread exists; the flag makes drainEncoder stop at its next empty
   * poll, then the codec and PCM data are released after the thread ends.
   */
  fun stop() {
    if (encodeThread.exists()) {
      encoderAskToStop = true
      encodeThread.destroy {
        it.terminateSync(false)
        release()
      }
    }
  }


  fun decodeSource(maxPresentationTimeInNanoseconds: Long) {
    // The lock orders this write against signalEndOfInputStream setting the stop flag.
    audioDecoderSleepLock.withLock {
      this.maxPresentationTimeInNanoseconds = maxPresentationTimeInNanoseconds
      decodeThread.ifExists?.apply {
        awakeIfSleeping()
      }
    }
  }


  /**
   * Queues at most one input buffer per call and returns whether the position is still below the
   * requested time; false also results from flushed output, a time already passed, or no part at
   * the position.
   */
  internal fun decodeSourceFrame(
    globalPresentationTimeInNanoseconds: Long = Long.MAX_VALUE,
    sendEndOfStream: Boolean = false
  ): Boolean {
    if (endOfStreamIsFlushed) {
      return false
    }
    // Returns false when the requested time is already behind the encoded position; the loop then
    // stops only once audioDecoderAskToStop is set.
    if (globalPresentationTimeInNanoseconds < currentGlobalPresentationTimeNanoseconds) {
      return false
    }

    val currentGlobalPresentationTimeNanoseconds = currentGlobalPresentationTimeNanoseconds
    val part = getCompositionPart(currentGlobalPresentationTimeNanoseconds) ?: return false

    val pcmPart = getPcmCache(part.audioSource)
    val overlayPcmPart = overlayPcmData


    try {
      var presentationTimeInNanoseconds: Long
      // Waits up to half a second for a free input buffer; if none comes, nothing is queued and
      // the position stays put.
      val inputBufferIndex = codec.dequeueInputBuffer(500000)
      if (inputBufferIndex >= 0) {
        val inputBuffer = encoderInputBuffers[inputBufferIndex]

        var inputBufferSize = 0
        val shortBuffer: ShortBuffer? = inputBuffer?.order(AudioSource.PCM_BYTE_ORDER)?.asShortBuffer()?.also {
          it.clear()
          inputBufferSize = it.capacity()
        }

        if (shortBuffer != null) {

          // Maps the timeline position to the time inside this part's own audio source.
          presentationTimeInNanoseconds = part.getInternalPresentationTimeInNano(currentGlobalPresentationTimeNanoseconds)


          // The arrays are resized to the input buffer's capacity in shorts, so one read fills the
          // whole buffer, for example 8192 bytes gives 4096 shorts.
          @Suppress("NAME_SHADOWING")
          val sampleBuffer = sampleBuffer.takeIf {
            it.size == inputBufferSize
          } ?: ShortArray(inputBufferSize).setField(this::sampleBuffer)

          val overlaySampleBuffer: ShortArray? = overlayPcmPart?.let {
            overlaySampleBuffer.takeIf {
              it.size == inputBufferSize
            } ?: ShortArray(inputBufferSize).setField(this::overlaySampleBuffer)
          }


          // Overlay time is timeline time minus the trim start plus the overlay offset; at 5 s
          // with trim start 2 s and offset 1 s, the overlay is read at 4 s.
          overlayPcmPart?.readData(overlaySampleBuffer!!, currentGlobalPresentationTimeNanoseconds - trimSettings.startTimeInNanoseconds + audioOverlay.startInNanoseconds, sampleRate, channelCount)
          // readData returns the source time just past the samples it read.
          val sampleEndTimeInNanoseconds = pcmPart.readData(sampleBuffer, presentationTimeInNanoseconds, sampleRate, channelCount)


          if (overlaySampleBuffer != null) {
            // The overlay is mixed into sampleBuffer in place at the overlay's audio level.
            MultiAudio.mixSample(sampleBuffer, overlaySampleBuffer, audioOverlay.audioLevel)
          }

          shortBuffer.put(sampleBuffer).position(0)

          // The end of this read, mapped back to the timeline, becomes the start of the next
          // buffer.
          val newGlobalPresentationTime = part.getGlobalPresentationTimeInNano(sampleEndTimeInNanoseconds)

          val flag =
            if (newGlobalPresentationTime >= endAtNanosecond || newGlobalPresentationTime < 0) {
              MediaCodec.BUFFER_FLAG_END_OF_STREAM
            } else {
              0
            }

          // Size is in bytes, two per short; the time is relative to startAtNanosecond in
          // microseconds, so 3 s on the timeline with a 1 s start queues at 2,000,000 µs.
          codec.queueInputBuffer(
            inputBufferIndex,
            0,
            sampleBuffer.size * 2,
            convert((currentGlobalPresentationTimeNanoseconds - startAtNanosecond), TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS),
            flag
          )
          this.currentGlobalPresentationTimeNanoseconds = newGlobalPresentationTime

        }
      }
    } catch (e: Exception) {
      // If anything throws before the position update, the position is not advanced and the same
      // span is tried on the next call.
      @Suppress("PrintStackTrace")
      e.printStackTrace()

    }

    // This compares the position captured at the top of the call, not the value just advanced
    // inside the try block.
    val framesLeft = currentGlobalPresentationTimeNanoseconds < globalPresentationTimeInNanoseconds

    // endOfStreamIsSent keeps signalEndOfInputStream from signalling the codec a second time.
    if (sendEndOfStream && !framesLeft) {
      endOfStreamIsSent = true
      codec.signalEndOfInputStream()
    }

    return framesLeft
  }

  @Suppress("LoopWithTooManyJumpStatements")
  internal fun drainEncoder(loop: TerminableLoop) {
    while (loop.isAlive) {
      if (endOfStreamIsFlushed) {
        break      // out of while
      }

      // Once a track exists, output waits until the muxer has started, so no sample is written
      // before that.
      if (!muxer.muxerStarted && trackIndex != -1) {
        Thread.sleep(1)
        continue
      }


      val encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)
      if (encoderStatus < 0) {
        when (encoderStatus) {
          MediaCodec.INFO_TRY_AGAIN_LATER -> {
            // Stopping happens only when the codec has no output ready, so pending output is
            // drained first.
            if (encoderAskToStop) {
              loop.isAlive = false
            }
          }
          MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
            //don't do anything
          }
          MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            val newFormat = codec.native.outputFormat

            // The track comes from the codec's real output format and must exist before any
            // writeSampleData call.
            trackIndex = muxer.addTrack(newFormat)
          }
          else -> {
            Log.w(
              "Encoder",
              "unexpected result from audioEncoder.dequeueOutputBuffer: " + encoderStatus
            )
          }
        }
        continue
      }


      val encodedData = encoderOutputBuffers[encoderStatus]
        ?: throw RuntimeException("EncoderOutputBuffer " + encoderStatus + " was null.")

      // Microseconds become nanoseconds, plus 999 for the last nanosecond of that microsecond.
      encodedPresentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000L + 999L

      // Codec config data is not written as sample data
      if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size != 0) {
        // Limits the buffer to the valid bytes that bufferInfo reports.
        encodedData.position(bufferInfo.offset)
        encodedData.limit(bufferInfo.offset + bufferInfo.size)

        muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
      }

      // Each dequeued output buffer is handed back to the codec, whether or not it was written.
      codec.releaseOutputBuffer(encoderStatus, false)

      if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        // The loop ends on its next pass once the end-of-stream output has gone through.
        endOfStreamIsFlushed = true
      }
    }
  }

  /**
   * Stops the decoder thread and signals the end of the input stream to the codec.
   */
  fun signalEndOfInputStream() {
    audioDecoderSleepLock.withLock {
      audioDecoderAskToStop = true

    }

    // Waits for the decode thread to end before the codec is signalled.
    decodeThread.destroy { it.terminateSync(false) }

    // No signal is needed if the decode path already sent one or the output already reached end of
    // stream.
    if (endOfStreamIsFlushed || endOfStreamIsSent) {
      return
    }

    try {
      codec.signalEndOfInputStream()
    } catch (e: Exception) {
      @Suppress("PrintStackTrace")
      e.printStackTrace()
    }


  }

  companion object {
    /**
     * A zero timeout makes dequeueOutputBuffer poll without blocking.
     */
    private const val TIMEOUT_IN_MICROSECONDS = 0L
    @JvmField var DEFAULT_SAMPLE_RATE = 44100
    @JvmField var DEFAULT_CHANNEL_COUNT = 2
    @JvmField var DEFAULT_CHANNEL_MASK = AudioFormat.CHANNEL_IN_STEREO
  }
}
