/*
 * Appends trimmed, non-blank text to a caller's list, capped at 1000 entries.
 */
package at.melrito.bk.helper;

import java.util.ArrayList;

public class DebugHelper {

    public static void addToDebugList(ArrayList debugList, String text) {
        if(debugList == null) {
            debugList = new ArrayList<String>();
        }

        // Once the list holds 1000 items, further text is dropped.
        if(text != null && debugList.size() < 1000 && text.length() > 0 && text.trim().length() > 0){
            debugList.add(text.trim());
        }
    }
}
