/*
 * Streams an HTTP body into a DataOutput on a background thread and reports progress through
 * java.util.Observable. download() starts the thread. process() writes each buffer and raises the
 * counters. Every change goes through stateChanged, which marks the object changed before
 * notifying; without that mark the observers would not be called. getStatus, getSize and
 * getDownloaded can be polled from any thread because the fields are volatile.
 */
package com.bridanex.ads.util;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

/**
 * Downloads a URL into a DataOutput on its own thread and tells its observers of each change
 * (from that thread). Status: -1 started with the size known, 0 downloading, 2 complete, 4 error.
 * The output is closed when it ends.
 */
public class Download extends Observable
{
	public static final int STARTED = -1;
	public static final int DOWNLOADING = 0;
	public static final int COMPLETE = 2;
	public static final int ERROR = 4;

	private final DataOutput _out;
	private final URL _url;
	/**
	 * Until the connection answers, status reads DOWNLOADING and size reads -1.
	 */
	private volatile int _status = DOWNLOADING;
	private volatile int _size = -1;
	private volatile int _downloaded;

	/**
	 * Starts at once.
	 */
	public Download(DataOutput out, URL url)
	{
		this(out, url, true);
	}

	/**
	 * With autoStart false nothing runs until download() is called, and each call to download()
	 * starts a new thread.
	 */
	public Download(DataOutput out, URL url, boolean autoStart)
	{
		_out = out;
		_url = url;
		if (autoStart)
			download();
	}

	public void download()
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				process();
			}
		}, "Download").start();
	}

	private void process()
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
			try
			{
				// Any status outside 200–299 becomes an IOException and takes the ERROR path; e.g.
				// 404 / 100 = 4.
				if (conn.getResponseCode() / 100 != 2)
					throw new IOException("HTTP " + conn.getResponseCode());
				// getContentLength gives -1 when the server sends no length, so an observer of
				// STARTED may see an unknown size.
				_size = conn.getContentLength();
				stateChanged(STARTED);

				InputStream in = conn.getInputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					_out.write(buffer, 0, read);
					_downloaded += read;
					stateChanged(DOWNLOADING);
				}
				in.close();
			}
			finally
			{
				conn.disconnect();
			}
			// The output is closed before COMPLETE is sent, so an observer can read the finished
			// output at once.
			close();
			stateChanged(COMPLETE);
		}
		catch (IOException e)
		{
			close();
			stateChanged(ERROR);
		}
	}

	private void close()
	{
		if (_out instanceof Closeable)
		{
			try
			{
				((Closeable) _out).close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private void stateChanged(int status)
	{
		_status = status;
		setChanged();
		notifyObservers();
	}

	public int getStatus()
	{
		return _status;
	}

	public int getSize()
	{
		return _size;
	}

	public int getDownloaded()
	{
		return _downloaded;
	}
}
