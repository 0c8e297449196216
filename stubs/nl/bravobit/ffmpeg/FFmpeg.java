// Stand-in for the FFmpeg library for Android that the converter calls: no registry here serves it.
// It runs Debian's ffmpeg program, or the one that the system property "ffmpeg.path" names.
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FFmpeg {

    private FFmpeg() {
    }

    public static FFmpeg getInstance(Context context) {
        return new FFmpeg();
    }

    private static String program() {
        return System.getProperty("ffmpeg.path", "/usr/bin/ffmpeg");
    }

    /**
     * @return true when the ffmpeg program is there and runs
     */
    public boolean isSupported() {
        try {
            Process process = new ProcessBuilder(program(), "-version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Starts ffmpeg with these arguments and hands what it prints to the handler from a background
     * thread. Its stdin is closed, so it refuses to overwrite an output instead of asking.
     */
    public FFtask execute(String[] arguments, ExecuteBinaryResponseHandler handler) throws IOException {
        String[] command = new String[arguments.length + 1];
        command[0] = program();
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        handler.onStart();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean success;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    output.append(line).append('\n');
                    handler.onProgress(line);
                }
                success = process.waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                output.append(e);
                success = false;
            }
            if (success) {
                handler.onSuccess(output.toString());
            } else {
                handler.onFailure(output.toString());
            }
            handler.onFinish();
        }, "ffmpeg").start();
        return new FFtask(process);
    }

    /**
     * Stops the task's ffmpeg program at once.
     * @return true when it was still running
     */
    public boolean killRunningProcesses(FFtask task) {
        if (task == null || !task.process.isAlive()) {
            return false;
        }
        task.process.destroyForcibly();
        return true;
    }
}
