/*
 * Wraps an HttpEntity so that writing its body reports upload progress to a ProgressListener.
 * Every method except writeTo delegates to the wrapped entity; writeTo passes the wrapped entity a
 * counting stream that tallies each byte and, at most once per 266 ms, reports the entity's
 * content length and the bytes written so far.
 */
package com.evdavex.smugchat.net;

import android.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class ObservedHttpEntity implements HttpEntity

{
	final HttpEntity observed;
	final ProgressListener observer;

	/**
	 * Every write is reduced to single-byte writes so each byte is counted exactly once.
	 */
	private static class MonitoredOutputStream extends FilterOutputStream {
		private final HttpEntity monitored;
		private  long bytesWritten = 0, totalSize = 0, lastUpdate = 0;
		private final ProgressListener monitor;
		private final int step;

		public MonitoredOutputStream(OutputStream out, HttpEntity observed,
				ProgressListener listener, int millis) {
			super(out);
			monitored = observed;
			monitor = listener;
			step = millis;
		}

		/**
		 * lastUpdate starts at 0, so the first byte written always reports; later reports need
		 * more than step milliseconds since the previous one.
		 */
		private void update() {
			long now = System.currentTimeMillis();
			if (now - lastUpdate > step) {
				lastUpdate = now;
				// The total is read from the entity on each report, so a length of -1 reaches the
				// listener unchanged.
				totalSize = monitored.getContentLength();
				if (monitor != null) {
					monitor.updateProgress(totalSize, bytesWritten);
				}
				Log.v("ObservedHttpEntity", "Progress: " + bytesWritten + " of "
						+ totalSize);

			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {

			// Any negative term makes the OR negative; off=2, len=5 on a 6-byte array gives 6-7=-1
			// and throws.
			if ((off | len | (b.length - (len + off)) | (off + len)) < 0)
				throw new IndexOutOfBoundsException();

			for (int i = 0; i < len; i++) {
				write(b[off + i]);
			}
		}

		@Override
		public void write(int oneByte) throws IOException {
			super.write(oneByte);
			bytesWritten++;
			update();
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			// Bytes are counted by the per-byte writes this delegates to
			super.write(buffer);
		}
	}

	public ObservedHttpEntity(HttpEntity entity, ProgressListener listener) {
		this.observed = entity;
		this.observer = listener;
	}

	public boolean isRepeatable() {
		return observed.isRepeatable();
	}

	public boolean isChunked() {
		return observed.isChunked();
	}

	public long getContentLength() {
		return observed.getContentLength();
	}

	public Header getContentType() {
		return observed.getContentType();
	}

	public Header getContentEncoding() {
		return observed.getContentEncoding();
	}

	public InputStream getContent() throws IOException, IllegalStateException {
		return observed.getContent();
	}

	/**
	 * The counting stream reads the length through this wrapper, which forwards it from the
	 * wrapped entity.
	 */
	public void writeTo(OutputStream outputStream) throws IOException {
		this.observed.writeTo(new MonitoredOutputStream(outputStream, this,
				observer, 266));
	}

	public boolean isStreaming() {
		return observed.isStreaming();
	}

	public void consumeContent() throws IOException {
		observed.consumeContent();

	}

}
