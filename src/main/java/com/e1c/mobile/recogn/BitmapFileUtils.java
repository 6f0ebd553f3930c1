/*
 * Static helpers for image files: decoding a file into a bitmap that fits given bounds, saving a
 * bitmap as a JPEG, copying files through a shared buffer, and deleting files or directory trees.
 * loadScaledBitmap decodes the bounds first to choose a subsampling factor, then decodes the
 * pixels and scales them with a matrix. saveBitmap can then store that result at another path.
 * Failures mostly come back as null, false or nothing rather than as exceptions.
 */
package com.e1c.mobile.recogn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BitmapFileUtils {
    /**
     * Used by every copyFile call as its 1024-byte chunk; it is static, so all copies share this
     * one array.
     */
    public static final byte[] buffer = new byte[1024];

    /**
     * Returns the image at path scaled to fit within maxWidth by maxHeight with its aspect kept.
     * Returns null if the file cannot be opened or its bounds or pixels cannot be read.
     */
    public static Bitmap loadScaledBitmap(int maxWidth, int maxHeight, String path) {
        Bitmap bitmap = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(path);
            try {
                FileDescriptor fd = fileInputStream.getFD();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The first pass reads only the width and height into options and allocates no
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                // outWidth and outHeight stay -1 when the header cannot be read; bitmap then stays
                // null and the method returns null.
                if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1) {
                    // The sample size is the larger size ratio rounded down to an even number. A
                    // 4000x3000 file with a 1000x1000 limit gives max(4, 3) = 4, and a ratio of 3
                    // gives 2. A ratio below 2 gives 0, which BitmapFactory treats like 1, so
                    // small images decode at full size.
                    options.inSampleSize = Math.max(options.outWidth / maxWidth, options.outHeight / maxHeight) / 2 * 2;
                    options.inJustDecodeBounds = false;
                    options.inDither = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap decoded = BitmapFactory.decodeFileDescriptor(fd, null, options);
                    if (decoded != null) {
                        bitmap = decoded;
                    }
                }
            } catch (Throwable th) {
                // The stream is closed before rethrowing, so a failed decode does not leave it
                // open; a close error is attached as suppressed.
                try {
                    fileInputStream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            fileInputStream.close();
        } catch (IOException e) {
        }
        if (bitmap != null) {
            // The subsampled bitmap is scaled by the smaller ratio, which keeps its aspect:
            // 2000x1500 into 1000x1000 gives min(0.5, 0.667) = 0.5, so 1000x750. The factor can
            // exceed 1, so a smaller bitmap is enlarged until it touches the limit.
            float min = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(min, min);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return null;
    }

    /**
     * Children are deleted before the directory itself, because a directory that still has entries
     * is not removed. When listFiles returns null, only the delete of the directory is attempted.
     */
    public static void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (File child : listFiles) {
                        deleteRecursively(child);
                    }
                }
            }
            file.delete();
        }
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Copies source to target in 1024-byte chunks. Every exception is swallowed, so the caller
     * gets no signal of failure.
     */
    public static void copyFile(String source, String target) {
        try {
            FileInputStream fileInputStream = new FileInputStream(source);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(target);
                while (true) {
                    try {
                        // read returns -1 only at end of file; any other count is written as it
                        // is.
                        int read = fileInputStream.read(buffer);
                        if (read == -1) {
                            // At end of file both streams are flushed and closed before returning,
                            // which is the only normal exit from the loop.
                            fileOutputStream.flush();
                            fileOutputStream.close();
                            fileInputStream.close();
                            return;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    } catch (Throwable th) {
                        try {
                            fileOutputStream.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                }
            } catch (Throwable th3) {
                try {
                    fileInputStream.close();
                } catch (Throwable th4) {
                    th3.addSuppressed(th4);
                }
                throw th3;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the bitmap to path as a JPEG at quality 90 and creates the file if needed. It returns
     * true only when compress reports success; a null bitmap, a file that cannot be created or a
     * failed compress all give false.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        if (bitmap != null) {
            File file = new File(path);
            FileOutputStream fileOutputStream = null;
            try {
                if (file.exists() || file.createNewFile()) {
                    FileOutputStream fileOutputStream2 = new FileOutputStream(file);
                    fileOutputStream = fileOutputStream2;
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream2)) {
                        try {
                            fileOutputStream2.close();
                        } catch (IOException ignored) {
                        }
                        return true;
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException e) {
                // An I/O error is printed, and the method falls through to return false.
                e.printStackTrace();
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (Throwable th) {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                // Any other throwable closes the stream and propagates to the caller.
                throw th;
            }
        }
        return false;
    }
}
