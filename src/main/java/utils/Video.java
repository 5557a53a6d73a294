package utils;

import android.text.format.Formatter;

import com.tubevideodownloader.player.App;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * A found video. link is the address that is played and downloaded; path is the local file once it
 * is queued. A chunked video's link is a playlist of chunks.
 */
public class Video implements Serializable {
    public String name, size, thumbLink, link, path, website;
    public boolean chunked, error, paused;
    public List<quality> qualities;

    /**
     * size is a byte count as text; it is shown formatted, or blank when it is no number.
     */
    public String getFileSizeStr() {
        try {
            return Formatter.formatShortFileSize(App.c(), Long.parseLong(size));
        } catch (Exception e) {
            return "";
        }
    }

    public String getFileSizeLocalStr() {
        return Formatter.formatShortFileSize(App.c(), new File(path).length());
    }

    public String getWebsite() {
        return website;
    }
}
