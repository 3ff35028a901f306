/*
 * Runs the shake-to-feedback flow. The constructor wires the dialog listeners and, only when the
 * manifest declares ProvideFeedbackActivity, sets up a ShakeSensorListener whose
 * FeedbackPromptListener shows a yes/no dialog. The listeners share the dialog field, and the
 * positive one calls startFeedbackActivity, which opens the feedback screen with the session
 * token, elapsed time, options and endpoint. registerShakeListener must be called with a
 * SensorManager to feed accelerometer data to the shake detector.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.capture.ViewAlphaRestorer;
import com.lanviza.capture.ViewHelper;
import com.lanviza.lifecycle.SessionInfo;
import com.lanviza.options.SessionOptions;
import com.lanviza.util.RootViewFinder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FeedbackManager {
	DialogInterface.OnClickListener positiveListener;
	DialogInterface.OnClickListener negativeListener;
	DialogInterface.OnCancelListener cancelListener;

	/**
	 * Non-null while a prompt is showing; the click and cancel listeners reset it so that a later
	 * shake can prompt again.
	 */
	AlertDialog dialog;
	SessionInfo session;
	ShakeSensorListener shakeDetector;
	SessionOptions options;

	/**
	 * Hashes the salt followed by the string with SHA-1, taking bytes in the platform default
	 * charset, and passes the digest to ViewAlphaRestorer.toHex. Returns null if SHA-1 is not
	 * available.
	 */
	public static String computeSha1Hex(String string, String salt) {
		String hex = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");

			byte[] dataBytes = (salt + string).getBytes();
			md.update(dataBytes);

			byte[] digestedBytes = md.digest();
			hex = ViewAlphaRestorer.toHex(digestedBytes);

		} catch (NoSuchAlgorithmException e) {
		}

		return hex;
	}

	/**
	 * The result can be shorter than the input, since null hashes are skipped.
	 */
	private static List<String> hashAll(List<String> strings, String salt) {
		List<String> hashes = new ArrayList<String>(strings.size());

		for (String s : strings) {
			String hash = computeSha1Hex(s, salt);
			if (hash != null)
				hashes.add(hash);
		}

		return hashes;
	}

	public FeedbackManager() {
	}

	public FeedbackManager(Context currentContext, SessionInfo session, SessionOptions options) {
		positiveListener = new PositiveClickListener(this);
		negativeListener = new NegativeClickListener(this);
		cancelListener = new CancelClickListener(this);

		// we make sure that the ProvideFeedbackActivity is declared in the
		// AndroidManifest.xml file, and treat it
		// as a marker that the developer actually wants to make use of the
		// feedback system
		Intent feedbackIntent = new Intent(currentContext, ProvideFeedbackActivity.class);

		// 65536 is the value of PackageManager.MATCH_DEFAULT_ONLY.
		List<ResolveInfo> resolveInfos = currentContext.getPackageManager().queryIntentActivities(feedbackIntent, 65536);
		boolean resolved = resolveInfos.size() > 0;

		// When nothing resolves, shakeDetector, session and options stay null.
		if (!resolved) {
			Log.e("TESTFAIRYSDK", "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
		} else {
			shakeDetector = new ShakeSensorListener();
			shakeDetector.setListener(new FeedbackPromptListener(this, session));

			this.session = session;
			this.options = options;
		}
	}

	void startFeedbackActivity() {
		Activity activity = ViewHelper.findActivity(RootViewFinder.getRootViews());
		// With no activity found among the root views, nothing is started.
		if (activity != null) {
			// Elapsed session time in seconds; for example, 90500 ms gives 90.5.
			long durationMillis = System.currentTimeMillis() - session.getSessionStartTime();
			float duration = durationMillis / 1000f;

			Intent feedbackIntent = new Intent(activity, ProvideFeedbackActivity.class);

			feedbackIntent.putExtra(Constants.EXTRA_SESSION_TOKEN, session.getSession().getKey());
			feedbackIntent.putExtra(Constants.EXTRA_TIMESTAMP, duration);
			feedbackIntent.putExtra(Constants.EXTRA_FEEDBACK_OPTIONS, options.getFeedbackOptions());
			feedbackIntent.putExtra(Constants.EXTRA_ENDPOINT, session.getSessionConfig().getEndpoint());

			activity.startActivity(feedbackIntent);
		}
	}

	public final void registerShakeListener(SensorManager sensorManager) {
		sensorManager.registerListener(this.shakeDetector,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}
}
