// Stand-in for NewPipe Extractor's StreamInfoItem.
package org.schabi.newpipe.extractor.stream;

import java.util.List;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;

/** A video in a result list. */
public final class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final String uploaderUrl;
    private final long duration;
    private final StreamType streamType;

    /**
     * Takes a live flag; NewPipe Extractor's constructor takes a service id and a StreamType
     * instead.
     */
    public StreamInfoItem(String name, String url, List<Image> thumbnails, String uploaderName, String uploaderUrl,
                          long duration, boolean live) {
        super(name, url, thumbnails);
        this.uploaderName = uploaderName;
        this.uploaderUrl = uploaderUrl;
        this.duration = duration;
        this.streamType = live ? StreamType.LIVE_STREAM : StreamType.VIDEO_STREAM;
    }

    public String getUploaderName() { return uploaderName; }
    public String getUploaderUrl() { return uploaderUrl; }
    public long getDuration() { return duration; }
    public StreamType getStreamType() { return streamType; }
}
