package su.selralia.forestplaces.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

public final class ZipManager {

    /**
     * Size of both the copy buffer and the BufferedInputStream buffer.
     */
    private static final int BUFFER = 2048;

    /**
     * Packs the given files into a zip archive at zipFileName,
     * each stored under its own file name.
     */
    public static void zip(String[] files, String zipFileName) {
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(zipFileName)))) {
            byte data[] = new byte[BUFFER];

            for (String file : files) {
                Timber.v("Adding to compress: %s", file);
                try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file), BUFFER)) {

                    // Only the part after the last '/' is kept. Two inputs with the same file name
                    // make putNextEntry throw, which ends the whole zip.
                    ZipEntry entry = new ZipEntry(
                            file.substring(file.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }

            // Closing the outer stream at the end of the try also finishes the archive, writing its
            // central directory, and closes the underlying file.
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }
    }

    public static void unpackZip(String path, String zipname) {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipname)))) {
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // The trailing separator stops a sibling such as "/data/app2" from passing the prefix
            // test for "/data/app".
            String canonicalDir = new File(path).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                File file = new File(path + "/" + filename);
                // Entries that resolve outside path, for example names containing "../", are
                // refused.
                if(!file.getCanonicalPath().startsWith(canonicalDir)) {
                    // SecurityException is not an IOException, so it escapes the catch below and
                    // reaches the caller.
                    throw new SecurityException("Canonical path is invalid");
                }
                if (ze.isDirectory()) {
                    // Directory entries are created here. A file entry's parent folder is created
                    // below, as an archive need not list it.
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fout = new FileOutputStream(path + "/" + filename)) {
                        // reading and writing
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    }
                    zis.closeEntry();
                }
            }
        } catch (IOException e) {
            Timber.e(Log.getStackTraceString(e));
        }
    }
}
