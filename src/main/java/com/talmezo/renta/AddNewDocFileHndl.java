/*
 * Lets the user add documents to a folder tree under the app's private "RentaDocs" directory, with
 * one folder per apartment and a subfolder per tenant, and lets them browse, rename and delete
 * those files. An options dialog starts a camera, document, gallery or file picker and records the
 * target folder under the request code in a static map. onActivityResult takes that folder back
 * out and passes the returned Uri, or the camera bitmap, to _onIntentResult, which asks for a
 * name, writes the bytes and offers other names when the file already exists. Static state is
 * shared across calls: __cur_path holds the folder being browsed, rebuilt when the current
 * apartment changes and moved up or down by onBackPressed and onFolderClick. _past_mode counts a
 * pending paste of a shared file, and every add first passes through ChklimitPro, which checks a
 * free-tier document count.
 */
package com.talmezo.renta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;

/**
 * בחירת מסמכים והעלותם
 */

public abstract class AddNewDocFileHndl {

    /**
     * Relative folder under RentaDocs that is currently shown. It is null until first computed,
     * and "" means the root. GetCurPath() rebuilds it only when the current apartment object
     * changes; it is also set after a save and edited by onBackPressed and onFolderClick.
     */
    static String __cur_path = null;
    /**
     * Maps a request code (33001 camera, 33002 document or file, 33003 gallery) to the folder
     * chosen when the picker was started, because the result only arrives later in
     * onActivityResult. There is one slot per code, so a second launch with the same code replaces
     * the first entry.
     */
    static Map _request2path = new HashMap<Integer,String>();

    /**
     * Builds an apartment's relative folder from getAbsPathR(). The current tenant's name is added
     * as a subfolder only when the apartment is not empty and that tenant haveDitalis(). A null
     * apartment gives null.
     */
    static String GetCurPath(DB.Apartments curApartmentsG) {
        if (curApartmentsG == null) return null;
        String path = curApartmentsG.getAbsPathR();
        if (!curApartmentsG.isEmpty()) {
            if (curApartmentsG.getCurTenantInfo().haveDitalis()) {
                path += File.separator + curApartmentsG.getCurTenantInfo().getNameStr();
            }
        }
        return path;
    }

    /**
     * Tenant variant: the apartment path plus the tenant name whenever the apartment is not empty,
     * with no haveDitalis check. Returns null when the tenant or its apartment is null.
     */
    static String GetCurPath(DB.Tenant curTenantInfo) {
        if (curTenantInfo == null) return null;
        if (curTenantInfo.apartments == null) return null;
        String path = curTenantInfo.apartments.getAbsPathR();
        if (!curTenantInfo.apartments.isEmpty()) {
            path += File.separator + curTenantInfo.getNameStr();
        }
        return path;
    }

    static String GetCurPath() {
        // This is a reference comparison. The path is rebuilt only when MainActivity reports a
        // different apartment object than the cached _apartments, and the assignment inside the
        // call updates that cache. The rebuild replaces any folder navigation made through
        // onFolderClick.
        if (_apartments != MainActivity.getInst().getCurApartmentsG()) {
            __cur_path = GetCurPath(_apartments = MainActivity.getInst().getCurApartmentsG());
        }
        // Callers join the result into File paths, so null is turned into "", which is the
        // RentaDocs root.
        if (__cur_path == null) __cur_path = "";
        return __cur_path;
    }

    /**
     * Saves a file shared into the app. The source is the EXTRA_STREAM Uri of the activity's
     * launching intent. The paste counter is decremented before the save, and the list is always
     * refreshed afterwards.
     */
    public static void DoPastFile(String curPath) {
        if (curPath == null)
            curPath = GetCurPath();
        ClrPasetMode();
        onIntentResult(curPath, true, null, MainActivity.getInst().getIntent().getParcelableExtra(Intent.EXTRA_STREAM), true);
    }

    public static void ShowAddDocDialog() {
        ShowAddDocDialog((String) null);
    }

    /**
     * Vibrates, then shows the dialog only through ChklimitPro, so the options appear only once
     * the pro or free-limit check lets the action run.
     */
    public static void ShowAddDocDialog(String cur_path) {
        Utils.vib();
        ChklimitPro(new Utils.Event() {
            @Override
            public void exec() {
                _showAddDocDialog(cur_path);
            }
        });
    }

    private static void _showAddDocDialog(final String _cur_path) {
        _log("show");
        String title = S.g(R.string.add);
        // An explicit path takes priority over the cached browse path. The title shows the target
        // folder, or "." for the root.
        String curPath = _cur_path != null ? _cur_path : GetCurPath();
        if (curPath != null && !curPath.isEmpty()) {
            title += "\n" + curPath;
        } else {
            title += ".";
        }
        SingleChoiceDialog dialog = new SingleChoiceDialog(new Analytics.CatStr("select n-months"), title);
        dialog.setSelectRadioMode();

        // The paste option appears while _past_mode is 0 or more. It starts at -1, and
        // SetPasetMode raises it to 1.
        if (GetPasetMode() >= 0)
            dialog.addOpt(dialog.new Opt(R.string.paste_here) {
                @Override
                void onClick() {
                    DoPastFile(curPath);
                }
            });

        dialog.addOpt(dialog.new Opt(R.string.camera) {
            @Override
            void onClick() {
                _log("onClick");
                try {
                    captureImage(curPath);
                } catch (Exception e) {
                    _log("" + e);
                    e.printStackTrace();
                }
            }
        });

        dialog.addOpt(dialog.new Opt(R.string.documents) {
            @Override
            void onClick() {
                _log("onClick");
                try {
                    pickDocument(curPath);
                } catch (Exception e) {
                    _log("" + e);
                    e.printStackTrace();
                }
            }
        });

        dialog.addOpt(dialog.new Opt(R.string.gallery) {
            @Override
            void onClick() {
                _log("onClick");
                try {
                    pickFromGallery(curPath);
                } catch (Exception e) {
                    _log("" + e);
                    e.printStackTrace();
                }
            }
        });

        dialog.addOpt(dialog.new Opt(R.string.folder) {
            @Override
            void onClick() {
                // Reuses the name dialog. The entered name becomes a new subfolder of curPath, and
                // mkdirs also creates any missing parents.
                onSelectFile(false, null, new Utils.SEvent() {
                    @Override
                    public void exec(String comment) {
                        File filesDir = getRentaDocsDir();
                        File dir = new File(filesDir, curPath);
                        File newDir = new File(dir, comment);
                        newDir.mkdirs();
                    }
                });
            }
        });
        dialog.addOpt(dialog.new Opt(R.string.file) {
            @Override
            void onClick() {
        // Generic content chooser. It shares request code 33002 with pickDocument, so both results
        // go through the same branch of onActivityResult.
        Activity activity = MainActivity.getInst();
        Uri selectedUri = Uri.parse(Environment.getExternalStorageDirectory().getPath());
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(selectedUri, "*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        _request2path.put(33002, curPath);
        activity.startActivityForResult(intent, 33002);
    }});
        dialog.addOpt(dialog.new Opt(R.string.explorer) {
            @Override
            void onClick() {
                onExplorerClicked(curPath);
            }
        });
        dialog.addOpt(dialog.new Opt(R.string.google_drive) {
            @Override
            void onClick() {
                onGoogleDriveClicked(curPath);
            }
        });

        dialog.addOpt(dialog.new Opt(R.string.del_all) {
            @Override
            void onClick() {
                onActionDelAll();
            }
        });
        // The Drive sync option is offered only at the root, meaning the cached path is null or at
        // most one character, and only when the current folder holds no files.
        if (isMainFolder() && !Utils.hasAnyFile(new File(getRentaDocsDir(), GetCurPath())))
            dialog.addOpt(dialog.new Opt(R.string.sync_with_google_drive) {
                @Override
                void onClick() {
                    NewSettingFragMainFragment.on_setting_sync_with_google_drive(null, false);
                }
            });
        dialog.addOpt(dialog.new Opt(R.string.refresh) {
            @Override
            void onClick() {
                MainActivity.getInst().full_refresh("onrefresh");
            }
        });
        dialog.show();
    }

    /**
     * Looks up the Drive folder id for "RentaDocs//" plus the path on a background thread, because
     * the lookup does I/O, then opens the folder URL on the UI thread. Progress indicator 201 is
     * hidden in both outcomes. An IOException or a null id ends with nothing opened.
     */
    private static void onGoogleDriveClicked(final String cur_path) {
        Utils.showProgress(201, true);
        Utils.SaveThread("onGoogleDriveClicked", new Thread() {@Override public void run() {
            String fileId=null;
            try {
                fileId = BackupHndl.getFolderIdFromPath("RentaDocs" + "//" + cur_path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            final String finalFileId = fileId;
            MainActivity.getInst().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.showProgress(201, false);
                    if (finalFileId == null) return;
                    String url = "https://drive.google.com/drive/folders/" + finalFileId;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);

                    browserIntent.setData(uri);
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.getInst().startActivity(browserIntent);
                }
            });
        }});
    }

    /**
     * Asks an external file manager to show the folder through the "resource/folder" type. It
     * falls back to the RentaDocs root when the subfolder does not exist, and shows a toast when
     * no app handles the intent.
     */
    private static void onExplorerClicked(String curPath) {
        String strPath = null;
        if (curPath != null)
            strPath = getRentaDocsDir().getPath() + "/" + curPath;
        else
            strPath = getRentaDocsDir().getPath();
        if (!Utils.isExists(strPath))
            strPath = getRentaDocsDir().getPath();
        Uri selectedUri = Uri.parse(strPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedUri, "resource/folder");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            MainActivity.getInst().startActivity(intent);
        }catch(ActivityNotFoundException e){
            Toast.makeText(MainActivity.getInst(), R.string.not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True at the root: a null path, an empty path, or a one-character path such as a lone
     * separator.
     */
    private static boolean isMainFolder() {
        return __cur_path == null || __cur_path.length() <= 1;
    }

    /**
     * After confirmation, deletes the whole current folder and refreshes. When GetCurPath() is "",
     * the folder deleted is RentaDocs itself.
     */
    public static void onActionDelAll(){
        Utils.AreYouShure(new Utils.Event() {
            @Override
            public void exec() {
                        Utils.deleteFolder(new File(getRentaDocsDir(), GetCurPath()));
                        MainActivity.getInst().full_refresh("action_del_all");
            }
        });
    }

    private static void _log(String str) {
        Utils.logv("AddNewDocFileHndl", "" + str);
    }

    //capture image by camera
    public static void captureImage(String curPath) {
        _log("captureImage");
        MainActivity activity=MainActivity.getInst();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Starts the camera only when some app can handle the intent; otherwise nothing is
        // launched and no path is recorded. No EXTRA_OUTPUT is set, so the camera returns a
        // thumbnail bitmap in the "data" extra, which _onIntentResult reads when there is no Uri.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            _request2path.put(33001, curPath);
            activity.startActivityForResult(takePictureIntent, 33001);
        }
    }

    //pick a document
    public static void pickDocument(String curPath) {
        _log("pickDocument");
        Activity activity=MainActivity.getInst();
        // ACTION_OPEN_DOCUMENT with any MIME type. The returned content Uri is read later through
        // the ContentResolver.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        _request2path.put(33002, curPath);
        activity.startActivityForResult(intent, 33002);
    }

    //gallery image
    public static void pickFromGallery(String curPath) {
        _log("pickFromGallery");
        Activity activity=MainActivity.getInst();
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        gallery.setType("image/*");
        _request2path.put(33003,curPath);
        activity.startActivityForResult(gallery, 33003);
    }

    /**
     * Shows a name-entry dialog prefilled with fileName. On OK it passes the entered text to onOk
     * and then refreshes the documents fragment. The title shows the cached browse path, which can
     * differ from the folder the caller saves into.
     */
    private static void onSelectFile(final boolean isPaste, final String fileName, final Utils.SEvent onOk) {
        _log("onSelectFile"+fileName);
        final String file_name = fileName != null ? fileName : "";

        String title = S.g(isPaste ? R.string.paste_here : R.string.name);

        String curPath = GetCurPath();
        if (curPath != null && !curPath.isEmpty())
            title += "\n" + curPath;
        else title += ".";

        AlertDialog.Builder builder = Utils.getCustomDialog(new Analytics.CatStr("onSelectFile"), title);
        builder.setCancelable(true);
        LayoutInflater factory=LayoutInflater.from(MainActivity.getInst());
        View textEntryView=factory.inflate(R.layout.dialog_comment, null);
        final EditText comment_et=textEntryView.findViewById(R.id.exit_comment_et);
        builder.setView(textEntryView);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                _log("onSelectFile"+file_name+" exec");
                onOk.exec(comment_et.getText().toString());
                MainActivity.getInst().refreshFragmentByName(S.g(R.string.documents));
            }
        });
        final AlertDialog addDialog = builder.create();
        // Keeps OK enabled only while the field has text. getButton returns null until the dialog
        // is shown, hence the null check.
        comment_et.addTextChangedListener(new Utils.MyTextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                boolean btnOnIsOk = s.toString().length()>0;
                View button_positive = addDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if(button_positive!=null)button_positive.setEnabled(btnOnIsOk);
            }
        });
        addDialog.show();
        // The prefill is set after show() and after the watcher is attached, so the watcher can
        // find the created positive button and set its state for the prefilled name.
        comment_et.setText(file_name);
        comment_et.setHint(R.string.name);
    }


    /**
     * Opens the Uri through a chooser, using the MIME type the resolver reports and granting read
     * permission to the receiving app.
     */
    public static void openSelectedFile(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, MainActivity.getInst().getContentResolver().getType(uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MainActivity.getInst().startActivity(Intent.createChooser(intent, "Open File"));
    }

    //getting file name from uri
    private static String getFileName(Uri uri) {
        String result = null;
        // Queries the provider's DISPLAY_NAME for the Uri and passes it through stripDirs. Returns
        // null when there is no cursor or no row. The cursor is closed in finally whatever the
        // outcome.
        Cursor cursor = MainActivity.getInst().getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                result = stripDirs(cursor.getString(columnIndex));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    //keep only the last path segment of a name
    private static String stripDirs(String name) {
        if (name == null) return null;
        // Keeps the text after the last '/' or '\\', so "a/b\\c.pdf" becomes "c.pdf". A name of
        // "." or ".." becomes "", so it cannot point at the current or parent folder when joined
        // into a path.
        int ind = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (ind >= 0) name = name.substring(ind + 1);
        if (name.equals(".") || name.equals("..")) return "";
        return name;
    }

    // convert from bitmap to byte array
    public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. The whole image is held in
        // memory as bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        try{
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray;
    }

    public static String modifyFileName(String filePath,String modifiyText) {
        // The greedy (.*) splits at the last dot. For example, "a/b.c.pdf" with "_1" gives
        // "a/b.c_1.pdf". A path with no dot, or only a trailing dot, is returned unchanged.
        Pattern pattern = Pattern.compile("(.*)\\.(.+)$");
        Matcher matcher = pattern.matcher(filePath);

        if (matcher.matches()) {
            return matcher.group(1) + modifiyText + "." + matcher.group(2);
        } else {
            return filePath;
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
        _log("onActivityResult resultCode="+resultCode+" requestCode="+requestCode);
        // Returns true only for an OK result with one of the three picker codes. Any other code or
        // result returns false and leaves the map untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 33001://put camera
                case 33002://put document
                case 33003: {//put gallery image
                    _log("onActivityResult data="+data.getData());
                    Uri uri = data.getData();
                    // The folder recorded at launch is removed from the map, so a later launch
                    // starts fresh. A missing entry yields null, which getFullFilePath treats as
                    // the root.
                    String cur_path = (String) _request2path.get(requestCode);
                    _request2path.remove(requestCode);
                    // Not a paste and no full refresh here. After a save, the name dialog's OK
                    // handler still refreshes the documents fragment.
                    onIntentResult(cur_path, false, data, uri, false);
                    return true;
                }
            }
        }
        return false;
    }

    public static void onIntentResult(final String cur_path, final boolean itsPaste, final Intent data, final Uri fileUri, final boolean doRefresh) {
        // Runs the free-limit check again when the result arrives, so each save is checked at the
        // moment it happens.
        ChklimitPro(new Utils.Event() {
            @Override
            public void exec() {
                _onIntentResult(cur_path, itsPaste, data, fileUri, doRefresh);
            }
        });
    }

    public static void SaveFileContent(final String file_name, final byte[] cont) {
        // Writes only new files: null content, or a target that already exists, just logs and
        // returns.
        if(cont==null){
            _log("cont==null"+file_name);
            return;
        }
        final File filesDir = getRentaDocsDir();
        // file_name is resolved against the parent of RentaDocs (the app files dir), not against
        // RentaDocs itself.
        final File file2=new File(filesDir.getParentFile(), file_name);
        if(file2.exists()){
            _log("newFile.exists()"+file_name);
            return;
        }
        String pathStr=file2.getAbsolutePath();
        boolean ok=Utils.SaveFileContent(pathStr,cont);
        if(!ok)_log("save failed:"+file_name);
    }

    public static void _onIntentResult(final String cur_path, final boolean itsPaste, final Intent data, final Uri fileUri, final boolean doRefresh) {
        byte[] fileContent;
        String fileName = null;
        String fileExtension=null;
        // With a Uri, the name and extension come from the provider's display name and the bytes
        // from the Uri. Without one, the camera bitmap in the extras is encoded as PNG, and no
        // name is suggested.
        if(fileUri!=null){
            String fullFileName = getFileName(fileUri);
            fileName = Utils.getFileNameWithoutExtension(fullFileName);
            fileContent = Utils.readBytesFromUri(fileUri);
            fileExtension = Utils.getFileExtension(fullFileName);
        }else{
            // No Uri and no intent means there is nothing to save.
            if(data==null) return;
            fileContent = convertBitmapToByteArray((Bitmap)data.getExtras().get("data"));
            fileExtension = "png";
        }

        final byte[] cont=fileContent;
        final String fileExt = fileExtension;
        onSelectFile(itsPaste, fileName, new Utils.SEvent() {
            @Override
            public void exec(String file_name) {
                // getFullFilePath also creates the parent folders of the target path.
                Pair pair = getFullFilePath(cur_path, file_name, fileExt);
                String absFilePath = (String) pair.getFirst();
                File newFile = new File(absFilePath);
                if (!newFile.exists()) {
                    Utils.SaveFileContent(absFilePath, cont);
                    BackupHndl.SyncDocFile(absFilePath);//sync
                    // After a save the browse path becomes the folder just saved into, so a
                    // refreshed list shows the new file.
                    __cur_path = cur_path;
                    if(doRefresh)MainActivity.getInst().full_refresh("rename");
                } else {
                    //exists
                    List<String> filesName = new ArrayList<>();
                    // When the name is taken, the choices are the original path, the first free
                    // "_N" suffix from 1 to 99, and two date-stamped suffixes if they are free.
                    // For example, with "rent.pdf" and "rent_1.pdf" already present, "rent_2.pdf"
                    // is offered.
                    filesName.add(absFilePath);
                    {
                        for (int i = 1; i < 100; i++) {
                            String file2 = modifyFileName(absFilePath, "_" + i);
                            if (!Utils.IsFileExists(file2)) {
                                filesName.add(file2);
                                break;
                            }
                        }
                        Calendar cal = Calendar.getInstance();
                        String file2 = modifyFileName(absFilePath, "_" + Utils.dateFormat1.format(cal.getTime()));
                        if (!Utils.IsFileExists(file2))
                            filesName.add(file2);
                        file2 = modifyFileName(absFilePath, "_" + Utils.dateFormat3.format(cal.getTime()));
                        if (!Utils.IsFileExists(file2)) {
                            filesName.add(file2);
                        }
                    }
                    if(filesName.size()==0)return;
                    String title = S.g(R.string.already_exists, Utils.getFileNameWithoutExtension(absFilePath));
                    title+="\n"+S.g(R.string.choose__);
                    SingleChoiceDialog dialog = new SingleChoiceDialog(new Analytics.CatStr("select n-months"), title);
                    for (final String file3:filesName) {
                        // Each option is labelled with the candidate's name without extension.
                        // Choosing one writes the bytes to that path, syncs it and refreshes.
                        dialog.addOpt(dialog.new Opt(Utils.getFileNameWithoutExtension(file3)) {
                            @Override
                            void onClick() {
                                Utils.SaveFileContent(file3, cont);
                                BackupHndl.SyncDocFile(file3);//sync
                                MainActivity.getInst().full_refresh("rename");
                                };
                        });
                    }
                    dialog.show();
                }

            }
        });
    }

    /**
     * Returns the pair (absolute path, path relative to RentaDocs). For example, cur_path "A/B",
     * name "lease" and extension "pdf" give the relative path "A/B/lease.pdf" under the RentaDocs
     * directory. A null or empty cur_path saves at the root.
     */
    public static Pair getFullFilePath(String cur_path, String file_name, String fileExtension) {
        File filesDir = getRentaDocsDir();
        if(cur_path==null)cur_path="";
        else
        if(!cur_path.isEmpty())cur_path+=File.separator;
        String fnl_path=cur_path+file_name+"."+fileExtension;

        String absFilePath = filesDir.getAbsolutePath();
        // Adds a separator only when the relative part does not already start with one, so the
        // join never doubles it.
        if(fnl_path.indexOf(File.separator)!=0) absFilePath+=File.separator;
        absFilePath+=fnl_path;
        // Creates missing folders so the later write has a directory to land in.
        new File(absFilePath).getParentFile().mkdirs();
        return new Pair(absFilePath, fnl_path);
    }

    static DB.Apartments _apartments = null;
    static File _rentaDocsDir=null;
    /**
     * Created lazily under the app-private files dir. mkdirs runs on every call, so the directory
     * is recreated if it was deleted, for example by delete-all at the root.
     */
    public static File getRentaDocsDir() {
        if(_rentaDocsDir ==null) {
            _rentaDocsDir= new File(Utils.getContext().getFilesDir(), "RentaDocs");
        }
        _rentaDocsDir.mkdirs();
        return _rentaDocsDir;
    }

    public static void openSelectedFile(FileInfo info) {
        openSelectedFile(info.GetUri());
    }

    /**
     * Wraps a listed file or folder together with its display name, which is the path with its
     * extension removed.
     */
    public static class FileInfo{
        final File file;
        final String name;
        public FileInfo(File _file) {
            file=_file;
            name=Utils.getFileNameWithoutExtension(file.getPath());
        }
        public String GetName() {
            return name;
        }

        public Uri GetUri() {
            return GetUri_local_doc();
        }

        Uri GetUri_local_doc() {
            try {
                Uri contentUri;
                Context activity = MainActivity.getInst();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                else
                    contentUri = Uri.fromFile(file);
                return contentUri;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public void del() {
            Utils.del(file);
        }

        /**
         * Deletes the folder that contains this file, together with everything in it.
         */
        public void delAll() {
            Utils.del(file.getParentFile());
        }
    }

    /**
     * Counts files recursively across all of RentaDocs. Fewer than 5 passes: 4 files return true,
     * 5 return false.
     */
    public static boolean testMaxProDocs() {
        List fileList = getTotalFilesInRentaDocsDir();
        final int max_free_docs = 5;
        if (fileList.size() < max_free_docs) {
            return true;
        }
        return false;
    }

    private static String getLimitDocTitle() {
        return S.g(R.string.docs_max_free, 5) + "(" + getTotalFilesInRentaDocsDir().size() + ")";
    }

    static void ChklimitPro(final Utils.Event onOk) {
        // Passes the under-limit result through setOr_cond, and a title that shows the limit and
        // the current count. The supplied action runs only through the setOnOk callback.
        Utils.chkPro(new Utils.ChkProOps("action_attachment").setOr_cond(testMaxProDocs()).setTitle(getLimitDocTitle()).setOnOk(new Utils.Event() {
            @Override
            public void exec() {
                onOk.exec();
            }
        }));
    }

    static public void ShowAddDocDialog(DB.Tenant pTenant) {
        ShowAddDocDialog(GetCurPath(pTenant));
    }

    /**
     * Asks for a new name, then for confirmation. A file keeps its extension; a folder takes the
     * raw name.
     */
    public static void ShowRenameFile(final FileInfo fileInfo) {
        final File file = fileInfo.file;
        final String file_name = Utils.getFileNameWithoutExtension(file);
        final String fileExtension = Utils.getFileExtension(file.getAbsolutePath());
        onSelectFile(false, file_name, new Utils.SEvent() {
            @Override
            public void exec(final String file_name) {
                Utils.AreYouShure(new Utils.Event() {
                    @Override
                    public void exec() {
                        File newFile;
                        File oldFile = file;
                        String absoluti_name_pickedFile = file.getParent() + File.separator;
                        if (oldFile.isFile()) {
                            absoluti_name_pickedFile += file_name + "." + fileExtension;
                        } else absoluti_name_pickedFile += file_name;
                        newFile = new File(absoluti_name_pickedFile);
                        // A name already taken in the folder is refused, so no other file is replaced.
                        if (newFile.exists()) {
                            Utils.ShowMsgOkDialog(S.g(R.string.already_exists, file_name));
                            return;
                        }
                        file.renameTo(newFile);
                        MainActivity.getInst().full_refresh("rename");
                    }
                });

            }
        });
    }


    //the user shared a file to the app
    public static boolean IsStartByActionSend() {
        // True only when the app was launched by ACTION_SEND with an EXTRA_STREAM Uri whose
        // provider gives a non-empty display name. Any exception counts as false.
        try{
                MainActivity activity = MainActivity.getInst();
                if (activity == null) return false;
                Intent intent = activity.getIntent();
                if (intent == null) return false;
                if (intent.getAction() == null) return false;
                if (!intent.getAction().equals(Intent.ACTION_SEND)) return false;
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (fileUri == null) return false;
                String fileName = getFileName(fileUri);
                if (fileName == null) return false;
                if(fileName.isEmpty())return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Paste counter. -1 means nothing pending, SetPasetMode sets it to 1, and IsPasetMode is true
     * only while it is above 0. Each DoPastFile call lowers it by one.
     */
    private static int _past_mode=-1;
    public static boolean IsPasetMode(){ return _past_mode>0; }
    public static int GetPasetMode(){ return _past_mode; }
    public static void SetPasetMode(){ _past_mode=1; }
    public static void ClrPasetMode(){ _past_mode--; }

    //go to parent folder
    public static boolean onBackPressed() {
        // Moves up one level by cutting at the last separator: "A/B" becomes "A", "A" becomes ""
        // and "/A" becomes "". Returns false when already at the root.
        if(__cur_path!=null&& __cur_path.length()>0){
            int ind = __cur_path.lastIndexOf(File.separator);
            if(ind==-1)__cur_path="";
            else __cur_path = __cur_path.substring(0,ind);
            return true;
        }
        return false;
    }

    public static void onFolderClick(String localPath) {
        // Appends a child folder. From the root "" this gives a leading separator, for example
        // "/A". A null path would produce "null/A".
        __cur_path+=File.separator+localPath;
    }

    public static void ResetCurApprtment() {
        // Clears the cached apartment so the next GetCurPath() call rebuilds the path.
        _apartments=null;
    }

    public static List getTotalFilesInRentaDocsDir() {
        // Recursive listing of every file; it is only used for the free-limit count and title.
        return Utils.listFiles(getRentaDocsDir().getAbsoluteFile(),true);
    }

    /**
     * Lists the current folder without recursion, and returns an empty list without storage
     * permission. The sort puts folders before files. Names found in the apartment order map then
     * come first, in their stored order, and the rest follow alphabetically.
     */
    public static List getFilesInRentaDocsDir() {
        if (!MainActivity.haveExtStoragePermisionDoc())
            return new ArrayList<File>();
        Map aprtmentOrder = DB.getAprtmentOrder();
        List fileList = Utils.listFiles(GetCurAbsPath(),false);
        Collections.sort(fileList, (file1, file2) -> {
            if (((File) file1).isDirectory() && !((File) file2).isDirectory()) {
                return -1;
            } else if (!((File) file1).isDirectory() && ((File) file2).isDirectory()) {
                return 1;
            }
            if (aprtmentOrder.containsKey(((File) file1).getName())) {
                if (aprtmentOrder.containsKey(((File) file2).getName()))
                    return ((Integer) aprtmentOrder.get(((File) file1).getName())).compareTo((Integer) aprtmentOrder.get(((File) file2).getName()));
                else
                    return -1;
            }else if(aprtmentOrder.containsKey(((File) file2).getName()))
                    return 1;
            return ((File) file1).getName().compareTo(((File) file2).getName());
            });
            List docsList = new ArrayList();
        if(fileList!=null)
            for (Object ob : fileList) {
                docsList.add(new FileInfo((File) ob));
            }
        return docsList;
    }

    public static String GetCurAbsPath() {
        // Absolute current folder. GetCurPath() never returns null, so the join always yields a
        // path.
        return getRentaDocsDir().getAbsoluteFile()+File.separator+GetCurPath();
    }

    static void SetFullTree() {
        // Runs only when the auto-create setting is on. It then creates one folder per tenant of
        // the current apartment: the apartment path, plus the tenant name when haveDitalis().
        if(!SP.auto_create_docs_folders.get())return;
        DB.Apartments curApartments = MainActivity.getInst().getCurApartmentsG();
        if(curApartments==null)return;
        Set allT = curApartments.getAllsTenant(true);
        if(allT==null)return;
        for(Object data:allT){
            DB.Tenant tenant = (DB.Tenant)data;
            String path = tenant.apartments.getAbsPathR();
            if(tenant.haveDitalis())path+=File.separator+tenant.getNameStr();
            File rentaDocsDir = getRentaDocsDir();
            new File(rentaDocsDir,path).mkdirs();
        }
    }
}
