/*
 * Runs one real conversion from the command line. It points Robolectric's external storage at the
 * storage property, loads ffmpeg, and converts the input with the given flag, format and name. It
 * prints the start details and the outcome, and holds the test open until one outcome arrives.
 */
package cafe.adriel.androidaudioconverter;

import android.content.Context;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import java.io.File;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The caller's part, run alone:
 * mvn -q test -Dtest=ConvertExample -Dinput=FILE -Dstorage=DIR [-Dflag=N] [-Dformat=MP3] [-Dname=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertExample {

    @Test
    public void convert() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Outputs are written under this directory, in its VideoToMP3 folder, as the tests expect.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")));

        // A load failure is only printed; the conversion then reports its own failure, which the
        // tests expect as "FFmpeg not loaded", and that still releases the latch.
        AndroidConverter.load(context, new ILoadCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception error) {
                System.out.println("Load failed: " + error.getMessage());
            }
        });

        CountDownLatch done = new CountDownLatch(1);
        // The defaults are flag 0, format MP3 and an empty name, which names the output after the
        // input; valueOf needs an exact upper-case constant name.
        AndroidConverter.with(context, Integer.parseInt(System.getProperty("flag", "0")))
                .setFile(new File(System.getProperty("input")))
                .setFormat(AudioFormat.valueOf(System.getProperty("format", "MP3")))
                .setCallback(new IConvertCallback() {
                    @Override
                    public void onStart(int size, String path, String duration) {
                        System.out.println("Started: " + size + " KiB, " + path + ", " + duration);
                    }

                    @Override
                    public void onSuccess(File convertedFile) {
                        System.out.println("Converted: " + convertedFile + ", " + convertedFile.length() + " bytes");
                        done.countDown();
                    }

                    @Override
                    public void onFailure(Exception error) {
                        System.out.println("Failed: " + error.getMessage());
                        done.countDown();
                    }
                })
                .convert(System.getProperty("name", ""));
        // No timeout: without this wait the test would end before the result is printed.
        done.await();
    }
}
