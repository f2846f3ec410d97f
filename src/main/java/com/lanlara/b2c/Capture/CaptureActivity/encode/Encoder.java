/*
 * Defines the contract for an encoder that sends audio and video as a live stream. Callers set a
 * capture profile, start a stream, push raw audio and video frames, then stop. Failures surface as
 * EncoderException carrying an integer code, and its message comes from getErrorMessage, which
 * subclasses override to describe their own codes.
 */
package com.lanlara.b2c.Capture.CaptureActivity.encode;

import com.lanlara.b2c.Capture.CaptureActivity.CaptureProfile;

import java.nio.ByteBuffer;

public abstract class Encoder {
	/**
	 * The two track values are distinct bits, so they can be combined into the trackType argument.
	 */
	public static final int TRACK_AUDIO = 0x01;
	public static final int TRACK_VIDEO = 0x02;

	/**
	 * This is an inner class, so each exception belongs to an Encoder instance, and its message
	 * uses that instance's getErrorMessage.
	 */
	public class EncoderException extends Exception {
		private int mError;
		public EncoderException(int error)
		{
			super(getErrorMessage(error));
			mError = error;
		}
		
		public int getErrorCode() {
			return mError;
		}
	}
	
	public enum VideoFormat
	{
		NV21
	}
    public enum AudioFormat
    {
    	PCM_16BIT_MONO
    }
    public enum LiveStreamProtocol
    {
    	RTMP
    }
    
    public abstract void setCaptureProfile(CaptureProfile capture) throws EncoderException;
	public abstract void startStreaming(LiveStreamProtocol protocol, String host, String stream, int trackType) throws EncoderException;
	public abstract void stopStreaming() throws EncoderException;
	public abstract void encodeAudioFrame(Encoder.AudioFormat format, int numSamples, ByteBuffer buffer) throws EncoderException;
	public abstract void encodeVideoFrame(Encoder.VideoFormat format, int width, int height, ByteBuffer buffer) throws EncoderException;
	public abstract int getAudioFrameSize();
    protected String getErrorMessage(int errorCode)
    {
    	return "Unknown error";
    }
}
