package cafe.adriel.androidaudioconverter;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

public class AndroidConverter {

    private Context context;
    private File audioFile;
    private AudioFormat format;
    private IConvertCallback callback;
    private static boolean loaded;
    private int flag;
    private static String name;
    public static FFtask task;
    // For "Duration: 00:03:25.04, start: 0" this gives "00:03:25".
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+:\\d\\d:\\d\\d)");

    private AndroidConverter(Context context, int flag) {
        this.context = context;
        this.flag = flag;
    }

    public static void stopProcess(Context context) {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        if (ffmpeg.killRunningProcesses(task)) {
            Toast.makeText(context, "Stopped Successfully", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Check if binaries are loaded
     * @return a boolean representing if binaries are loaded
     */
    public static boolean isLoaded(){
        return loaded;
    }

    /**
     * Tries to load binaries
     */
    public static void load(Context context, ILoadCallback loadCallback){
        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(context);
            if(ffmpeg.isSupported()) {
                loaded = true;
                loadCallback.onSuccess();
            } else {
                loaded = false;
                loadCallback.onFailure(new Exception("Failed to loaded FFmpeg lib"));
            }
        } catch (Exception e) {
            loaded = false;
            loadCallback.onFailure(e);
        }
    }

    /**
     * Creates a new AndroidConverter object
     * @param context
     * @return a AndroidConverter object
     */
    public static AndroidConverter with(Context context, int flag){
        return new AndroidConverter(context, flag);
    }

    /**
     * Sets the file that will be converted
     * @param audioFile The audio file
     * @return a AndroidConverter object
     */
    public AndroidConverter setFile(File audioFile){
        this.audioFile = audioFile;
        return this;
    }

    /**
     * Sets the output format
     * @param format The format
     * @return a AndroidConverter object
     */
    public AndroidConverter setFormat(AudioFormat format){
        this.format = format;
        return this;
    }

    /**
     * Sets the convert callback
     * @param callback The callback
     * @return a AndroidConverter object
     */
    public AndroidConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Do the async conversion
     */
    public void convert(String name) {
        // name is static and set before any check, so even a call that fails changes the file name
        // for later conversions.
        AndroidConverter.name = name;
        // A callback must be set before convert, since every failure path calls it.
        if(!isLoaded()) {
            callback.onFailure(new Exception("FFmpeg not loaded"));
            return;
        }

        if(audioFile == null || !audioFile.exists()) {
            callback.onFailure(new IOException("File not exists"));
            return;
        }

        if(!audioFile.canRead()) {
            callback.onFailure(new IOException("Can't read the file. Missing permission?"));
            return;
        }

        final int size = (int) (audioFile.length() / 1024);
        final File convertedFile = getConvertedFile(audioFile, format);

        String convertcommand[];

        // With flag 0 the audio is re-encoded at 320 kbit/s. Any other value copies the audio
        // stream unchanged, which is why getConvertedFile names that output .m4a. -y overwrites an
        // earlier output of the same name.
        if (flag == 0) {
            convertcommand = new String[]{"-y", "-i", audioFile.getPath(),"-b:a","320K", "-vn", convertedFile.getPath()};
        } else {
            convertcommand = new String[]{"-y", "-i", audioFile.getPath(), "-vn", "-c:a", "copy", convertedFile.getPath()};
        }

        try {
            // Only the latest task is kept, so stopProcess can stop only the most recent
            // conversion.
            task = FFmpeg.getInstance(context).execute(convertcommand, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(String message) {
                    Log.e("process", message);
                    Matcher duration = DURATION.matcher(message);
                    if (duration.find()) {
                        callback.onStart(size, convertedFile.getAbsolutePath(), duration.group(1));
                    }
                }

                @Override
                public void onSuccess(String message) {
                    callback.onSuccess(convertedFile);
                }

                @Override
                public void onFailure(String message) {
                    callback.onFailure(new IOException(message));
                }

                @Override
                public void onFinish() {
                    Log.e("finsh called", "finish");
                }
            });
        } catch (Exception e){
            callback.onFailure(e);
        }
    }

    /**
     * Creates the destination file to be converted
     * @param audioFile Original audio file
     * @param format Output format
     * @return The file
     */
    private File getConvertedFile(File audioFile, AudioFormat format){
        File outDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/VideoToMP3");
        outDirectory.mkdirs();
        // The input's name up to and including its last dot, so "clip.mp4" gives "clip."; a name
        // with no dot gets one.
        String base = audioFile.getName().contains(".")
                ? audioFile.getName().substring(0, audioFile.getName().lastIndexOf(".") + 1) : audioFile.getName() + ".";
        if (flag == 0) {
            if (name == null || name.length() == 0) {
                return new File(outDirectory, base + format.getFormat());
            } else {
                return new File(outDirectory, name + "." + format.getFormat());
            }
        } else {
            if (name == null || name.length() == 0) {
                return new File(outDirectory, base + "m4a");
            } else {
                return new File(outDirectory, name + ".m4a");
            }
        }
    }
}
