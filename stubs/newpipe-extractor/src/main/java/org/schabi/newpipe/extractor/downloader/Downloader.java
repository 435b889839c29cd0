// Stand-in for NewPipe Extractor's Downloader: the app supplies the implementation.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.localization.Localization;

/** Performs the HTTP requests of the extractor. */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;

    public Response get(String url) throws IOException, ReCaptchaException {
        return execute(new Request("GET", url, Map.of(), null, null));
    }

    public Response post(String url, Map<String, List<String>> headers, byte[] body, Localization localization)
            throws IOException, ReCaptchaException {
        return execute(new Request("POST", url, headers == null ? Map.of() : headers, body, localization));
    }

    /** A POST whose body is JSON; a Content-Type given in [headers] is kept. */
    public Response postWithContentTypeJson(String url, Map<String, List<String>> headers, byte[] body,
                                            Localization localization) throws IOException, ReCaptchaException {
        Map<String, List<String>> all = new HashMap<>();
        if (headers != null) all.putAll(headers);
        if (all.keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase)) {
            all.put("Content-Type", new ArrayList<>(List.of("application/json")));
        }
        return post(url, all, body, localization);
    }
}
