/*
 * Reads, writes, copies and deletes files in the app's private storage, turns a stored image into
 * a thumbnail, and appends timestamped lines to a log file on external storage. Failures are
 * printed rather than thrown, and are reported as false or null where a method returns a value.
 */
package pl.tormedor.killbo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileHelper {
    /**
     * Shared by every logToSDCard call; it formats to whole seconds in the device's default time
     * zone.
     */
    static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Appends one line, the time and the text, to killbo.log on external storage.
     */
    public static void logToSDCard(String str) {
        // The file is opened in append mode, so earlier lines are kept. If external storage cannot
        // be written, the IOException is only printed.
        File logFile = new File(Environment.getExternalStorageDirectory(), "killbo.log");
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(df.format(new Date()) + " " + str + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or overwrites filename in private storage, and returns false if opening or writing
     * throws.
     */
    public static boolean saveFileLocally(final Context context, String filename, byte[] data) {
        boolean result = true;
        FileOutputStream outputStream = null;

        try {
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(data);
            outputStream.close();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Checks by scanning the names in the app's private files directory, so filename must be a
     * bare name, not a path.
     */
    public static boolean localFileExists(Context context, String filename) {
        boolean result = false;
        final String[] files = context.fileList();
        for (final String file : files) {
            if (file.equals(filename)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns an open stream that the caller must close, or null when the file cannot be opened,
     * e.g. because it does not exist.
     */
    @Nullable
    public static FileInputStream loadFileLocally(Context context, String filename) {
        FileInputStream inputStream = null;
        try {
            inputStream = context.openFileInput(filename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Copies one private file to another, overwriting the destination. A missing source gives a
     * null stream from loadFileLocally; try-with-resources accepts that null, getChannel then
     * throws, and the method returns false. By that point the destination has already been opened,
     * so it is left empty.
     */
    public static boolean copyFile(Context context, String filesource, String filedest) {
        try (FileInputStream sourcefile = FileHelper.loadFileLocally(context, filesource);
             FileOutputStream destfile = context.openFileOutput(filedest, Context.MODE_PRIVATE)) {
            FileChannel src = sourcefile.getChannel();
            FileChannel dest = destfile.getChannel();
            src.transferTo(0, src.size(), dest);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same copy as above, but from any readable File, such as one outside private storage, into
     * the private destination name.
     */
    public static boolean copyFile(Context context, File sourcefile, String filedest) {
        try (FileInputStream sourcefileIS = new FileInputStream(sourcefile);
             FileOutputStream destfile = context.openFileOutput(filedest, Context.MODE_PRIVATE)) {
            FileChannel src = sourcefileIS.getChannel();
            FileChannel dest = destfile.getChannel();
            src.transferTo(0, src.size(), dest);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Deletes only when the name is listed, so a missing file is a no-op.
     */
    public static void deleteLocalFile(Context context, String filename) {
        if (localFileExists(context, filename)) {
            context.deleteFile(filename);
        }
    }

    /**
     * Decodes the stored image and scales it to exactly 128 by 128 pixels, stretching it if the
     * aspect ratio differs. Returns null when the file is missing, cannot be opened or does not
     * decode as an image.
     */
    @Nullable
    public static Bitmap thumbFromLocalFile(Context context, String filename) {
        if (localFileExists(context, filename)) {
            final FileInputStream thumbInputStream = loadFileLocally(context, filename);
            if (thumbInputStream != null) {
                try {
                    final Bitmap bitmap = BitmapFactory.decodeStream(thumbInputStream);
                    thumbInputStream.close();
                    if (bitmap != null) {
                        return Bitmap.createScaledBitmap(bitmap, 128, 128, true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return null;
    }
}
