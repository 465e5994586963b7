/*
 * Wraps a Drive client to upload, list, find, delete and download files and to create folders.
 * Lookups build a Drive query from a name, a parent folder id and a MIME type, then follow page
 * tokens until every page is read. getLatestFile orders results by modified time so its first hit
 * is the newest, and getLatestFileId and deleteAllVersionsOfFile build on it. Network errors
 * surface as IOException except in deleteAllVersionsOfFile, which logs them.
 */
package su.selralia.forestplaces.utils;

import androidx.annotation.Nullable;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * A wrapper around {@link Drive}.
 */
public class GoogleDriveServiceHelper {
    /**
     * Drive's MIME type for folders, used by createFolder.
     */
    public static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
    public static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    private final Drive mDriveService;

    public GoogleDriveServiceHelper(Drive googleDrive) {
        mDriveService = googleDrive;
    }

    /**
     * Creates the Drive file under one parent folder, named after the local file and filled from
     * it; only id and parents are asked back, and the result is only logged.
     */
    public void uploadFileToFolder(File aFileContent, String aFolderId, String aMimeType) throws IOException {
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setName(aFileContent.getName());
        metadata.setParents(Collections.singletonList(aFolderId));

        FileContent mediaContent = new FileContent(aMimeType, aFileContent);

        // Send the request to the API.
        com.google.api.services.drive.model.File googleFile = mDriveService.files().create(metadata, mediaContent)
                .setFields("id, parents")
                .execute();
        if (googleFile == null)
            Timber.e("Null result when requesting file creation.");
        else
            Timber.i("File is created with id: %s", googleFile.getId());
    }

    public void deleteFile(String aFileId) throws IOException {
        mDriveService.files().delete(aFileId)
                .setFields("id")
                .execute();
    }

    public void deleteAllVersionsOfFile(String aFileName, String aFolderId, String aMimeType) {
        try {
            @Nullable String fileId = getLatestFileId(aFileName, aFolderId, aMimeType);
            // Each pass deletes the newest match and queries again, so every file with that name,
            // folder and type goes, one request pair per file; an IOException stops the loop
            // part-way.
            while (fileId != null) {
                deleteFile(fileId);
                fileId = getLatestFileId(aFileName, aFolderId, aMimeType);
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    public List<com.google.api.services.drive.model.File> getFileList(String aFolderId, String aMimeType) throws IOException {
        // Lists direct children of the folder, narrowed to one MIME type when given; null keeps
        // all types.
        String search = String.format(Locale.getDefault(), "'%s' in parents", aFolderId);
        if (aMimeType != null)
            search = search + String.format(Locale.getDefault(), " and mimeType = '%s'", aMimeType);

        String pageToken = null;
        List<com.google.api.services.drive.model.File> result = new ArrayList<>();
        // A null token fetches the first page; the loop ends when Drive returns no further token.
        do {
            FileList googleDriveFileList = mDriveService.files().list()
                    .setQ(search)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setPageToken(pageToken)
                    .execute();

            if (googleDriveFileList != null) {
                result.addAll(googleDriveFileList.getFiles());
                pageToken = googleDriveFileList.getNextPageToken();
            }
        } while (pageToken != null);

        return result;
    }

    public String getLatestFileId(String aTargetName, String aFolderId, String aMimeType) throws IOException {
        com.google.api.services.drive.model.File lastFile = getLatestFile(aTargetName, aFolderId, aMimeType);
        // Returns null when no file matches.
        return (lastFile != null) ? lastFile.getId() : null;
    }

    public com.google.api.services.drive.model.File getLatestFile(String aTargetName, String aFolderId, String aMimeType) throws IOException {
        // The name sits inside single quotes, so it is escaped: "day's track" becomes day\'s track
        // in the query.
        String search = String.format(Locale.getDefault(), "name = '%s'", escapeQueryValue(aTargetName));
        if (aFolderId != null)
            search = search + String.format(Locale.getDefault(), " and '%s' in parents", aFolderId);

        if (aMimeType != null)
            search = search + String.format(Locale.getDefault(), " and mimeType = '%s'", aMimeType);

        String pageToken = null;
        List<com.google.api.services.drive.model.File> result = new ArrayList<>();
        do {
            FileList googleDriveFileList = mDriveService.files().list()
                    .setQ(search)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setPageToken(pageToken)
                    .setOrderBy("modifiedTime desc")
                    .execute();

            if (googleDriveFileList != null) {
                result.addAll(googleDriveFileList.getFiles());
                pageToken = googleDriveFileList.getNextPageToken();
            }
        } while (pageToken != null);

        return (result.size() > 0) ? result.get(0) : null;
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query value
    private static String escapeQueryValue(String aValue) {
        if (aValue == null) return null;
        return aValue.replace("\\", "\\\\").replace("'", "\\'");
    }

    public String createFolder(String aFolderName, String aParentFolder) throws IOException {
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
        metadata.setName(aFolderName);
        metadata.setMimeType(MIME_TYPE_FOLDER);
        if (aParentFolder != null) {
            List<String> folders = new ArrayList<>();
            folders.add(aParentFolder);
            metadata.setParents(folders);
        }

        com.google.api.services.drive.model.File googleDriveFile = mDriveService.files().create(metadata)
                .setFields("id")
                .execute();
        // A null response becomes an IOException, so callers get either an id or an exception.
        if (googleDriveFile == null) {
            throw new IOException("Null result when requesting folder creation.");
        }
        Timber.i("Folder is created with id: %s", googleDriveFile.getId());
        return googleDriveFile.getId();
    }

    public void downloadFileFromFolder(String aFileId, String aPath) throws IOException {
        java.io.File savedFile = new java.io.File(aPath);
        // The local file is created or truncated before the request, and the finally block closes
        // it even when the download fails, leaving a partial or empty file.
        FileOutputStream fos = new FileOutputStream(savedFile);
        try {
            mDriveService.files().get(aFileId).executeMediaAndDownloadTo(fos);
        } finally {
            fos.close();
        }
    }
}
