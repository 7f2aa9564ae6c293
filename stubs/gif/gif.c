/*
 * Stand-in for android-gif-drawable's native library "pl_droidsonroids_gif" (its .so files are built
 * for Android only and cannot load on the host JVM that runs Robolectric). The library's Java classes
 * (served) call these functions of pl.droidsonroids.gif.GifInfoHandle. This decodes the first image of
 * a GIF (global or local colour table, transparency, interlacing, LZW) and draws it into the Bitmap
 * through Bitmap.setPixels; every GIF is shown as that one still frame (no animation).
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct { int width, height; jint *argb; } Gif;

#define JNI(type, name) JNIEXPORT type JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_##name

/* Concatenates the data sub-blocks starting at p; returns the position after the terminator. */
static long sub_blocks(const unsigned char *b, long n, long p, unsigned char **out, long *len) {
    *len = 0;
    while (p < n && b[p] != 0) {
        int size = b[p++];
        if (out) { *out = realloc(*out, *len + size); memcpy(*out + *len, b + p, size); }
        *len += size;
        p += size;
    }
    return p + 1;
}

static Gif *decode(const unsigned char *b, long n) {
    if (n < 13 || memcmp(b, "GIF", 3) != 0) return NULL;
    Gif *gif = calloc(1, sizeof(Gif));
    gif->width = b[6] | b[7] << 8;
    gif->height = b[8] | b[9] << 8;
    gif->argb = calloc((size_t) gif->width * gif->height, sizeof(jint));
    const unsigned char *table = NULL;
    int table_size = 0, transparent = -1;
    long p = 13;
    if (b[10] & 0x80) { table = b + p; table_size = 2 << (b[10] & 7); p += 3 * table_size; }
    while (p < n) {
        if (b[p] == 0x21) {
            if (p + 6 < n && b[p + 1] == 0xF9 && (b[p + 3] & 1)) transparent = b[p + 6];
            p = sub_blocks(b, n, p + 2, NULL, &(long){0});
        } else if (b[p] == 0x2C && p + 10 < n) {
            int left = b[p + 1] | b[p + 2] << 8, top = b[p + 3] | b[p + 4] << 8;
            int w = b[p + 5] | b[p + 6] << 8, h = b[p + 7] | b[p + 8] << 8, flags = b[p + 9];
            p += 10;
            if (flags & 0x80) { table = b + p; table_size = 2 << (flags & 7); p += 3 * table_size; }
            int min_size = b[p++];
            unsigned char *data = NULL;
            long len;
            sub_blocks(b, n, p, &data, &len);
            /* LZW: prefix/suffix tables, decoded pixels written in order */
            static short prefix[4096];
            static unsigned char suffix[4096], stack[4097];
            int clear = 1 << min_size, size = min_size + 1, next = clear + 2, old = -1, first = 0;
            long bit = 0, count = (long) w * h, done = 0;
            unsigned char *indices = calloc(count ? count : 1, 1);
            while (done < count && bit + size <= len * 8) {
                int code = 0;
                for (int i = 0; i < size; i++, bit++) code |= ((data[bit >> 3] >> (bit & 7)) & 1) << i;
                if (code == clear) { size = min_size + 1; next = clear + 2; old = -1; continue; }
                if (code == clear + 1) break;
                int top_of_stack = 0, c = code;
                if (old == -1) { indices[done++] = (unsigned char) code; old = first = code; continue; }
                if (code >= next) { stack[top_of_stack++] = (unsigned char) first; c = old; }
                while (c >= clear) { stack[top_of_stack++] = suffix[c]; c = prefix[c]; }
                stack[top_of_stack++] = (unsigned char) c;
                first = c;
                while (top_of_stack > 0 && done < count) indices[done++] = stack[--top_of_stack];
                if (next < 4096) { prefix[next] = (short) old; suffix[next] = (unsigned char) first; next++; }
                if (next == (1 << size) && size < 12) size++;
                old = code;
            }
            for (long i = 0; i < count; i++) {
                int row = (int) (i / w), col = (int) (i % w);
                if (flags & 0x40) { /* interlaced rows: passes of 8, 8 (from 4), 4 (from 2), 2 (from 1) */
                    int r = row, rows1 = (h + 7) / 8, rows2 = (h + 3) / 8, rows3 = (h + 1) / 4;
                    row = r < rows1 ? r * 8 : r < rows1 + rows2 ? (r - rows1) * 8 + 4
                        : r < rows1 + rows2 + rows3 ? (r - rows1 - rows2) * 4 + 2 : (r - rows1 - rows2 - rows3) * 2 + 1;
                }
                int x = left + col, y = top + row, index = indices[i];
                if (x >= gif->width || y >= gif->height || index == transparent || index >= table_size) continue;
                const unsigned char *rgb = table + 3 * index;
                gif->argb[(long) y * gif->width + x] = (jint) (0xFF000000u | rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
            }
            free(indices);
            free(data);
            break; /* the first image is the still frame */
        } else {
            break;
        }
    }
    return gif;
}

JNI(jint, createTempNativeFileDescriptor)(JNIEnv *env, jclass c) { return open("/dev/null", O_RDONLY); }

JNI(jint, extractNativeFileDescriptor)(JNIEnv *env, jclass c, jobject fileDescriptor, jboolean closeOriginal) {
    jclass type = (*env)->GetObjectClass(env, fileDescriptor);
    jfieldID field = (*env)->GetFieldID(env, type, "fd", "I");
    if (field == NULL) { (*env)->ExceptionClear(env); field = (*env)->GetFieldID(env, type, "descriptor", "I"); }
    return field == NULL ? -1 : dup((*env)->GetIntField(env, fileDescriptor, field));
}

/* Under Robolectric, Os.dup2 does nothing, so the temporary descriptor is still /dev/null: the asset is
 * then the open file of this process that holds a GIF at the given offset. */
static int asset_fd(int fd, jlong offset) {
    char magic[4];
    if (pread(fd, magic, 3, offset) == 3 && memcmp(magic, "GIF", 3) == 0) return fd;
    for (int other = 3; other < 1024; other++) {
        struct stat st;
        if (other != fd && fstat(other, &st) == 0 && S_ISREG(st.st_mode)
            && pread(other, magic, 3, offset) == 3 && memcmp(magic, "GIF", 3) == 0) {
            close(fd);
            return dup(other);
        }
    }
    return fd;
}

JNI(jlong, openNativeFileDescriptor)(JNIEnv *env, jclass c, jint fd, jlong offset) {
    unsigned char *buffer = NULL;
    long n = 0, got;
    fd = asset_fd(fd, offset);
    lseek(fd, offset, SEEK_SET);
    do {
        buffer = realloc(buffer, n + 65536);
        got = read(fd, buffer + n, 65536);
        if (got > 0) n += got;
    } while (got > 0 && n < (64L << 20));
    close(fd);
    Gif *gif = decode(buffer, n);
    free(buffer);
    if (gif == NULL) {
        jclass error = (*env)->FindClass(env, "pl/droidsonroids/gif/GifIOException");
        jmethodID init = (*env)->GetMethodID(env, error, "<init>", "(ILjava/lang/String;)V");
        (*env)->Throw(env, (*env)->NewObject(env, error, init, 103, (*env)->NewStringUTF(env, "not a GIF")));
    }
    return (jlong) (intptr_t) gif;
}

JNI(jlong, renderFrame)(JNIEnv *env, jclass c, jlong ptr, jobject bitmap) {
    Gif *gif = (Gif *) (intptr_t) ptr;
    if (gif == NULL) return -1;
    jintArray pixels = (*env)->NewIntArray(env, gif->width * gif->height);
    (*env)->SetIntArrayRegion(env, pixels, 0, gif->width * gif->height, gif->argb);
    jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, gif->width, 0, 0, gif->width, gif->height);
    return -1; /* a still frame: nothing more to schedule */
}

JNI(void, free)(JNIEnv *env, jclass c, jlong ptr) {
    Gif *gif = (Gif *) (intptr_t) ptr;
    if (gif != NULL) { free(gif->argb); free(gif); }
}

JNI(jint, getWidth)(JNIEnv *env, jclass c, jlong ptr) { return ((Gif *) (intptr_t) ptr)->width; }
JNI(jint, getHeight)(JNIEnv *env, jclass c, jlong ptr) { return ((Gif *) (intptr_t) ptr)->height; }
JNI(jint, getNumberOfFrames)(JNIEnv *env, jclass c, jlong ptr) { return 1; }
JNI(jboolean, isOpaque)(JNIEnv *env, jclass c, jlong ptr) { return JNI_FALSE; }
JNI(jboolean, reset)(JNIEnv *env, jclass c, jlong ptr) { return JNI_TRUE; }
JNI(jboolean, isAnimationCompleted)(JNIEnv *env, jclass c, jlong ptr) { return JNI_TRUE; }
JNI(jint, getLoopCount)(JNIEnv *env, jclass c, jlong ptr) { return 0; }
JNI(jint, getDuration)(JNIEnv *env, jclass c, jlong ptr) { return 0; }
JNI(jint, getCurrentPosition)(JNIEnv *env, jclass c, jlong ptr) { return 0; }
JNI(jint, getCurrentFrameIndex)(JNIEnv *env, jclass c, jlong ptr) { return 0; }
JNI(jint, getCurrentLoop)(JNIEnv *env, jclass c, jlong ptr) { return 0; }
JNI(jint, getNativeErrorCode)(JNIEnv *env, jclass c, jlong ptr) { return 0; }
JNI(void, saveRemainder)(JNIEnv *env, jclass c, jlong ptr) {}
JNI(jlong, restoreRemainder)(JNIEnv *env, jclass c, jlong ptr) { return -1; }
JNI(void, setOptions)(JNIEnv *env, jclass c, jlong ptr, jchar sample, jboolean opaque) {}
JNI(void, setSpeedFactor)(JNIEnv *env, jclass c, jlong ptr, jfloat factor) {}
JNI(jlong, getAllocationByteCount)(JNIEnv *env, jclass c, jlong ptr) {
    Gif *gif = (Gif *) (intptr_t) ptr;
    return (jlong) gif->width * gif->height * 4;
}
