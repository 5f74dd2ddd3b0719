/*
 * Stand-in for the ffmpeg command-line library's ProcessRunnable: runs a prepared process, hands
 * its output streams to the listener and reports its exit code.
 */
package za.obrolio.androidffmpegcmdline.ffmpeg;

import java.io.IOException;
import java.io.InputStream;

public class ProcessRunnable implements Runnable {

	public interface ProcessListener {
		/** Standard output of the process; the listener reads and closes it. */
		void stdOut(InputStream stream);
		/** Standard error of the process; the listener reads and closes it. */
		void stdErr(InputStream stream);
		/** The exit code of the process, or -1 when it could not be started or waited for. */
		void onExit(int exitValue);
	}

	private final ProcessBuilder builder;
	private ProcessListener listener;

	ProcessRunnable(ProcessBuilder builder) {
		this.builder = builder;
	}

	public void setProcessListener(ProcessListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs the process on the calling thread. Standard error is handed over on a second thread,
	 * so neither pipe fills up while the other is read.
	 */
	@Override
	public void run() {
		final Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			e.printStackTrace();
			listener.onExit(-1);
			return;
		}
		Thread errorReader = new Thread(new Runnable() {
			@Override
			public void run() {
				listener.stdErr(process.getErrorStream());
			}
		}, "ProcessRunnable.stdErr");
		errorReader.start();
		listener.stdOut(process.getInputStream());
		int exitValue;
		try {
			errorReader.join();
			exitValue = process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			process.destroy();
			exitValue = -1;
		}
		listener.onExit(exitValue);
	}
}
