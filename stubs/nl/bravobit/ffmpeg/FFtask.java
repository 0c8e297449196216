// Stand-in for the FFmpeg library for Android that the converter calls: no registry here serves it.
package nl.bravobit.ffmpeg;

/**
 * One ffmpeg program started by {@link FFmpeg#execute}.
 */
public class FFtask {

    final Process process;

    FFtask(Process process) {
        this.process = process;
    }
}
