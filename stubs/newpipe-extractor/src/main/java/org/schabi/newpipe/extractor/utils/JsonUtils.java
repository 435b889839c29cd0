// Stand-in for NewPipe Extractor's JsonUtils.
package org.schabi.newpipe.extractor.utils;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonParserException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;

public final class JsonUtils {
    private JsonUtils() {}

    /** Parses a JSON object; anything else is a [ParsingException]. */
    public static JsonObject toJsonObject(String text) throws ParsingException {
        try {
            return JsonParser.object().from(text);
        } catch (JsonParserException e) {
            throw new ParsingException("Could not parse JSON", e);
        }
    }
}
