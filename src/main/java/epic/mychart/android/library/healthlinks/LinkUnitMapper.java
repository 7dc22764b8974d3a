/*
 * Saves change tokens in their own private preferences file under linkId#rowId, e.g. link "L1" row
 * 5 is "L1#5". SyncTimestamps uses the same key shape for reading times, but in another file, so
 * the two never overwrite each other.
 */
package epic.mychart.android.library.healthlinks;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, per link and row, the Health Connect change token from which the next read goes on.
 */
public class LinkUnitMapper {

    private static SharedPreferences prefs() {
        return HealthLinksManager.getContext().getSharedPreferences("epic.mychart.android.library.healthlinks.LinkUnitMapper", Context.MODE_PRIVATE);
    }

    public static Map<Integer, String> getChangeTokens(String linkId, int[] rowIds) {
        Map<Integer, String> tokens = new HashMap<>();
        for (int rowId : rowIds) {
            // A row with no saved token maps to null, so every requested row appears in the
            // result.
            tokens.put(rowId, prefs().getString(linkId + "#" + rowId, null));
        }
        return tokens;
    }

    static void saveChangeTokens(String linkId, Map<Integer, String> tokens) {
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<Integer, String> token : tokens.entrySet()) {
            editor.putString(linkId + "#" + token.getKey(), token.getValue());
        }
        editor.apply();
    }
}
