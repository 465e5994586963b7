/*
 * Static helpers that copy between files, folders and content URIs, delete folder trees and cut
 * names out of paths. copyFolder walks directories recursively and hands each plain file to
 * copyFile. The URI copies read or write through the context's content resolver, and copyFileToUri
 * creates its target inside a document tree.
 */
package su.selralia.forestplaces.utils;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import su.selralia.forestplaces.ErrorTrap;
import su.selralia.forestplaces.R;

import timber.log.Timber;

public class FileTools {

    // If targetLocation does not exist, it will be created.
    public static void copyFolder(File sourceLocation, File targetLocation) throws IOException {
        // A non-directory source, including one that does not exist, goes to copyFile, which then
        // throws when it opens it.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                //noinspection ResultOfMethodCallIgnored
                targetLocation.mkdirs();
            }

            // list() may return null when the folder cannot be read; its children are then skipped
            // without error.
            String[] children = sourceLocation.list();
            if (children != null) {
                for (String child : children) {
                    copyFolder(new File(sourceLocation, child), new File(targetLocation, child));
                }
            }
        } else {
            copyFile(sourceLocation, targetLocation);
        }
    }

    public static void copyFile(File aSourceLocation, File aTargetLocation) throws IOException {
        try (InputStream in = new FileInputStream(aSourceLocation);
             OutputStream out = new FileOutputStream(aTargetLocation)) {

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read reports end of stream; both streams close on
            // leaving the try, even on failure.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static void copyUriToFile(Context aContext, Uri aSourceUri, File aTargetLocation) throws IOException {
        // Copy the bits from input stream to output stream
        byte[] buf = new byte[1024];
        int len;

        try (InputStream in = aContext.getContentResolver().openInputStream(aSourceUri);
             OutputStream out = new FileOutputStream(aTargetLocation)) {
            // A null stream from the resolver shows an error message instead of throwing.
            if(in != null) {
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } else
                ErrorTrap.showErrorMsg(aContext, String.format(aContext.getString(R.string.msg_invalid_source_uri), aSourceUri));
        }
    }

    public static void copyFileToUri(Context aContext, String aSourceDir, String aSourceFileName, String aFileType, Uri aTargetUri) {
        // The target URI must name a document tree; the new file is created inside it with the
        // given MIME type and the source's file name.
        DocumentFile dir = DocumentFile.fromTreeUri(aContext, aTargetUri);
        if( dir != null) {
            try {
                DocumentFile targetFile = dir.createFile(aFileType, aSourceFileName);
                if(targetFile != null) {
                    try (OutputStream out = aContext.getContentResolver().openOutputStream(targetFile.getUri());
                         InputStream in = new FileInputStream(aSourceDir + "/" + aSourceFileName)) {
                        // Copy the bits from input stream to output stream
                        byte [] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Deletes a directory recursively.
     *
     * @param path Directory to delete
     * @return <tt>true</tt> if and only if the file or directory is
     * successfully deleted; <tt>false</tt> otherwise
     */
    public static boolean deleteFolder(File path) {
        // Once one deletion fails, result stays false and later entries are skipped, though the
        // loop still runs to the end.
        boolean result = true;
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        if (result) {
                            result = deleteFolder(file);
                        }
                    } else {
                        if (result) {
                            result = file.delete();
                        }
                    }
                }
            }
        }
        if (result) {
            // The folder itself is removed only if all its contents were; a plain file also works,
            // since listFiles gives null for it, while a missing path reaches here and delete()
            // returns false.
            result = path.delete();
        }
        return result;
    }

    /**
     * A dot at index 0 is not taken as an extension, so ".nomedia" stays whole, while "a.b.gpx"
     * becomes "a.b".
     */
    static String stripExtension(final String str) {
        // Handle null case specially.
        if (str == null) return null;

        // Get position of last '.'.
        int pos = str.lastIndexOf(".");

        // If there wasn't any '.' just return the string as is.
        if (pos <= 0) return str;

        // Otherwise return the string, up to the dot.
        return str.substring(0, pos);
    }

    public static String getFileName(final String path) {
        String name = null;
        // "dir/track.gpx" gives "track.gpx", a path with no slash gives null and one ending in a
        // slash gives an empty string.
        int index = path.lastIndexOf('/');
        if (index != -1) {
            name = path.substring(index + 1);
        }
        return name;
    }
}
