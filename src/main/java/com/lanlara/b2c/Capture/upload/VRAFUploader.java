/*
 * Uploads a file to a server in fixed-size chunks over HTTP POST and reports progress and the
 * outcome to one listener through an Android Handler. uploadFile logs in and obtains or reuses a
 * video code, then a background thread reads chunks and starts one thread per chunk, with
 * ThreadCounter capping how many run at once. Each chunk task posts a multipart request to
 * Middle2.ashx. On success it marks its index in the sorted in-progress list, advances the last
 * contiguous completed chunk and calls updateProgress, which posts End2.ashx once every chunk is
 * counted. Failed indices go to retryChunks for the reading loop to resend. The listener must be
 * set before uploadFile, because every notification calls it without a null check.
 */
package com.lanlara.b2c.Capture.upload;

import android.content.Context;
import android.os.Handler;

import com.lanlara.b2c.Helpers.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public class VRAFUploader {
    /**
     * matches() must cover the whole string, so only lowercase 8-4-4-4-12 groups pass and
     * uppercase codes are rejected.
     */
    private final Pattern mGUIDPattern = Pattern
	    .compile("[a-z0-9]{8}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{12}");
    private String mAuthCode;
    private String mVideoCode;
    /**
     * The highest index such that it and every earlier tracked chunk succeeded, or -1 for none;
     * the listener receives it so a later uploadFile can resume after it.
     */
    private int mLastCompleteChunk;
    private String mServer;
    /**
     * 102400 bytes.
     */
    public static final int DEFAULT_CHUNK_SIZE = 1024 * 100;
    public static final int MAX_CONCURRENT_CHUNKS = 5;
    /**
     * Synchronized because chunk threads append failed indices while the reading loop reads and
     * removes them.
     */
    private List<Integer> retryChunks = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * Volatile so the reading loop sees increments made by chunk threads; chunks skipped on resume
     * are counted here as already done.
     */
    private volatile int mCompletedChunks;
    private int mTotalChunks;
    private Handler mHandler;
    private boolean mInterrupted;
    private VRAFUploaderListener mListener;

    /**
     * Chunks started but not yet folded into mLastCompleteChunk, kept sorted by index and guarded
     * by locking the list itself.
     */
    private ArrayList<ChunkStatus> mChunksInProgress = new ArrayList<ChunkStatus>();
    public static interface VRAFUploaderListener {
	public void onUploadProgress(float percentComplete, String timeRemaining,
		int lastCompleteChunk, String videoCode);

	public void onUploadResetUpload();

	public void onUploadSuccess() throws UnsupportedEncodingException;

	public void onUploadFail(String error);
	
	public void onUploadCancelled();
    }

    ThreadCounter mThreadCounter = new ThreadCounter();

    /**
     * Counts running chunk tasks, and waits and notifies on its own monitor so the reading loop
     * can block until a slot frees.
     */
    private class ThreadCounter {
	private int mConcurrentCount = 0;

	public ThreadCounter() {
	}

	public void increment() {
	    synchronized (this) {
		mConcurrentCount++;
		this.notifyAll();
	    }
	}

	public void decrement() {
	    synchronized (this) {
		mConcurrentCount--;
		this.notifyAll();
	    }
	}

	/**
	 * On interruption it reports a failure but keeps waiting, so the loop still proceeds once the
	 * count drops.
	 */
	public void waitForFreeThread(int maxConcurrentChunks) {
	    synchronized (this) {
		while (mConcurrentCount >= maxConcurrentChunks) {
		    try {
			this.wait();
		    } catch (InterruptedException e) {
			mListener.onUploadFail("Thread Limit Reached.");
		    }
		}
	    }
	}
	
    }

    /**
     * Static, so the last constructed instance's context is used by every instance; it is only
     * passed to logging.
     */
    private static Context mContext;

    public VRAFUploader(String server, Context c) {
	mServer = server;
	mContext = c;
    }

    /**
     * Sends the body as UTF-8 bytes and returns the response text only for status 200; any other
     * status or any exception gives null.
     */
    private static String formStringPost(String urlString, String body) {
	HttpURLConnection conn;
	try {
	    Logging.Log("Method called with url = " + urlString, mContext);
	    URL url = new URL(urlString);

	    conn = (HttpURLConnection) url.openConnection();

	    conn.setReadTimeout(10000 /* milliseconds */);
	    conn.setConnectTimeout(15000 /* milliseconds */);
	    conn.setRequestMethod("POST");
	    conn.setUseCaches(false);
	    conn.setDoInput(true);
	    conn.setDoOutput(true);
	    conn.setRequestProperty("Connection", "Keep-Alive");

	    byte[] outputInBytes = body.getBytes("UTF-8");
	    OutputStream os = conn.getOutputStream();
	    os.write(outputInBytes);
	    os.close();

	    conn.connect();
	    int response = conn.getResponseCode();
	    if (response == HttpURLConnection.HTTP_OK) {
		return readStream(conn.getInputStream());
	    }
	} catch (Exception e1) {
	}
	return null;
    }

    /**
     * Same as formStringPost, but the Content-length and content type headers come from the
     * multipart entity, which writes its own body.
     */
    private static String multipost(String urlString, MultipartEntity reqEntity) {
	HttpURLConnection conn;
	try {
	    URL url = new URL(urlString);

	    conn = (HttpURLConnection) url.openConnection();

	    conn.setReadTimeout(10000 /* milliseconds */);
	    conn.setConnectTimeout(15000 /* milliseconds */);
	    conn.setRequestMethod("POST");
	    conn.setUseCaches(false);
	    conn.setDoInput(true);
	    conn.setDoOutput(true);
	    conn.setRequestProperty("Connection", "Keep-Alive");

	    conn.addRequestProperty("Content-length", reqEntity.getContentLength() + "");
	    conn.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());

	    OutputStream os = conn.getOutputStream();

	    reqEntity.writeTo(conn.getOutputStream());
	    os.close();

	    conn.connect();
	    int response = conn.getResponseCode();
	    if (response == HttpURLConnection.HTTP_OK) {
		return readStream(conn.getInputStream());
	    }
	} catch (Exception e1) {
	}
	return null;
    }

    /**
     * Lines are joined without separators, so a reply of "SUCCESS" followed by a newline still
     * equals "SUCCESS"; after a read error the text read so far is returned.
     */
    private static String readStream(InputStream in) {
	BufferedReader reader = null;
	StringBuilder sb = new StringBuilder();
	try {
	    reader = new BufferedReader(new InputStreamReader(in));
	    String line;
	    while ((line = reader.readLine()) != null) {
		sb.append(line);
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	} finally {
	    if (reader != null) {
		try {
		    reader.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}
	return sb.toString();
    }

    private class ChunkStatus {
	private int mIndex;
	private boolean mIsComplete;

	public int getIndex() {
	    return mIndex;
	}

	public boolean isComplete() {
	    return mIsComplete;
	}

	public void setIsComplete(boolean isComplete) {
	    this.mIsComplete = isComplete;
	}

	public ChunkStatus(int chunkIndex) {
	    mIndex = chunkIndex;
	    mIsComplete = false;
	}

	@Override
	public String toString() {
	    return "[" + mIndex + " " + ((mIsComplete) ? "complete" : "in progress") + "]";
	}
    }

    /**
     * Smoothed seconds-remaining estimate; -1 means no estimate yet.
     */
    private float mTimeRemaining;


    /**
     * chunkUploadDuration is the last chunk's time in seconds, or -1 when there is none. A valid
     * duration with no estimate seeds the estimate; later calls move it a tenth of the way toward
     * duration times remaining chunks. Example: 10 chunks left at 2 s gives 20; from an estimate
     * of 30, deltaT is -10 and the new estimate is 29.
     */
    public void updateProgress(float chunkUploadDuration) throws UnsupportedEncodingException {

	String timeRemString = "";
	if (chunkUploadDuration != -1 && mTimeRemaining != -1) {
	    float remainingChunks = mTotalChunks - mCompletedChunks;
	    float timeRemainingProjection = chunkUploadDuration * remainingChunks;

	    float deltaT = timeRemainingProjection - mTimeRemaining;

	    mTimeRemaining += 0.1 * deltaT; // Recursive Weighted Smoothing

	    if (mTimeRemaining < 60) {
		int seconds = (int) mTimeRemaining;
		timeRemString = seconds + " second" + ((seconds == 1) ? "" : "s remaining");
	    } else if (mTimeRemaining < 3600) {
		int minutes = (int) (mTimeRemaining / 60.0);
		timeRemString = minutes + " minute" + ((minutes == 1) ? "" : "s remaining");
	    } else {
		int hours = (int) (mTimeRemaining / 3600);
		timeRemString = hours + " hour" + ((hours == 1) ? "" : "s remaining");
	    }
	} else {
	    mTimeRemaining = chunkUploadDuration;
	    timeRemString = "Estimating time remaining";
	}

	// Example: 3 of 12 chunks gives 25 percent.
	notifyListenersProgress(100
		* (float) mCompletedChunks / (float) mTotalChunks, timeRemString, mLastCompleteChunk);

	// haveSentEnd makes sure End2.ashx is posted only once, even when several finishing calls see
	// the full count.
	if (!haveSentEnd && mCompletedChunks == mTotalChunks) {
	    haveSentEnd = true;
	    String result = "FAIL";
	    try {
		result = callMethod("End2.ashx", "ac=" + mAuthCode + "&mc=" + mVideoCode);
	    } catch (IOException e) {
	    }
	    // Any response other than "SUCCESS" is reported as a failure, including a failed request
	    // (a null result, or "FAIL" when the call throws).
	    if ("SUCCESS".equals(result))
		notifyListenersSuccess();
	    else
		notifyListenersFail("Unable to complete upload");
	}
    }

    /**
     * Only sets the flag; chunk requests already running still finish, but finishedChunkTask then
     * ignores their results.
     */
    public void stop() {
	mInterrupted = true;
    }

    public class UploadChunkTask implements Runnable {
	byte[] mBuffer;

	private long mStartTime;

	private int mChunkNumber;

	public UploadChunkTask(byte[] buffer, int numBytes, int index) {
	    // Copies the bytes because the reading loop reuses one buffer for the next chunk while
	    // this thread may still be sending.
	    mBuffer = new byte[numBytes];
	    System.arraycopy(buffer, 0, mBuffer, 0, numBytes);
	    mChunkNumber = index;
	}

	/**
	 * Frees a thread slot first, so the reading loop can continue even when the result is ignored
	 * after stop().
	 */
	public void finishedChunkTask(String result, int chunk) throws UnsupportedEncodingException {
	    mThreadCounter.decrement();
	    if (result == null)
		result = "FAILED";
	    if (mInterrupted)
		return;
	    if (result.equals("SUCCESS")) {
		synchronized (mChunksInProgress) {
		    boolean allPreviousChunksComplete = true;
		    int lastCompleteChunkNumber = -1;
		    int lastCompleteChunkPosition = -1;

		    // Walks the sorted list and records the last entry of the leading run of complete
		    // chunks. Example: [4 done, 5 in progress, 6 done] with 5 finishing gives number 6 at
		    // position 2.
		    for (int i = 0; i < mChunksInProgress.size(); i++) {
			ChunkStatus cs = mChunksInProgress.get(i);
			if (cs.getIndex() == chunk)
			    cs.setIsComplete(true);
			if (!cs.isComplete())
			    allPreviousChunksComplete = false;
			if (allPreviousChunksComplete) {
			    lastCompleteChunkNumber = cs.getIndex();
			    lastCompleteChunkPosition = i;
			}
		    }
		    // The value only moves forward, and removing from the recorded position down to 0
		    // keeps the remaining positions valid while removing.
		    if (lastCompleteChunkNumber > mLastCompleteChunk) {
			mLastCompleteChunk = lastCompleteChunkNumber;
			for (int j = lastCompleteChunkPosition; j >= 0; j--)
			    mChunksInProgress.remove(j);
		    }
		// Every success counts, and the duration is whole seconds from long division: 2500 ms
		// becomes 2.
		mCompletedChunks++;
		updateProgress((System.currentTimeMillis() - mStartTime) / 1000);
		}
	    } else {
		// The failed index is queued for uploadFile's loop, which runs until every chunk has
		// completed.
		retryChunks.add(mChunkNumber);
	    }
	}

	/**
	 * Sorting after each insert keeps the list ordered, because a retried low index can start
	 * after higher ones.
	 */
	public void startChunkTask(int chunk) {
	    mThreadCounter.increment();
	    mStartTime = System.currentTimeMillis();
	    synchronized (mChunksInProgress) {
		mChunksInProgress.add(new ChunkStatus(chunk));
		Collections.sort(mChunksInProgress, new Comparator<ChunkStatus>() {
		    @Override
		    public int compare(ChunkStatus o1, ChunkStatus o2) {
			return (o1.getIndex() < o2.getIndex()) ? -1 : (o1.getIndex() > o2.getIndex()) ? 1 : 0;
		    }

		});
	    }
	}

	@Override
	public void run() {
	    String res = null;

	    startChunkTask(mChunkNumber);

	    try {

		MultipartEntity entity = new MultipartEntity();
		entity.addPart(new FormBodyPart("ac", new StringBody(mAuthCode)));
		entity.addPart(new FormBodyPart("mc", new StringBody(mVideoCode)));
		entity.addPart(new FormBodyPart("in", new StringBody(mChunkNumber + "")));

		entity.addPart(new FormBodyPart("md", new ByteArrayBody(mBuffer, "file")));

		res = multipost(mServer + "/Middle2.ashx", entity);

	    } catch (UnsupportedEncodingException e) {
		// The listener is called directly on this thread, and the message then becomes a
		// non-SUCCESS result, so the chunk is queued for retry.
		res = e.getLocalizedMessage();
		mListener.onUploadFail(res);
	    }
	    try {
		finishedChunkTask(res, mChunkNumber);
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    }
	}
    }

    public String callMethod(String method, MultipartEntity entity) throws IOException {
	return multipost(mServer + "/" + method, entity);
    }

    public String callMethod(String method, String body) throws IOException {
	return formStringPost(mServer + "/" + method, body);
    }

    private boolean haveSentEnd;

    /**
     * lastCompleteChunk is -1 for a fresh upload; a videoCode from an earlier run lets the upload
     * resume after that chunk.
     */
    public void uploadFile(final String username, final String password, final String filename,
	    final String entity, String videoCode, final int chunkSize, int lastCompleteChunk) {
	// Created on the calling thread, so every listener notification runs on that thread's Looper,
	// which the thread must have.
	mHandler = new Handler();

	mLastCompleteChunk = lastCompleteChunk;
	mVideoCode = videoCode;
	haveSentEnd = false;
	mTimeRemaining = -1;

	Thread thread = new Thread(new Runnable() {
	    public void run() {
		File file;
		try {
		    file = new File(filename);
		    long length = file.length();
		    // File.length() is also 0 for a file that does not exist.
		    if (length == 0)
			throw new VRAFUploadException("File not found");

		    // Ceiling division: 250000 bytes at 102400 per chunk gives 3 chunks.
		    mTotalChunks = (int) ((length + chunkSize - 1) / chunkSize);

		    int startChunk = mLastCompleteChunk + 1;

		    // Saved progress that already covers every chunk restarts from scratch with a new
		    // video code.
		    if (startChunk >= mTotalChunks) {
			notifyListenersResetUpload();
			mVideoCode = null;
			mLastCompleteChunk = -1;
			startChunk = 0;
		    }
		    // Skipped chunks count as done, so the resumed percentage starts where the earlier run
		    // stopped.
		    mCompletedChunks = startChunk;

		    if (startChunk > 0) {
			// -1 reports progress without timing data.
			updateProgress(-1);

		    }

		    mAuthCode = callMethod("LogIn.ashx", "u=" + URLEncoder.encode(username, "UTF-8") + "&p=YRFREEINFO"
			    + URLEncoder.encode(password, "UTF-8"));

		    if (!isValidGUID(mAuthCode))
			throw new VRAFUploadException("Invalid username or password");

		    // A new video code is requested only when none is held or it fails the pattern.
		    if (mVideoCode == null || !isValidGUID(mVideoCode)) {
			mLastCompleteChunk = -1;
			Logging.Log("Start called with (auth code not included)" + entity, mContext);
			mVideoCode = callMethod("Start.ashx", entity + "&ac=" + mAuthCode);

			if (!isValidGUID(mVideoCode))
			    throw new VRAFUploadException("Error starting upload");
		    }

		    byte[] buffer = new byte[chunkSize];

		    // Retried chunks are sent before the next new chunk and do not advance the position
		    int i = startChunk;
		    // The loop keeps running after every new chunk is sent so it can pick up retries until
		    // all chunks are confirmed. With nothing left to send, the limit of 1 makes it wait
		    // until no chunk is running.
		    while ((i < mTotalChunks || mCompletedChunks < mTotalChunks) && !mInterrupted) {
			mThreadCounter.waitForFreeThread(i < mTotalChunks || !retryChunks.isEmpty() ? MAX_CONCURRENT_CHUNKS : 1);
			// No chunk is ready to send yet, so the loop checks its conditions again.
			if (i >= mTotalChunks && retryChunks.isEmpty())
			    continue;
			// A fresh stream for each chunk, skipped to the chunk's byte offset.
			FileInputStream fstream = new FileInputStream(filename);
			if (retryChunks.isEmpty()) {
			    fstream.skip(chunkSize * i);
			    int read = fstream.read(buffer);
			    if (read != -1) {
				Thread thread = new Thread(
					new UploadChunkTask(buffer, read, i));
				thread.start();
			    } else {
				throw new VRAFUploadException("Error reading file");
			    }
			    i++;
			} else {
			    // The oldest failed index is resent first.
			    Integer index = retryChunks.get(0);
			    retryChunks.remove(0);
			    fstream.skip(chunkSize * index);
			    int read = fstream.read(buffer);
			    if (read != -1) {
				Thread thread = new Thread(
					new UploadChunkTask(buffer, read, index));
				thread.start();
			    } else {
				throw new VRAFUploadException("Error reading file");
			    }
			}

			// Safe to close at once because the task has its own copy of the bytes.
			fstream.close();
		    }
		} catch (ClientProtocolException e) {
		    notifyListenersFail(e.getLocalizedMessage());
		} catch (IOException e) {
		    notifyListenersFail(e.getLocalizedMessage());
		} catch (VRAFUploadException e) {
		    notifyListenersFail(e.getLocalizedMessage());
		}

	    }
	});

	thread.start();
    }

    /**
     * Null is rejected before matching, since a failed request returns null.
     */
    private boolean isValidGUID(CharSequence guid) {
	if (guid == null)
	    return false;
	return mGUIDPattern.matcher(guid).matches();
    }

    /**
     * The notify methods post to the Handler, so the listener is called on the thread that started
     * the upload.
     */
    private void notifyListenersResetUpload() {
	mHandler.post(new Runnable() {
	    @Override
	    public void run() {
		mListener.onUploadResetUpload();
	    }
	});
    }

    private void notifyListenersProgress(final float percentComplete, final String timeRemaining,
	    final int lastCompleteChunk) {
	mHandler.post(new Runnable() {
	    @Override
	    public void run() {
		mListener.onUploadProgress(percentComplete, timeRemaining, lastCompleteChunk,
			mVideoCode);
	    }
	});
    }

    private void notifyListenersFail(final String error) {
	mHandler.post(new Runnable() {
	    @Override
	    public void run() {
		mListener.onUploadFail(error);
	    }
	});
    }

    private void notifyListenersSuccess() {
	Runnable task = new Runnable() {
	    public void run() {
		try {
		    mListener.onUploadSuccess();
		} catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		}
	    }
	};
	mHandler.post(task);
    }

    public void setListener(VRAFUploaderListener listener) {
	mListener = listener;
    }

}
