/*
 * isEnabled treats only 0 as enabled; null and every other value give false.
 */
package at.melrito.bk.helper;

public class MiscHelper {

    public static boolean isEnabled(Integer val) {
        // 0 means activated
        return val != null && val == 0;
    }
}
