// Stand-in for NewPipe Extractor's Description.
package org.schabi.newpipe.extractor.stream;

/** A video's description text. */
public final class Description {
    private final String content;

    public Description(String content) { this.content = content; }

    public String getContent() { return content; }
}
