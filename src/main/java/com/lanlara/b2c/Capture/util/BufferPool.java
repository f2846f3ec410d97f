/*
 * Keeps a growing list of reusable direct ByteBuffers for copying byte arrays off the Java heap.
 * copy takes the first entry not marked used, or appends a new one, and freeBuffer only clears
 * that flag so a later copy can reuse the entry.
 */
package com.lanlara.b2c.Capture.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BufferPool {
	private static final String TAG = "BufferPool";
	
	public class Buffer {
		public ByteBuffer nativeBuffer;
		public boolean isUsed;
	}
	
	private ArrayList<Buffer> mBuffers;
	
	public BufferPool() {
		mBuffers = new ArrayList<Buffer>();
	}
	
	public void freeBuffer(Buffer buffer) {
		buffer.isUsed = false;
	}
	
	/**
	 * Returns null for null data without touching the pool. A buffer is reallocated only when its
	 * limit is below the data length, so a 100-byte buffer reused for 40 bytes keeps its size;
	 * after put, the position equals data.length.
	 */
	public Buffer copy(byte[] data) {
		if (data != null) {
			Buffer buffer = null;
			for (Buffer b : mBuffers) {
				if (b.isUsed == false) {
					buffer = b;
					break;
				}
			}
			
			if (buffer == null) {
				buffer = new Buffer();
				mBuffers.add(buffer);
			}
			
			buffer.isUsed = true;
			
			if (buffer.nativeBuffer == null || buffer.nativeBuffer.limit() < data.length) {
				buffer.nativeBuffer = ByteBuffer.allocateDirect(data.length);
			}
			buffer.nativeBuffer.clear();
			buffer.nativeBuffer.put(data);
			
			return buffer;
		}
		else {
			return null;
		}
	}
}
