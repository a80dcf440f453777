/*
 * Static helpers for files and streams: extension and path parsing, size and date formatting,
 * copying and reading text, zipping and unzipping, bitmap conversion, image thumbnails and
 * media-scanner broadcasts. Zipping recurses through folders and streams each file in BUFF_SIZE
 * chunks, pausing briefly after every batch of writes. Both unzip methods resolve each entry's
 * destination and check that it lies under the target folder before writing anything for it. The
 * stream helpers share a private close that swallows IOException, and copyFile delegates to copy
 * with no byte limit. No mutable state is kept; the buffer-size constants at the bottom are the
 * only shared values.
 */
package com.qihoo360.feichuan.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.qihoo360.feichuan.FastTransferApplication;
import com.qihoo360.feichuan.env.AppEnv;
import com.qihoo360.qikulog.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * Counts buffer writes in the private zipFile before it sleeps 50 ms; the counter resets after
     * each sleep, so the first pause comes after the 11th write and then after every 11 more.
     */
    private static final int SLEEP_MAX_COUNT = 10; //循环等待缓冲区处理的最大次数

    /**
     * Renders the drawable at its intrinsic size into a new bitmap; a drawable not reporting
     * OPAQUE gets ARGB_8888 to keep alpha, an opaque one gets RGB_565 at 2 bytes per pixel. The
     * drawable must report positive intrinsic width and height, since createBitmap rejects zero or
     * negative sizes.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // draw paints into the drawable's current bounds, so they are set to the full bitmap
        // first; without this the bitmap could stay blank or be only partly filled.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the lower-case file extension, an empty string if there is no
     * extension, or null if the file is null.
     */
    public static String getExtension(File pFile) {
        String filename = null;
        if (pFile == null) {
            filename = null;
        } else {
            // Only the last dot of the bare name counts, so "a.tar.gz" gives "gz" and ".nomedia"
            // gives "nomedia".
            final int dotIndex = pFile.getName().lastIndexOf('.');
            if (dotIndex >= 0) {
                filename = pFile.getName().substring(dotIndex + 1).toLowerCase();
            } else {
                filename = "";
            }
        }

        return filename;
    }

    /**
     * Works on the raw string rather than the file name, so a dot in a folder part also counts:
     * "/dir.v2/file" gives "v2/file".
     */
    public static String getExtension(String url) {
        String filename = null;
        if (TextUtils.isEmpty(url)) {
            filename = null;
        } else {
            final int dotIndex = url.lastIndexOf('.');
            if (dotIndex >= 0) {
                filename = url.substring(dotIndex + 1).toLowerCase();
            } else {
                filename = "";
            }
        }
        return filename;
    }

    /**
     * Replaces the file's content with the JSON as UTF-8; a null or empty string leaves an empty
     * file, and any error deletes the file so no half-written JSON stays behind.
     */
    public static void writeJsonToFile(String json, File filePath) {
        if (filePath == null) {
            return;
        }
        if (filePath.exists()) {
            filePath.delete();
        }
        if (AppEnv.bAppdebug) Log.i("MGR", "writeJsonToFile json =" + json);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filePath, false));
            if (!TextUtils.isEmpty(json)) {
                bos.write(json.toString().getBytes("utf-8"));
                bos.flush();
            }
        } catch (Throwable e) {
            Log.e("writeJsonToFile", "[writeJsonToFile] Exception >>>", e);
            if (filePath.exists()) {
                filePath.delete();
            }
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }

        }
    }

    /**
     * Copies the contents of <code>pIn</code> into <code>pOut</code>
     */
    public static void copyFile(File pIn, File pOut) throws IOException {
        // The input is opened before the try, so a failure there leaks nothing; if opening the
        // output fails, the finally still closes the input. The output file is truncated, not
        // appended to.
        FileInputStream fis = new FileInputStream(pIn);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pOut);
            copy(fis, fos, -1);
        } finally {
            close(fis);
            close(fos);
        }
    }

    /**
     * A negative limit copies until end of stream; otherwise at most byteLimit bytes are written.
     * Example with 20000: reads are capped at 8192, two full reads leave 3616, and the next read
     * writes only 3616 bytes and stops. A limit of 0 reads zero bytes and stops at once. The
     * output is flushed but neither stream is closed; the caller owns both.
     */
    public static void copy(InputStream input, OutputStream output, long byteLimit) throws IOException {
        if (byteLimit < 0) {
            byte[] b = new byte[8192];
            int read;
            while ((read = input.read(b)) != -1) {
                output.write(b, 0, read);
            }
        } else {
            byte[] buff = new byte[8192];
            int bufferReadLimit = Math.min((int) byteLimit, buff.length);
            int read = -1;
            long pBytesLeftToRead = byteLimit;
            while ((read = input.read(buff, 0, bufferReadLimit)) != -1) {
                // When this read covers the rest of the limit, only the remaining bytes are
                // written; any extra bytes already taken from the input are dropped.
                if (pBytesLeftToRead <= read) {
                    output.write(buff, 0, (int) pBytesLeftToRead);
                    break;
                }
                output.write(buff, 0, read);
                pBytesLeftToRead -= read;

            }
        }
        output.flush();
    }

    /**
     * Prints and swallows close errors, so a failing close inside a finally does not hide the
     * exception that is already propagating.
     */
    private static void close(Closeable pCloseable) {
        if (pCloseable != null) {
            try {
                pCloseable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 压缩文件和文件夹
     *
     * @param file 要压缩的文件或文件夹
     * @param zipFile 压缩生成的zip文件
     */
    public static boolean zipFile(File file, File zipFile) {
        // Returns false on any failure, which can leave a partly written zip on disk. The root
        // item's own name becomes the top entry, so zipping folder "logs" gives entries such as
        // "logs/a.txt".
        ZipOutputStream outZip = null;
        try {
            outZip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile),
                    BUFF_SIZE));
            zipFile(file, outZip, "");
            if (AppEnv.bAppdebug) Log.i("REC", "zipFile finish");
        } catch (Exception e) {
            Log.e("REC", "Exception", e);
            // On failure the stream is closed quietly before returning false.
            close(outZip);
            return false;
        }

        if (outZip != null) {
            try {
                // Closing writes the zip's central directory, so a failure here also means an
                // unusable archive and returns false.
                outZip.close();
            } catch (Exception E) {
                return false;
            }
        }
        return true;
    }

    /**
     * 压缩文件和文件夹
     *
     * @param folderString 条目在压缩包中的父路径，根目录为空串
     */
    private static void zipFile(File resFile, ZipOutputStream outZip, String folderString)
            throws FileNotFoundException, IOException {
        // Folders only recurse and never get an entry of their own, so empty folders vanish from
        // the archive.
        String itemName = resFile.getName();
        // A blank folderString, including whitespace-only, marks the top level and adds no
        // separator; otherwise parent and name are joined with the platform separator.
        String path = folderString + (folderString.trim().length() == 0 ? "" : File.separator) + itemName;
        String entryPath = path;
        if (resFile.isDirectory()) {
            File folderList[] = resFile.listFiles();
            if (folderList != null && folderList.length > 0) {
                for (File file : folderList) {
                    zipFile(file, outZip, entryPath);
                }
            }
        } else {
            byte buffer[] = new byte[BUFF_SIZE];
            // Zero-length files are skipped, so they get no entry at all.
            if (resFile.length() > 0) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(
                        new FileInputStream(resFile), BUFF_SIZE);
                try {
                outZip.putNextEntry(new ZipEntry(entryPath));
                int realLength = 0;
                int counter = 0;
                // Throttles the copy: after a run of writes the thread sleeps 50 ms, and an
                // interrupt only ends that sleep early.
                while ((realLength = bufferedInputStream.read(buffer)) != -1) {
                    outZip.write(buffer, 0, realLength);
                    if (counter < SLEEP_MAX_COUNT) {
                        counter++;
                        continue;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    counter = 0;
                }
                } finally {
                    bufferedInputStream.close();
                }
            }
            // Runs even for skipped empty files, when no entry is open.
            outZip.flush();
            outZip.closeEntry();
        }
    }

    /**
     * Extracts every entry under folderPath, creating folders as needed and overwriting existing
     * files. The first entry whose path resolves outside the folder stops extraction with a
     * ZipException; files written before it stay.
     */
    public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
        if (AppEnv.bAppdebug) Log.i("REC", "Begin unzip");

        File desDir = new File(folderPath);
        if (!desDir.exists()) {
            desDir.mkdirs();
        }

        if (AppEnv.bAppdebug) Log.i("REC", "desDir=>" + desDir.getAbsolutePath());
        // Closed in the outer finally, so the archive handle is released on success and on any
        // exception.
        ZipFile zf = new ZipFile(zipFile);
        try {
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
            ZipEntry entry = ((ZipEntry) entries.nextElement());
            InputStream in = zf.getInputStream(entry);
            String str = folderPath + File.separator + entry.getName();
            File desFile = new File(str);
            // Checked before any folder or file is created, so an entry such as "../x" never
            // touches the disk.
            if (!isInsideFolder(folderPath, desFile)) {
                in.close();
                throw new ZipException("Entry outside target folder: " + entry.getName());
            }
            if (AppEnv.bAppdebug) Log.i("REC", "unzip entry =>" + desFile.getAbsolutePath());
            if (entry.isDirectory()) {
                in.close();
                desFile.mkdirs();
                continue;
            }
            // Parent folders are created here because an archive may list a file before, or
            // without, its folder entry.
            if (!desFile.exists()) {
                File fileParentDir = desFile.getParentFile();
                if (!fileParentDir.exists()) {
                    fileParentDir.mkdirs();
                }
                desFile.createNewFile();
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(desFile);
                byte buffer[] = new byte[BUFF_SIZE];
                int realLength;
                // Copying stops on a read of 0 as well as on end of stream.
                while ((realLength = in.read(buffer)) > 0) {
                    out.write(buffer, 0, realLength);
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }

            }
        }
        } finally {
            zf.close();
        }

        if (AppEnv.bAppdebug) Log.i("REC", "End unzip");
    }

    /**
     * Both paths are made canonical before comparing, so ".." segments and symbolic links in an
     * entry name are resolved first.
     */
    private static boolean isInsideFolder(String folderPath, File desFile) throws IOException {
        // Example: folder "/sdcard/out" and entry "../etc/x" give target "/sdcard/etc/x", which
        // lacks the prefix "/sdcard/out/", so false. Appending the separator keeps
        // "/sdcard/outside/x" from matching, the endsWith check avoids a doubled separator when
        // the base is the root, and the equals case accepts an entry resolving to the folder
        // itself, such as "./".
        String base = folderPath + File.separator;
        String basePath = new File(base).getCanonicalPath();
        String target = desFile.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.equals(basePath) || target.startsWith(prefix);
    }

    /**
     * Deletes only direct children ending in ".apk" or ".zpk", case-sensitive; it does not
     * recurse, and failed deletes are ignored. If root cannot be listed, nothing happens.
     */
    public static void deleteAllApkFiles(File root) {
        File[] files = root.listFiles();

        if (files != null) {
            for (File f : files) {
                if(f.getName().endsWith(".apk") || f.getName().endsWith(".zpk")) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Like upZipFile, but only for entries whose name contains nameContains; an empty string
     * matches all. Returns the files written, without folders, in archive order.
     */
    public static ArrayList<File> upZipSelectedFile(File zipFile, String folderPath, String nameContains) throws ZipException, IOException {
        ArrayList<File> fileList = new ArrayList<File>();
        File desDir = new File(folderPath);
        if (!desDir.exists()) {
            // mkdir creates only the last level; the parent folders of each file are still created
            // below with mkdirs.
            desDir.mkdir();
        }
        ZipFile zf = new ZipFile(zipFile);
        try {
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
            ZipEntry entry = ((ZipEntry) entries.nextElement());
            if (entry.getName().contains(nameContains)) {
                InputStream in = zf.getInputStream(entry);
                String str = folderPath + File.separator + entry.getName();
                File desFile = new File(str);
                if (!isInsideFolder(folderPath, desFile)) {
                    in.close();
                    throw new ZipException("Entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    in.close();
                    desFile.mkdirs();
                    continue;
                }
                if (!desFile.exists()) {
                    File fileParentDir = desFile.getParentFile();
                    if (!fileParentDir.exists()) {
                        fileParentDir.mkdirs();
                    }
                    desFile.createNewFile();
                }
                OutputStream out = null;
                try {
                    out = new FileOutputStream(desFile);
                    byte buffer[] = new byte[BUFF_SIZE];
                    int realLength;
                    while ((realLength = in.read(buffer)) > 0) {
                        out.write(buffer, 0, realLength);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }

                fileList.add(desFile);
            }
        }
        } finally {
            zf.close();
        }
        return fileList;
    }

    /**
     * Returns an empty string when the asset cannot be opened or read.
     */
    public static String loadAssetsFile(Context ctx, String fileName) {
        AssetManager am = ctx.getAssets();
        String result = "";
        try {
            InputStream is = am.open(fileName);
            result = readTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Buffers the whole stream in memory and decodes it as UTF-8; the input is closed on every
     * path, and any failure yields an empty string.
     */
    public static String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
            return outputStream.toString("utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(inputStream);
        }
        return "";
    }

    /**
     * Uses two decimal places.
     */
    public static String formatFileSize(long fileS) {
        return formatFileSize(fileS, 2);
    }

    public static String formatFileSize(String fileS, int len) {
        // A non-numeric string throws NumberFormatException to the caller.
        long fileSize = Long.parseLong(fileS);
        return formatFileSize(fileSize, len);
    }

    /**
     * Uses 1024-based units and stops at GB. A negative size gives zeros, e.g. "0.00B" for len 2.
     * Example: 1536 with len 2 is 1.5, which rounds to 1.5 and formats as "1.50KB". Because
     * rounding keeps one decimal first, any further digits are always zero: 1.26 becomes "1.30".
     */
    public static String formatFileSize(long fileS, int len) {
        String result = "";
        if (fileS < 0) {
            String res = "0.";
            for (int i = 0; i < len; i++) {
                res += "0";
            }
            res += "B";
            return res;
        }
        DecimalFormat df = new DecimalFormat(genDecimalStr(len));
        if (fileS < 1024) {
            result = df.format(FileUtils.rounding(fileS)) + "B";
        } else if (fileS < 1048576) {
            result = df.format(FileUtils.rounding((double) fileS / 1024)) + "KB";
        } else if (fileS < 1073741824) {
            result = df.format(FileUtils.rounding((double) fileS / 1048576)) + "MB";
        } else {
            result = df.format(FileUtils.rounding((double) fileS / 1073741824)) + "GB";
        }
        return result;
    }

    /**
     * len 3 gives "##0.000", and zero or negative gives "##0", an integer with at least one digit.
     */
    private static String genDecimalStr(int len) {
        String decimalStr = "";
        if (len <= 0) {
            decimalStr = "##0";
        } else {
            decimalStr = "##0.";
            for (int i = 0; i < len; i++) {
                decimalStr += "0";
            }
        }
        return decimalStr;
    }

    /**
     * Rounds to one decimal, half up, from the exact binary value of the double, e.g. 2.25 becomes
     * 2.3. The float step adds a tiny error (1.3 comes back near 1.29999995), which the formatting
     * patterns hide.
     */
    public static double rounding(double second) {
        BigDecimal bd = new BigDecimal(second);
        bd = bd.setScale(1, RoundingMode.HALF_UP);
        float f = bd.floatValue();
        return f;
    }

    /**
     * Looks only at the part after the last separator. Unlike getExtension, case is kept, and both
     * no dot and a leading-dot name (".nomedia") give null; "a." gives "".
     */
    public static String getExtName(String filePath) {
        String filename = null;
        String path = filePath;
        if (path.indexOf(File.separator) >= 0) {
            path = getFileName(path);
        }
        int index = path.lastIndexOf(".");
        if (index > 0) {
            filename = path.substring(index + 1);
        }
        return filename;
    }

    /**
     * Returns the name before its last dot, e.g. "/a/b/c.tar.gz" gives "c.tar"; null when there is
     * no dot or only a leading one.
     */
    public static String getFileNameWithoutSuffix(String filePath) {
        String filename = null;
        String path = filePath;
        if (path.indexOf(File.separator) >= 0) {
            path = getFileName(path);
        }
        int index = path.lastIndexOf(".");
        if (index > 0) {
            filename = path.substring(0, index);
        }
        return filename;
    }

    /**
     * The last character is dropped before searching, so a trailing separator is ignored: "/a/b/"
     * and "/a/b/c.txt" give "/a" and "/a/b", without the final separator.
     */
    public static String getParentPathNotSep(String filePath) {
        String parentPath = "";
        if (filePath != null && filePath.length() > 0) {
            int index = 0;
            String path = filePath.substring(0, filePath.length() - 1);
            index = path.lastIndexOf(File.separator);
            parentPath = path.substring(0, index);
        }
        return parentPath;
    }

    /**
     * Same search as getParentPathNotSep but keeps the separator: "/a/b/c.txt" gives "/a/b/".
     */
    public static String getParentPath(String filePath) {
        String parentPath = "";
        if (filePath != null && filePath.length() > 0) {
            int index = 0;
            String path = filePath.substring(0, filePath.length() - 1);
            index = path.lastIndexOf(File.separator);
            parentPath = path.substring(0, index + 1);
        }
        return parentPath;
    }

    /**
     * Example: "/a/b/c.txt" cuts to "/a/b", then returns "b".
     */
    public static String getParentDirName(String fullFileName) {
        String fileName;
        try {
            String parentPath = fullFileName.substring(0, fullFileName.lastIndexOf(File.separator));
            fileName = parentPath.substring(parentPath.lastIndexOf(File.separator) + 1, parentPath.length());
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            fileName = "";
        }
        return fileName;
    }

    /**
     * Takes everything after the last separator: "/a/b/c.txt" gives "c.txt", a string with no
     * separator comes back whole, and null gives "".
     */
    public static String getFileName(String fullFileName) {
        String fileName;
        try {
            fileName = fullFileName == null ? "" : fullFileName.substring(fullFileName.lastIndexOf(File.separator) + 1,
                    fullFileName.length());
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            fileName = "";
        }
        return fileName;
    }

    /**
     * 获取当前文件的父文件夹的名字，并加上 .apk 后缀
     *
     * @param fullFileName 全路径，含文件名
     * @return 父文件夹名加 .apk，路径为 null 时返回空串
     */
    public static String getParentFileName(String fullFileName) {
        String fileName;
        if (fullFileName == null) {
            fileName = "";
        } else {
            try {
                // Example: "/x/pkg/base" gives parent "/x/pkg", and so "pkg.apk".
                String parentPath = fullFileName.substring(0, fullFileName.lastIndexOf(File.separator));
                fileName = parentPath.substring(parentPath.lastIndexOf(File.separator) + 1, parentPath.length());
                fileName += ".apk";
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                fileName = "";
            }

        }
        return fileName;
    }

    /**
     * A new formatter is made per call because SimpleDateFormat is not thread-safe; the time is
     * shown in the device's default time zone.
     */
    public static String formatFileDate(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date curDate = new Date(time);
        String date = formatter.format(curDate);
        return date;
    }

    /**
     * Checked exception with no message or fields, so callers can tell the condition apart only by
     * its type.
     */
    public static class NoSpaceException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static boolean isHidden(File file) {
        // True if the file system marks the file hidden or its name starts with a dot.
        return file.isHidden() || isHidden(file.getName());
    }

    public static boolean isHidden(String fileName) {
        return fileName.startsWith(".");
    }

    /**
     * Unlike the other extension helpers, returns the input itself when there is nothing after a
     * dot: null, "", "readme" and "a." all come back unchanged.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    public static Bitmap getPhotoThumbnail(Context mContext, String pathName) {
        return getPhotoThumbnail(mContext, pathName, MediaStore.Images.Thumbnails.MICRO_KIND);
    }

    /**
     * Looks up the image row whose DATA column equals the path to get its ID, measures the
     * thumbnail with a bounds-only decode, then decodes it with a sample size based on height.
     * Returns null when the query fails, finds no row or has no ID.
     */
    public static Bitmap getPhotoThumbnail(Context mContext, String pathName, int kind) {
        Bitmap btp = null;
        String photoId = null;
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // The path is passed as a selection argument, so it must match the stored DATA value
            // exactly.
            Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Images.Media.TITLE, MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA
                    }, MediaStore.Images.Media.DATA + " = ? ", new String[] {
                        pathName
                    }, null);
            if (cursor == null) {
                return btp;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            } else {
                cursor.moveToFirst();
                photoId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                if (photoId == null) {
                    cursor.close();
                    return null;
                }
                cursor.close();

            }
            // The ID column is read as a string and must parse as a long.
            long testphotoId = Long.parseLong(photoId);
            // 先只解码尺寸，再按高度 200 计算采样率取缩略图
            try {
                MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), testphotoId, kind, opts);
            } finally {
                opts.inJustDecodeBounds = false;
                // Example: an outHeight of 650 gives 3; below 200, including 0 when nothing was
                // measured, the ratio is forced to 1. This decode sits in the finally, so it still
                // runs if the bounds pass throws, though that exception then propagates.
                int beRatio = (int) (opts.outHeight / (float) 200);
                if (beRatio <= 0)
                    beRatio = 1;
                opts.inSampleSize = beRatio;
                btp = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), testphotoId, kind, opts);
            }
        }
        return btp;
    }

    public static String readFileToString(File finalFile) {
        // Reads as UTF-8.
        return readFileToString(finalFile, null);
    }

    /**
     * Returns null when the file is missing or cannot be read, including an unknown encoding name,
     * which surfaces as an IOException. Text is copied through an 8 KB char buffer into a
     * StringWriter.
     */
    public static String readFileToString(File finalFile, String encode) {
        String result = null;
        if (finalFile.exists()) {
            BufferedReader br = null;
            InputStreamReader isr = null;
            BufferedWriter bw = null;
            StringWriter sw = new StringWriter();
            try {
                if (encode == null) {
                    isr = new InputStreamReader(new FileInputStream(finalFile), "utf-8");
                } else {
                    isr = new InputStreamReader(new FileInputStream(finalFile), encode);
                }
                br = new BufferedReader(isr);
                bw = new BufferedWriter(sw);
                char[] buffer = new char[IO_BUFFER_SIZE];
                int len = 0;
                while ((len = br.read(buffer, 0, IO_BUFFER_SIZE)) != -1) {
                    bw.write(buffer, 0, len);
                }
                bw.flush();
                result = sw.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bw != null) {
                        bw.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (sw != null) {
                        sw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (AppEnv.bAppdebug) {
        }
        return result;
    }

    public static void writeFileToData(Context context, String fileName, String message) {
        try {
            // MODE_PRIVATE writes to the app's private files folder and replaces any existing file
            // of that name; every failure, including a null message, is only logged.
            FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                byte[] bytes = message.getBytes("utf-8");
                fout.write(bytes);
            } finally {
                fout.close();
            }
        } catch (Exception e) {
            Log.e("FileUtils", "[writeFileToData][Exception]" + e);
        }
    }

    public static void refreshFileToMediaDB(Context context, File filePath) {
        // Asks the media scanner, through a broadcast, to index this one file; the scan runs
        // later, after this returns.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(filePath);
        scanIntent.setData(contentUri);
        context.sendBroadcast(scanIntent);
    }

    public static void refreshDirToMediaDB(File file) {
        // Uses the application instance, so no Context is needed. From KitKat on, a single-path
        // scan request is sent; on older versions a MEDIA_MOUNTED broadcast for the path is sent
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            FastTransferApplication.getInstance().sendBroadcast(mediaScanIntent);
        } else {
            FastTransferApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + file.getAbsolutePath())));
        }
    }

    /**
     * Char buffer size for readFileToString.
     */
    public final static int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Buffer size for the zip and unzip streams; a fresh byte array of this size is also allocated
     * for each zipped file and each extracted entry.
     */
    private static final int BUFF_SIZE = 512 * 1024; // 缓冲大小 单位字节
}
