/*
 * Stand-in for the ffmpeg command-line library's FfmpegJob: holds the settings of one ffmpeg run
 * and builds the real command line for the binary at binPath.
 */
package za.obrolio.androidffmpegcmdline.ffmpeg;

import java.util.ArrayList;
import java.util.List;

public class FfmpegJob {

	public String inputPath;
	public String outputPath;

	public String videoCodec;
	public String audioCodec;
	public String preset;
	public String pixelFormat;

	/** Frames per second. */
	public int videoFramerate;
	/** Width and height in pixels; both must be set for the size to be given. */
	public int videoWidth;
	public int videoHeight;
	/** x264 constant rate factor. */
	public int videoConstantRateFactor = -1;
	/** Video bit rate ceiling in kbit/s. */
	public int maxBitRate;
	/** Audio bit rate in kbit/s. */
	public int audioBitrate;
	public int audioChannels;

	/** Output options put after the job's own, just before the output path. */
	public final List<String> extraArgs = new ArrayList<String>();

	private final String binPath;

	public FfmpegJob(String binPath) {
		this.binPath = binPath;
	}

	/**
	 * Settings left unset (null, 0, or -1 for the rate factor) are not given, so ffmpeg uses its
	 * own default. The output file is overwritten.
	 */
	public ProcessRunnable create() {
		List<String> command = new ArrayList<String>();
		command.add(binPath);
		command.add("-y");
		command.add("-i");
		command.add(inputPath);
		add(command, "-c:v", videoCodec);
		add(command, "-c:a", audioCodec);
		if (videoFramerate > 0) add(command, "-r", String.valueOf(videoFramerate));
		if (videoWidth > 0 && videoHeight > 0) add(command, "-s", videoWidth + "x" + videoHeight);
		if (videoConstantRateFactor >= 0) add(command, "-crf", String.valueOf(videoConstantRateFactor));
		if (maxBitRate > 0) add(command, "-maxrate", maxBitRate + "k");
		add(command, "-preset", preset);
		add(command, "-pix_fmt", pixelFormat);
		if (audioBitrate > 0) add(command, "-b:a", audioBitrate + "k");
		if (audioChannels > 0) add(command, "-ac", String.valueOf(audioChannels));
		command.addAll(extraArgs);
		command.add(outputPath);
		return new ProcessRunnable(new ProcessBuilder(command));
	}

	private static void add(List<String> command, String option, String value) {
		if (value != null) {
			command.add(option);
			command.add(value);
		}
	}
}
