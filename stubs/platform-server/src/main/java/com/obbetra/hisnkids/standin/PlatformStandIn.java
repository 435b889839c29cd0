// Stand-in for the video platform and its Data API (servers that cannot be reached here). It
// answers the app's requests on 127.0.0.1 from the catalogue in catalogue.json: search, the player
// (web and kids clients), channel browsing with continuation pages, the Data API status lookup,
// and the media bytes, which are a short generated 16-bit PCM WAV for every stream.
package com.obbetra.hisnkids.standin;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class PlatformStandIn implements AutoCloseable {
    private static final int PAGE_SIZE = 5;
    private static final int MAX_RESULTS = 6;
    private static final int MEDIA_SAMPLE_RATE = 16000;
    private static final int MEDIA_SECONDS = 6;

    private final HttpServer server;
    private final JsonArray videos;
    private final JsonArray channels;
    private final byte[] wav = makeWav();

    private PlatformStandIn(int port) throws IOException {
        JsonObject catalogue;
        try (InputStream in = PlatformStandIn.class.getResourceAsStream("/catalogue.json")) {
            catalogue = JsonParser.object().from(in);
        } catch (Exception e) {
            throw new IOException("catalogue.json unreadable", e);
        }
        videos = catalogue.getArray("videos");
        channels = catalogue.getArray("channels");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "platform-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/youtubei/v1/search", ex -> answer(ex, search(body(ex))));
        server.createContext("/youtubei/v1/player", ex -> answer(ex, player(ex, body(ex))));
        server.createContext("/youtubei/v1/browse", ex -> answer(ex, browse(body(ex))));
        server.createContext("/youtube/v3/videos", ex -> answer(ex, dataApi(query(ex))));
        server.createContext("/media/", this::media);
        server.start();
    }

    /** Starts on 127.0.0.1:[port]; 0 takes a free port. */
    public static PlatformStandIn start(int port) throws IOException {
        return new PlatformStandIn(port);
    }

    /** Base URL for the app's `hisn.platform.url` setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Usage: PlatformStandIn [port]; prints the URL, then serves until killed. */
    public static void main(String[] args) throws Exception {
        PlatformStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("PLATFORM " + standIn.url());
        Thread.currentThread().join();
    }

    // ---- answers --------------------------------------------------------------------------

    /** A status and a JSON body. */
    private static final class Answer {
        final int code;
        final JsonObject json;

        Answer(int code, JsonObject json) {
            this.code = code;
            this.json = json;
        }
    }

    private static Answer ok(JsonObject json) { return new Answer(200, json); }

    private static Answer error(int code, String message) {
        JsonObject json = new JsonObject();
        json.put("error", message);
        return new Answer(code, json);
    }

    /** Videos whose title or tags hold a word of the query, best match first. */
    private Answer search(JsonObject body) {
        List<String> words = words(body.getString("query", ""));
        List<JsonObject> hits = new ArrayList<>();
        Map<JsonObject, Integer> score = new HashMap<>();
        for (JsonObject v : all(videos)) {
            String text = normalize(v.getString("title") + " " + String.join(" ", strings(v.getArray("tags"))));
            int s = 0;
            for (String w : words) if (text.contains(w)) s++;
            if (s > 0) {
                hits.add(v);
                score.put(v, s);
            }
        }
        hits.sort(Comparator.comparing(score::get).reversed());
        JsonArray items = new JsonArray();
        // Results are one flat items list cut to six, with no continuation; the platform nests
        // results in renderers and pages on with continuation tokens.
        hits.stream().limit(MAX_RESULTS).forEach(v -> items.add(item(v)));
        JsonObject out = new JsonObject();
        out.put("items", items);
        return ok(out);
    }

    /**
     * The player answer. A "kidsOnly" video is refused to every client but ANDROID_KIDS; an
     * "unavailable" one to all.
     */
    private Answer player(HttpExchange ex, JsonObject body) {
        String id = body.getString("videoId", "");
        String client = body.getObject("context").getObject("client").getString("clientName", "");
        JsonObject v = find(videos, "id", id);
        JsonObject status = new JsonObject();
        JsonObject out = new JsonObject();
        out.put("playabilityStatus", status);
        if (v == null || v.getBoolean("unavailable", false)) {
            status.put("status", "ERROR");
            status.put("reason", "Video unavailable");
            return ok(out);
        }
        if (v.getBoolean("kidsOnly", false) && !client.equals("ANDROID_KIDS")) {
            status.put("status", "UNPLAYABLE");
            status.put("reason", "This video is only available in the kids app");
            return ok(out);
        }
        status.put("status", "OK");
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/media/" + id + "/";
        JsonArray formats = new JsonArray();
        // Only two muxed formats and one audio format are offered, each with a plain url field;
        // the platform also offers many adaptive video formats and may give a signatureCipher in
        // place of url.
        for (int height : new int[] {360, 720}) {
            JsonObject f = new JsonObject();
            f.put("itag", height == 360 ? 18 : 22);
            f.put("url", base + height);
            f.put("mimeType", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"");
            f.put("qualityLabel", height + "p");
            f.put("height", height);
            f.put("width", height * 16 / 9);
            f.put("bitrate", height * 1000);
            formats.add(f);
        }
        JsonObject audio = new JsonObject();
        audio.put("itag", 140);
        audio.put("url", base + "audio");
        audio.put("mimeType", "audio/mp4; codecs=\"mp4a.40.2\"");
        audio.put("averageBitrate", MEDIA_SAMPLE_RATE * 16);
        JsonArray adaptive = new JsonArray();
        adaptive.add(audio);
        JsonObject streaming = new JsonObject();
        streaming.put("formats", formats);
        streaming.put("adaptiveFormats", adaptive);
        out.put("streamingData", streaming);

        JsonObject channel = find(channels, "id", v.getString("channel"));
        JsonObject details = new JsonObject();
        details.put("videoId", id);
        details.put("title", v.getString("title"));
        details.put("author", channel == null ? "" : channel.getString("title"));
        details.put("channelId", v.getString("channel"));
        details.put("lengthSeconds", String.valueOf(v.getInt("seconds")));
        details.put("shortDescription", v.getString("description", ""));
        details.put("keywords", v.getArray("tags"));
        details.put("isLive", v.getBoolean("live", false));
        out.put("videoDetails", details);
        JsonObject micro = new JsonObject();
        micro.put("category", v.getString("category", "Education"));
        micro.put("ageLimit", v.getBoolean("ageRestricted", false) ? 18 : 0);
        out.put("microformat", micro);
        // Related videos ride in the player answer here; the platform's player endpoint carries
        // none and serves them from a separate endpoint.
        JsonArray related = new JsonArray();
        for (JsonObject other : all(videos)) {
            if (related.size() < 5 && !other.getString("id").equals(id)
                    && other.getString("channel").equals(v.getString("channel"))) related.add(item(other));
        }
        out.put("related", related);
        return ok(out);
    }

    /** A channel's header and tabs, or one page of its videos ("continuation" is "channelId:offset"). */
    private Answer browse(JsonObject body) {
        String token = body.getString("continuation");
        // Tokens here are readable "channelId:offset" text; the platform's continuation tokens are
        // opaque encoded strings.
        String browseId = token != null ? token.substring(0, token.lastIndexOf(':')) : body.getString("browseId", "");
        JsonObject channel = null;
        for (JsonObject c : all(channels)) {
            if (c.getString("id").equals(browseId) || c.getString("handle").equalsIgnoreCase(browseId)) channel = c;
        }
        if (channel == null) return error(404, "This channel does not exist.");
        String channelId = channel.getString("id");
        if (token == null && body.getString("params") == null) {
            JsonObject meta = new JsonObject();
            meta.put("channelId", channelId);
            meta.put("title", channel.getString("title"));
            meta.put("description", channel.getString("description", ""));
            meta.put("subscriberCount", channel.getLong("subscribers", 0));
            JsonObject tab = new JsonObject();
            tab.put("title", "Videos");
            tab.put("params", "videos");
            JsonArray tabs = new JsonArray();
            tabs.add(tab);
            JsonObject out = new JsonObject();
            out.put("metadata", meta);
            out.put("tabs", tabs);
            return ok(out);
        }
        int offset = token == null ? 0 : Integer.parseInt(token.substring(token.lastIndexOf(':') + 1));
        List<JsonObject> own = new ArrayList<>();
        for (JsonObject v : all(videos)) if (v.getString("channel").equals(channelId)) own.add(v);
        JsonArray items = new JsonArray();
        own.stream().skip(offset).limit(PAGE_SIZE).forEach(v -> items.add(item(v)));
        JsonObject out = new JsonObject();
        out.put("items", items);
        if (offset + PAGE_SIZE < own.size()) out.put("continuation", channelId + ":" + (offset + PAGE_SIZE));
        return ok(out);
    }

    /** The Data API's videos list: made-for-kids status and age rating; a key is required. */
    private Answer dataApi(Map<String, String> query) {
        // Any non-empty key is accepted here, while the Data API rejects keys it does not
        // recognise.
        if (query.getOrDefault("key", "").isEmpty()) return error(403, "The request is missing a valid API key.");
        // The part parameter is ignored, so each item always carries status and contentDetails;
        // the Data API returns only the parts named in part.
        JsonArray items = new JsonArray();
        for (String id : query.getOrDefault("id", "").split(",")) {
            JsonObject v = find(videos, "id", id);
            if (v == null) continue;
            JsonObject status = new JsonObject();
            status.put("madeForKids", v.getBoolean("madeForKids", true));
            JsonObject rating = new JsonObject();
            if (v.getBoolean("ageRestricted", false)) rating.put("ytRating", "ytAgeRestricted");
            JsonObject content = new JsonObject();
            content.put("contentRating", rating);
            JsonObject item = new JsonObject();
            item.put("id", id);
            item.put("status", status);
            item.put("contentDetails", content);
            items.add(item);
        }
        JsonObject out = new JsonObject();
        out.put("kind", "youtube#videoListResponse");
        out.put("items", items);
        return ok(out);
    }

    /** /media/{videoId}/{stream}: the WAV for a known, playable video. */
    private void media(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        JsonObject v = parts.length > 2 ? find(videos, "id", parts[2]) : null;
        if (v == null || v.getBoolean("unavailable", false)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // Every stream, though advertised as video/mp4 or audio/mp4, gets the same WAV bytes here,
        // unlike the platform, which serves media in the container its player answer names.
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : wav.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!ex.getRequestMethod().equals("HEAD")) out.write(wav);
        }
    }

    // ---- helpers --------------------------------------------------------------------------

    private JsonObject item(JsonObject v) {
        JsonObject channel = find(channels, "id", v.getString("channel"));
        JsonObject item = new JsonObject();
        item.put("videoId", v.getString("id"));
        item.put("title", v.getString("title"));
        item.put("channelId", v.getString("channel"));
        item.put("channelName", channel == null ? "" : channel.getString("title"));
        item.put("lengthSeconds", String.valueOf(v.getInt("seconds")));
        item.put("isLive", v.getBoolean("live", false));
        return item;
    }

    private static List<JsonObject> all(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        for (Object o : array) if (o instanceof JsonObject) out.add((JsonObject) o);
        return out;
    }

    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        for (Object o : array) if (o instanceof String) out.add((String) o);
        return out;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonObject o : all(array)) if (o.getString(key, "").equals(value)) return o;
        return null;
    }

    /** Lower case, Arabic letter variants folded, diacritics dropped. */
    static String normalize(String text) {
        String s = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFC)
                .replaceAll("[\\u064B-\\u0652\\u0670\\u0640]", "");
        return s.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ى', 'ي').replace('ة', 'ه');
    }

    /** Query words of three letters or more, with a leading "ال" or "لل" removed. */
    static List<String> words(String query) {
        Set<String> out = new LinkedHashSet<>();
        for (String w : normalize(query).split("[^\\p{L}\\p{N}]+")) {
            String stem = w.replaceFirst("^(لل|ال)", "");
            if (stem.length() >= 3) out.add(stem);
        }
        return new ArrayList<>(out);
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            return bytes.length == 0 ? new JsonObject() : JsonParser.object().from(new String(bytes, StandardCharsets.UTF_8));
        } catch (com.grack.nanojson.JsonParserException e) {
            return new JsonObject();
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static void answer(HttpExchange ex, Answer a) throws IOException {
        byte[] bytes = JsonWriter.string(a.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(a.code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Mono 16-bit PCM: a 220 Hz "voice" swelling twice a second over a quieter 1 kHz "music" tone. */
    private static byte[] makeWav() {
        int samples = MEDIA_SAMPLE_RATE * MEDIA_SECONDS;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(MEDIA_SAMPLE_RATE).putInt(MEDIA_SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double t = (double) i / MEDIA_SAMPLE_RATE;
            double voice = 0.35 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 2 * t)) * Math.sin(2 * Math.PI * 220 * t);
            double music = 0.15 * Math.sin(2 * Math.PI * 1000 * t);
            b.putShort((short) Math.round((voice + music) * Short.MAX_VALUE));
        }
        return b.array();
    }
}
