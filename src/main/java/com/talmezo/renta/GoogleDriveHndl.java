/*
 * Signs the user into a Google account with the Drive file scope, builds a Drive client once
 * sign-in succeeds, and exposes backup storage over that client through an anonymous
 * BackupHndl.BackupDir. onCreate and changeGoogleAccount launch the sign-in intent with request
 * code 12326. The activity must forward its results to onActivityResult, which hands the returned
 * intent to handleSignInResult. On success that method stores a DriveServiceHelper in a static
 * field that every returned BackupDir shares. Most BackupDir methods check that field first and
 * return null, false or nothing while it is unset. Listings key each backup file by its Drive
 * description.
 */
package com.talmezo.renta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GoogleDriveHndl {
    /**
     * Null until a sign-in succeeds, and replaced on each later successful sign-in. Because it is
     * static, a BackupDir created before sign-in sees the client as soon as it exists.
     */
    private static DriveServiceHelper mDriveServiceHelper;
    /** Where the Drive client sends its calls: Google's by default; a test points it at stubs/DriveStub. */
    static final SP.SPStr drive_root_url = new SP.SPStr("drive_root_url", Drive.DEFAULT_ROOT_URL);

    /**
     * Starts the sign-in flow without clearing the current account.
     */
    public static void onCreate(){
        _log("onCreate");
        requestSignIn(false);
    }

    /**
     * When sign_out_frst is true, the cached account is signed out before the intent is launched,
     * so the user can pick a different account; changeGoogleAccount uses this. The DRIVE_FILE
     * scope limits the app to files it creates or opens.
     */
    private static void requestSignIn(final boolean sign_out_frst) {
        _log("Requesting sign-in");

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(MainActivity.getInst(), signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        if(sign_out_frst)
            client.signOut();
        // The request code must match the case in onActivityResult, or the result is never
        // handled.
        MainActivity.getInst().startActivityForResult(client.getSignInIntent(), 12326);
    }

    private static void _log(String s) {
        Utils.logv("GoogleDriveH", ""+s);
    }

    /**
     * Completes asynchronously. On success it builds a credential with the same DRIVE_FILE scope
     * and a client whose root URL comes from drive_root_url. On failure it only logs, so any
     * previous helper stays in place.
     */
    private static void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    _log("Signed in as " + googleAccount.getEmail());

                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    MainActivity.getInst(), Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    Drive googleDriveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setRootUrl(drive_root_url.get())
                                    .setApplicationName("Drive API Migration")
                                    .build();

                    mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                })
                .addOnFailureListener(exception -> _log("Unable to sign in."+exception));
    }

    /**
     * Returns true for the sign-in code even when the user cancels or data is null, so the caller
     * treats the result as consumed. Any other request code returns false.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data){
        boolean handle;
        switch (requestCode) {
        case 12326:
            handle = true;
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleSignInResult(data);
            }
            break;
        default:
            handle = false;
        }
        return handle;
    }

    public static BackupHndl.BackupDir getBackupDir(final Runnable err){
        return new BackupHndl.BackupDir(){

            @Override
            boolean isConnected() {
                return mDriveServiceHelper != null;
            }

            // Depends only on the google_drive_mode setting being above zero, not on whether a
            // client is connected.
            public boolean alowBackup() {
                return SP.google_drive_mode.get() > 0;
            }

            public Map findFilesRecursive(String fl) throws IOException {
                if(mDriveServiceHelper == null)
                    return null;
                return mDriveServiceHelper.findFilesRecursive(fl);
            }

            public String getFolderIdFromPath(String path) throws IOException {
                if(mDriveServiceHelper == null)
                    return null;
                return mDriveServiceHelper.getFolderIdFromPath(path);
            }

            @Override
            public void createFolder(String path) throws IOException {
                if(mDriveServiceHelper == null)
                    return ;
                 mDriveServiceHelper.createFolder(path);
            }

            // Polls once per second, so the wait is rounded up to whole seconds. For example, ms =
            // 2500 sleeps at i = 0, 1000 and 2000 and stops at 3000, about three seconds. It
            // returns nothing, so callers must check isConnected themselves.
            void waitForConnected(String note, Context c, long ms) {
                long i = 0;
                while(i < ms && !isConnected() ){
                    i+= 1000;
                    Utils.sleep("waitForConnected_"+note, 1000);
                };
            }
            // Lists the description keys in the "Renta1Db" folders and records the smallest and
            // largest in settings. The order is String.compareTo, so "100000" sorts before
            // "99999". Both values become empty strings when the listing fails or is empty.
            List getFiles(){
                final String dir_path = "Renta1Db";
                List files = _getFiles(dir_path);
                String minFile = "";
                String maxFile = "";
                if(files != null){
                    for(Object f: files){
                        String name = (String)f;
                        if(minFile.isEmpty() || minFile.compareTo(name) > 0)
                            minFile = name;
                        if(maxFile.isEmpty() || maxFile.compareTo(name) <= 0)
                            maxFile = name;
                    }
                }
                SP.minFileBackuped.set(minFile);
                SP.maxFileBackuped.set(maxFile);

                return files;
            }
            // A null info map, meaning not signed in or the listing failed, passes through as null
            // instead of an empty list.
            List _getFiles(String dir_path){
                Map files_info = getFilesInfo("_getFiles", true, null, dir_path);
                if(files_info == null) return null;

                return new ArrayList(files_info.keySet());
            }
            Map getFilesInfo(String note, boolean name_only, String chk_name, String dir) {
                _log("getFilesInfo 0 "+note);
                Map o = _getFilesInfo(name_only, chk_name, dir);
                _log("getFilesInfo 1 "+note);
                return o;
            }
            // Returns null when not signed in, the folder query yields null or an IOException
            // occurs, so a failed listing is not taken for an empty folder.
            Map _getFilesInfo(boolean name_only, String chk_name, String dir) {
                if(mDriveServiceHelper == null)
                    return null;

                Map files_info = new HashMap();

                // Open the folder
                try {
                    // Every folder the query returns for this path is scanned, so files spread
                    // over several matching folders end up in one map.
                    FileList result_fl = mDriveServiceHelper.queryFoldersSync(dir);
                    if(result_fl == null)
                        return null;

                    // find files
                    for( com.google.api.services.drive.model.File folder: result_fl.getFiles()){

                        FileList result_fl2 = mDriveServiceHelper.queryFilesInFolderSync(folder.getId());
                        for( com.google.api.services.drive.model.File file: result_fl2.getFiles()){
                            String desc = null;
                            try {
                                desc = file.getDescription();
                                // A valid description starts with at least five digits: "12345_x"
                                // passes and "1234x" fails. A null description makes matches
                                // throw, and the catch turns that into null as well.
                                boolean vaild_db = desc.matches("^\\d{5,}.*$");
                                if(!vaild_db)
                                    desc = null;
                            }catch(Exception e){
                                _log(e.toString() );
                                desc = null;
                            }
                            // files without a valid description are removed
                            if(desc == null){
                                String fileId = file.getId();
                                // The deletion happens during a listing, so getFiles, delFile and
                                // getFileCont may each delete invalid files as a side effect.
                                mDriveServiceHelper.queryDel(fileId);
                                continue;
                            }

                            // When chk_name is set, only the file whose description equals it is
                            // kept, and the scan returns at the first match.
                            if(chk_name != null && !chk_name.equals(desc))
                                continue;

                            DriveFileInfo g = null;
                            // With name_only the map values stay null, so callers test for
                            // presence with containsKey rather than get. Otherwise each kept file
                            // costs one extra getFileName call.
                            if(!name_only) {
                                String id = file.getId();
                                String name = mDriveServiceHelper.getFileName(id);
                                g = new DriveFileInfo(id, name, desc);
                            }
                            // If two files share a description, the one scanned later overwrites
                            // the earlier entry.
                            files_info.put(desc, g);
                            if(chk_name != null)
                                return files_info;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return files_info;
            }

            // Nothing is uploaded and nothing is reported when no client exists.
            void addFile(long when, String file_name, String cont, byte[] cont_uncompr_bytes){
                _log("getFiles::addFile");

                if(mDriveServiceHelper != null) {
                    mDriveServiceHelper.createFile(when, file_name, cont, cont_uncompr_bytes);
                }
            }

            void addDocFile(String file_name){
                _log("addDocFile");
                if(mDriveServiceHelper != null) {
                    mDriveServiceHelper.addDocFile(file_name);
                }
            }

            boolean delFile(String name){
                final String dir = "Renta1Db";
                // Passing name as chk_name stops the scan at the first match. The method returns
                // false when the listing fails or no file has that description.
                Map files_info = getFilesInfo("delFile", false, name, dir);
                if(files_info == null) return false;

                if(!files_info.containsKey(name)) return false;

                DriveFileInfo dfi = (DriveFileInfo)files_info.get(name);
                String fileId = dfi.id;
                mDriveServiceHelper.queryDel(fileId);
                return true;
            }

            @Override
            protected byte[] getFileCont(String name){
                final String dir = "Renta1Db";
                return getFileContInFolder(name, dir);
            }

            @Override
            protected byte[] getFileContByID(String fileId){
                return mDriveServiceHelper.getFileContent(fileId);
            }

            // Looks the description up with a full-info listing to get the file's id, then
            // downloads by that id. It returns null when the listing fails or the name is absent.
            private byte[] getFileContInFolder(String name, String dir){
                Map files_info = getFilesInfo("getFileCont", false, name, dir);
                if(files_info == null) return null;

                if(!files_info.containsKey(name)) return null;

                DriveFileInfo dfi = (DriveFileInfo)files_info.get(name);
                String fileId = dfi.id;

                return mDriveServiceHelper.getFileContent(fileId);
            }
        };
    }

    public static void changeGoogleAccount() {
        requestSignIn(true);
    }


    /**
     * Built by _getFilesInfo as (id, display name from getFileName, description). name_of_file
     * therefore holds the description key, not the name Drive shows.
     */
    static class DriveFileInfo{
        final String id;
        final String name_to_show;
        final String name_of_file;

        DriveFileInfo(String id_, String name_to_show_, String name_of_file_){
            id = id_;
            name_to_show = name_to_show_;
            name_of_file = name_of_file_;
        }

    }
}
