// Stand-in for NewPipe Extractor's ChannelTabInfo: one tab of a channel, page by page.
package org.schabi.newpipe.extractor.channel.tabs;

import com.grack.nanojson.JsonObject;
import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.services.youtube.YoutubeClient;

/** The first page of a channel tab; [getMoreItems] follows its continuation. */
public final class ChannelTabInfo {
    private final List<InfoItem> relatedItems;
    private final Page nextPage;

    private ChannelTabInfo(InfoItemsPage<InfoItem> page) {
        this.relatedItems = page.getItems();
        this.nextPage = page.getNextPage();
    }

    public static ChannelTabInfo getInfo(StreamingService service, ListLinkHandler tab)
            throws IOException, ExtractionException {
        // In this stub the service argument is ignored here and in getMoreItems, while the library
        // builds the tab extractor from it.
        JsonObject body = YoutubeClient.context("WEB");
        body.put("browseId", tab.getId());
        body.put("params", tab.getContentFilters().isEmpty() ? "" : tab.getContentFilters().get(0));
        return new ChannelTabInfo(page(tab, YoutubeClient.post("browse", body)));
    }

    /** The page after [page]; its next page is null at the end of the tab. */
    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, ListLinkHandler tab, Page page)
            throws IOException, ExtractionException {
        JsonObject body = YoutubeClient.context("WEB");
        body.put("continuation", page.getId());
        return page(tab, YoutubeClient.post("browse", body));
    }

    private static InfoItemsPage<InfoItem> page(ListLinkHandler tab, JsonObject answer) {
        String token = answer.getString("continuation");
        return new InfoItemsPage<>(YoutubeClient.streamItems(answer.getArray("items")),
                token == null ? null : new Page(tab.getUrl(), token));
    }

    public List<InfoItem> getRelatedItems() { return relatedItems; }
    public Page getNextPage() { return nextPage; }
}
