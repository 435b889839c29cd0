// Stand-in for NewPipe Extractor's InfoItem.
package org.schabi.newpipe.extractor;

import java.util.List;

/** One entry of a result list. */
public class InfoItem {
    private final String name;
    private final String url;
    private final List<Image> thumbnails;

    public InfoItem(String name, String url, List<Image> thumbnails) {
        this.name = name;
        this.url = url;
        this.thumbnails = thumbnails;
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
    public List<Image> getThumbnails() { return thumbnails; }
}
