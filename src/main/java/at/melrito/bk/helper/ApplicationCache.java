/*
 * Lazy singleton with no state: getInstance creates the object on its first call and returns that
 * same object afterwards.
 */
package at.melrito.bk.helper;

public class ApplicationCache {

    private static ApplicationCache INSTANCE;

    public static ApplicationCache getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new ApplicationCache();
        }
        return INSTANCE;
    }
}
