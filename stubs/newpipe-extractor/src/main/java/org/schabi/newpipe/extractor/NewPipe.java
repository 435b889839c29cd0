// Stand-in for NewPipe Extractor's entry point (the real library is not served by any registry).
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

/** Process-wide setup: the downloader every request goes through, and the preferred locale. */
public final class NewPipe {
    private static Downloader downloader;
    private static Localization localization = new Localization("en", "US");
    private static ContentCountry contentCountry = new ContentCountry("US");

    private NewPipe() {}

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        localization = l;
        contentCountry = c;
    }

    public static Downloader getDownloader() {
        if (downloader == null) throw new IllegalStateException("NewPipe.init was not called");
        return downloader;
    }

    public static Localization getPreferredLocalization() { return localization; }

    public static ContentCountry getPreferredContentCountry() { return contentCountry; }
}
