// Part of the NewPipe Extractor stand-in: the requests to the platform and the parsing shared by
// search, stream and channel extraction.
package org.schabi.newpipe.extractor.services.youtube;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.utils.JsonUtils;

public final class YoutubeClient {
    public static final String BASE = "https://www.youtube.com";

    private YoutubeClient() {}

    /** A request body holding the client context (client name, language, country). */
    public static JsonObject context(String clientName) {
        JsonObject client = new JsonObject();
        client.put("clientName", clientName);
        client.put("hl", NewPipe.getPreferredLocalization().getLanguageCode());
        client.put("gl", NewPipe.getPreferredContentCountry().getCountryCode());
        JsonObject context = new JsonObject();
        context.put("client", client);
        JsonObject body = new JsonObject();
        body.put("context", context);
        return body;
    }

    /**
     * POSTs [body] to the internal API endpoint [endpoint] and parses the JSON answer. A 404 means
     * the content does not exist; any other non-2xx answer is an extraction failure.
     */
    public static JsonObject post(String endpoint, JsonObject body) throws IOException, ExtractionException {
        Response response = NewPipe.getDownloader().postWithContentTypeJson(
                BASE + "/youtubei/v1/" + endpoint + "?prettyPrint=false", Map.of(),
                JsonWriter.string(body).getBytes(StandardCharsets.UTF_8), NewPipe.getPreferredLocalization());
        if (response.responseCode() == 404) {
            throw new ContentNotAvailableException(errorOf(response, "Content not found"));
        }
        if (response.responseCode() / 100 != 2) {
            throw new ExtractionException("HTTP " + response.responseCode() + ": " + errorOf(response, ""));
        }
        return JsonUtils.toJsonObject(response.responseBody());
    }

    private static String errorOf(Response response, String fallback) {
        try {
            return JsonUtils.toJsonObject(response.responseBody()).getString("error", fallback);
        } catch (Exception e) {
            return fallback;
        }
    }

    public static String watchUrl(String videoId) { return BASE + "/watch?v=" + videoId; }

    public static String channelUrl(String channelId) { return BASE + "/channel/" + channelId; }

    public static List<Image> thumbnails(String videoId) {
        return List.of(new Image("https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg"));
    }

    /** The id in a watch URL (v=...) or the input itself. */
    public static String videoIdOf(String url) {
        int i = url.indexOf("v=");
        if (i < 0) return url;
        String id = url.substring(i + 2);
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    /** The channel id or @handle in a channel URL. */
    public static String channelIdOf(String url) {
        String path = url.replaceFirst("^https?://[^/]+", "").replaceAll("[?#].*$", "");
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("channel") && i + 1 < parts.length) return parts[i + 1];
            if (parts[i].startsWith("@")) return parts[i];
        }
        return path.replaceAll("^/+", "");
    }

    /** Video entries of a result list as StreamInfoItems; entries without a videoId are skipped. */
    public static List<InfoItem> streamItems(JsonArray array) {
        List<InfoItem> out = new ArrayList<>();
        if (array == null) return out;
        for (Object o : array) {
            if (!(o instanceof JsonObject)) continue;
            JsonObject v = (JsonObject) o;
            String id = v.getString("videoId");
            if (id == null) continue;
            String channelId = v.getString("channelId");
            out.add(new StreamInfoItem(v.getString("title", ""), watchUrl(id), thumbnails(id),
                    v.getString("channelName"), channelId == null ? null : channelUrl(channelId),
                    Long.parseLong(v.getString("lengthSeconds", "0")), v.getBoolean("isLive", false)));
        }
        return out;
    }
}
