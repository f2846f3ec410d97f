/*
 * Writes a multipart/form-data body onto the caller's stream. Each writeField or writeFile emits a
 * boundary line, its headers, a blank line, the content and a CRLF. close writes the closing
 * boundary, so it must come last. The request's Content-Type, built by getContentType, must carry
 * the same boundary given here. Static helpers open the URL connection.
 */
package com.selsator.webserviceapi;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Writes a multipart/form-data request body: text fields and files, each part between boundaries. */
public class MultiPartFormOutputStream {

    private static final String NEWLINE = "\r\n";
    private static final String PREFIX = "--";

    private final DataOutputStream mOut;
    private final String mBoundary;

    public MultiPartFormOutputStream(OutputStream os, String boundary) {
        mOut = new DataOutputStream(os);
        mBoundary = boundary;
    }

    public void writeField(String name, String value) throws IOException {
        writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"");
        // Text is encoded as UTF-8, and a null value becomes an empty part.
        mOut.write((value == null ? "" : value).getBytes("UTF-8"));
        mOut.writeBytes(NEWLINE);
    }

    public void writeField(String name, float value) throws IOException {
        writeField(name, String.valueOf(value));
    }

    public void writeFile(String name, String mimeType, String fileName, byte[] data) throws IOException {
        // File parts add a Content-Type line, which defaults to application/octet-stream when no
        // MIME type is given.
        writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + NEWLINE
                + "Content-Type: " + (mimeType == null ? "application/octet-stream" : mimeType));
        mOut.write(data, 0, data.length);
        mOut.writeBytes(NEWLINE);
    }

    private void writePartHeader(String header) throws IOException {
        // With boundary B this writes "--B", CRLF, the headers, then two CRLFs; the blank line
        // separates the headers from the content.
        mOut.writeBytes(PREFIX + mBoundary + NEWLINE + header + NEWLINE + NEWLINE);
    }

    /** Ends the body with the closing boundary and closes the stream. */
    public void close() throws IOException {
        // The closing delimiter has a trailing "--", so with boundary B it is "--B--" plus CRLF.
        mOut.writeBytes(PREFIX + mBoundary + PREFIX + NEWLINE);
        mOut.flush();
        // Closing the DataOutputStream also closes the stream it wraps.
        mOut.close();
    }

    public static String createBoundary() {
        // Twenty dashes, then the current time in milliseconds in hexadecimal; a time of 255 gives
        // the ending "ff".
        return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
    }

    public static String getContentType(String boundary, String charset) {
        // The charset is optional. With "UTF-8" and boundary B, this gives "multipart/form-data;
        // charset=UTF-8; boundary=B".
        return "multipart/form-data; " + (charset == null ? "" : "charset=" + charset + "; ") + "boundary=" + boundary;
    }

    /** A connection that only reads the answer. */
    public static URLConnection createInConnection(URL url, String method) throws IOException {
        URLConnection connection = url.openConnection();
        // The method is set only on HTTP connections; other connection types keep their default.
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setRequestMethod(method);
        }
        connection.setDoInput(true);
        connection.setUseCaches(false);
        return connection;
    }

    /** A connection that sends a body and reads the answer. */
    public static URLConnection createInOutConnection(URL url, String method) throws IOException {
        URLConnection connection = createInConnection(url, method);
        // doOutput is required before a request body can be written.
        connection.setDoOutput(true);
        return connection;
    }
}
