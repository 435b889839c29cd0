// Stand-in for NewPipe Extractor's ChannelInfo: asks the platform's browse endpoint for a channel.
package org.schabi.newpipe.extractor.channel;

import com.grack.nanojson.JsonObject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.services.youtube.YoutubeClient;

/** A channel's header data and its tabs. */
public final class ChannelInfo {
    private String id;
    private String name;
    private String description;
    private long subscriberCount;
    private final List<Image> avatars = new ArrayList<>();
    private final List<Image> banners = new ArrayList<>();
    private final List<ListLinkHandler> tabs = new ArrayList<>();

    private ChannelInfo() {}

    /** Fetches the channel at [url] (/channel/ID or /@handle); an unknown one is ContentNotAvailable. */
    public static ChannelInfo getInfo(String url) throws IOException, ExtractionException {
        // This stub always sends one WEB browse request for the URL's channel id or handle,
        // whereas the library first picks the streaming service from the URL.
        JsonObject body = YoutubeClient.context("WEB");
        body.put("browseId", YoutubeClient.channelIdOf(url));
        JsonObject answer = YoutubeClient.post("browse", body);
        JsonObject meta = answer.getObject("metadata");
        ChannelInfo info = new ChannelInfo();
        info.id = meta.getString("channelId");
        info.name = meta.getString("title", "");
        info.description = meta.getString("description", "");
        info.subscriberCount = meta.getLong("subscriberCount", -1);
        if (meta.getString("avatar") != null) info.avatars.add(new Image(meta.getString("avatar")));
        if (meta.getString("banner") != null) info.banners.add(new Image(meta.getString("banner")));
        for (Object o : answer.getArray("tabs")) {
            if (!(o instanceof JsonObject)) continue;
            JsonObject tab = (JsonObject) o;
            String filter = tab.getString("params", "");
            info.tabs.add(new ListLinkHandler(YoutubeClient.channelUrl(info.id) + "/" + filter, info.id, List.of(filter)));
        }
        return info;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public long getSubscriberCount() { return subscriberCount; }
    public List<Image> getAvatars() { return avatars; }
    public List<Image> getBanners() { return banners; }
    public List<ListLinkHandler> getTabs() { return tabs; }
}
