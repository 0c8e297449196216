/*
 * Checks the converter under Robolectric against the real ffmpeg program, using ffmpeg to make a
 * three-second AAC clip and ffprobe to read the output's audio. Calls records a conversion's
 * callbacks and lets a test block until its outcome arrives. The load method runs before each
 * test, so every test starts with ffmpeg loaded and no VideoToMP3 folder. The tests cover loading,
 * both flag modes, bad input and stopping a running conversion.
 */
package cafe.adriel.androidaudioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private File outDirectory;

    /** Records what a conversion hands back. */
    private static class Calls implements IConvertCallback {
        /**
         * Only onSuccess or onFailure count this down, never onStart, so await returns only on a
         * final outcome and then also sees the fields written before countDown.
         */
        final CountDownLatch done = new CountDownLatch(1);
        int size = -1;
        String path, duration;
        File converted;
        Exception error;

        @Override
        public void onStart(int size, String path, String duration) {
            this.size = size;
            this.path = path;
            this.duration = duration;
        }

        @Override
        public void onSuccess(File convertedFile) {
            converted = convertedFile;
            done.countDown();
        }

        @Override
        public void onFailure(Exception error) {
            this.error = error;
            done.countDown();
        }

        /**
         * Fails the test if no outcome arrives within 60 seconds, and returns this so a call can
         * chain straight into its result.
         */
        Calls await() throws InterruptedException {
            assertTrue("no result", done.await(60, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Has no latch: tests read its fields right after load returns, so they expect load to report
     * before returning.
     */
    private static class LoadCalls implements ILoadCallback {
        boolean success;
        Exception error;

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onFailure(Exception error) {
            this.error = error;
        }
    }

    /**
     * Reads the merged stdout and stderr to end of stream before waitFor, so a full pipe cannot
     * stall the program; a non-zero exit fails with the output as message.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** Three seconds of video with AAC audio, its index first. */
    private File clip() throws Exception {
        File clip = new File(folder.getRoot(), "clip.mp4");
        // A 440 Hz sine and a blue 64x64 frame, each 3 seconds; +faststart puts the index at the
        // file's start, which lets the sparse-growth test still read it.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-f", "lavfi",
                "-i", "color=c=blue:s=64x64:d=3", "-c:a", "aac", "-shortest", "-movflags", "+faststart", clip.getPath());
        return clip;
    }

    private static String audioOf(File file) throws Exception {
        // Prints codec name and bit rate of each audio stream as bare CSV, for example mp3,320000.
        return run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=codec_name,bit_rate",
                "-of", "csv=p=0", file.getPath());
    }

    /**
     * Does not wait: callers call await when the result comes later, and read fields directly when
     * they expect a failure before convert returns.
     */
    private Calls convert(int flag, File input, AudioFormat format, String name) {
        Calls calls = new Calls();
        AndroidConverter.with(context, flag).setFile(input).setFormat(format).setCallback(calls).convert(name);
        return calls;
    }

    @Before
    public void load() {
        // System properties are JVM-wide, so the missing-program path set in
        // loadTellsWhetherFfmpegRuns would otherwise reach later tests.
        System.clearProperty("ffmpeg.path");
        AndroidConverter.load(context, new LoadCalls());
        outDirectory = new File(Environment.getExternalStorageDirectory(), "VideoToMP3");
        assertFalse(outDirectory.exists());
    }

    @Test
    public void loadTellsWhetherFfmpegRuns() {
        LoadCalls loaded = new LoadCalls();
        AndroidConverter.load(context, loaded);
        assertTrue(loaded.success);
        assertTrue(AndroidConverter.isLoaded());

        System.setProperty("ffmpeg.path", new File(folder.getRoot(), "no-ffmpeg").getPath());
        LoadCalls missing = new LoadCalls();
        AndroidConverter.load(context, missing);
        assertFalse(missing.success);
        assertEquals("Failed to loaded FFmpeg lib", missing.error.getMessage());
        assertFalse(AndroidConverter.isLoaded());

        // The input is missing too, yet the expected message is about loading, so the load state
        // is checked first; there is no await, as the failure is expected before convert returns.
        Calls calls = convert(0, new File("any.mp4"), AudioFormat.MP3, "any");
        assertEquals("FFmpeg not loaded", calls.error.getMessage());
    }

    @Test
    public void flagZeroReencodesAt320kIntoTheNamedFile() throws Exception {
        File input = clip();
        Calls calls = new Calls();
        AndroidConverter mp3 = AndroidConverter.with(context, 0).setFile(input).setFormat(AudioFormat.MP3).setCallback(calls);
        // Another converter's flag must not change this one's.
        AndroidConverter.with(context, 1).setFile(input);
        mp3.convert("song");
        calls.await();

        assertNull(calls.error);
        File expected = new File(outDirectory, "song.mp3");
        assertEquals(expected, calls.converted);
        assertEquals(expected.getAbsolutePath(), calls.path);
        // Integer division to KiB: a 50,000-byte clip gives 48.
        assertEquals(input.length() / 1024, calls.size);
        assertEquals("00:00:03", calls.duration);
        assertEquals("mp3,320000", audioOf(expected));
    }

    @Test
    public void otherFlagsCopyTheAudioIntoM4aNamedAfterTheInput() throws Exception {
        File input = clip();
        // An empty name takes the input's base name, and flag 1 writes M4A although MP3 is asked
        // for.
        Calls calls = convert(1, input, AudioFormat.MP3, "").await();

        assertNull(calls.error);
        assertEquals(new File(outDirectory, "clip.m4a"), calls.converted);
        // Matching codec and bit rate show the audio stream was copied, not re-encoded.
        assertEquals(audioOf(input), audioOf(calls.converted));

        // Past 2 GiB the size in KiB still fits; the file grows sparse, and ffmpeg reads only its start.
        // Converting it again overwrites clip.m4a.
        try (RandomAccessFile grown = new RandomAccessFile(input, "rw")) {
            // 3L << 30 is 3,221,225,472 bytes, past Integer.MAX_VALUE, hence the long literal;
            // divided by 1024 it is 3,145,728 KiB.
            grown.setLength(3L << 30);
        }
        Calls again = convert(1, input, AudioFormat.MP3, "").await();
        assertNull(again.error);
        assertEquals(3145728, again.size);
    }

    @Test
    public void convertFailsOnAMissingOrUnreadableInput() throws Exception {
        // No await: the IOException is expected before convert returns.
        Calls missing = convert(0, new File(folder.getRoot(), "missing.mp4"), AudioFormat.MP3, "");
        assertTrue(missing.error instanceof IOException);
        assertEquals("File not exists", missing.error.getMessage());

        File text = folder.newFile("notes.mp4");
        Files.writeString(text.toPath(), "no media here");
        Calls unreadable = convert(0, text, AudioFormat.MP3, "").await();
        assertNull(unreadable.converted);
        // ffmpeg's own error text reaches the exception message; passing it as the assertion
        // message shows it when the check fails.
        assertTrue(unreadable.error.getMessage(), unreadable.error.getMessage().contains("Invalid data found"));
    }

    @Test
    public void stopProcessEndsTheRunningConversion() throws Exception {
        // ffmpeg waits for a writer on this FIFO, and so keeps running until it is stopped.
        File fifo = new File(folder.getRoot(), "waiting.mp4");
        // mkfifo makes a named pipe; opening it for reading blocks until a writer appears, and
        // none ever does.
        run("mkfifo", fifo.getPath());
        Calls calls = convert(0, fifo, AudioFormat.MP3, "waiting");
        // By then ffmpeg waits on the FIFO with its own SIGTERM handler set up, which outlives a plain destroy().
        Thread.sleep(1000);

        AndroidConverter.stopProcess(context);
        assertEquals("Stopped Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.await().error instanceof IOException);
        assertFalse(ProcessHandle.current().descendants()
                .anyMatch(p -> p.info().command().orElse("").contains("ffmpeg")));

        // With nothing running, a second stop is expected to show no toast at all.
        int toasts = ShadowToast.shownToastCount();
        AndroidConverter.stopProcess(context);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
