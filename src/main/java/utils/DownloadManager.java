package utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tubevideodownloader.player.App;
import com.tubevideodownloader.player.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download queue and the finished downloads, saved as JSON in the app's preferences.
 */
public class DownloadManager {
    public static List<Video> downloading = new ArrayList<>();
    public static List<Video> downloads = new ArrayList<>();

    /**
     * Called by App when the app starts.
     */
    public static void load() {
        downloading = read("downloading");
        downloads = read("downloads");
    }

    /**
     * Queues the video into a file named after it, and starts it when nothing downloads.
     */
    public static void addToDownloading(Video video) {
        video.path = new File(App.c().getFilesDir(), video.name + ".mp4").getPath();
        downloading.add(video);
        saveDownloading();
        if (!DownloadService.isDownloading()) {
            DownloadService.service.downloadItem(video);
        }
    }

    /**
     * A finished video leaves the queue for the front of the downloads.
     */
    public static void moveToDownloads(Video video) {
        downloading.remove(video);
        downloads.add(0, video);
        saveDownloading();
        saveDownloads();
    }

    public static void removeFromDownloading(Video video) {
        downloading.remove(video);
        saveDownloading();
    }

    public static void removeFromDownloads(Video video) {
        downloads.remove(video);
        saveDownloads();
    }

    public static void saveDownloading() {
        save("downloading", downloading);
    }

    public static void saveDownloads() {
        save("downloads", downloads);
    }

    private static SharedPreferences prefs() {
        return App.c().getSharedPreferences("downloads", Context.MODE_PRIVATE);
    }

    private static void save(String key, List<Video> list) {
        prefs().edit().putString(key, new Gson().toJson(list)).apply();
    }

    private static List<Video> read(String key) {
        return new Gson().fromJson(prefs().getString(key, "[]"), new TypeToken<List<Video>>() {}.getType());
    }
}
