// Stand-in for NewPipe Extractor's AudioStream.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** A playable audio-only stream. */
public final class AudioStream {
    private final String content;
    private final MediaFormat format;
    private final int averageBitrate;

    public AudioStream(String content, MediaFormat format, int averageBitrate) {
        this.content = content;
        this.format = format;
        this.averageBitrate = averageBitrate;
    }

    public String getContent() { return content; }
    public MediaFormat getFormat() { return format; }
    public int getAverageBitrate() { return averageBitrate; }
}
