/*
 * Tests the app's save files in the renta1 folder under the app's files dir. Helpers list the
 * .renta files in name order, write raw bytes, and poll until the background autosave changes the
 * list. Others relaunch the activity so the files are read again, and drive the property list to
 * add or rename entries. Each test then checks which files exist or which tree loads. The cases
 * cover when autosave adds or replaces a file, saving or discarding on exit, broken files, undo, a
 * new database, a storage switch and read-only opens.
 */
package com.talmezo.renta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The data store and its save files. */
public class DataStoreTest extends RentaTestBase {

    static File dir() {
        // Creates the folder when missing, so listing and writing work before the app has saved
        // anything.
        File d = new File(RuntimeEnvironment.getApplication().getFilesDir(), "renta1");
        d.mkdirs();
        return d;
    }

    static String[] saved() {
        String[] n = dir().list((d, s) -> s.endsWith(".renta"));
        // Sorted by name; autosaveRules relies on the loaded file 1000.renta coming first.
        Arrays.sort(n);
        return n;
    }

    /** Waits (tries x 10 ms) for the autosave worker to change the save files. */
    static String[] waitChange(String[] before, int tries) throws Exception {
        // Polls every 10 ms while the list still equals before, for at most tries rounds, so 500
        // tries wait about five seconds.
        for (int i = 0; i < tries && Arrays.equals(saved(), before); i++) Thread.sleep(10);
        // The extra 50 ms and idle let a write that ends late finish. With no change, the same
        // list comes back once the tries run out, which the no-write checks rely on.
        Thread.sleep(50);
        idle();
        return saved();
    }

    static String json(String name) {
        // A minimal tree: an enabled root named with a dot, holding one enabled apartment of the
        // given name.
        return "{\"setting\":{\"name\":\".\",\"enable\":true},\"apartments\":[{\"setting\":{\"name\":\"" + name + "\",\"enable\":true}}]}";
    }

    static void write(File d, String name, byte[] b) throws Exception {
        Files.write(new File(d, name).toPath(), b);
    }

    static DB.Apartments tree() {
        return DB.getMainApartmentsTree();
    }

    /** Starts the app so that it reads its files again, as a new process does. */
    MainActivity launch() {
        return restart(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("restart_info", "test"));
    }

    void addProperty(String name) {
        // Turns edit mode on when it is off. A further click on the same icon then opens the add
        // dialog, or a chooser.
        if (!MainActivity._edit_mode) act._gen_edit_iv[0].performClick();
        idle();
        act._gen_edit_iv[0].performClick();
        idle();
        // When there is no name field, the chooser is answered with add-new-apartment and OK to
        // reach the name dialog.
        if (dialog().findViewById(R.id.add_new_aprt_et) == null) {
            option(R.string.add_new_apartment);
            button(DialogInterface.BUTTON_POSITIVE);
        }
        ((EditText) dialog().findViewById(R.id.add_new_aprt_et)).setText(name);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /** Renames the first property in its edit row (a change that closes no dialog). */
    void renameFirst(String name) {
        // The rename field exists only in edit mode, hence the same switch as in addProperty.
        if (!MainActivity._edit_mode) act._gen_edit_iv[0].performClick();
        idle();
        ((EditText) act.findViewById(R.id.apart_new_name)).setText(name);
        idle();
    }

    void settingRow(int id) {
        menu(R.id.screen_setting);
        act.findViewById(id).performClick();
        idle();
    }

    @Test
    public void propertyIsThereAfterStartAgain() throws Exception {
        launch();
        assertTrue(tree().apartments.isEmpty());
        addProperty("Oak 5");
        String[] f = waitChange(new String[0], 500);
        assertEquals(1, f.length);
        // The saved file must start with byte 4.
        assertEquals(4, Files.readAllBytes(new File(dir(), f[0]).toPath())[0]);
        launch();
        assertNotNull(tree().get("Oak 5"));
        // On relaunch the file is read back, and its full path is recorded as last_db_file_name.
        assertEquals(new File(dir(), f[0]).getAbsolutePath(), SP.last_db_file_name.get());
    }

    @Test
    public void autosaveRules() throws Exception {
        // Named with a time far in the past, so the loaded file counts as older than three
        // minutes.
        String[] f0 = {"1000.renta"};
        write(dir(), f0[0], FileRWApi.toFile(json("Oak 5")));
        launch();
        // nothing changed: a dialog closing writes no file
        act._gen_edit_iv[0].performClick();
        idle();
        act._gen_edit_iv[0].performClick();
        idle();
        dialog().dismiss();
        idle();
        // A wait of 100 tries must end with the list unchanged.
        assertArrayEquals(f0, waitChange(f0, 100));
        // a change goes to a new file; the loaded one, older than 3 minutes, stays
        addProperty("Elm 7");
        String[] f1 = waitChange(f0, 500);
        assertEquals(2, f1.length);
        // the next change within 3 minutes replaces the new file
        addProperty("Fir 9");
        String[] f2 = waitChange(f1, 500);
        // The loaded file keeps its place, and the second slot now holds a different name, so the
        // earlier new file was replaced rather than added to.
        assertEquals(f0[0], f2[0]);
        assertEquals(2, f2.length);
        assertNotEquals(f1[1], f2[1]);
        // the history page saves nothing
        renameFirst("Oak 6");
        menu(R.id.screen_history);
        DB.saveInstanceStateOnPause(); // as any dialog closing
        // Even with the rename pending, a pause save on the history page must write nothing.
        assertArrayEquals(f2, waitChange(f2, 100));
    }

    /** With manual saving, saves Oak 5, renames it Oak 6 and leaves: "Save changes?" is shown. Returns the save files before the rename. */
    String[] changeAndExit() throws Exception {
        launch();
        addProperty("Oak 5");
        String[] f1 = waitChange(new String[0], 500);
        // With save on exit turned off, leaving asks whether to save instead of saving.
        SP.auto_save_on_exit.set(false);
        renameFirst("Oak 6");
        act.onBackPressed(); // leaves edit mode
        idle();
        // The second Back leaves the app and brings up the prompt with a comment field.
        act.onBackPressed();
        idle();
        return f1;
    }

    @Test
    public void saveWithCommentOnExit() throws Exception {
        changeAndExit();
        ((EditText) dialog().findViewById(R.id.exit_comment_et)).setText("before trip?"); // Base64 "...yaXA/"
        button(DialogInterface.BUTTON_POSITIVE);
        // Puts the setting back for later tests once the prompt is answered.
        SP.auto_save_on_exit.set(true);
        assertTrue(act.isFinishing());
        String[] f2 = saved();
        assertEquals(2, f2.length);
        // The second file by name is the one just written, and FileInfo must read the typed
        // comment from it.
        DB.FileInfo fi = new DB.FileInfo(new File(dir(), f2[1]));
        assertEquals("before trip?", fi.comment);
        // a later autosave keeps the commented file
        launch();
        assertNotNull(tree().get("Oak 6"));
        addProperty("Elm 7");
        // Autosave after the restart adds a third file instead of replacing the commented one.
        assertEquals(3, waitChange(f2, 500).length);
    }

    @Test
    public void exitWithoutSavingDiscardsTheChange() throws Exception {
        String[] f1 = changeAndExit();
        button(DialogInterface.BUTTON_NEGATIVE); // "No"
        SP.auto_save_on_exit.set(true);
        assertTrue(act.isFinishing());
        // Answering No writes nothing, so the list stays as it was before the rename.
        assertArrayEquals(f1, waitChange(f1, 100));
        restart(); // from the launcher, in the same process
        // The same-process restart shows the saved name, not the discarded rename.
        assertNotNull(tree().get("Oak 5"));
    }

    @Test
    public void plainEnc2AndUndecodableFiles() throws Exception {
        // Plain JSON bytes without the toFile wrapping still load. abc.renta has no time in its
        // name.
        write(dir(), "3000.renta", json("Plain").getBytes());
        write(dir(), "abc.renta", FileRWApi.toFile(json("NoTime")));
        launch();
        // Plain loads, coming from the one file whose name carries a time.
        assertNotNull(tree().get("Plain"));
        // newest by the time in the name, with or without a comment
        write(dir(), "20000_" + android.util.Base64.encodeToString("enc".getBytes(), 0).trim() + ".renta", FileRWApi.toFile(json("Enc")));
        // 30000 and 40000 are newer than 20000 but cannot be read: a leading 4 with only three
        // bytes, and a stream cut in half.
        write(dir(), "30000.renta", new byte[]{4, 1, 2, 3});
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        zip.write(2); // Zip mode, its stream cut in half
        try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(zip)) {
            z.write(json("Cut").getBytes());
        }
        // Keeps half of the mode byte plus deflated JSON, so the stream ends early.
        write(dir(), "40000.renta", Arrays.copyOf(zip.toByteArray(), zip.size() / 2));
        launch();
        // The newest readable file, 20000, loads, and both broken newer files must be deleted.
        assertNotNull(tree().get("Enc"));
        assertFalse(new File(dir(), "30000.renta").exists());
        assertFalse(new File(dir(), "40000.renta").exists());
    }

    @Test
    public void undoAfterAnEmptyGivenFileKeepsTheData() throws Exception {
        launch();
        addProperty("Oak 5");
        String[] f1 = waitChange(new String[0], 500);
        File given = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.renta");
        // A tree with no apartments, placed in the cache dir and opened by a view intent, replaces
        // what is shown.
        write(given.getParentFile(), given.getName(), FileRWApi.toFile("{\"setting\":{\"name\":\".\",\"enable\":true}}"));
        restart(new Intent(Intent.ACTION_VIEW, Uri.fromFile(given)));
        assertTrue(tree().apartments == null || tree().apartments.isEmpty());
        menu(R.id.action_undo);
        // Undo, once confirmed, must leave the save files as they were, and after the restart it
        // starts Oak 5 must be back.
        button(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(f1, saved());
        followRestart();
        assertNotNull(tree().get("Oak 5"));
    }

    @Test
    public void switchStorageToDocuments() throws Exception {
        launch();
        addProperty("Oak 5");
        String[] f1 = waitChange(new String[0], 500);
        // A file is put in the external folder before the switch.
        File sd = DB.getSdcarddir();
        write(sd, "1000.renta", FileRWApi.toFile(json("Far")));
        ShadowEnvironment.addExternalDir("sd");
        AppOpsManager ops = act.getSystemService(AppOpsManager.class);
        // Access is first ignored, so the setting row must open the all-files access screen; it is
        // allowed before the result comes back.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, act.getApplicationInfo().uid, act.getPackageName(), AppOpsManager.MODE_IGNORED);
        settingRow(R.id.setting_use_ext_storage_location_rl);
        Intent ask = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, act.getApplicationInfo().uid, act.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(act).receiveResult(ask, Activity.RESULT_OK, null);
        idle();
        // After the switch, each folder also holds the other's file, and Oak 5 still loads after
        // the restart.
        assertTrue(SP.use_ext_storage.get());
        assertTrue(new File(dir(), "1000.renta").exists());
        assertTrue(new File(sd, f1[0]).exists());
        followRestart();
        assertNotNull(tree().get("Oak 5"));
    }

    @Test
    public void newEmptyDatabase() throws Exception {
        launch();
        addProperty("Oak 5");
        String[] f1 = waitChange(new String[0], 500);
        // A new empty database adds a second file, and the old one stays first in name order.
        settingRow(R.id.setting_set_new_db_ll);
        followRestart();
        assertTrue(tree().apartments == null || tree().apartments.isEmpty());
        assertEquals(2, saved().length);
        assertEquals(f1[0], saved()[0]);
    }

    @Test
    public void givenFileAndDemoAreReadOnly() throws Exception {
        File given = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.renta");
        write(given.getParentFile(), given.getName(), FileRWApi.toFile(json("Shared")));
        // A file given by a view intent opens the tree read-only, so a pause after a rename writes
        // nothing to the save folder.
        restart(new Intent(Intent.ACTION_VIEW, Uri.fromFile(given)));
        assertNotNull(tree().get("Shared"));
        renameFirst("Changed");
        DB.saveInstanceStateOnPause(); // as any dialog closing
        assertEquals(0, waitChange(new String[0], 100).length);
        // The demo opens read-only. Its tree must contain today's date and not 15-1-24.
        settingRow(R.id.setting_set_show_demo_ll);
        followRestart();
        assertTrue(Utils.isOpenedReadOnly());
        assertNotNull(tree().get("Oak Street 12"));
        String demo = new Gson().toJson(tree());
        assertTrue(demo.contains("\"" + Utils.getCurDateStr() + "\""));
        assertFalse(demo.contains("15-1-24"));
        renameFirst("Changed");
        // Pausing after a rename in the demo must also write no file.
        controller.pause();
        assertEquals(0, waitChange(new String[0], 100).length);
    }
}
