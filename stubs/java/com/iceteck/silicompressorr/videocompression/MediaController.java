// Stands in for silicompressor's video compressor (com.iceteck.silicompressorr, 2.1 and before,
// under its shrunk names): a(String, File) writes the video at the source path into the
// destination directory as a new .mp4 file (a plain copy, without re-encoding) and records that
// file in the static field a.
package com.iceteck.silicompressorr.videocompression;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaController {

    /** The file the last successful conversion wrote. */
    public static File a;

    private static volatile MediaController instance;

    /** The shared instance. */
    public static MediaController a() {
        if (instance == null) {
            synchronized (MediaController.class) {
                if (instance == null) {
                    instance = new MediaController();
                }
            }
        }
        return instance;
    }

    /**
     * Converts the video at sourcePath into destDir. Returns false when the source is missing or
     * the copy fails; a is then left as it was.
     */
    public boolean a(String sourcePath, File destDir) {
        if (sourcePath == null || !new File(sourcePath).isFile()) {
            return false;
        }
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            return false;
        }
        File out = new File(destDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = new FileInputStream(sourcePath);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        } catch (IOException e) {
            out.delete();
            return false;
        }
        a = out;
        return true;
    }
}
