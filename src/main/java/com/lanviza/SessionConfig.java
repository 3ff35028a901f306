/*
 * Builds the session configuration from a JSON object, either read from a bundled asset or passed
 * in directly, and overlays values saved in a private SharedPreferences file. Options saved by
 * saveOptions are used only when they were stored for the same buildId. The tester id and secret
 * come from preferences when the JSON tester is 0. The tester id is a static field, so the last
 * constructed instance or fetchTesterId sets the value that every caller sees.
 */
package com.lanviza;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionConfig {
	private final SharedPreferences base;
	private final String rawJson;
	private String options;
	private String secret;
	private final String serverEndpoint;
	private final String endpoint;
	private final int projectId;
	private final int buildId;
	private static int testerId;
	private static final String PREFERENCES_FILE = "lanviza.preferences";
	private static final String SESSION_JSON_ASSET = "lanviza_session.json";

	/**
	 * Only the first line of the asset is read, so the JSON must sit on a single line.
	 */
	public static SessionConfig loadFromAssets(Context context, String endpoint) throws IOException, JSONException {
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = assetManager.open(SESSION_JSON_ASSET);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String json = reader.readLine();
		reader.close();
		return new SessionConfig(context, json, endpoint);
	}

	public SessionConfig(Context context, String jsonString, String endpoint) throws JSONException {
		this.base = context.getApplicationContext().getSharedPreferences(PREFERENCES_FILE, 0);
		this.rawJson = jsonString;
		JSONObject jsonObject = new JSONObject(jsonString);
		// Missing numbers default to -1 and missing strings to empty.
		this.projectId = jsonObject.optInt("projectId", -1);
		this.buildId = jsonObject.optInt("buildId", -1);
		int testerId = jsonObject.optInt("tester", -1);
		this.secret = jsonObject.optString("secret", "");
		this.serverEndpoint = jsonObject.optString("serverEndpoint", "");
		this.endpoint = endpoint;
		String savedOptions = null;
		int prefsBuildId = this.base.getInt("buildId", -1);
		// Options saved for buildId 42 are ignored when the JSON buildId is 43, and the JSON
		// options are used instead.
		if (prefsBuildId != -1 && prefsBuildId == this.buildId) {
			savedOptions = this.base.getString("options", null);
		}
		this.options = savedOptions;
		if (this.options == null) {
			this.options = jsonObject.optString("options", "");
		}
		// A tester of 0 takes the saved tester id and secret; a missing tester stays -1 and keeps
		// the JSON secret.
		if (testerId == 0) {
			testerId = this.base.getInt("testerId", 0);
			this.secret = this.base.getString("secret", this.secret);
		}
		SessionConfig.testerId = testerId;
	}

	/**
	 * Returns the saved options only when preferences hold a buildId other than -1 that equals
	 * this config's buildId; otherwise it returns null.
	 */
	private String readSavedOptions() {
		String savedOptions = null;
		int prefsBuildId = this.base.getInt("buildId", -1);
		if (prefsBuildId != -1 && prefsBuildId == this.buildId) {
			savedOptions = this.base.getString("options", null);
		}
		return savedOptions;
	}

	public final void saveTester(int id, String secret) {
		SharedPreferences.Editor editor = this.getPrefs().edit();
		editor.putInt("testerId", id);
		editor.putString("secret", secret);
		editor.commit();
	}

	/**
	 * Stores the current buildId with the options, so a build with another id ignores them.
	 */
	public final void saveOptions(String options) {
		SharedPreferences.Editor editor = this.getPrefs().edit();
		editor.putString("options", options);
		editor.putInt("buildId", this.buildId);
		editor.commit();
	}

	public final String getOptions() {
		return this.options;
	}

	/**
	 * Splits on commas and compares each token exactly, without trimming. For "video,cpu",
	 * hasOption("cpu") is true but hasOption("cp") is false; for "video, cpu", hasOption("cpu") is
	 * false.
	 */
	public final boolean hasOption(String opt) {
		String[] optArray = this.options.split(",");
		if (optArray == null) return false;
		boolean found = false;
		for (String optString : optArray) {
			if (optString.equals(opt)) {
				found = true;
				break;
			}
		}
		return found;
	}

	public final int getProjectId() {
		return this.projectId;
	}

	public final int getBuildId() {
		return this.buildId;
	}

	public static int getTesterId() {
		return testerId;
	}

	public final String getSecret() {
		return this.secret;
	}

	public final String getServerEndpoint() {
		return this.serverEndpoint;
	}

	public final String getEndpoint() {
		return this.endpoint;
	}

	@Override
	public final String toString() {
		return this.rawJson != null ? this.rawJson : "[]";
	}

	private SharedPreferences getPrefs() {
		return this.base;
	}

	/**
	 * Reads the saved tester id from preferences only while the static value is 0; -1 or any id
	 * already set is returned as is.
	 */
	public static int fetchTesterId(Context context) {
		if (testerId == 0) {
			testerId = context.getApplicationContext().getSharedPreferences(PREFERENCES_FILE, 0).getInt("testerId", 0);
		}
		return testerId;
	}
}
