// Stand-in for the FFmpeg library for Android that the converter calls: no registry here serves it.
package nl.bravobit.ffmpeg;

/**
 * Receives what a running ffmpeg program does; each method does nothing until overridden.
 */
public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /** One line that ffmpeg printed. */
    public void onProgress(String message) {
    }

    /** ffmpeg exited with 0; message is all that it printed. */
    public void onSuccess(String message) {
    }

    /** ffmpeg failed or was stopped; message is all that it printed. */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
