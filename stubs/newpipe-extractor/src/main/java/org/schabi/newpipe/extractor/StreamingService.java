// Stand-in for NewPipe Extractor's StreamingService (only the video platform exists here).
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.search.SearchExtractor;

public final class StreamingService {
    private final int serviceId;
    private final String name;

    StreamingService(int serviceId, String name) {
        this.serviceId = serviceId;
        this.name = name;
    }

    public int getServiceId() { return serviceId; }
    public String getName() { return name; }

    /** A search for [query]; call fetchPage before reading its first page. */
    public SearchExtractor getSearchExtractor(String query) { return new SearchExtractor(this, query); }
}
