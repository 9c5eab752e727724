/*
 * Covers the path from picking a file to reading it: checkPermission gates storage access,
 * openPicker launches the system chooser, and getPath turns the returned Uri into a plain file
 * path the upload code can open. getPath prefers an existing readable path and falls back to
 * copying the content into the app cache only when needed. All methods are static and keep no
 * state.
 */
package com.norvino.ewitkey.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Storage helpers of the file-share screens and the web file chooser.
 */
public class FileUtils {
    /** The request code the upload screen reads back in onActivityResult. */
    public static final int REQUEST_CODE_PICK = 10004;
    /**
     * Request code of the permission prompt, passed back to the activity's permission result
     * callback.
     */
    public static final int REQUEST_CODE_STORAGE = 10005;

    /**
     * True when files may be written to and read from the public Downloads folder. From Android 10
     * on, the app's own downloads need no permission; before, a missing storage permission is
     * asked for and false is returned, so the caller stops until the user tries again.
     */
    public static boolean checkPermission(Activity activity) {
        // Android 10 is API level 29 (Q); on those versions no check or prompt happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        // A granted write permission is taken as enough; read is asked for together with it below.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The prompt is asynchronous: the answer arrives later in the activity's permission
        // callback, so false is returned now even if the user then grants.
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
        return false;
    }

    /** Lets the user pick any file; the result comes back with REQUEST_CODE_PICK. */
    public static void openPicker(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type; CATEGORY_OPENABLE limits the choice to content that can be opened as a
        // stream, which getPath's copy needs.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_CODE_PICK);
    }

    /**
     * A readable file path for a picked Uri: a file Uri's own path, a provider's "_data" column,
     * or else a copy of the content in the cache folder under its display name. Null when the
     * content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri already carries a path, so no query or copy is done.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        // The cursor is closed by try-with-resources; a provider that returns null or throws is
        // logged and the code falls through to the copy.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // The "_data" path is used only when it names a file this app can read; otherwise
                // the display name is kept for the copy.
                if (index != -1 && cursor.getString(index) != null && new File(cursor.getString(index)).canRead()) {
                    return cursor.getString(index);
                }
                index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index != -1) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // Slashes become underscores so the name can't reach into a subfolder, e.g. a/b.pdf is
        // saved as a_b.pdf; a copy with the same name is overwritten.
        File copy = new File(context.getCacheDir(), name.replace('/', '_'));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed open or copy gives null, which callers must check before using the path.
            return null;
        }
        return copy.getPath();
    }

    /** Makes the folder, with its parents, when it does not exist yet. */
    public static void checkDirectory(String path) {
        File dir = new File(path);
        // Missing parent folders are made too; an existing path is left as it is.
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
