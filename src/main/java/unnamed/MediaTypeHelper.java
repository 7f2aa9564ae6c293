/*
 * Classifies media paths by the MIME type that Android's MimeTypeMap gives for their file
 * extension, and reads file sizes in kilobytes.
 */
package unnamed;

import android.webkit.MimeTypeMap;

import java.io.File;

public class MediaTypeHelper {

    /**
     * Works from the URL text only, without opening the file; an unknown or missing extension
     * gives null.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Null, empty or untyped paths count as not video; isImage applies the same rule with the
     * image/ prefix.
     */
    public boolean isVideo(String path) {
        boolean isVideo = false;
        if (path != null && !path.isEmpty()){
            String mimeType = getMimeType(path);
            if (mimeType != null && !mimeType.isEmpty()){
                isVideo = mimeType.startsWith("video/");
            }
        }
        return isVideo;
    }

    public boolean isImage(String path) {
        boolean isImage = false;
        if (path != null && !path.isEmpty()){
            String mimeType = getMimeType(path);
            if (mimeType != null && !mimeType.isEmpty()){
                isImage = mimeType.startsWith("image/");
            }
        }
        return isImage;
    }

    public boolean isSmallMedia(String path) {
        if(isImage(path) || isVideo(path)) return true;
        if(isVideo(path)){
            try{
                long len = getSizeKb(path);
                return len > 0 && len < 10000;
            }catch (Exception e){
                DebugLog.logException(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Integer division: 1500 bytes gives 1 and anything under 1024 gives 0, as does a missing
     * file; -1 comes only when building or reading the File throws.
     */
    public long getSizeKb(String path) {
        try{
            return toFile(path).length() / 1024;
        }catch (Exception e){
            DebugLog.logException(e);
            return -1;
        }
    }

    public File toFile(String path){
        return new File(path);
    }
}
