/*
 * Turns a content, document or file Uri into a file-system path string, or null when no path is
 * found. Document Uris from the external storage, downloads and media providers are first
 * rewritten, either into a direct path or into a plain content Uri plus an _id filter. Any
 * remaining content Uri is then queried for its _data column, and a file Uri yields its own path.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

public class FilePathResolver {

    @SuppressLint("NewApi")
    public static String getPath(Context context, Uri uri) throws URISyntaxException {

        String selection = null;
        String[] selectionArgs = null;
        Uri localUri = uri;

        // Uri is different in versions after KITKAT (Android 4.4), we need to deal with different Uris.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // For example, the id "primary:DCIM/a.jpg" gives the external storage directory
                // followed by "/DCIM/a.jpg". The volume part before the colon is not used, and an
                // id without a colon throws out of the method.
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }

            else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                localUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            }
            else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // For example, "image:42" selects the external images table filtered to _id 42. An
                // unknown type keeps the document Uri but still applies the _id filter.
                final String type = split[0];
                if ("image".equals(type)) {
                    localUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    localUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    localUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[] { split[1] };
            }
        }
        if ("content".equalsIgnoreCase(localUri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = null;
            try {
                // A null cursor or a missing _data column throws inside this try, so the method
                // falls through and returns null.
                cursor = context.getContentResolver().query(localUri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                // Only the first matching row is read; when there are no rows the result is also
                // null.
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else if ("file".equalsIgnoreCase(localUri.getScheme())) {
            return localUri.getPath();
        }
        return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
