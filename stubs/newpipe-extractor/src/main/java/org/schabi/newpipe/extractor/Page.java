// Stand-in for NewPipe Extractor's Page: where a list continues.
package org.schabi.newpipe.extractor;

/** The URL of a list and the platform's continuation token for its next page. */
public final class Page {
    private final String url;
    private final String id;

    public Page(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() { return url; }
    public String getId() { return id; }
}
