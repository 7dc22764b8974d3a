package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads a server object from JSON, whether sent bare or wrapped in an object under its name.
 */
public final class JsonSerializer {
    private JsonSerializer() {
    }

    public static Object parse(String json, String rootName, Class<?> type) {
        JsonElement element = JsonParser.parseString(json);
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.size() == 1 && object.has(rootName) && object.get(rootName).isJsonObject()) {
                element = object.get(rootName);
            }
        }
        return GsonUtil.getGson().fromJson(element, type);
    }
}
