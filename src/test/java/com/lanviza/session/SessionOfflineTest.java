package com.lanviza.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanviza.KeyValuePair;
import com.lanviza.LanviZa;
import com.lanviza.SessionConfig;
import com.lanviza.core.BackgroundUploader;
import com.lanviza.lifecycle.SessionInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.Received;

/** With the server unreachable, events go to lanviza-events.* files that BackgroundUploader sends later. */
@RunWith(RobolectricTestRunner.class)
public class SessionOfflineTest extends SessionTestSupport {

    @Test
    public void unreachableServerSavesEventsToDiskAndUploaderSendsThemLater() throws Exception {
        startServer("logcat", false);
        // The port is bound and then closed, so connecting to it should be refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Set after startServer, so begin talks to the closed port and never gets a start answer.
        LanviZa.setServerUrl("http://127.0.0.1:" + closed.getLocalPort() + "/services/");

        LanviZa.begin(app, APP_TOKEN);

        File[] files = null;
        long deadline = System.currentTimeMillis() + 10000;
        while ((files == null || files.length == 0) && System.currentTimeMillis() < deadline) {
            idle();
            files = app.getFilesDir().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // With no start answer there is no token, so the file is named as anonymous;
                    // the first file ends in 000001.
                    return name.matches("lanviza-events\\.anonymous-\\d+\\.000001");
                }
            });
        }
        assertEquals(1, files.length);
        // the meta event "server unreachable" (type 1)
        JSONObject saved = new JSONArray(new String(java.nio.file.Files.readAllBytes(files[0].toPath()), "UTF-8")).getJSONObject(0);
        assertEquals(16, saved.getInt("type"));
        assertEquals(1, saved.getJSONObject("data").getInt("type"));

        // later, the uploader starts an offline session for the file and sends its events
        final SessionConfig config = new SessionConfig(app, "{\"projectId\":1,\"buildId\":1,"
                + "\"secret\":\"dstreader-build-secret\",\"serverEndpoint\":\"" + server.baseUrl() + "\"}", null);
        new BackgroundUploader(app, new Info(config)).upload();

        Received offlineStart = await("startSession");
        assertEquals("1", offlineStart.fields.get("isOffline"));
        assertTrue(offlineStart.fields.get("identity").endsWith("-1-1-dstreader-build-secret"));
        Received sent = await("sendEvents");
        // The saved event must be sent unchanged.
        assertEquals(saved.toString(), new JSONArray(sent.fields.get("data")).getJSONObject(0).toString());
        deadline = System.currentTimeMillis() + 10000;
        // Waits until no events file is left, since deletion happens only after the send.
        while (app.getFilesDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("lanviza-events");
            }
        }).length > 0 && System.currentTimeMillis() < deadline) {
            idle();
        }
        assertFalse("sent file was not deleted", files[0].exists());
    }

    /** What WelcomeActivity's uploader reads: the build config and the device data. */
    static final class Info implements SessionInfo {
        private final SessionConfig config;

        Info(SessionConfig config) {
            this.config = config;
        }

        public boolean isHandlingCrash() {
            return true;
        }

        public SessionConfig getSessionConfig() {
            return config;
        }

        public KeyValuePair getSession() {
            return null;
        }

        public String getFilesDirPath() {
            return null;
        }

        public JSONObject getSessionJson() {
            return new JSONObject();
        }

        public boolean isSessionActive() {
            return false;
        }

        public long getSessionStartTime() {
            return 0;
        }
    }
}
