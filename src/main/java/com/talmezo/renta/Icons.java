package com.talmezo.renta;

import android.webkit.MimeTypeMap;

/**
 * Drawable ids by file type.
 */
abstract class Icons {
    static int loadMimeIcon(String path, boolean isDir) {
        if (isDir) return R.drawable.ic_grid_folder_new;
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase());
        if (mime == null) return android.R.drawable.ic_menu_agenda;
        if (mime.startsWith("image/")) return android.R.drawable.ic_menu_gallery;
        if (mime.startsWith("video/")) return android.R.drawable.ic_media_play;
        if (mime.startsWith("audio/")) return android.R.drawable.ic_lock_silent_mode_off;
        return android.R.drawable.ic_menu_agenda;
    }
}
