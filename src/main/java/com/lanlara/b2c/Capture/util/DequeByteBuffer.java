/*
 * Implements a growable byte queue backed by one array: bytes are appended at mEnd and consumed
 * from mStart. The array grows by whole chunks at the back and is cut back in chunks after each
 * pop. Starting with a three-chunk array and both indices at one chunk leaves a chunk of slack
 * before the data. After every pop, trimBuffer leaves less than two chunks unused at either end,
 * and it copies into a new array whenever it trims.
 */
package com.lanlara.b2c.Capture.util;

public class DequeByteBuffer {

	private static final String TAG = "DequeByteBuffer";

	/**
	 * The slice mBuffer[mStart, mEnd) holds the queued bytes in order.
	 */
	private byte[] mBuffer;
	private int mStart;
	private int mEnd;
	private int mChunkSize;
	private static final int DEFAULT_CHUNK_SIZE = 1000000;

	public DequeByteBuffer() {
		mChunkSize = DEFAULT_CHUNK_SIZE;
		mStart = DEFAULT_CHUNK_SIZE;
		mEnd = DEFAULT_CHUNK_SIZE;
		init();
	}

	public DequeByteBuffer(int chunkSize) {
		// Only zero is rejected here.
		if (chunkSize == 0) {
			throw new IllegalArgumentException(
					"Chunk size cannot be zero");
		}
		mChunkSize = chunkSize;
		mStart = chunkSize;
		mEnd = chunkSize;
		init();
	}

	private void init() {
		mBuffer = new byte[mChunkSize * 3];
	}

	private void trimBuffer() {
		// Integer division happens before the floor: with a chunk of 1000 and mStart at 2500,
		// 2500/1000 is 2, minus 1 gives one chunk to trim, moving mStart to 1500 and keeping one
		// full chunk ahead of the data.
		int numStartChunksToTrim = (int)Math.floor(mStart / mChunkSize)-1;
		// With a length of 5000 and mEnd at 1200, 3800/1000 is 3, minus 1 trims 2000 bytes,
		// leaving 1800 unused bytes after mEnd; a front trim does not change this count because it
		// shifts both the length and mEnd.
		int numEndChunksToTrim = (int)Math.floor((mBuffer.length-mEnd)/mChunkSize)-1;
		if (numStartChunksToTrim > 0) {
			int numBytesToTrim = numStartChunksToTrim * mChunkSize;
			byte[] newBuffer = new byte[mBuffer.length - numBytesToTrim];
			System.arraycopy(mBuffer, numBytesToTrim, newBuffer, 0,
					mBuffer.length - numBytesToTrim);
			mBuffer = newBuffer;
			mStart -= numBytesToTrim;
			mEnd -= numBytesToTrim;
		}
		if (numEndChunksToTrim > 0) {
			int numBytesToTrim = numEndChunksToTrim * mChunkSize;
			byte[] newBuffer = new byte[mBuffer.length - numBytesToTrim];
			System.arraycopy(mBuffer, 0, newBuffer, 0,
					mBuffer.length - numBytesToTrim);
			mBuffer = newBuffer;
		}
	}

	private void extendBufferBack() {
		// Copies everything, including consumed bytes before mStart, into an array one chunk
		// longer, so mStart and mEnd stay valid.
		byte[] newBuffer = new byte[mBuffer.length + mChunkSize];
		System.arraycopy(mBuffer, 0, newBuffer, 0, mBuffer.length);
		mBuffer = newBuffer;
	}

	public void pushBack(byte val) {
		// Allocate another chunk if necessary
		if (mEnd >= mBuffer.length) {
			extendBufferBack();
		}
		mBuffer[mEnd++] = val;
	}

	public void pushBack(byte[] data, int offset, int size) {
		// Allocate another chunk if necessary
		while (mBuffer.length < mEnd + size) {
			extendBufferBack();
		}
		System.arraycopy(data, offset, mBuffer, mEnd, size);
		mEnd += size;
	}

	public byte popFront() {
		// Popping from an empty queue throws.
		if (mStart >= mEnd) {
			throw new ArrayIndexOutOfBoundsException();
		}
		byte b = mBuffer[mStart++];
		trimBuffer();
		return b;
	}

	public void popFront(byte[] data, int offset, int size) {
		// At least size bytes must be queued; otherwise the method throws before anything is
		// removed.
		if (mStart + size > mEnd) {
			throw new ArrayIndexOutOfBoundsException();
		}
		System.arraycopy(mBuffer, mStart, data, offset, size);
		mStart += size;
		trimBuffer();
	}

	@Override
	public String toString() {
		String str = "[" + mStart + "," + mEnd + "] (length = " + mBuffer.length + ")";
		str += "\n";
		for (int i=mStart; i<mEnd; i++) {
			str += (i-mStart) + ") " + mBuffer[i] + "\n";
		}
		return str;
	}

	public int length() {
		return mEnd - mStart;
	}

	/**
	 * Index i is counted from the front, and the byte is cast to char, so negative bytes become
	 * values near 0xFFFF.
	 */
	public char charAt(int i) {
		if (mStart + i >= mEnd) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return (char)mBuffer[mStart+i];
	}
}
