package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.kotlin_extension.AtomicSleep
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * This is a simple Audio Player for PCM audio data.
 *
 * It creates an extra thread to play the audio data, if needed.
 *
 * You could play, pause and stop it directly from any thread and also
 * set a new AudioSource where "null" will stop any playback.
 */
class AudioSourcePlayer(
    /**
     * Let the thread go and play the given [audioSource], as soon as there are data available!
     */
    shouldPlay: Boolean = true) {


  /**
   * The audio data source from which the audioSourcePlayer should play.
   */
  var audioSource: AudioSource? = null
    set(value) {
      field = value
      seekTime = 0
      updateShouldDecodeAndPlay()
    }

  private var appIsInForeground: Boolean = true
    set(value) {
      field = value
      updateShouldDecodeAndPlay()
    }

  var isPlaying: Boolean = false
    private set(value) {
      field = value
      updateShouldDecodeAndPlay()
    }

  /**
   * Holds one PCMAudioData per source; when the current audioSource differs from the held one, the
   * old instance is released and a new one is built.
   */
  private val pcmPart = SingletonReference(
      checkSame = {
        it?.source != audioSource
      },
      releaseInstance = { it?.release() },
      createInstance = {
        audioSource?.let { PCMAudioData(it) }
      }
  )

  private val startLock = ReentrantLock(true)
  /**
   * The gate the decoder thread sleeps on; it is opened only while in foreground, playing and with
   * a source.
   */
  private var doDecodeAndPlay = AtomicSleep(appIsInForeground && shouldPlay && audioSource != null)

  @Volatile
  private var seekTime: Long = -1
  private var currentGlobalTimeInNanoseconds: Long = 0

  /**
   * Enable or disable elements of decoding
   */
  private fun updateShouldDecodeAndPlay() {
    doDecodeAndPlay.set(appIsInForeground && isPlaying && audioSource != null)
  }

  private val audioDecoderRunnable: (loop: TerminableLoop) -> Unit = { loop ->

    val audioTrack = AudioTrack(
        AudioManager.STREAM_MUSIC,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferSize,
        AudioTrack.MODE_STREAM
    )

    while (loop.isAlive) {
      doDecodeAndPlay.waitUntilTrue()
      if (appIsInForeground && isPlaying) {
        if (audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
          audioTrack.play()
        }
        // A pending seek (non-negative) wins over the running position and is consumed once, so
        // the next pass continues from the returned time.
        var readFrom: Long = currentGlobalTimeInNanoseconds
        if (seekTime >= 0) {
          readFrom = seekTime
          seekTime = -1
        }
        currentGlobalTimeInNanoseconds = playAudioAt(audioTrack, readFrom)
      }
      // Waits at most one second while sleep is enacted, so termination is noticed even without a
      // notify.
      synchronized(loop.pauseLock) {
        if (loop.isAlive && loop.sleepEnacted) {
          try {
            (loop.pauseLock as Object).wait(1000)
          } catch (e: InterruptedException) {
          }
        }
      }
    }
    audioTrack.flush()
    audioTrack.release()
    pcmPart.forceDestroy()
  }


  /**
   * Created lazily on the first play(); releasing it opens the gate first, otherwise a thread
   * blocked in waitUntilTrue could never see termination.
   */
  private var decoderThread: SingletonReference<TerminableThread> = SingletonReference(
      createInstance = {
        TerminableThread("AudioSourcePlayer decoder", audioDecoderRunnable).also {
          it.start()
        }
      },
      releaseInstance = { thread ->
        doDecodeAndPlay.set(true)
        thread.terminateSync(true)
      })

  companion object {
    const val SAMPLE_RATE = 44100
    const val CHANNEL_COUNT = 2
    // Twice the mono minimum, so a 16-bit stereo buffer of bufferSize / 2 shorts fills the track
    // without underrun.
    private val bufferSize =
      2 * AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
          AudioFormat.ENCODING_PCM_16BIT)
  }

  init {
    if (shouldPlay) {
      // Start the decoding thread immediately if shouldPlay was true
      play()
    }
  }

  private fun playAudioAt(audioTrack: AudioTrack, globalTimeInNanoseconds: Long = Long.MAX_VALUE): Long {
    try {
      val sourceSampleBuffer = ShortArray(bufferSize / 2)
      val newGlobalPresentationTime = pcmPart.value?.let { data ->
        var playTime = globalTimeInNanoseconds
        val formatInfo = data.source.fetchFormatInfo()
        if (formatInfo == null) {
          sourceSampleBuffer.fill(0)
          playTime + PCMAudioData.bufferTimeInNanoseconds(sourceSampleBuffer, SAMPLE_RATE, CHANNEL_COUNT)
        } else {
          // A position past the end wraps to the start, which loops the source.
          if (playTime > formatInfo.durationInNanoseconds) {
            playTime = 0
          }
          data.readData(sourceSampleBuffer, playTime, SAMPLE_RATE, CHANNEL_COUNT)
        }
      } ?: -1L

      audioTrack.write(sourceSampleBuffer, 0, sourceSampleBuffer.size)
      return newGlobalPresentationTime
    } catch (e: Exception) {
      e.printStackTrace()
    }
    // On failure the previous position is kept, so the next pass retries the same time.
    return currentGlobalTimeInNanoseconds
  }

  /**
   * Start playing the audioSource, if there is one
   */
  fun play() {
    isPlaying = true
    // The fair lock ensures concurrent play() calls create only one decoder thread.
    startLock.withLock {
      decoderThread.value
    }
  }

  /**
   * Pause playback
   */
  fun pause() {
    isPlaying = false
  }

  /**
   * Stops playback and destroy all internal thread and/or other references.
   */
  fun stop() {
    // Runs on its own thread because terminateSync blocks until the decoder thread has ended.
    Thread {
      isPlaying = false
      decoderThread.forceDestroy()
    }.start()
  }


  /**
   * Call this when the app is resumed, to continue a playback that was suspended by onAppPause.
   */
  fun onAppResume() {
    appIsInForeground = true
  }

  /**
   * Call this when the app is paused, to suspend playback until onAppResume is called.
   */
  fun onAppPause() {
    appIsInForeground = false
  }

  /**
   * Call this when the entire player should be stopped.
   */
  fun onAppStop() {
    stop()
  }
}
