package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Process
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.encoder.MultiAudio
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.kotlin_extension.AtomicSleep
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * Class to handle audio playback in the video editor
 */
class AudioSourceMixPlayer(override var stateHandler: StateHandler)
  : StateHandlerBindable {

  /**
   * Returns true if the Audio decoder and player is stopped.
   */
  var isStopped = false

  /**
   * Returns true if the Audio decoder and player is playing
   */
  var isPlaying = false
    /**
     * Changing the play state must wake or park the decoder loop.
     */
    private set(value) {
      field = value
      updateShouldDecodeAndPlay()
    }

  /**
   * State object of the Trim Settings
   */
  private val trimSettings: TrimSettings by stateHandlerResolve()
  /**
   * State object of the Play State
   */
  private val videoPlayState: VideoState by stateHandlerResolve()
  /**
   * State object of the Video Composition
   */
  private val videoComposition: VideoCompositionSettings by stateHandlerResolve()
  /**
   * Holds the current audio overlay state object for configurations
   */
  private val audioOverlay: AudioOverlaySettings by stateHandlerResolve()

  /**
   * The AudioTrack used to play the mixed audio
   */
  private val audioTrack = SingletonReference(
    verify = { it.playState == 0 },
    finalize = {
      try {
        it.stop()
      } catch (ignored: Exception) {
      }

      try {
        it.release()
      } catch (ignored: Exception) {
      }
    },
    create = {
      @Suppress("DEPRECATION")
      AudioTrack(
          AudioManager.STREAM_MUSIC,
          SAMPLE_RATE,
          AudioFormat.CHANNEL_OUT_STEREO,
          AudioFormat.ENCODING_PCM_16BIT,
          bufferSize,
          AudioTrack.MODE_STREAM
      )
    }
  )

  /**
   * Is audio mute
   */
  private var isMuted = trimSettings.isMuted
    set(value) {
      // Muting parks the decoder loop, and unmuting wakes it.
      field = value
      updateShouldDecodeAndPlay()
    }

  /**
   * Is the app in background or in foreground
   */
  private var appIsInForeground = true
    set(value) {
      // Going to the background parks the decoder loop, and coming back wakes it.
      field = value
      updateShouldDecodeAndPlay()
    }

  /**
   * PCM data of the current audio overlay, recreated when the overlay source changes
   */
  private val overlayPcmData = SingletonReference(
      verify = {
        it?.source != audioOverlay.audioOverlay?.audioSource
      },
      finalize = {
        it?.release()
      },
      create = {
        audioOverlay.audioOverlay?.audioSource?.let(::PCMAudioData)
      }
  )

  /**
   * A Cache for PCMAudioData instances
   */
  private val pcmDataCache = ConditionalCache<PCMAudioData>(
      finalize = {
        it.release()
      }
  )

  /**
   * Fair lock guarding the start of the decoder thread
   */
  private val startLock = ReentrantLock(true)

  /**
   * If true the audio encoder is allowed to read data
   */
  private var doDecodeAndPlay = AtomicSleep(!isMuted && appIsInForeground && isPlaying)

  /**
   * Returns the time of the current played audio data.
   */
  private var currentPlayTimeInNanoseconds = 0L
  /**
   * Holds the last time the a buffer of audio was played
   */
  private var lastPlayedTime = -1L
  /**
   * Holds the last time the background audio thread has tries to play
   */
  private var recentlyPlayedTime: Long = 0


  /**
   * Runnable to read and process the audio data. This is the main WORK-Loop.
   */
  private val audioDecoderRunnable: (TerminableLoop) -> Unit = {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)

    while (it.isAlive) {

      if (appIsInForeground && !isMuted && isPlaying) {
        val currentPreviewTime = videoPlayState.previewPlayTimeInNano

        var playTime = currentPlayTimeInNanoseconds
        // If the stored play time has drifted outside one buffer length of the preview time, jump
        // back to the frame time so audio resyncs after seeks instead of continuing from a stale
        // position.
        if (playTime < currentPreviewTime - bufferTime
            || playTime > currentPreviewTime + bufferTime) {
          // The frame presentation time is the reference point after a resync.
          playTime = videoPlayState.framePresentationTimeInNano
        }

        audioTrack.value.apply {
          @Suppress("DEPRECATION")
          if (playState != AudioTrack.PLAYSTATE_PLAYING) {
            play()
          }

          // Only write a new buffer when the preview time has moved, so the same preview time is
          // never fed into the track twice.
          if (currentPreviewTime != recentlyPlayedTime) {
            recentlyPlayedTime = currentPreviewTime
            currentPlayTimeInNanoseconds = playAudioAt(this, playTime)
          }
        }
      }

      // While sleep is enacted the loop waits on pauseLock. The 1 s timeout makes it recheck
      // isAlive and the play flags even if no notify arrives.
      synchronized(it.pauseLock) {
        if (it.isAlive && it.sleepEnacted) {
          try {
            (it.pauseLock as Object).wait(1000L)
          } catch (e: InterruptedException) {
          }

        }
      }
    }
    audioTrack.forceDestroy(instant = true)
  }

  /**
   * The singleton reference of the thread
   */
  private var decoderThread: SingletonReference<out TerminableThread> = SingletonReference(
      finalize = {
        @Suppress("BlockingMethodInNonBlockingContext")
        it.apply {
          // Wakes a sleeping loop so it can see termination and exit before terminateSync waits
          // for it.
          doDecodeAndPlay.set(true)
          // The track is destroyed before joining, so a blocking write in the loop cannot hold up
          // termination.
          audioTrack.forceDestroy(instant = false)
          terminateSync()
        }
      },
      create = {
        TerminableThread("AudioSourceMixPlayer decoder", audioDecoderRunnable).apply {
          start()
        }
      }
  )

  init {
    stateHandler.registerSettingsEventListener(this)
  }

  /**
   * Updates and notify the the audio encoder that it should read data
   */
  private fun updateShouldDecodeAndPlay() {
    // The single place the three flags are combined. Every setter funnels through here so the
    // sleep state always matches them.
    doDecodeAndPlay.set(!isMuted && appIsInForeground && isPlaying)
  }

  /**
   * Returns a PCMAudioData instance for the audio source,
   * reusing the cached one if it belongs to the same source
   *
   * @param audioSource the audio source
   * @return new created or reused [PCMAudioData]
   */
  private fun getPcmCache(audioSource: AudioSource): PCMAudioData {
    // Reuses the cached instance only when it belongs to the same source. Otherwise a new one is
    // created.
    return pcmDataCache.useIf { it.source == audioSource }.orCreate {
      PCMAudioData(audioSource)
    }
  }

  /**
   * Returns the CompositionPart for a given global time
   *
   * @param presentationTimeInNanoseconds the global presentation time
   * @return a [CompositionPart] or null if there is no active part
   */
  private fun getCompositionPart(presentationTimeInNanoseconds: Long): CompositionPart? {
    return videoComposition.getPart(presentationTimeInNanoseconds)
  }

  /**
   * Play the audio at a specific time.
   *
   * @param globalTimeInNanoseconds the time in nanoseconds
   */
  private fun playAudioAt(audioTrack: AudioTrack,
                          globalTimeInNanoseconds: Long = Long.MAX_VALUE): Long {
    // Repeated calls with the same global time return the previous result without reading or
    // writing audio.
    if (lastPlayedTime == globalTimeInNanoseconds) {
      return currentPlayTimeInNanoseconds
    }
    lastPlayedTime = globalTimeInNanoseconds

    // With no composition part at this time, nothing is written and the time is pushed forward by
    // 1000 ns so the loop keeps advancing.
    val part = getCompositionPart(globalTimeInNanoseconds) ?: return globalTimeInNanoseconds + 1000
    val pcmPart = getPcmCache(part.audioSource)
    val overlayPcmPart = overlayPcmData.value


    return try {
      // bufferSize is in bytes and samples are 16-bit, so it holds bufferSize / 2 shorts. For
      // example, 3528 bytes give 1764 shorts, which is 882 stereo frames, or 20 ms at 44100 Hz.
      val sourceSampleBuffer = ShortArray(bufferSize / 2)
      val overlaySampleBuffer = if (overlayPcmPart != null)
        ShortArray(bufferSize / 2)
      else null

      // PCM data is read in the part's own time base, so the global time is converted first and
      // converted back after the read.
      val currentInternalTime = part.getInternalPresentationTimeInNano(
          globalTimeInNanoseconds)
      val nextInternalTime = pcmPart.readData(
          sourceSampleBuffer,
          currentInternalTime,
          SAMPLE_RATE,
          CHANNEL_COUNT
      )
      overlaySampleBuffer?.let {
        // The overlay audio may be faster or slower than the main audio data.
        // To sync them, we use the current play time and subtract all parts before the overlay time.
        // So we assure the overlay time is relative to what we are going to hear in the encoded video.
        overlayPcmPart?.readData(
            overlaySampleBuffer,
            globalTimeInNanoseconds - trimSettings.startTimeInNanoseconds
                + audioOverlay.startInNanoseconds,
            SAMPLE_RATE,
            CHANNEL_COUNT
        )

        // Only sourceSampleBuffer is written to the track, so the mixed result has to end up in
        // that buffer.
        MultiAudio.mixSample(sourceSampleBuffer, overlaySampleBuffer, audioOverlay.audioLevel)
      }

      val newGlobalPresentationTime = part.getGlobalPresentationTimeInNano(nextInternalTime)

      // The full buffer is written each time, including samples beyond what was read if readData
      // filled less.
      audioTrack.write(sourceSampleBuffer, 0, sourceSampleBuffer.size)

      newGlobalPresentationTime
    } catch (e: Exception) {
      e.printStackTrace()
      // On any failure the previous play time is kept, so the loop retries from the same position.
      currentPlayTimeInNanoseconds
    }
  }

  /**
   * Lets the player start playing and unpause if necessary.
   */
  fun play() {
    isStopped = false
    isPlaying = true

    // Serializes thread creation, so concurrent play() calls start at most one decoder thread.
    startLock.withLock {
      decoderThread.value
    }
  }

  /**
   * Pause the player. The player can still jump and find the current preview time.
   * With stop() the player will actually stop to work.
   */
  fun pause() {
    isStopped = false
    isPlaying = false
  }

  /**
   * Stop all the internal loops and stops all running tasks.
   */
  fun stop() {
    isPlaying = false
    isStopped = true

    // The decoder thread is ended before the PCM data is released, so the loop is no longer
    // reading data that is being freed.
    decoderThread.forceDestroy()

    pcmDataCache.release()
    overlayPcmData.forceDestroy()
  }

  fun release() {
    // Unregisters first so no settings event can act on the player while it is being stopped.
    finalize()
    stop()
  }

  /**
   * Is called when the ui pauses.
   */
  @OnEvent(value = ["EditorShowState.PAUSE"], doInitCall = false)
  fun onAppPause() {
    appIsInForeground = false
  }

  /**
   * Is called when the ui resumes.
   */
  @OnEvent(value = ["EditorShowState.RESUME"], doInitCall = false)
  fun onAppResume() {
    appIsInForeground = true
  }

  /**
   * Is called when the ui stops.
   */
  @OnEvent(value = ["EditorShowState.SHUTDOWN"], doInitCall = false)
  fun onAppStop() {
    stop()
  }

  /**
   * Should be called when mute settings changes to stop or start playing
   */
  @OnEvent(value = ["TrimSettings.MUTE_STATE"], doInitCall = false)
  fun onMuteChange() {
    isMuted = trimSettings.isMuted
  }

  /**
   * Unregisters this player from the state handler
   */
  protected fun finalize() {
    stateHandler.unregisterSettingsEventListener(this)
  }

  companion object {
    /**
     * The sample rates for audio
     */
    const val SAMPLE_RATE = 44100

    /**
     * The audio channels
     */
    const val CHANNEL_COUNT = 2

    /**
     * Return the minimal required size of the AudioTrack buffer
     */
    @JvmField
    internal val bufferSize = AudioTrack.getMinBufferSize(
        SAMPLE_RATE,
        AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT
    )

    /**
     * The playback duration of one AudioTrack buffer. It is used as the tolerance window for drift
     * between audio and preview time.
     */
    private val bufferTime = PCMAudioData.bufferTimeInNanoseconds(
        bufferSize,
        SAMPLE_RATE,
        CHANNEL_COUNT
    )
  }
}
