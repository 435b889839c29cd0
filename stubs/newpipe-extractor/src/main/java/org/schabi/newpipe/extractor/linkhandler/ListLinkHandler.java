// Stand-in for NewPipe Extractor's ListLinkHandler.
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

/** A list on the platform (here: a channel tab) by URL, id and content filters. */
public final class ListLinkHandler {
    private final String url;
    private final String id;
    private final List<String> contentFilters;

    public ListLinkHandler(String url, String id, List<String> contentFilters) {
        this.url = url;
        this.id = id;
        this.contentFilters = contentFilters;
    }

    public String getUrl() { return url; }
    public String getId() { return id; }
    public List<String> getContentFilters() { return contentFilters; }
}
