/*
 * Holds one capture configuration as a mutable set of public fields: mode, quality tier, and video
 * and audio encoding parameters. Static factories build the nine presets that combine three modes
 * with three quality levels. getCaptureProfile picks a preset by mode and then by quality, and
 * returns null for any other combination. toString gives a one-line summary whose contents depend
 * on the mode.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

public class CaptureProfile {
	public Capture.CaptureQuality quality;
	public Capture.CaptureMode mode;
	/**
	 * Rates are in bits per second, as the toString labels show.
	 */
	public int videoBitRate;
	public int framesPerSecond;
	/**
	 * Pixel size of each frame. For STILL_PHOTO presets these are the only parameters set.
	 */
	public int frameWidth;
	public int frameHeight;
	/**
	 * The photo factories leave the audio fields and videoBitRate/framesPerSecond at 0.
	 */
	public int audioBitRate;
	public int audioNumChannels;
	public int audioSampleRate;
	
	@Override
	public String toString() {
		// Movie and live modes print the same video and audio sections and differ only in the
		// prefix. Photo mode prints only the frame size, and a null or other mode gives an empty
		// string. For example, streamLow() prints "LIVE [Video 150000bps 352x288@15fps] [Audio
		// 12200bps 1 channels @ 44100rate]".
		StringBuilder str = new StringBuilder();
		if (mode == Capture.CaptureMode.MOVIE_FILE) {
			str.append("RECORDED ");
			str.append( "[Video " + videoBitRate + "bps " + frameWidth + "x" + frameHeight + "@" + framesPerSecond + "fps] " );
			str.append("[Audio " + audioBitRate + "bps " + audioNumChannels + " channels @ " + audioSampleRate + "rate]");
		} else if (mode == Capture.CaptureMode.LIVE_STREAM) {
			str.append("LIVE ");
			str.append( "[Video " + videoBitRate + "bps " + frameWidth + "x" + frameHeight + "@" + framesPerSecond + "fps] " );
			str.append( "[Audio " + audioBitRate + "bps " + audioNumChannels + " channels @ " + audioSampleRate + "rate]" );
		} else if (mode == Capture.CaptureMode.STILL_PHOTO) {
			str.append("PHOTO ");
			str.append( "[" + frameWidth + "x" + frameHeight + "] " );
		}
		return str.toString();
	}

	/**
	 * A null or unmatched quality maps to "Unknown".
	 */
	public String getCaptureQualityAsString() {
		return quality == Capture.CaptureQuality.LOW ? "Low"
				: quality == Capture.CaptureQuality.MEDIUM ? "Medium"
				: quality == Capture.CaptureQuality.HIGH ? "High" : "Unknown";
	}
	
	/**
	 * Each factory builds a new instance, so a caller can change the returned fields without
	 * affecting later calls.
	 */
	public static CaptureProfile getCaptureProfile(Capture.CaptureQuality quality, Capture.CaptureMode mode) {
		if (mode == Capture.CaptureMode.MOVIE_FILE) {
			if (quality == Capture.CaptureQuality.LOW) {
				return videoLow();
			} else if (quality == Capture.CaptureQuality.MEDIUM) {
				return videoMedium();
			} else if (quality == Capture.CaptureQuality.HIGH) {
				return videoHigh();
			}
		}
		else if (mode == Capture.CaptureMode.LIVE_STREAM) {
			if (quality == Capture.CaptureQuality.LOW) {
				return streamLow();
			} else if (quality == Capture.CaptureQuality.MEDIUM) {
				return streamMedium();
			} else if (quality == Capture.CaptureQuality.HIGH) {
				return streamHigh();
			}
		} 
		else if (mode == Capture.CaptureMode.STILL_PHOTO) {
			if (quality == Capture.CaptureQuality.LOW) {
				return photoLow();
			} else if (quality == Capture.CaptureQuality.MEDIUM) {
				return photoMedium();
			} else if (quality == Capture.CaptureQuality.HIGH) {
				return photoHigh();
			}
		}
		// Reached for a null mode or a null quality, so callers must check the result for null.
		return null;
	}

	/**
	 * Every live preset uses 15 fps and mono 44100 Hz audio at 12200 bps. The tiers differ only in
	 * frame size and video bit rate.
	 */
	public static CaptureProfile streamLow()
	{
		CaptureProfile co = new CaptureProfile();
		co.quality = Capture.CaptureQuality.LOW;
		co.mode = Capture.CaptureMode.LIVE_STREAM;
		co.frameWidth = 352;
		co.frameHeight = 288;
		co.audioBitRate = 12200;
		co.videoBitRate = 150000;
		co.framesPerSecond = 15;
		co.audioSampleRate = 44100;
		co.audioNumChannels = 1;
		return co;
	}
	
	public static CaptureProfile streamMedium()
	{
		CaptureProfile co = new CaptureProfile();
		co.quality = Capture.CaptureQuality.MEDIUM;
		co.mode = Capture.CaptureMode.LIVE_STREAM;
		co.frameWidth = 640;
		co.frameHeight = 480;
		co.audioBitRate = 12200;
		co.videoBitRate = 350000;
		co.framesPerSecond = 15;
		co.audioSampleRate = 44100;
		co.audioNumChannels = 1;
		return co;
	}

	/**
	 * Same as streamMedium apart from the video bit rate, 880000 instead of 350000.
	 */
	public static CaptureProfile streamHigh()
	{
		CaptureProfile co = new CaptureProfile();
		co.quality = Capture.CaptureQuality.HIGH;
		co.mode = Capture.CaptureMode.LIVE_STREAM;
		co.frameWidth = 640;
		co.frameHeight = 480;
		co.audioBitRate = 12200;
		co.videoBitRate = 880000;
		co.framesPerSecond = 15;
		co.audioSampleRate = 44100;
		co.audioNumChannels = 1;
		return co;
	}

	/**
	 * Photo presets set only quality, mode and frame size.
	 */
	public static CaptureProfile photoHigh()
	{
		CaptureProfile co = new CaptureProfile();
		co.quality = Capture.CaptureQuality.HIGH;
		co.mode = Capture.CaptureMode.STILL_PHOTO;
		co.frameWidth = 10000;
		co.frameHeight = 5627;
		return co;
	}

	public static CaptureProfile photoMedium()
	{
		CaptureProfile co = new CaptureProfile();
		co.quality = Capture.CaptureQuality.MEDIUM;
		co.mode = Capture.CaptureMode.STILL_PHOTO;
		co.frameWidth = 1280;
		co.frameHeight = 720;
		return co;
	}

	public static CaptureProfile photoLow()
	{
		CaptureProfile co = new CaptureProfile();
		co.quality = Capture.CaptureQuality.LOW;
		co.mode = Capture.CaptureMode.STILL_PHOTO;
		co.frameWidth = 640;
		co.frameHeight = 480;
		return co;
	}

	/**
	 * Movie presets use an 8000 Hz audio sample rate, unlike the 44100 Hz of the live presets.
	 * Their video bit rate falls from 2000000 to 1500000 to 800000 going from high to low.
	 */
	public static CaptureProfile videoHigh()
	{
		CaptureProfile co = new CaptureProfile();
		co.quality = Capture.CaptureQuality.HIGH;
		co.mode = Capture.CaptureMode.MOVIE_FILE;
		co.audioBitRate = 12200;
		co.audioSampleRate = 8000;
		co.audioNumChannels = 1;
		co.videoBitRate = 2000000;
		co.framesPerSecond = 15;
		co.frameWidth = 1280;
		co.frameHeight = 720;
		return co;
	}
	
	public static CaptureProfile videoMedium()
	{
		CaptureProfile co = new CaptureProfile();
		co.quality = Capture.CaptureQuality.MEDIUM;
		co.mode = Capture.CaptureMode.MOVIE_FILE;
		co.audioBitRate = 12200;
		co.audioSampleRate = 8000;
		co.audioNumChannels = 1;
		co.videoBitRate = 1500000;
		co.framesPerSecond = 15;
		co.frameWidth = 640;
		co.frameHeight = 480;
		return co;
	}
	
	public static CaptureProfile videoLow()
	{
		CaptureProfile co = new CaptureProfile();
		co.quality = Capture.CaptureQuality.LOW;
		co.mode = Capture.CaptureMode.MOVIE_FILE;
		co.audioBitRate = 12200;
		co.audioSampleRate = 8000;
		co.audioNumChannels = 1;
		co.videoBitRate = 800000;
		co.framesPerSecond = 15;
		co.frameWidth = 352;
		co.frameHeight = 288;
		return co;
	}
}
