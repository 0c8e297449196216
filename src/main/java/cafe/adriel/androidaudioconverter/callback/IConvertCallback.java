/*
 * Receives a conversion's start details, then its converted file or its error.
 */
package cafe.adriel.androidaudioconverter.callback;

import java.io.File;

public interface IConvertCallback {

    void onStart(int size, String path, String duration);

    void onSuccess(File convertedFile);

    void onFailure(Exception error);
}
