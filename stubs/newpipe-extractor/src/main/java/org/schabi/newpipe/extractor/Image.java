// Stand-in for NewPipe Extractor's Image.
package org.schabi.newpipe.extractor;

/** A picture (thumbnail, avatar, banner) by URL. */
public final class Image {
    private final String url;

    public Image(String url) { this.url = url; }

    public String getUrl() { return url; }
}
