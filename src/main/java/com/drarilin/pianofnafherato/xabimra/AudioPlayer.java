/*
 * Streams 16-bit PCM samples from a shared ShortBuffer to an AudioTrack in stream mode, from
 * startFrame up to endFrame. play starts a feeder thread that copies chunks into the reusable
 * short array and writes them to the track until it reaches endFrame or keepPlaying is cleared.
 * stop clears the flag, halts the track and joins that thread. A notification marker on the last
 * frame, counted from the start, calls stop and then the optional listener. seekTo moves
 * startFrame and the marker, and getPositionMs adds the track's head position to startFrame.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.drarilin.pianofnafherato.xabimra.soundfile.SoundFile;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * A simple audio player that controls a single ShortBuffer.
 */
class AudioPlayer {
  private AudioTrack audioTrack;
  private ShortBuffer samples;
  private short[] buffer;
  private int sampleRate;
  private int channels;
  /**
   * Frame where the feeder thread begins reading. getPositionMs adds the track's head position to
   * it, so the head counts frames played since this start.
   */
  private int startFrame;
  private int endFrame;

  private Thread playThread;
  /**
   * Volatile because stop writes it on the caller's thread while the feeder thread's loop reads
   * it.
   */
  private volatile boolean keepPlaying;
  private PlaybackListener listener;

  public interface PlaybackListener {
    void onPlaybackFinished();
  }

  /**
   * Initializes the audio player and determines the required buffer size.
   */
  public AudioPlayer(ShortBuffer samples, int sampleRate, int channels, int endFrame) {
    this.samples = samples;
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.endFrame = endFrame;

    startFrame = 0;

    // Calculate minimum buffer size
    int bufferSize = AudioTrack.getMinBufferSize(
        this.sampleRate,
        (this.channels == 1 ?
            AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO),
        AudioFormat.ENCODING_PCM_16BIT);

    // Apply minimum buffer size of 1 second of audio
    int min = this.channels * this.sampleRate * 2;
    // Example: stereo at 44100 Hz needs 2 * 44100 * 2 = 176400 bytes, one second of 16-bit audio.
    // A smaller platform minimum is raised to this value.
    if (bufferSize < min) {
      bufferSize = min;
    }

    // since the buffer is in number of bytes, I convert the size into an array of shorts
    buffer = new short[bufferSize / 2];

    audioTrack = new AudioTrack(
        AudioManager.STREAM_MUSIC,
        this.sampleRate,
        (this.channels == 1 ?
            AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO),
        AudioFormat.ENCODING_PCM_16BIT,
        buffer.length * 2,  // buffer size is in bytes
        AudioTrack.MODE_STREAM);

    // The marker counts frames from the track's head. With playback starting at frame 0, endFrame
    // - 1 is the last frame fed.
    audioTrack.setNotificationMarkerPosition(this.endFrame - 1); // zero based
    audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
      public void onPeriodicNotification(AudioTrack track) {
        // nothing
      }

      // Playback is stopped before the listener runs, so a listener that calls play again finds a
      // stopped track and startFrame unchanged.
      public void onMarkerReached(AudioTrack track) {
        stop();
        if (listener != null)
          listener.onPlaybackFinished();
      }
    });

    playThread = null;
    keepPlaying = true;
    listener = null;
  }

  public AudioPlayer(SoundFile sf) {
    this(sf.getSamples(), sf.getSampleRate(), sf.getChannels(), sf.getNumSamples());
  }

  public void setListener(PlaybackListener l) {
    listener = l;
  }

  public boolean isPlaying() {
    return (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
  }

  public boolean isPaused() {
    return (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
  }

  /**
   * Plays the current selection
   */
  public void play() {
    if (isPlaying()) return;
    // A paused track still has its feeder thread: stop it before another one starts.
    if (isPaused()) stop();
    // stop leaves the flag false, so it must be set again here. Otherwise the new thread's loop
    // would exit at once.
    keepPlaying = true;
    // Discards any data still queued from earlier writes, so the new thread starts from an empty
    // track buffer.
    audioTrack.flush();
    audioTrack.play();
    playThread = new Thread() {
      public void run() {
        // Offsets count shorts, because samples are interleaved: startFrame 1000 in stereo becomes
        // position 2000.
        int startOffset = startFrame * channels;
        int maxOffset = endFrame * channels;
        ((Buffer) samples).position(startOffset);
        while (samples.position() < maxOffset && keepPlaying) {
          int nSamplesLeft = maxOffset - samples.position();
          // Example: with a 88200-short buffer and 1000 samples left, slots 1000 onward are zeroed
          // and 1000 samples are copied. A full buffer is still written, ending in silence.
          if (nSamplesLeft >= buffer.length)
            samples.get(buffer);
          else {
            for (int i = nSamplesLeft; i < buffer.length; i++)
              buffer[i] = 0;
            samples.get(buffer, 0, nSamplesLeft);
          }
          // In stream mode this write blocks until the data is queued, which paces the loop to
          // playback speed.
          audioTrack.write(buffer, 0, buffer.length);
        }
      }
    };
    playThread.start();
  }

  public void pause() {
    if (isPlaying())
      audioTrack.pause();
  }

  public void stop() {
    // Does nothing on an already stopped track, so the thread is not joined twice.
    if (isPlaying() || isPaused()) {
      keepPlaying = false;
      // Pausing first halts output at once. stop alone would let a streaming track play what was
      // already written, and the flush below then discards it.
      audioTrack.pause();
      audioTrack.stop();
      if (playThread != null) {
        try {
          // Waits for the feeder loop to see the cleared flag. An interrupted wait is ignored and
          // the reference is dropped anyway.
          playThread.join();
        } catch (InterruptedException e) {
          // nothing
        }
        playThread = null;
      }
      audioTrack.flush();
    }

  }

  /**
   * The track cannot be used after release, so no other method should be called afterwards.
   */
  public void release() {
    stop();
    audioTrack.release();
  }

  public void seekTo(int posMs) {
    boolean wasPlaying = isPlaying();
    stop();
    // convert milliseconds to frames
    startFrame = (int) (posMs * (sampleRate / 1000.0));
    if (startFrame > endFrame)
      startFrame = endFrame;
    // zero based
    audioTrack.setNotificationMarkerPosition(endFrame - 1 - startFrame);
    // Resumes only a playing track. A paused player ends up stopped after a seek.
    if (wasPlaying)
      play();
  }

  public int getPositionMs() {
    // Example: startFrame 44100, head 22050 and rate 44100 give 66150 frames, which returns 1500
    // ms.
    int curFrame = startFrame + audioTrack.getPlaybackHeadPosition();
    return (int) (curFrame * (1000.0 / sampleRate));
  }
}
