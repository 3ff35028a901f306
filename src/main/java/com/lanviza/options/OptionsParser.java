/*
 * Turns a list of option tokens into an Options object. Flag tokens switch features on, and
 * key=value tokens set JPEG quality together with video scale, the screenshot interval and the
 * session length. Tokens are handled left to right, so a later value token overrides an earlier
 * one for the same setting, and unknown tokens are ignored. Without a Context, video scale stays
 * 1.0 whatever quality is asked for.
 */
package com.lanviza.options;

import android.content.Context;
import android.util.Log;

public final class OptionsParser {
    /**
     * One second in milliseconds, used as the fallback for an unreadable screenshot interval.
     */
    private static final long DEFAULT_SCREENSHOT_INTERVAL = 1 * 1000;
    /**
     * 900000 ms, fifteen minutes; also stored when a session-length value cannot be read.
     */
    private static final long DEFAULT_SESSION_LENGTH = 15 * 60 * 1000;

    /**
     * The quality for high, and also for an unrecognised quality word.
     */
    private static final int DEFAULT_JPEG_QUALITY = 80;
    private static final int MEDIUM_JPEG_QUALITY = 64;
    private static final int LOW_JPEG_QUALITY = 32;

    /**
     * Scale used for any quality other than high when a context is present.
     */
    private static final float LOW_VIDEO_SCALE = 0.5f;
    /**
     * Serves as the upper clamp, in seconds, in parseScreenshotInterval.
     */
    private static final float MAX_VIDEO_SCALE = 5.0f;

    private Context context;

    public OptionsParser() {
        this(null);
    }


    public OptionsParser(Context context) {
        this.context = context;
    }

    /**
     * tokens and every entry must be non-null, since each entry is dereferenced; matching is exact
     * and case-sensitive.
     */
    public final SessionOptions parseOptions(final String[] tokens) {
        Options options = new Options();

        for (String token : tokens) {
            if (token.equals("logcat")) {
                options.enableLogcat(true);
            } else if (token.equals("cpu")) {
                options.enableCpu(true);
            } else if (token.equals("gps")) {
                options.enableGps(true);
            } else if (token.equals("wifi")) {
                options.enableWifi(true);
            } else if (token.equals("battery")) {
                options.enableBattery(true);
            } else if (token.equals("network")) {
                options.enableNetwork(true);
            } else if (token.equals("memory")) {
                options.enableMemory(true);
            } else if (token.equals("mic")) {
                options.enableMicrophone(true);
            } else if (token.equals("record-audio")) {
                options.enableRecordAudio(true);
            } else if (token.equals("phone-signal")) {
                options.enablePhoneSignal(true);
            } else if (token.equals("hide-user-input")) {
                options.enableHideUserInput(true);
            } else if (token.equals("video")) {
                options.enableVideo(true);
            } else if (token.equals("video=wifi")) {
                options.enableVideo(true);
                options.enableVideoOnlyWifi(true);
            } else if (token.equals("video-only-wifi")) {
                options.enableVideoOnlyWifi(true);
            } else if (token.equals("data-only-wifi")) {
                // data-only-wifi also switches video-only-wifi on.
                options.enableVideoOnlyWifi(true);
                options.enableDataOnlyWifi(true);
            } else if (token.equals("shake")) {
                options.enableShakeForFeedback(true);
            } else if (token.equals("video-front-camera")) {
                options.enableVideoFrontCamera(true);
            } else if (token.equals("record-on-background")) {
                options.enableRecordOnBackground(true);
            } else if (token.equals("anonymous")) {
                options.enableAnonymous(true);
            } else if (token.equals("verify-email")) {
                options.enableVerifyEmail(true);
            } else if (token.equals("anr")) {
                options.enableAnr(true);
            } else if (token.equals("screen-tracking")) {
                options.enableScreenTracking(true);
            } else if (token.equals("email-required")) {
                // Only this exact token reaches setFeedbackOptions.
                options.setFeedbackOptions(token);
            } else if (token.startsWith("video-quality=")) {
                // 14 is the length of "video-quality=", so "video-quality=low" leaves "low".
                String quality = token.substring(14);
                int jpegQuality = DEFAULT_JPEG_QUALITY;
                if (quality.equals("high")) {
                    jpegQuality = DEFAULT_JPEG_QUALITY;
                } else if (quality.equals("medium")) {
                    jpegQuality = MEDIUM_JPEG_QUALITY;
                } else if (quality.equals("low")) {
                    jpegQuality = LOW_JPEG_QUALITY;
                }
                options.setJpegQuality(jpegQuality);
                // With a context, low gives quality 32 and scale 0.5, medium gives 64 and 0.5, and
                // high gives 80 and 1.0. An unknown word gives 80 with scale 0.5.
                options.setVideoScale(context != null ? (quality.equals("high") ? 1.0f : LOW_VIDEO_SCALE) : 1.0f);
            } else if (token.startsWith("screenshot-interval=")) {
                // 20 is the length of "screenshot-interval=", so only the number is passed on.
                options.setScreenshotInterval(
                    parseScreenshotInterval(token.substring(20))
                );
            } else if (token.startsWith("session-length=")) {
                // 15 is the length of "session-length=", so "session-length=30m" leaves "30m".
                String sessionLength = token.substring(15);
                if (sessionLength.endsWith("m")) {
                    String minutes = sessionLength.substring(0, sessionLength.length() - 1);
                    Log.v("TESTFAIRYSDK", "Maximum session length is " + minutes + " minutes");
                    // "30m" gives 30 * 60 * 1000 = 1800000 ms. A non-numeric count such as "xm"
                    // throws NumberFormatException out of parseOptions.
                    long sessionLengthMillis = Long.valueOf(minutes) * 60 * 1000;
                    options.setSessionLengthCap(sessionLengthMillis);
                } else if (sessionLength.equals("unlimited")) {
                    // -1 marks a session with no length cap.
                    options.setSessionLengthCap(-1);
                } else {
                    Log.v("TESTFAIRYSDK", "Unparsable session-length value '" + sessionLength + "'");
                    options.setSessionLengthCap(DEFAULT_SESSION_LENGTH);
                }
            }
        }

        return options;
    }


    /**
     * Same rules as the session-length branch in parseOptions, but returning the value: "Nm" gives
     * N minutes in milliseconds, "unlimited" gives -1, and anything else gives the 15-minute
     * default.
     */
    private static long parseSessionLength(String sessionLength) {
        long sessionLengthMillis = DEFAULT_SESSION_LENGTH;
        if (sessionLength.endsWith("m")) {
            String minutes = sessionLength.substring(0, sessionLength.length() - 1);
            Log.v("TESTFAIRYSDK", "Maximum session length is " + minutes + " minutes");
            sessionLengthMillis = Long.valueOf(minutes) * 60 * 1000;
        } else if (sessionLength.equals("unlimited")) {
            sessionLengthMillis = -1;
        } else {
            Log.v("TESTFAIRYSDK", "Unparsable session-length value '" + sessionLength + "'");
        }
        return sessionLengthMillis;
    }

    /**
     * Maps high, medium and low to 80, 64 and 32; any other word falls back to 80.
     */
    private static int parseJpegQuality(String quality) {
        int jpegQuality = DEFAULT_JPEG_QUALITY;

        if (quality.equals("high")) {
            jpegQuality = DEFAULT_JPEG_QUALITY;
        } else if (quality.equals("medium")) {
            jpegQuality = MEDIUM_JPEG_QUALITY;
        } else if (quality.equals("low")) {
            jpegQuality = LOW_JPEG_QUALITY;
        }

        return jpegQuality;
    }

    /**
     * Same scale rule as the inline expression in parseOptions.
     */
    private float scaleFor(String quality) {
        return context != null ? (quality.equals("high") ? 1.0f : LOW_VIDEO_SCALE) : 1.0f;
    }

    /**
     * The value is in seconds and may be fractional. It is clamped to 0.5 to 5 and converted, so
     * "2.5" gives 2500 ms, "0.1" gives 500 and "10" gives 5000, while a value that is not a number
     * leaves the 1000 ms default.
     */
    private static long parseScreenshotInterval(String screenshotInterval) {
        long screenshotIntervalMillis = DEFAULT_SCREENSHOT_INTERVAL;
        try {
            float intervalTime = Float.valueOf(screenshotInterval);

            // 5 seconds is max, 1/2 second is min
            intervalTime = Math.max(0.5f, intervalTime);
            intervalTime = Math.min(MAX_VIDEO_SCALE, intervalTime);

            // The cast truncates, so 1.2345 s becomes 1234 ms.
            screenshotIntervalMillis = (long) (intervalTime * 1000);
        } catch (NumberFormatException e) {
            // never mind, invalid value
        }

        return screenshotIntervalMillis;
    }
}
