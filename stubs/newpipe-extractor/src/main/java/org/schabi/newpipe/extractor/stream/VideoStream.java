// Stand-in for NewPipe Extractor's VideoStream.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** A playable video stream; progressive ones carry audio too. */
public final class VideoStream {
    private final String content;
    private final MediaFormat format;
    private final String resolution;
    private final boolean videoOnly;
    private final int width;
    private final int height;

    /**
     * Public here; NewPipe Extractor builds VideoStream only through its Builder.
     */
    public VideoStream(String content, MediaFormat format, String resolution, boolean videoOnly, int width, int height) {
        this.content = content;
        this.format = format;
        this.resolution = resolution;
        this.videoOnly = videoOnly;
        this.width = width;
        this.height = height;
    }

    public String getContent() { return content; }
    public MediaFormat getFormat() { return format; }
    public String getResolution() { return resolution; }
    public boolean isVideoOnly() { return videoOnly; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
