package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    AAC,
    MP3,
    M4A,
    WMA,
    WAV,
    FLAC;

    /**
     * @return the output file's extension, e.g. "mp3"
     */
    public String getFormat() {
        return name().toLowerCase();
    }
}
