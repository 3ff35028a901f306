package com.lanviza.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import sdkserver.Received;

@RunWith(RobolectricTestRunner.class)
public class BootstrapAudioTest extends BootstrapHarness {
    @Before
    public void setUp() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                return sizeInBytes;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordedAudioIsUploadedInChunks() throws Exception {
        // build 1-5: the server's answer turns record-audio on
        final Bootstrap bootstrap = BootstrapHarness.startSession(server, BootstrapHarness.activity(), 5);

        // the instrumented app's own AudioRecord
        InstrAudioRecord record = new InstrAudioRecord(MediaRecorder.AudioSource.MIC, 22050, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 8192);
        record.startRecording();
        byte[] buffer = new byte[8192];
        for (int i = 0; i < 9; i++) {
            if (i == 8) {
                Thread.sleep(1500); // the second chunk starts 1.5 s after the first
            }
            record.read(buffer, 0, buffer.length);
        }
        record.stop();

        BootstrapHarness.waitFor(new BootstrapHarness.Condition() {
            public boolean met() {
                return server.received("sendAudio").size() == 2;
            }
        });
        List<Received> chunks = server.received("sendAudio");
        Received first = chunks.get(0);
        assertEquals(8 * 8192, first.files.get("samples").length);
        assertEquals(7, first.files.get("samples")[100]);
        assertEquals("1", first.fields.get("channels"));
        assertEquals("16", first.fields.get("bitsPerSample"));
        assertEquals("22050", first.fields.get("sampleRate"));
        assertEquals(bootstrap.getSession().getKey(), first.fields.get("sessionToken"));
        assertEquals(8192, chunks.get(1).files.get("samples").length);
        assertTrue(Integer.parseInt(chunks.get(1).fields.get("seq")) > Integer.parseInt(first.fields.get("seq")));
        float firstAt = Float.parseFloat(first.fields.get("timestamp"));
        assertTrue(Float.parseFloat(chunks.get(1).fields.get("timestamp")) - firstAt >= 1.4f);
    }
}
