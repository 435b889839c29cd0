// Stand-in for NewPipe Extractor's StreamInfo: asks the platform's player endpoint for one video.
package org.schabi.newpipe.extractor.stream;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.PrivateContentException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeClient;

/** Everything known of one video: metadata, its streams and related videos. */
public final class StreamInfo {
    private String id;
    private String url;
    private String name;
    private String uploaderName;
    private String uploaderUrl;
    private long duration;
    private Description description;
    /**
     * Only VIDEO_STREAM, or LIVE_STREAM when the answer's isLive is true, is ever set in this
     * stub; NewPipe Extractor's StreamType also has audio and post-live kinds.
     */
    private StreamType streamType = StreamType.VIDEO_STREAM;
    private List<String> tags = new ArrayList<>();
    private String category = "";
    private int ageLimit;
    private final List<VideoStream> videoStreams = new ArrayList<>();
    private final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private List<InfoItem> relatedItems = new ArrayList<>();

    /**
     * Private in this stub, so instances come only from getInfo; NewPipe Extractor's StreamInfo
     * has a public constructor and setters.
     */
    private StreamInfo() {}

    /**
     * Fetches the video at [url]. A video the player refuses raises ContentNotAvailableException,
     * or its age-restricted and private subclasses, with the platform's reason.
     */
    public static StreamInfo getInfo(String url) throws IOException, ExtractionException {
        String videoId = YoutubeClient.videoIdOf(url);
        JsonObject body = YoutubeClient.context("WEB");
        body.put("videoId", videoId);
        JsonObject answer = YoutubeClient.post("player", body);

        JsonObject playability = answer.getObject("playabilityStatus");
        String status = playability.getString("status", "ERROR");
        String reason = playability.getString("reason", "Video unavailable");
        switch (status) {
            case "OK":
                break;
            case "AGE_RESTRICTED":
                throw new AgeRestrictedContentException(reason);
            case "PRIVATE":
                throw new PrivateContentException(reason);
            default:
                throw new ContentNotAvailableException(status + ": " + reason);
        }

        StreamInfo info = new StreamInfo();
        JsonObject details = answer.getObject("videoDetails");
        info.id = details.getString("videoId", videoId);
        info.url = YoutubeClient.watchUrl(info.id);
        info.name = details.getString("title", "");
        info.uploaderName = details.getString("author");
        String channelId = details.getString("channelId");
        info.uploaderUrl = channelId == null ? null : YoutubeClient.channelUrl(channelId);
        info.duration = Long.parseLong(details.getString("lengthSeconds", "0"));
        info.description = new Description(details.getString("shortDescription", ""));
        if (details.getBoolean("isLive", false)) info.streamType = StreamType.LIVE_STREAM;
        for (Object k : details.getArray("keywords")) {
            if (k instanceof String) info.tags.add((String) k);
        }
        JsonObject micro = answer.getObject("microformat");
        info.category = micro.getString("category", "");
        info.ageLimit = micro.getInt("ageLimit", 0);

        JsonObject streaming = answer.getObject("streamingData");
        addFormats(info, streaming.getArray("formats"), true);
        addFormats(info, streaming.getArray("adaptiveFormats"), false);
        info.relatedItems = YoutubeClient.streamItems(answer.getArray("related"));
        return info;
    }

    private static void addFormats(StreamInfo info, JsonArray formats, boolean progressive) {
        for (Object o : formats) {
            if (!(o instanceof JsonObject)) continue;
            JsonObject f = (JsonObject) o;
            String mime = f.getString("mimeType", "");
            String streamUrl = f.getString("url");
            if (streamUrl == null) continue;
            MediaFormat format = MediaFormat.fromMimeType(mime);
            if (mime.startsWith("video/")) {
                int height = f.getInt("height");
                VideoStream s = new VideoStream(streamUrl, format, f.getString("qualityLabel", height + "p"),
                        !progressive, f.getInt("width"), height);
                (progressive ? info.videoStreams : info.videoOnlyStreams).add(s);
            } else if (mime.startsWith("audio/")) {
                info.audioStreams.add(new AudioStream(streamUrl, format, f.getInt("averageBitrate", f.getInt("bitrate"))));
            }
        }
    }

    public String getId() { return id; }
    public String getUrl() { return url; }
    public String getName() { return name; }
    public String getUploaderName() { return uploaderName; }
    public String getUploaderUrl() { return uploaderUrl; }
    /**
     * Always an empty list in this stub, whereas NewPipe Extractor returns the uploader avatars it
     * extracted.
     */
    public List<Image> getUploaderAvatars() { return List.of(); }
    public List<Image> getThumbnails() { return YoutubeClient.thumbnails(id); }
    public long getDuration() { return duration; }
    public Description getDescription() { return description; }
    public List<VideoStream> getVideoStreams() { return videoStreams; }
    public List<VideoStream> getVideoOnlyStreams() { return videoOnlyStreams; }
    public List<AudioStream> getAudioStreams() { return audioStreams; }
    public StreamType getStreamType() { return streamType; }
    public List<String> getTags() { return tags; }
    public String getCategory() { return category; }
    public int getAgeLimit() { return ageLimit; }
    public List<InfoItem> getRelatedItems() { return relatedItems; }
}
