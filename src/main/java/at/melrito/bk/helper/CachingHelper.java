package at.melrito.bk.helper;

import android.content.Context;

import java.io.File;

public class CachingHelper {

    public static String getCacheDir(Context context, boolean withUri) {
        String uriPrefix = "";
        if(withUri) {
            uriPrefix = "file:///";
        }

        return uriPrefix + context.getFilesDir().getAbsolutePath()+ File.separator + "bk.mht";
    }
}
