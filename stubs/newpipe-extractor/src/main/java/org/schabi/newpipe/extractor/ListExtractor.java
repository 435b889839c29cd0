// Stand-in for NewPipe Extractor's ListExtractor.InfoItemsPage.
package org.schabi.newpipe.extractor;

import java.util.List;

public final class ListExtractor {
    private ListExtractor() {}

    /** One page of a list and where it continues (null at the end). */
    public static final class InfoItemsPage<T extends InfoItem> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() { return items; }
        public Page getNextPage() { return nextPage; }
        public boolean hasNextPage() { return nextPage != null; }
    }
}
