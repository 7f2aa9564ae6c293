/*
 * Stores and loads one Java-serialized object per file in the app's cache directory. Both calls
 * first make sure the directory exists.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CacheStore {

    public static Object readCacheObject(Context context, String fileName) throws IOException,ClassNotFoundException{
        ensureCacheDir(context);
        // fileName is appended straight to the directory path with no separator, so it should
        // start with a slash: /feed lands inside the cache directory, while feed names a sibling
        // file next to it. A missing file throws FileNotFoundException instead of returning null.
        File cacheFile = new File(context.getCacheDir().toString() + fileName);
        if (!cacheFile.exists()){
            throw new FileNotFoundException("File: " + cacheFile.toString() + " not found");
        }
        ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(cacheFile.toString()));
        try {
            return inputStream.readObject();
        } finally {
            inputStream.close();
        }
    }

    public static void writeCacheObject(Context context,Object obj, String fileName) throws IOException{
        ensureCacheDir(context);
        File cacheFile = new File(context.getCacheDir().toString() + fileName);
        if (!cacheFile.exists()){
            cacheFile.createNewFile();
        }
        // Opening the stream truncates an existing file, so a write replaces the old object rather
        // than appending.
        ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(cacheFile.toString()));
        try {
            outputStream.writeObject(obj);
        } finally {
            outputStream.close();
        }
    }

    private static void ensureCacheDir(Context context) throws IOException{
        File cacheDir = new File(context.getCacheDir().toString());
        if (!cacheDir.exists()){
            // mkdir creates only the last level, so a missing parent ends in the IOException.
            if(!cacheDir.mkdir()){
                throw new IOException("Cache Dosyası Oluşturulamadı..");
            }
        }
    }
}
