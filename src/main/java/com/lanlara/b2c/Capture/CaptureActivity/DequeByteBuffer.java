/*
 * Implements a growable first-in first-out byte queue on one array. Content lies between the read
 * index mStart and the write index mEnd. Writes append at mEnd and grow the array one chunk at a
 * time. Reads advance mStart, after which trimBuffer drops whole unused chunks from the front and
 * the back. A new buffer is three chunks long, with the empty content placed after the first
 * chunk.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

public class DequeByteBuffer {
    private static final int DEFAULT_CHUNK_SIZE = 1024;
    private byte[] mBuffer;
    private int mStart = DEFAULT_CHUNK_SIZE;
    private int mEnd = DEFAULT_CHUNK_SIZE;
    private int mChunkSize = DEFAULT_CHUNK_SIZE;
    
    public DequeByteBuffer()
    {
        init();
    }
    
    /**
     * Zero is rejected because trimBuffer divides by the chunk size.
     */
    public DequeByteBuffer(int chunkSize)
    {
        mChunkSize = chunkSize;
        if (chunkSize == 0) {
            throw new IllegalArgumentException("Chunk size cannot be zero");
        }
        init();
    }
    
    private void init()
    {
        mBuffer = new byte[mChunkSize*3];
        mStart = mChunkSize;
        mEnd = mChunkSize;
    }
    
    private void trimBuffer()
    {
        // Integer division already floors, and the minus one keeps one spare chunk at each end.
        // With chunk 1024, mStart 2500, mEnd 3000 and length 6144: the front drops 2500/1024-1 = 1
        // chunk, so the indices become 1476 and 1976. The back drops (6144-3000)/1024-1 = 2
        // chunks, leaving length 3072.
        int numStartChunksToTrim = (int)Math.floor(mStart / mChunkSize) - 1;
        int numEndChunksToTrim = (int)Math.floor((mBuffer.length - mEnd) / mChunkSize) - 1;
        
        if (numStartChunksToTrim > 0)
        {
            // copy over to new buffer
            int numBytesToTrim = numStartChunksToTrim*mChunkSize;
            byte[] newBuffer = new byte[mBuffer.length - numBytesToTrim];
            System.arraycopy(mBuffer, numBytesToTrim, newBuffer, 0, mBuffer.length - numBytesToTrim);
            mBuffer = newBuffer;
            mStart-=numBytesToTrim;
            mEnd-=numBytesToTrim;
        }
        
        // The back count was computed before the front trim, but that count stays valid because
        // the front trim shifts mEnd and the length by the same amount.
        if (numEndChunksToTrim > 0)
        {
            int numBytesToTrim = numEndChunksToTrim*mChunkSize;
            byte[] newBuffer = new byte[mBuffer.length - numBytesToTrim];
            System.arraycopy(mBuffer, 0, newBuffer, 0, mBuffer.length - numBytesToTrim);
            mBuffer = newBuffer;
        }
    }
    
    private void extendBufferBack() {
        byte[] newBuffer = new byte[mBuffer.length+mChunkSize];
        System.arraycopy(mBuffer, 0, newBuffer, 0, mBuffer.length);
        mBuffer = newBuffer;
    }
    
    public void pushBack(byte val)
    {
        if (mEnd >= mBuffer.length) {
            extendBufferBack();
        }
        
        mBuffer[mEnd++] = val;
    }

    public void pushBack(byte[] data, int offset, int size)
    {
        // Adds one chunk per pass until size more bytes fit after mEnd.
        while (mBuffer.length < mEnd + size) {
            extendBufferBack();
        }
        
        System.arraycopy(data, offset, mBuffer, mEnd, size);
        mEnd += size;
    }
    
    public byte popFront()
    {
        // An empty queue has mStart == mEnd.
        if (mStart >= mEnd) {
            throw new ArrayIndexOutOfBoundsException();
        }
        
        byte b = mBuffer[mStart++];
        trimBuffer();
        return b;
    }
    
    public void popFront(byte[] data, int offset, int size)
    {
        if ((mStart + size) > mEnd) {
            throw new ArrayIndexOutOfBoundsException();
        }
        
        System.arraycopy(mBuffer, mStart, data, offset, size);
        mStart += size;
        trimBuffer();
    }
    
    public String toString()
    {
    	String str = "[" + mStart + "," + mEnd + "] (length = " + mBuffer.length + ")";
    	str += "\n";
    	
        for (int i = mStart; i < mEnd; i++)
        {
        	str += (i - mStart) + ") " + mBuffer[i] + "\n";
        }
        return str;
    }
        
    public int length() 
    {
        return mEnd - mStart;
    }
    
    public char charAt(int i) {
        if (mStart + i >= mEnd) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return (char) mBuffer[mStart+i];
    }
}
