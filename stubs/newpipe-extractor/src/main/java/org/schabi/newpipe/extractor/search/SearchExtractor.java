// Stand-in for NewPipe Extractor's SearchExtractor.
package org.schabi.newpipe.extractor.search;

import com.grack.nanojson.JsonObject;
import java.io.IOException;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeClient;

/** One search: fetchPage sends it, getInitialPage returns the video results. */
public final class SearchExtractor {
    private final StreamingService service;
    private final String query;
    private InfoItemsPage<InfoItem> initialPage;

    public SearchExtractor(StreamingService service, String query) {
        this.service = service;
        this.query = query;
    }

    public StreamingService getService() { return service; }
    public String getSearchString() { return query; }

    public void fetchPage() throws IOException, ExtractionException {
        JsonObject body = YoutubeClient.context("WEB");
        body.put("query", query);
        JsonObject answer = YoutubeClient.post("search", body);
        // The next page is always null here, so a search ends after one page; the library's search
        // extractor can give further pages.
        initialPage = new InfoItemsPage<>(YoutubeClient.streamItems(answer.getArray("items")), null);
    }

    public InfoItemsPage<InfoItem> getInitialPage() {
        if (initialPage == null) throw new IllegalStateException("fetchPage was not called");
        return initialPage;
    }
}
