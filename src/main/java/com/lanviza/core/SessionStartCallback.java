/*
 * Handles the server's reply to starting a session for an anonymous token. On status ok, the
 * queued files of that token are renamed on disk and in the queue to carry the server token, and
 * the upload task is posted again. The file that started the request was already put back at the
 * head of the queue, so it is sent under the new token. On status fail with code 101, every queued
 * file whose name contains anonymous is deleted. Every other outcome, including JSON errors and a
 * failed request, sets the paused flag.
 */
package com.lanviza.core;

import android.util.Log;

import com.lanviza.network.ResponseCallback;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This callback handles the response of starting a new session.
 */
final class SessionStartCallback extends ResponseCallback {

    private BackgroundUploader owner;

    private String token;

    public SessionStartCallback(BackgroundUploader bgUploader, String token) {
        super();
        this.owner = bgUploader;
        this.token = token;
    }

    @Override
    public final void onSuccess(String response) {
        super.onSuccess(response);
        Log.v("TESTFAIRYSDK", "Background uploader start session received: " + response);
        try {
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            if (status != null && status.equals("ok")) {
                // success
                associateToken(json.getString("sessionToken"));
                // The renamed files carry a token that is not yet in endpoints, so sendFile first
                // resumes that session to learn its endpoint address.
                owner.handler.post(owner.uploadTask);
            } else if (status != null && status.equals("fail")) {
                // server refused to start a session, pause
                Log.i("TESTFAIRYSDK", "Background uploader will not start a session");
                // getInt throws JSONException when code is missing or not a number, and the catch
                // below turns that into a pause.
                int code = json.getInt("code");
                // Only code 101 discards the anonymous files; any other fail code leaves them
                // queued.
                if (code == 101) {
                    deleteAnonymousFiles();
                }
                owner.paused = true;
            } else {
                Log.e("TESTFAIRYSDK", "Background uploader could not connect to server to start a session");
                owner.paused = true;
            }
        } catch (JSONException e) {
            Log.e("TESTFAIRYSDK", "Background uploader could not parse json" + e);
            owner.paused = true;
        }
    }

    @Override
    public final void onFailure(Throwable e, String response) {
        super.onFailure(e, response);
        Log.e("TESTFAIRYSDK", "Could not start session: " + response, e);
        owner.paused = true;
    }

    /**
     * Delete all queued files saved as anonymous, from the queue and from disk.
     */
    private void deleteAnonymousFiles() {
        int count = 0;
        int bytes = 0;
        synchronized (owner.queueLock) {
            Iterator it = owner.pendingFiles.iterator();
            while (it.hasNext()) {
                File f = (File) it.next();
                // The substring test matches files of any anonymous token, not only this
                // callback's own token.
                if (f.getName().contains("anonymous")) {
                    long size = f.length();
                    bytes += size;
                    count++;
                    f.delete();
                    // Removing through the iterator keeps the iteration valid while files are
                    // dropped from the queue.
                    it.remove();
                }
            }

        }
        Log.d("TESTFAIRYSDK", count + " files was deleted (total size : " + bytes + ")");
        // Keeps the waiting total in step with the files that were removed from the queue.
        owner.waitingBytes -= bytes;
    }

    /**
     * Associate the previous anonymous session files with the server token.
     *
     * @param serverToken The session token received from the server.
     */
    private void associateToken(String serverToken) {
        Log.v("TESTFAIRYSDK", "Associating anonymous token " + token + " with server token " + serverToken);
        synchronized (owner.queueLock) {
            // Matches "lanviza-events.<anonymous token>." so files of other anonymous runs are
            // kept.
            String prefix = "lanviza-events." + token + ".";
            for (int i = 0; i < owner.pendingFiles.size(); i++) {
                File f = (File) owner.pendingFiles.elementAt(i);
                if (f.getName().startsWith(prefix)) {
                    // Keeps the counter suffix, so "lanviza-events.anonymous-1.000003" becomes
                    // "lanviza-events.<server token>.000003".
                    String newName = f.getParent() + "/lanviza-events." + serverToken + "." + f.getName().substring(prefix.length());
                    Log.v("TESTFAIRYSDK", "Found matching event file, renaming to " + newName);
                    f.renameTo(new File(newName));
                    // The file is replaced at the same index, so queue order and the loop position
                    // stay unchanged.
                    owner.pendingFiles.remove(i);
                    owner.pendingFiles.add(i, new File(newName));
                }
            }
        }
    }
}
