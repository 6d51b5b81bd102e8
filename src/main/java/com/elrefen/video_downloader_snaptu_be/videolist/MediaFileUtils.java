/*
 * Classifies files by the extension of their name and hands them to other apps through content
 * URIs. Each is* check compares the lowercased text after the last dot of the file name with a
 * fixed list. A name with no dot yields a null extension, which matches none of the lists.
 * openFile and shareFile both build a FileProvider URI and a MIME type looked up from the same
 * extension, and grant the receiver read access. openFile turns a missing viewer into a toast,
 * while shareFile wraps its intent in a chooser.
 */
package com.elrefen.video_downloader_snaptu_be.videolist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elrefen.video_downloader_snaptu_be.R;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class MediaFileUtils {

    public static boolean isVideo(String path) {
        return hasExtension(path, "mp4", "3gp", "mkv", "webm");
    }

    public static boolean isAudio(String path) {
        return hasExtension(path, "mp3", "m4a", "aac", "wav", "ogg");
    }

    public static boolean isImage(String path) {
        return hasExtension(path, "jpg", "jpeg", "png", "gif", "webp");
    }

    public static boolean isPdf(String path) {
        return hasExtension(path, "pdf");
    }

    public static void openFile(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriOf(path, activity), mimeTypeOf(path));
        // The receiving app cannot read a content URI from this app's provider without this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareFile(String path, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeTypeOf(path));
        intent.putExtra(Intent.EXTRA_STREAM, uriOf(path, activity));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null title leaves the chooser with its default heading.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    private static boolean hasExtension(String path, String... extensions) {
        // contains uses equals, so a null extension from a dotless name matches nothing and every
        // check returns false.
        return Arrays.asList(extensions).contains(extensionOf(path));
    }

    private static String extensionOf(String path) {
        String name = new File(path).getName();
        int extensionIndex = name.lastIndexOf(".");
        // Only the last path segment is examined: "/a/B.WebM" gives "webm", while "/a.png/readme"
        // has no dot in "readme" and gives null.
        return extensionIndex >= 0 ? name.substring(extensionIndex + 1).toLowerCase(Locale.ROOT) : null;
    }

    private static String mimeTypeOf(String path) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionOf(path));
    }

    // the same content uri as the adapters' Delete builds
    private static Uri uriOf(String path, Activity activity) {
        // The authority must match the one a FileProvider is declared under in the manifest, and
        // the file must lie in one of that provider's configured paths.
        return FileProvider.getUriForFile(activity,
                activity.getApplicationContext().getPackageName() + ".provider", new File(path));
    }
}
