/*
 * Implements Encoder by delegating to native methods in libraries loaded by a static block. Each
 * Java wrapper checks the format enum, calls the native function, and turns a negative return
 * value into an EncoderException whose message comes from the error-code switch. setCaptureProfile
 * only stores the profile, and startStreaming later hands it to the native startStream.
 */
package com.lanlara.b2c.Capture.CaptureActivity.encode;

import com.lanlara.b2c.Capture.CaptureActivity.CaptureProfile;

import java.nio.ByteBuffer;

public class FFMpegEncoder extends Encoder {
	
	private static final String TAG = "FFMpegEncoder";
	
	private CaptureProfile mCaptureProfile;
	
    /**
     * The two E_INVALID codes are thrown by the Java format checks. Any negative native return
     * value is passed through as the code as it is.
     */
    public static final int ERROR_INVALID_STATE = -100;
    public static final int ERROR_ENCODING_VIDEO_FRAME = -101;
    public static final int ERROR_CONNECTION_LOST = -102;
    public static final int ERROR_ENCODING_VIDEO_FRAME_UNSUPPORTED_FORMAT = -103;
    public static final int ERROR_FILLING_AUDIO_FRAME = -106;
    public static final int ERROR_ENCODING_AUDIO_FRAME = -105;
    public static final int ERROR_NUM_SAMPLES_NOT_EQUAL_TO_FRAME_SIZE = -104;
    public static final int E_INVALID_VIDEO_FRAME_FORMAT = -10;
    public static final int E_INVALID_AUDIO_FORMAT = -11;
    public static final int ERROR_CONVERTING_AUDIO_SAMPLE_FORMAT = -107;

	public native int getAudioFrameSize();

	public native int encodeNV21VideoFrame(int width, int height, ByteBuffer buffer);
	public native int encodePCM16BitMonoAudio(int numSamples, ByteBuffer buffer);

	private native int startStream(String host, CaptureProfile capture, int trackType);
	private native int stopStream();
	
	public native String getLastFFMpegErrorMessage();
	
	/**
	 * Runs once when the class is initialized. If a library cannot be loaded, an
	 * UnsatisfiedLinkError is thrown and the class is unusable.
	 */
	static
	{
    	System.loadLibrary("rtmp");
    	System.loadLibrary("crypto");
    	System.loadLibrary("ssl");
    	System.loadLibrary("ffmpegencoder");
    	
	}
	
    protected String getErrorMessage(int errorCode)
    {
    	String s;
    	switch (errorCode) {
    		case ERROR_INVALID_STATE:
    			s = "Invalid capture state";
    			break;
    		case ERROR_ENCODING_VIDEO_FRAME:
    			s = "Error encoding video frame";
    			break;
    		case ERROR_CONNECTION_LOST:
    			s = "Lost connection to remote host";
    			break;
    		case ERROR_ENCODING_VIDEO_FRAME_UNSUPPORTED_FORMAT:
    			s = "Error encoding video frame (unsupported format)";
    			break;
    		case ERROR_FILLING_AUDIO_FRAME:
    			s = "Error filling audio frame";
    			break;
    		case ERROR_ENCODING_AUDIO_FRAME:
    			s = "Error encoding audio";
    			break;
    		case ERROR_NUM_SAMPLES_NOT_EQUAL_TO_FRAME_SIZE:
    			s = "Number of samples not equal to frame size";
    			break;
    		case E_INVALID_VIDEO_FRAME_FORMAT:
    			s = "Invalid video frame format";
    			break;
    		case E_INVALID_AUDIO_FORMAT:
    			s = "Invalid audio format";
    			break;
    		case ERROR_CONVERTING_AUDIO_SAMPLE_FORMAT:
    			s = "Error converting ";
    			break;
    		default:
    			// Codes not listed here keep their number in the message, which makes them easier
    			// to trace.
    			s = "Unknown error [" + errorCode + "]";
    			break;
    	}
    	return s;
    	
    }

	@Override
	public void stopStreaming() throws EncoderException {
		int ret;
		ret = stopStream();
		// Only negative results count as failures. Zero and positive values are treated as
		// success.
		if ( ret < 0)
			throw new EncoderException(ret);
	}
	

	@Override
	public void startStreaming(LiveStreamProtocol protocol, String host, String stream, int trackType) throws EncoderException {
		// Throws an unchecked RuntimeException, so a caller that catches only EncoderException
		// will not catch it. With RTMP as the only enum value, this branch is reached only by
		// null.
		if (protocol != LiveStreamProtocol.RTMP)
			throw new RuntimeException("Only RTMP is supported in live stream.");
		else {
			String streamUrl = "rtmp://" + host + "/live/" + stream + ".flv";
			int error = startStream(streamUrl, mCaptureProfile, trackType);
			if (error < 0)
			{
				throw new EncoderException(error);
			}
		}
	}

	@Override
	public void setCaptureProfile(CaptureProfile captureProfile) {
		mCaptureProfile = captureProfile;
	}

	@Override
	public void encodeVideoFrame(Encoder.VideoFormat format, int width, int height, ByteBuffer buffer) throws EncoderException {
		if (format != Encoder.VideoFormat.NV21)
		{
			throw new EncoderException(E_INVALID_VIDEO_FRAME_FORMAT);
		}
		
		// Width, height and buffer go to native code unchanged.
		int ret = encodeNV21VideoFrame(width, height, buffer);
		if (ret < 0)
		{
			throw new EncoderException(ret);
		}
	}

	@Override
	public void encodeAudioFrame(AudioFormat format, int numSamples, ByteBuffer buffer) throws EncoderException {
		if (format != Encoder.AudioFormat.PCM_16BIT_MONO)
		{
			throw new EncoderException(E_INVALID_AUDIO_FORMAT);
		}
		
		// numSamples and buffer go to native code unchanged, and any negative code from it is
		// rethrown.
		int ret = encodePCM16BitMonoAudio(numSamples, buffer);
		if (ret < 0)
		{
			throw new EncoderException(ret);
		}		
	}
	
	
}
