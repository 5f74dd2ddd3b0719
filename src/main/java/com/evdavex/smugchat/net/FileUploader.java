/*
 * Sends a multipart form body by HTTP POST and passes the server's response stream, or an error,
 * to an UploadHandler. uploadOnWorker runs uploadFile on an executor and turns any Throwable into
 * fileUploadError. setAfterConsume stores a file name and message id that, once set, make
 * uploadFile call the three-argument consumeUploadResponse for that and every later upload on the
 * instance.
 */
package com.evdavex.smugchat.net;

import android.util.Log;

import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public class FileUploader {

	/**
	 * An empty string selects the one-argument consumeUploadResponse in uploadFile.
	 */
	private String responseFileName = "";
	private String messageid = "";

	public interface UploadHandler extends ProgressListener {

		/**
		 * Consume the upload response.
		 */
		public void consumeUploadResponse(InputStream responseStream);
		
		/**
		 * Consume the upload response from reg.
		 */
		public void consumeUploadResponse(InputStream responseStream,String filename, String mid);

		/**
		 * Handle file upload errors
		 */
		public void fileUploadError();

	}

	/**
	 * Used both in the Content-Type header and as the entity's boundary; the two must match for
	 * the server to split the parts.
	 */
	public static final String BOUNDARY = "SERVE_THE_OVERMIND";
	public static final String THREAD_IMAGE_UPLOAD_URL = "https://m.app.example/image/upload";
	public static final String THREAD_AUDIO_UPLOAD_URL = "https://m.app.example/image/audio";
	public static final String THREAD_VIDEO_UPLOAD_URL = "https://m.app.example/image/video2";
	public static final String REG_IMAGE_UPLOAD_URL = 
			"https://m.app.example/image/register";

	private int respcode;

	public Future<?> uploadOnWorker(ExecutorService executor,
			final String urlString, final MultipartEntityBuilder data,
			final UploadHandler after) {

		// Postpone the task to a worker
		return executor.submit(new Runnable() {
			@Override
			public void run() {

				Log.v("FileUploader", "Uploading to " + urlString);
				try {

					uploadFile(urlString, data, after);

				} catch (Throwable e) {
					e.printStackTrace();
					after.fileUploadError();
				}
			}
		});

	}

	public void uploadFile(String uploadurl, MultipartEntityBuilder data,
			UploadHandler after) {
		HttpURLConnection con = null;
		OutputStream os = null;
		InputStream is = null;

		Log.v("FileUploader", "Uploading file");
		try {
			URL url = NetworkSpool.pointAtServer(new URL(uploadurl));

			// Push the data to uploading
			con = (HttpURLConnection) url.openConnection();

			// Set to POST
			con.setRequestMethod("POST");
			con.setReadTimeout(20000); // milliseconds
			con.setConnectTimeout(20000); // milliseconds
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			// Chunked streaming sends the body in 1024-byte chunks instead of letting
			// HttpURLConnection buffer it whole to compute a length.
			con.setChunkedStreamingMode(1024);
			con.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + BOUNDARY);
			con.addRequestProperty("Connection", "Keep-Alive");

			Log.v("FileUploader", "Pushing contents");

			// Output the file contents
			os = con.getOutputStream();
			// The built entity is wrapped together with the handler, which is also a
			// ProgressListener, before being written to the connection.
			ObservedHttpEntity request = new ObservedHttpEntity(data
					.setBoundary(BOUNDARY).build(), after);

			// Try write to the body
			request.writeTo(os);
			Log.v("FileUploader", uploadurl + "Wrote contents to stream");
			os.close();
			os = null;

			// getResponseCode blocks until the server's status line arrives.
			Log.v("FileUploader GET INPUT STREAM",
					uploadurl + "waiting response: code is "
							+ con.getResponseCode());
			// Wait for response
			is = con.getInputStream();

			Log.v(" INPUT STREAM FIN",
					"got response");
			// Hand the server response to the handler
			Log.v("FileUploader", "Consume response");
			if(this.responseFileName.equals(""))
				after.consumeUploadResponse(is);
			else
				after.consumeUploadResponse(is,this.responseFileName, this.messageid);
			Log.v("FileUploader", "Response consumed");
			// Streams and connection are nulled after closing so the finally block only cleans up
			// what an exception left open.
			is.close();
			is = null;
			con.disconnect();
			con = null;

		} catch (FileNotFoundException e) {
			// HttpURLConnection.getInputStream throws FileNotFoundException for HTTP error
			// statuses such as 404, so this is the usual path for a rejected upload.
			after.fileUploadError();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			after.fileUploadError();

		} catch (IOException e) {
			e.printStackTrace();
			after.fileUploadError();

		} catch (Exception e) {
			e.printStackTrace();
			after.fileUploadError();

		} finally {

			// con is still non-null only when an exception interrupted the normal path; its error
			// stream, if present, holds the server's error body, which is logged before
			// disconnecting.
			if (con != null) {
				InputStream errorStream = con.getErrorStream();
				if (errorStream != null) {
					try {
						Log.e("FileUploader",
								"File upload error:"
										+ "\n\n"
										+ CharStreams
												.toString(new InputStreamReader(
														new BufferedInputStream(
																errorStream))));
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							errorStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (con != null)
				con.disconnect();

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.v(" Uploader", "Closed output stream");
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.v("FileUploader", "Closed input stream");

				}
			}

		}

	}
	/**
	 * We are setting what to do after the consumption of the server response.
	 */
	public void setAfterConsume(String responseFileName, String messageid)
	{
		// These values stay in effect for every later uploadFile on this instance until set again.
		this.responseFileName = responseFileName;
		this.messageid = messageid;
		
	}

}
