package com.evdavex.smugchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdavex.smugchat.audio.AudioCaptureModule;
import com.evdavex.smugchat.ui.element.MessageAudio;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.sun.net.httpserver.HttpServer;

/**
 * Voice messages. Ann holds the submit button in a thread to record and lets go to send; Bob,
 * the other member, acts through the server from his own phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioJobsTest {
	private final Device device = new Device();
	private final ChatSteps chat = new ChatSteps(device);
	private final int ann = chat.ann;
	private final Member bob = chat.bob;

	@Before
	public void setUp() {
		// Ann's phone has a microphone
		org.robolectric.Shadows.shadowOf(device.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		// the device's media framework reads a file it is handed by descriptor from the file itself
		DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
	}

	@After
	public void tearDown() {
		device.shutdown();
	}

	/** Record and send: held, Ann's voice is recorded; let go, it is uploaded and Bob's thread has it with its duration. */
	@Test
	public void recordAndSendVoiceMessage() throws Exception {
		String topic = chat.chatWithAnn(bob, "Hi Ann");
		chat.openFromInbox();

		long pressed = SystemClock.elapsedRealtime();
		hold();
		View status = device.current().findViewById(R.id.recording_status);
		Chronometer clock = (Chronometer) status.findViewById(R.id.recording_duration);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertNotNull(status.findViewById(R.id.mic).getAnimation());
		// the timer counts from the recording's start, after the cue (Robolectric's windows never show, so it draws no ticks)
		assertTrue(clock.getBase() >= pressed + ViewConfiguration.getLongPressTimeout() + 300);
		assertTrue(clock.getBase() <= SystemClock.elapsedRealtime());
		byte[] voice = speak(2000);
		device.advance(Duration.ofSeconds(2));
		release(0);

		assertEquals(View.GONE, status.getVisibility());
		JsonObject sent = bob.latestMessage(topic);
		assertEquals(String.valueOf(ann), sent.get("sender_id").getAsString());
		assertEquals(2.0, sent.get("audio_duration").getAsDouble(), 0.001);
		assertArrayEquals(voice, Member.download(sent.get("audio_url").getAsString()));
		MessageAudio mine = audioRows().get(0);
		assertEquals("00:02", timeOf(mine));
		assertTrue(((TextView) mine.findViewById(R.id.audio_date_label)).getText().toString().startsWith("Delivered"));
	}

	/** Play: Bob's voice message plays from the server with its seek bar and time left, and pauses; the thread is not polled meanwhile. */
	@Test
	public void playAndPauseVoiceMessage() throws Exception {
		String topic = chat.chatWithAnn(bob, "Hi Ann");
		File clip = File.createTempFile("bob", ".wav");
		writeTone(clip, 40000);
		bob.upload("/image/audio", "file", clip, "cid", topic, "duration", "40.000");
		String url = bob.latestMessage(topic).get("audio_url").getAsString();
		// the device's player reads the length of what it streams
		long streamed = lengthOf(Member.download(url));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				source.equals(DataSource.toDataSource(url)) ? (int) streamed : 300, 0));
		chat.openFromInbox();
		MessageAudio message = audioRows().get(0);
		assertEquals("00:40", timeOf(message));

		play(message);
		assertEquals(android.R.drawable.ic_media_pause, iconOf(message));
		bob.send(topic, "Still there?");
		device.advance(Duration.ofMillis(30400));
		assertEquals(Arrays.asList("Hi Ann"), bubbles());

		play(message);
		assertEquals(android.R.drawable.ic_media_play, iconOf(message));
		assertEquals("00:09", timeOf(message));
		assertEquals(76, ((SeekBar) message.findViewById(R.id.audio_playback_bar)).getProgress());
		device.advance(Duration.ofSeconds(31));
		assertEquals(Arrays.asList("Hi Ann", "Still there?"), bubbles());
	}

	/** The cancel distance: let go within a quarter of the screen's width of where the press began and it sends; further away it is canceled. */
	@Test
	public void swipeAwayCancels() throws Exception {
		String topic = chat.chatWithAnn(bob, "Hi Ann");
		chat.openFromInbox();
		int quarter = device.app.getResources().getDisplayMetrics().widthPixels / 4;

		hold();
		speak(1000);
		device.advance(Duration.ofSeconds(1));
		release(quarter - 1);
		assertEquals(1.0, bob.latestMessage(topic).get("audio_duration").getAsDouble(), 0.001);

		hold();
		speak(3000);
		device.advance(Duration.ofSeconds(3));
		release(quarter + 1);
		assertEquals("Recording canceled", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, device.current().findViewById(R.id.recording_status).getVisibility());
		assertEquals(1, device.server.received("/image/audio").size());
		assertEquals(1, audioRows().size());
	}

	/** Durations show as minutes and seconds, whole seconds only, minutes past an hour. */
	@Test
	public void durationsShownAsMinutesAndSeconds() throws Exception {
		String topic = chat.chatWithAnn(bob);
		File clip = File.createTempFile("bob", ".wav");
		writeTone(clip, 500);
		for (String seconds : new String[] { "0.4", "75.5", "3725" })
			bob.upload("/image/audio", "file", clip, "cid", topic, "duration", seconds);
		chat.openFromInbox();

		List<String> shown = new ArrayList<String>();
		for (MessageAudio message : audioRows())
			shown.add(timeOf(message));
		assertEquals(Arrays.asList("00:00", "01:15", "62:05"), shown);
	}

	/** A failed upload is tried four times in all, then the message shows as not sent and nothing reaches Bob. */
	@Test
	public void failedUploadRetriedThenMarkedFailed() throws Exception {
		String topic = chat.chatWithAnn(bob, "Hi Ann");
		chat.openFromInbox();
		// the server is too busy for uploads for a while
		AtomicInteger attempts = new AtomicInteger();
		HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		busy.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/image/audio"))
				attempts.incrementAndGet();
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		busy.start();
		String server = System.getProperty("smugchat.server");
		System.setProperty("smugchat.server", "http://127.0.0.1:" + busy.getAddress().getPort());
		try {
			hold();
			speak(1000);
			device.advance(Duration.ofSeconds(1));
			release(0);
		} finally {
			System.setProperty("smugchat.server", server);
			busy.stop(0);
		}

		assertEquals(4, attempts.get());
		View row = rowOf(audioRows().get(0));
		assertEquals(View.VISIBLE, row.findViewById(R.id.fail_message).getVisibility());
		assertEquals("00:01", timeOf(audioRows().get(0)));
		assertEquals("Hi Ann", bob.latestMessage(topic).get("body").getAsString());
	}

	// ---- Ann's phone ----

	private View submit() {
		return device.current().findViewById(R.id.messaging_thread_submit);
	}

	private long downAt;

	/** A finger on the submit button, held past the long press and the cue that follows it. */
	private void hold() {
		downAt = SystemClock.uptimeMillis();
		submit().dispatchTouchEvent(MotionEvent.obtain(downAt, downAt, MotionEvent.ACTION_DOWN, 20, 20, 0));
		device.advance(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		// the cue plays (the device plays each of the app's sounds for 300 ms), then the recording starts
		device.advance(Duration.ofMillis(300));
	}

	/** The finger lifts, moved sideways by the distance in pixels. */
	private void release(int moved) {
		long t = SystemClock.uptimeMillis();
		if (moved != 0)
			submit().dispatchTouchEvent(MotionEvent.obtain(downAt, t, MotionEvent.ACTION_MOVE, 20 - moved, 20, 0));
		submit().dispatchTouchEvent(MotionEvent.obtain(downAt, t, MotionEvent.ACTION_UP, 20 - moved, 20, 0));
		device.settle();
	}

	/**
	 * Ann speaks into the microphone for the time: the recorder's output file gets that much sound
	 * (the device's recorder writes none itself), and the device's media framework knows its
	 * length as it reads it. Returns what was recorded.
	 */
	private byte[] speak(long millis) throws Exception {
		File out = new File(AudioCaptureModule.DEFAULT_DIRECTORY, AudioCaptureModule.DEFAULT_FILENAME + AudioCaptureModule.DEFAULT_FILE_EXT);
		writeTone(out, millis);
		long measured = lengthOf(out);
		ShadowMediaMetadataRetriever.addMetadata(out.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(measured));
		ShadowMediaMetadataRetriever.addMetadata(out.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
		return Files.readAllBytes(out.toPath());
	}

	/** A 440 Hz tone of the length, 8 kHz 16-bit mono WAV. */
	static void writeTone(File out, long millis) throws Exception {
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		int frames = (int) (8000 * millis / 1000);
		byte[] pcm = new byte[frames * 2];
		for (int k = 0; k < frames; k++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * k / 8000.0));
			pcm[2 * k] = (byte) s;
			pcm[2 * k + 1] = (byte) (s >> 8);
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames), AudioFileFormat.Type.WAVE, out);
	}

	/** The length of a sound file in ms, as read from the file. */
	static long lengthOf(File file) throws Exception {
		return lengthOf(Files.readAllBytes(file.toPath()));
	}

	/** The length of a sound in ms, as read from its bytes. */
	static long lengthOf(byte[] sound) throws Exception {
		AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(sound));
		return Math.round(f.getFrameLength() * 1000.0 / f.getFormat().getFrameRate());
	}

	/** The file an open descriptor reads, as the system knows it. */
	private static String pathOf(FileDescriptor fd) {
		try {
			java.lang.reflect.Field number = FileDescriptor.class.getDeclaredField("fd");
			number.setAccessible(true);
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void play(MessageAudio message) {
		message.findViewById(R.id.audio_playback_click_spot).performClick();
		device.settle();
	}

	private static String timeOf(MessageAudio message) {
		return ((TextView) message.findViewById(R.id.audio_playback_time)).getText().toString();
	}

	private static int iconOf(MessageAudio message) {
		return org.robolectric.Shadows.shadowOf(message.findViewById(R.id.audio_playback_button).getBackground()).getCreatedFromResId();
	}

	/** The text bubbles on screen, top to bottom. */
	private List<String> bubbles() {
		ListView list = (ListView) device.current().findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		for (int k = 0; k < list.getChildCount(); k++) {
			View row = list.getChildAt(k);
			for (int id : new int[] { R.id.messageText_self, R.id.messageText_other }) {
				TextView text = (TextView) row.findViewById(id);
				if (row.getVisibility() == View.VISIBLE && text.isShown())
					out.add(text.getText().toString());
			}
		}
		return out;
	}

	private static View rowOf(View inRow) {
		View row = inRow;
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		return row;
	}

	private List<MessageAudio> audioRows() {
		ListView list = (ListView) device.current().findViewById(android.R.id.list);
		List<MessageAudio> out = new ArrayList<MessageAudio>();
		for (int k = 0; k < list.getChildCount(); k++) {
			MessageAudio a = (MessageAudio) list.getChildAt(k).findViewById(R.id.threadRow_audioContent);
			if (a != null && a.getVisibility() == View.VISIBLE)
				out.add(a);
		}
		return out;
	}
}
