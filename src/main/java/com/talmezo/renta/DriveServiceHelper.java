/*
 * Wraps a Google Drive client to copy local documents into Drive folders, upload and download file
 * content, and list or resolve folders by path. Folder paths are resolved one segment at a time
 * from the Drive root through queryFolderSync. When uploading, missing folders are created; when
 * looking up, a missing folder gives null. findFilesRecursive combines getFolderIdFromPath with a
 * depth-first walk of paged listings to map each found path to its file id. Every request blocks
 * on execute() in the caller's thread. Some public methods log failures and return null or
 * nothing, while the listing and folder methods throw IOException.
 */
package com.talmezo.renta;

import android.util.Pair;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {
    /**
     * Client shared by every request in this class.
     */
    private final Drive mDriveService;
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    private static void _log(String msg) {
        Utils.logv("DriveServiceHelper", "" + msg);
    }

    // Escapes a value for use inside a single-quoted Drive query literal
    private static String escapeQuery(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public DriveServiceHelper(Drive driveService) {
        this.mDriveService = driveService;
    }

    /**
     * Uploads a local file under the part of its path that starts at RentaDocs and rebuilds that
     * folder chain in Drive. For /x/RentaDocs/a/b.pdf, resId is RentaDocs/a/b.pdf, the loop calls
     * createFolder with RentaDocs and then RentaDocs/a, and the id of a becomes the upload's
     * parent. Paths without RentaDocs are ignored, and only IOException is caught and logged.
     */
    public void addDocFile(String fn) {
        try {
            int ind = fn.indexOf("RentaDocs");
            if (ind < 0) return;
            String resId = fn.substring(ind);
            long createdTime = System.currentTimeMillis();
            String name = new File(resId).getName();
            String fldId = null;
            String[] folders = new File(resId).getParent().split(File.separator);
            String folder=null;
            for (String folderName: folders) {
                // Each pass extends the prefix by one segment; createFolder walks from the root
                // every time, so earlier segments are found again rather than created twice.
                if (folder==null) folder=folderName;
                else folder=folder+"/"+folderName;
                fldId=createFolder(folder);
            }
            // The file name doubles as the description; fldId is the deepest folder from the loop.
            createFile(createdTime,name,name,Utils.getFileCont(fn),Utils.getParentPath(resId),fldId);
        }catch (IOException e) {
            _log(e.toString());
        }
    }

    /**
     * Lists untrashed folders with exactly this name directly under parentId, or under the Drive
     * root when parentId is null; only the first result page is returned.
     */
    private FileList queryFolderSync(String name, String parentId) throws IOException {
        String query = "mimeType='application/vnd.google-apps.folder' and name='" + escapeQuery(name) + "' and trashed=false";
        query += " and '" + (parentId != null ? parentId : "root") + "' in parents";
        return mDriveService.files().list().setQ(query).execute();
    }
    /**
     * Resolves a slash-separated path from the Drive root and returns the id of its last segment,
     * creating each missing segment as a folder under the previous one. When several folders in
     * one parent share a name, the first listed one is reused.
     */
    public String createFolder(String folderPath) throws IOException {
        String[] folders = folderPath.split("/");
        String parentId = null; // Start from the root
        for (String folderName : folders) {
            FileList result = queryFolderSync(folderName, parentId);
            if (result.getFiles().size() == 0) {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(folderName);
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                // With no parents set, Drive puts the new folder in the root, which matches the
                // null start of the walk.
                if (parentId != null) {
                    fileMetadata.setParents(Collections.singletonList(parentId));
                }
                com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata).setFields("id").execute();
                parentId = file.getId();
            } else {
                parentId = result.getFiles().get(0).getId();
            }
        }
        return parentId;
    }
    /**
     * guessContentTypeFromStream needs a stream that supports mark and reset, which
     * ByteArrayInputStream does; it sniffs the leading bytes and yields null for content it does
     * not recognise, which is mapped here to application/octet-stream.
     */
    private static String getMimeType(byte[] fileContent) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(fileContent);
        String mimeType = URLConnection.guessContentTypeFromStream(bais);
        bais.close();
        return (mimeType == null) ? "application/octet-stream" : mimeType;
    }
    /**
     * Uploads bytes as a new Drive file under parentId, with the MIME type sniffed from the
     * content and the modified time set to createdTime. Each call creates a new file, so uploading
     * the same name twice leaves two files side by side.
     */
    private void createFile(long createdTime, String description, String name, byte[] fileContent, String filePath,  String parentId) throws IOException {
        String mimeType = getMimeType(fileContent);
        ByteArrayContent mediaContent = new ByteArrayContent(mimeType, fileContent);
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(name);
        fileMetadata.setDescription(description);
        fileMetadata.setModifiedTime(new DateTime(createdTime));
        fileMetadata.setParents(Collections.singletonList(parentId));
        mDriveService.files().create(fileMetadata, mediaContent).setFields("id").execute();
    }
    /**
     * Unlike the two-argument overload, this adds no parent condition, so a matching folder
     * anywhere in the account qualifies.
     */
    private FileList queryFolderSync(String name) throws IOException {
        String query = "mimeType='application/vnd.google-apps.folder' and name='" + escapeQuery(name) + "' and trashed=false";
        return mDriveService.files().list().setQ(query).execute();
    }
    /**
     * Stores a blob in the Renta1Db folder, creating that folder in the root when none exists
     * anywhere; if several match, the first listed is used. The content type is fixed to
     * application/bin, and every exception is logged and swallowed, so callers get no signal of
     * failure.
     */
    public void createFile(long createdTime,String description,String name,byte[] fileContent) {
        try {
            FileList r = queryFolderSync("Renta1Db");
            if (r.getFiles().size() == 0) {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName("Renta1Db");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                mDriveService.files().create(fileMetadata).setFields("id").execute();
                // The folder is listed again instead of taking the id from the create response, so
                // the get(0) below reads from a fresh listing.
                r = queryFolderSync("Renta1Db");
            }

            String parentId = r.getFiles().get(0).getId();
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(name);
            fileMetadata.setDescription(description);
            fileMetadata.setModifiedTime(new DateTime(createdTime));
            fileMetadata.setParents(Collections.singletonList(parentId));
            ByteArrayContent fileData = new ByteArrayContent("application/bin", fileContent);
            mDriveService.files().create(fileMetadata, fileData).setFields("id, parents").execute();
        } catch (Exception e) {
            _log(e.toString());
        }
    }
    /**
     * Fetches metadata only and returns null when the request fails.
     */
    public String getFileName(String fileId) {
        try {
            com.google.api.services.drive.model.File file = mDriveService.files().get(fileId).execute();
            return file.getName();
        } catch (Exception e) {
            _log(e.toString());
        }
        return null;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the caller owns the stream and
     * closes it.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
    /**
     * Downloads the file's media bytes; try-with-resources closes the stream, and any failure is
     * logged and gives null.
     */
    public byte[] getFileContent(String fileId) {
        try {
            Drive.Files.Get request = mDriveService.files().get(fileId);
            try (InputStream in = request.executeMediaAsInputStream()) {
                return readBytes(in);
            }
        } catch (Exception e) {
            _log(e.toString());
            return null;
        }
    }

    /**
     * Lists a folder's direct children, following nextPageToken in pages of 400 and appending each
     * later page's files to the first page's list. Only id, description, name and mimeType are
     * requested, so other File getters on these results return null.
     */
    public FileList queryFilesInFolderSync(String folderId) throws IOException {
        String query = "'" + folderId + "' in parents";
        FileList result = null;
        String pageToken = null;
        do {
            FileList page = mDriveService.files().list()
                    .setFields("nextPageToken,files(id,description,name,mimeType)")
                    .setQ(query)
                    .setPageSize(400)
                    .setSpaces("drive")
                    .setPageToken(pageToken)
                    .execute();
            if (result == null) result = page;
            else result.getFiles().addAll(page.getFiles());
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
        return result;
    }

    public void queryDel(String fileId) {
        try {
            mDriveService.files().delete(fileId).execute();
        } catch (Exception e) {
            _log(e.toString());
        }
    }

    /**
     * Finds folders with this name anywhere in the account; only one page of up to 400 results is
     * fetched.
     */
    public FileList queryFoldersSync(String name) throws IOException {
        String query = "mimeType = 'application/vnd.google-apps.folder' and name = '" + escapeQuery(name) + "' and trashed = false";
        return mDriveService.files().list().setQ(query).setPageSize(400)
                .setSpaces("drive")
                .execute();
    }
    /**
     * Walks depth-first and keys each child by its parent path plus "/" and its name. Every child
     * is listed as a parent, folder or not, and a plain file simply yields no children. A child's
     * descendants are entered before the child itself, and siblings with the same name overwrite
     * each other in the map.
     */
    private void findFilesInFolderRecursive(String path, String folderId, Map fileMap) throws IOException {
        FileList result = queryFilesInFolderSync(folderId);
        for (com.google.api.services.drive.model.File file : result.getFiles()) {
            String fullPath = path + "/" + file.getName();
            findFilesInFolderRecursive(fullPath, file.getId(), fileMap);
            fileMap.put(fullPath, new Pair<>(file.getId(), file));
        }
    }
    /**
     * Maps a slash path to a folder id by walking from the root. Empty segments are skipped, so
     * "/a//b" and "a/b" resolve alike and an empty path gives "root". Returns null as soon as a
     * segment has no match.
     */
    public String getFolderIdFromPath(String path) throws IOException {
        String currentFolderId = "root"; // Start from the root
        for (String folderName : path.split("/")) {
            if (folderName == null || folderName.length() == 0) continue;
            FileList result = queryFolderSync(folderName, currentFolderId);
            if (result.getFiles().isEmpty()) {
                return null;
            }
            currentFolderId = result.getFiles().get(0).getId();
        }
        return currentFolderId;
    }
    /**
     * Returns the subtype as an extension only when it is in the fixed set below. For example,
     * image/png gives png and application/pdf gives pdf, while text/plain, or a type with
     * parameters such as image/png;q=1, gives an empty string.
     */
    public static String mimeTypeToExtension(String mimeType) {
        if (mimeType == null || !mimeType.contains("/")) {
            return "";
        }
        String[] parts = mimeType.split("/");
        if (parts.length != 2) {
            return "";
        }
        String subtype = parts[1];
        Set<String> commonFileExtensions = new HashSet<>(Arrays.asList(
                "jpeg", "jpg", "png", "gif", "bmp", "webp", // Images
                "pdf",
                "zip", "rar"
        ));
        return commonFileExtensions.contains(subtype) ? subtype : "";
    }
    /**
     * Returns a map from each path found under path to its Drive id, or null when path does not
     * resolve; keys keep path as their prefix. When the text after the last dot is missing or
     * shorter than three characters, an extension is taken from the MIME type, and the entry is
     * dropped if none applies. For example, "docs/scan" with image/jpeg becomes "docs/scan.jpeg",
     * while a plain folder maps to no extension and is left out.
     */
    public Map findFilesRecursive(String path) throws IOException {
        Map fileMap = new HashMap();
        String folderId = getFolderIdFromPath(path);
        if (folderId == null) {
            return null;
        }
        findFilesInFolderRecursive(path, folderId, fileMap);
        Map idsByName = new HashMap();
        for (Map.Entry<String, Pair<String, com.google.api.services.drive.model.File>> entry : (Set<Map.Entry<String, Pair<String, com.google.api.services.drive.model.File>>>) fileMap.entrySet()) {
            String fileName = entry.getKey();
            int lastDotPosition = fileName.lastIndexOf('.');
            if (lastDotPosition == -1 || lastDotPosition == fileName.length() - 1
                    || fileName.substring(lastDotPosition + 1).length()<3 ) {
                String ext = mimeTypeToExtension(entry.getValue().second.getMimeType());
                if (ext!=null && ext.length()>=2) {
                    // A name that already ends in a dot takes the extension as is, so "scan."
                    // becomes "scan.pdf".
                    if (!fileName.endsWith(".")) ext="."+ext;
                    idsByName.put(fileName+ext, entry.getValue().first);
                }
            }
            else {
                idsByName.put(fileName, entry.getValue().first);
            }
        }
        return idsByName;
    }

}
