// Stand-in for NewPipe Extractor's ServiceList.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    private ServiceList() {}

    public static final StreamingService YouTube = new StreamingService(0, "YouTube");
}
