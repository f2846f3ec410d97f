/*
 * start binds the socket and runs the accept loop on its own thread, and stop closes the socket,
 * which makes accept throw and the loop end. Requests are served one at a time on that thread.
 * serve reads the request line and headers, maps the path to a file, decrypts the whole file into
 * memory and writes the requested slice.
 */
package com.lanlara.b2c.Capture.securevideoplayer;

import com.lanlara.b2c.Capture.secure.Encryption;
import com.lanlara.b2c.Capture.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * Local HTTP server on 127.0.0.1:8888 for the video player: GET /<path> answers with the file at
 * <path>, decrypted with Capture.secure.Encryption, honouring a "Range: bytes=a-b" request.
 */
public class StreamProxy implements Runnable
{
	private static final int PORT = 8888;

	private ServerSocket mSocket;
	private Thread mThread;

	public void start()
	{
		try
		{
			// A backlog of 8, bound to loopback so only connections from this device reach it.
			mSocket = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
			mThread = new Thread(this, "StreamProxy");
			mThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void stop()
	{
		try
		{
			if (mSocket != null)
			{
				mSocket.close();
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void run()
	{
		while (!mSocket.isClosed())
		{
			// try-with-resources closes each connection after its response.
			try (Socket client = mSocket.accept())
			{
				serve(client);
			}
			catch (Exception e)
			{
				// A closed socket ends the loop; a failed request only ends its connection.
			}
		}
	}

	private void serve(Socket client) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
		// request[1] is the path, e.g. "GET //sdcard/a.mp4 HTTP/1.1" gives "//sdcard/a.mp4".
		String[] request = in.readLine().split(" ");
		long from = 0, to = -1;
		String line;
		while ((line = in.readLine()) != null && line.length() > 0)
		{
			if (line.toLowerCase().startsWith("range: bytes="))
			{
				// 13 is the length of "range: bytes=". The -1 keeps an empty end, so "500-" splits
				// to "500" and "", which leaves to at -1, meaning up to the end.
				String[] range = line.substring(13).trim().split("-", -1);
				from = Long.parseLong(range[0]);
				to = range[1].length() > 0 ? Long.parseLong(range[1]) : -1;
			}
		}

		// "http://127.0.0.1:8888/" + "/sdcard/..." gives the path "//sdcard/...".
		File file = new File(URLDecoder.decode(request[1].substring(1), "UTF-8"));
		OutputStream out = client.getOutputStream();
		if (!file.isFile())
		{
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
			return;
		}
		byte[] data = Encryption.decryptBytes(FileUtils.convertFileToByteArray(file));
		// Open or past-end ranges end at the last byte. For 1000 bytes and "bytes=500-", to
		// becomes 999, the response is partial with length 500, and the Content-Range is bytes
		// 500-999/1000.
		if (to < 0 || to >= data.length)
		{
			to = data.length - 1;
		}
		// Only a request for the whole file gets 200.
		boolean partial = from > 0 || to < data.length - 1;
		int length = (int) Math.max(0, to - from + 1);
		String header = (partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n")
				+ "Content-Type: video/mp4\r\nAccept-Ranges: bytes\r\nContent-Length: " + length + "\r\n"
				+ (partial ? "Content-Range: bytes " + from + "-" + to + "/" + data.length + "\r\n" : "")
				+ "Connection: close\r\n\r\n";
		out.write(header.getBytes("UTF-8"));
		out.write(data, (int) from, length);
		out.flush();
	}
}
