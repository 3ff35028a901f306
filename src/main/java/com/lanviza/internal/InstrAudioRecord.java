package com.lanviza.internal;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.KeyValuePair;
import com.lanviza.audio.AudioBuffer;
import com.lanviza.network.RequestParams;
import com.lanviza.network.ApiClient;
import com.lanviza.options.SessionOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AudioRecord that uploads the samples read from it to the current session.
 */
public class InstrAudioRecord extends AudioRecord {
  /**
   * Buffered bytes that trigger an upload; with 16-bit mono at 44100 Hz this is about 0.74 seconds
   * of audio.
   */
  private final static int FLUSH_THRESHOLD = 64 * 1024;

  private AudioBuffer buffer;
  private boolean enabled = false;
  private long firstSampleTime = 0;

  /**
   * Shared by every instance, so upload sequence numbers rise across all recorders in the process.
   */
  private static int sequenceNumber = 0;

  public InstrAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
    super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);

    final SessionOptions options = Bootstrap.getInstance().getOptions();

    // Without options or with audio recording off, enabled stays false and buffer stays null, so
    // the read overrides only pass through.
    if (options == null) {
      return;
    }

    if (!options.isRecordAudioEnabled()) {
      return;
    }

    enabled = true;

    // Any channel config other than CHANNEL_IN_STEREO counts as one channel, and any encoding
    // other than PCM 16-bit counts as 8 bits.
    int channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    int bits = audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
    Bootstrap bootstrap = Bootstrap.getInstance();
    // Seconds since the session start, e.g. 2500 ms later gives 2.5f.
    float offset = (System.currentTimeMillis() - bootstrap.getStartTime()) / 1000.0f;

    Log.i("TESTFAIRYSDK", "Created AudioRecord instance with audioSource=" + audioSource + ", bits=" + bits + ", sampleRate=" + sampleRateInHz + ", channels=" + channels + " (channelConfig=" + channelConfig + ", audioFormat=" + audioFormat + ", bufferSize=" + bufferSizeInBytes + ")");

    buffer = new AudioBuffer(sampleRateInHz, bits, channels, audioSource, offset);
  }

  @Override
  public void startRecording() {
    super.startRecording();
  }

  /**
   * Uploads only once FLUSH_THRESHOLD bytes have built up; smaller reads keep accumulating. Call
   * only when enabled, since buffer is null otherwise.
   */
  public void flushGracefully() {
    if (buffer.size() >= FLUSH_THRESHOLD) {
      Bootstrap bootstrap = Bootstrap.getInstance();
      // Computed from firstSampleTime before it is reset, so it is the offset of the first read
      // since the last flush, and stamped on the chunk that read started.
      final float offset = (firstSampleTime - bootstrap.getStartTime()) / 1000.0f;
      buffer.setStartOffset(offset);
      uploadBuffer(buffer);
      buffer.clear();
      // Zero is the marker that the next read should stamp a fresh time.
      firstSampleTime = 0; // now waiting for next iteration of read* method
    }
  }

  @Override
  public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
    // The stamp is taken before the blocking read, so it marks when the request started.
    if (firstSampleTime == 0) {
      firstSampleTime = System.currentTimeMillis();
    }

    int ret = super.read(audioData, offsetInBytes, sizeInBytes);
    // Error codes are negative and zero means nothing was read, so only a positive count reaches
    // the buffer.
    if (enabled && ret > 0) {
      buffer.write(audioData, offsetInBytes, ret);
      flushGracefully();
    }
    return ret;
  }

  @Override
  public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
    if (firstSampleTime == 0) {
      firstSampleTime = System.currentTimeMillis();
    }

    int ret = super.read(audioData, offsetInShorts, sizeInShorts);
    if (enabled && ret > 0) {
      buffer.write(audioData, offsetInShorts, ret);
      flushGracefully();
    }
    return ret;
  }

  /**
   * This overload only logs; audio read into a ByteBuffer is never buffered or uploaded.
   */
  @Override
  public int read(ByteBuffer audioBuffer, int sizeInBytes) {
    final int offset = audioBuffer.position();
    int ret = super.read(audioBuffer, sizeInBytes);
    if (enabled) {
      Log.v("TESTFAIRYSDK", "Requested read of " + sizeInBytes + ", read " + ret + " bytes into ByteBuffer offset " + offset);
    }
    return ret;
  }

  /**
   * Samples are dropped if no session exists yet, but the caller still clears the buffer.
   */
  private static void uploadBuffer(AudioBuffer buffer) {
    final Bootstrap bootstrap = Bootstrap.getInstance();
    final KeyValuePair idPair = bootstrap.getSession();

    if (idPair == null) {
      Log.i("TESTFAIRYSDK", "Session hasn't been initialized yet, discarding buffer");
      return;
    }

    try {
      // Incremented before the post, so a failed request still uses up a sequence number.
      sequenceNumber++;

      final RequestParams params = new RequestParams();
      params.put("sessionToken", idPair.getKey());
      params.put("seq", String.valueOf(sequenceNumber));
      params.put("timestamp", String.valueOf(buffer.getTimestamp()));
      params.put("samples", new ByteArrayInputStream(buffer.getSamples()));
      params.put("channels", String.valueOf(buffer.getChannels()));
      params.put("source", String.valueOf(buffer.getSource()));
      params.put("bitsPerSample", String.valueOf(buffer.getBitsPerSample()));
      params.put("sampleRate", String.valueOf(buffer.getSampleRate()));
      params.put("recordedSampleRate", String.valueOf(buffer.getRecordedSampleRate()));

      ApiClient client = new ApiClient(idPair.getValue());
      client.post(Constants.AUDIO_UPLOAD_PATH, params, null);

    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void stop() {
    super.stop();

    // Upload whatever is left in the buffer when recording stops
    if (enabled) {
      // Sends the leftover bytes even when they are below FLUSH_THRESHOLD, stamped with the
      // offset of their first read if there was one.
      if (firstSampleTime != 0) {
        buffer.setStartOffset((firstSampleTime - Bootstrap.getInstance().getStartTime()) / 1000.0f);
      }
      InstrAudioRecord.uploadBuffer(buffer);
      buffer.clear();
    }
  }
}
