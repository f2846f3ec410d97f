package com.lanlara.b2c.Capture.CaptureActivity;

/**
 * The capture modes and qualities. A mode travels to the capture screen as its ordinal
 * ("com.lanlara.CAPTURE_MODE"), so the order of the constants must stay as it is.
 */
public class Capture {

    /**
     * The mode is sent as its ordinal and read back through values(), so new modes go at the end.
     */
    public enum CaptureMode { STILL_PHOTO, MOVIE_FILE, LIVE_STREAM }

    /**
     * CaptureActivity only ever asks for MEDIUM.
     */
    public enum CaptureQuality { LOW, MEDIUM, HIGH }
}
