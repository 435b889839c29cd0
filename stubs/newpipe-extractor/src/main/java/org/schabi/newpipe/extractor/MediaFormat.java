// Stand-in for NewPipe Extractor's MediaFormat.
package org.schabi.newpipe.extractor;

/** Container format of a stream, named as the app expects ("MPEG-4", "WebM", "m4a", "WebMA"). */
public final class MediaFormat {
    public static final MediaFormat MPEG_4 = new MediaFormat("MPEG-4", "video/mp4");
    public static final MediaFormat WEBM = new MediaFormat("WebM", "video/webm");
    public static final MediaFormat M4A = new MediaFormat("m4a", "audio/mp4");
    public static final MediaFormat WEBMA = new MediaFormat("WebMA", "audio/webm");

    private final String name;
    private final String mimeType;

    private MediaFormat(String name, String mimeType) {
        this.name = name;
        this.mimeType = mimeType;
    }

    public String getName() { return name; }
    public String getMimeType() { return mimeType; }

    /** The format of a mime type such as "video/mp4; codecs=..."; null when unknown. */
    public static MediaFormat fromMimeType(String mime) {
        String base = mime == null ? "" : mime.split(";")[0].trim();
        for (MediaFormat f : new MediaFormat[] {MPEG_4, WEBM, M4A, WEBMA}) {
            if (f.mimeType.equals(base)) return f;
        }
        return null;
    }
}
