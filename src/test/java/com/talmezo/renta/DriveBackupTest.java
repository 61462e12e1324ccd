/*
 * Robolectric tests for Drive backup and restore, two-way document sync and backup by email. They
 * run against a local DriveStub whose URL replaces the Drive root URL, with the sign-in screen
 * answered through SignInStandIn. begin resets the static Drive helper and the backup preferences,
 * and tearDown stops the backup thread and waits for it before stopping the stub. Backup and sync
 * run on other threads, so waitFor polls a condition while draining the main looper. The static
 * URL handler answers the app's connection probe according to the online flag, which decides
 * whether the timer pass uploads or re-arms.
 */
package com.talmezo.renta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import com.google.gson.JsonObject;
import java.util.function.BooleanSupplier;

/** Drive backup, recovery, docs sync and backup by email, against stubs/DriveStub. */
@Config(shadows = SignInStandIn.ShadowGoogleAuthUtil.class)
public class DriveBackupTest extends RentaTestBase {
    DriveStub drive;

    /** Starts the app signed out, with Drive calls sent to a fresh stub and the backup state at its defaults. */
    void begin() throws Exception {
        start();
        drive = new DriveStub();
        java.lang.reflect.Field f = GoogleDriveHndl.class.getDeclaredField("mDriveServiceHelper");
        f.setAccessible(true);
        // The helper is static and would otherwise keep an earlier test's signed-in client.
        f.set(null, null); // signed out (the helper is static)
        // Points every Drive call the app makes at the stub.
        GoogleDriveHndl.drive_root_url.set(drive.url());
        SP.google_drive_mode.setDefault();
        SP.needBackup.setDefault();
        // Clears the names of the current, oldest and newest backed-up files and the last saved
        // file, so the first backup starts from nothing.
        for (SP.SPStr v : new SP.SPStr[]{SP.curBuckupFile, SP.minFileBackuped, SP.maxFileBackuped, SP.last_db_file_name}) v.setDefault();
    }

    @After
    public void tearDown() throws Exception {
        // Statics carry over between tests, so the purchase status is put back to NotSubscribed.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.NotSubscribed;
        BackupHndl.stop("test");
        // startBackupOnce[0] holds the running backup pass; the stub is stopped only after it has
        // cleared.
        waitFor(() -> BackupHndl.startBackupOnce[0] == null);
        drive.stop();
    }

    static void waitFor(BooleanSupplier c) throws Exception {
        // Up to 300 rounds of 100 ms, about 30 seconds. Each round drains the main looper so work
        // posted back from background threads can run.
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", c.getAsBoolean());
    }

    /** Answers the sign-in screen the app started (request 12326) as Google's would. */
    void signIn() {
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(12326, r.requestCode);
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, SignInStandIn.resultIntent("a@b.c"));
        idle();
    }

    /** Settings, "backup and recovery", then the option. */
    void backupMenu(int opt) throws Exception {
        menu(R.id.screen_setting);
        Thread.sleep(510);
        act.findViewById(R.id.setting_set_backup_recovery_ll).performClick();
        idle();
        option(opt);
    }

    /** The history page's cloud icons, newest first. */
    int[] clouds() {
        menu(R.id.screen_history);
        ListView lv = act.findViewById(R.id.hist_list_view);
        // Each row is built through the adapter and its cloud icon is read back as the resource it
        // was made from.
        int[] res = new int[lv.getAdapter().getCount()];
        for (int i = 0; i < res.length; i++)
            res[i] = shadowOf(((ImageView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.hist_cloud_info)).getDrawable()).getCreatedFromResId();
        return res;
    }

    /** A Drive client of the stub, as another device would use it. */
    Drive other() {
        // Every request carries a fixed bearer token; the stub is reached through its URL as the
        // root.
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), r -> r.getHeaders().setAuthorization("Bearer t"))
                .setRootUrl(drive.url()).setApplicationName("t").build();
    }

    @Test
    public void backupToDrive() throws Exception {
        begin();
        act.getCurApartmentsG().addNew("A1", true);
        // A snapshot's name is its file name without ".renta"; onDrive() compares these names with
        // the descriptions of the uploaded files.
        String old = new File(DB.saveChanges("t", "")).getName().replace(".renta", "");
        // The pause makes the second save get a later name than the first.
        Thread.sleep(20);
        String cur = new File(DB.saveChanges("t", "")).getName().replace(".renta", "");
        // Both local snapshots start out without a Drive copy, so each shows cloud_warn.
        assertArrayEquals(new int[]{R.drawable.cloud_warn, R.drawable.cloud_warn}, clouds());
        backupMenu(R.string.save_to_google_drive);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Upgrade to Premium"));
        // Without a subscription the Drive mode stays 0 and an upgrade is offered instead.
        assertEquals(0, (long) SP.google_drive_mode.get());
        button(DialogInterface.BUTTON_NEGATIVE);

        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        backupMenu(R.string.save_to_google_drive);
        assertEquals(1, (long) SP.google_drive_mode.get());
        signIn();
        // needBackup reaching 2 marks the end of the upload pass started by signing in.
        waitFor(() -> SP.needBackup.get() == 2);
        assertEquals(2, drive.inFolder("Renta1Db").size());
        // minFileBackuped and maxFileBackuped track the oldest and newest snapshot names that
        // reached Drive.
        assertEquals(old, SP.minFileBackuped.get());
        assertEquals(cur, SP.maxFileBackuped.get());
        assertArrayEquals(new int[]{R.drawable.cloud_ok, R.drawable.cloud_ok}, clouds());
        // a snapshot deleted on the History page loses its Drive copy too
        ListView lv = act.findViewById(R.id.hist_list_view);
        // The list is newest first, so row 1 is the older snapshot, old.
        lv.getAdapter().getView(1, null, lv).performLongClick();
        idle();
        option(R.string.del_this_date);
        button(DialogInterface.BUTTON_POSITIVE);
        clouds();
        // The deleted snapshot stays on disk under its "del" name until a later backup pass
        // removes it and its Drive copy.
        assertTrue(new File(DB.fileNameToPath(old, "del")).exists()); // until the next backup pass, after a save
        String next = new File(DB.saveChanges("t", "")).getName().replace(".renta", "");
        waitFor(() -> onDrive().equals(new HashSet<>(Arrays.asList(cur, next))) && !new File(DB.fileNameToPath(old, "del")).exists());

        backupMenu(R.string.change_google_account);
        signIn();
        menu(R.id.screen_property);
        // Up to 5 back presses leave the app; the backup thread then ends and the timer should be
        // armed.
        for (int i = 0; i < 5 && !act.isFinishing(); i++) act.onBackPressed(); // exit
        waitFor(() -> BackupHndl.startBackupOnce[0] == null);
        AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        assertTrue(timer(am) > 0);

        // the timer goes on without the app: offline it is armed again, online a later snapshot goes up
        Files.copy(new File(DB.fileNameToPath(cur)).toPath(), new File(DB.fileNameToPath("" + System.currentTimeMillis())).toPath());
        // The activity is destroyed, so the next passes run only through the Alarm receiver.
        controller.pause().stop().destroy();
        idle();
        Intent timer = new Intent(act, Alarm.class).setAction("BackupHndl.RENTA_ALARM_TIMER");
        new Alarm().onReceive(act, timer);
        // Offline, the pass re-arms the timer more than 500 seconds ahead and uploads nothing.
        waitFor(() -> timer(am) > System.currentTimeMillis() + 500000);
        assertEquals(2, onDrive().size());
        online = true;
        new Alarm().onReceive(act, timer);
        // Online, the same timer pass uploads the new copy, making 3 files.
        waitFor(() -> onDrive().size() == 3);
    }

    Set<String> onDrive() {
        Set<String> res = new HashSet<>();
        // Each Drive file's description holds the snapshot name it was made from.
        for (JsonObject f : drive.inFolder("Renta1Db")) res.add(f.get("description").getAsString());
        return res;
    }

    /** When the backup timer fires next (0: not armed). */
    static long timer(AlarmManager am) {
        // Keeps only alarms whose PendingIntent carries the timer action and returns the latest
        // trigger time, or 0 when there is none.
        return shadowOf(am).getScheduledAlarms().stream().filter(a -> a.operation != null && "BackupHndl.RENTA_ALARM_TIMER".equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .mapToLong(a -> a.triggerAtTime).max().orElse(0);
    }

    /** Whether ConnMngr's probe of https://www.google.com gets an answer, whether or not this machine is online (no other https call is made here). */
    static volatile boolean online;

    static {
        URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException {
                if (!online || !u.getHost().equals("www.google.com")) throw new IOException("offline");
                return new HttpURLConnection(u) {
                    public int getResponseCode() { return HTTP_OK; }
                    public void connect() {}
                    public void disconnect() {}
                    public boolean usingProxy() { return false; }
                };
            }
        });
    }

    @Test
    public void recoverFromDrive() throws Exception {
        begin();
        act.getCurApartmentsG().addNew("A1", true);
        byte[] snap = Files.readAllBytes(new File(DB.saveChanges("t", "")).toPath());
        // A snapshot is uploaded through a separate client under the name 1700000000000, as if
        // from another device.
        new DriveServiceHelper(other()).createFile(1700000000000L, "1700000000000", "title", snap);
        backupMenu(R.string.restore);
        signIn();
        // The list of Drive snapshots appears once the background listing finishes.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().getListView() != null);
        shadowOf(dialog().getListView()).performItemClick(0);
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        // A completed restore restarts the app with restart_info "showRecovery".
        assertEquals("showRecovery", shadowOf(act).getNextStartedActivity().getStringExtra("restart_info"));
        assertArrayEquals(snap, Files.readAllBytes(new File(DB.fileNameToPath("1700000000000")).toPath()));
        // Besides the downloaded file, the newest local snapshot is a restored copy whose comment
        // starts with "Restored from".
        DB.FileInfo newest = new DB.FileInfo(DB.fileNameToPath((String) DB.getBackupFilesInfo(true).get(0))); // restored
        assertTrue(newest.comment.startsWith("Restored from"));
        assertArrayEquals(snap, Files.readAllBytes(newest.file.toPath()));
    }

    @Test
    public void syncDocsWithDrive() throws Exception {
        begin();
        act.getCurApartmentsG().addNew("A1", true);
        act.setEditMode("t", false);
        // Turned off first, so the settings click turns sync on.
        SP.sync_docs_with_google_drive.set(false);
        DriveServiceHelper h = new DriveServiceHelper(other());
        // A file "scan" with no extension but type image/png is put on Drive under RentaDocs/b; it
        // should arrive locally as b/scan.png.
        other().files().create(new com.google.api.services.drive.model.File().setName("scan").setParents(Collections.singletonList(h.createFolder("RentaDocs/b"))),
                new ByteArrayContent("image/png", "Y".getBytes())).execute();
        // A folder name with a quote checks that names reach the Drive queries intact.
        File x = new File(AddNewDocFileHndl.getRentaDocsDir(), "it's/x.pdf"), y = new File(AddNewDocFileHndl.getRentaDocsDir(), "b/scan.png");
        x.getParentFile().mkdirs();
        Files.write(x.toPath(), "X".getBytes());
        menu(R.id.screen_setting);
        Thread.sleep(510);
        act.findViewById(R.id.setting_sync_with_google_drive_rl).performClick();
        idle();
        assertTrue(SP.sync_docs_with_google_drive.get());
        signIn();
        // Confirming "Recover from Google Drive?" syncs both ways: y comes down and x goes up.
        button(DialogInterface.BUTTON_POSITIVE); // "Recover from Google Drive?": both ways
        waitFor(() -> y.exists() && drive.inFolder("it's").size() == 1); // the extension from the type, quotes in names
        assertEquals("Y", new String(Files.readAllBytes(y.toPath())));
        assertEquals("x.pdf", drive.inFolder("it's").get(0).get("name").getAsString());

        menu(R.id.screen_property);
        ((TabLayout) act.findViewById(R.id.tabs)).getTabAt(act.getSecFragByName(false, S.g(R.string.documents))).select();
        idle();
        menu(R.id.action_add_new);
        while (shadowOf(act).getNextStartedActivity() != null) ; // the sign-in screens
        option(R.string.google_drive);
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The Drive option opens the web page of the RentaDocs folder by its id.
        assertEquals("https://drive.google.com/drive/folders/" + h.getFolderIdFromPath("RentaDocs"), i.getDataString());
    }

    @Test
    public void syncDocsWithoutTheirDriveFolder() throws Exception {
        begin();
        act.getCurApartmentsG().addNew("A1", true);
        act.setEditMode("t", false);
        SP.sync_docs_with_google_drive.set(false);
        // no RentaDocs at the top of the Drive: one in the trash, one in another folder, and a photo at the top
        String folder = "application/vnd.google-apps.folder";
        // Decoys: a trashed RentaDocs, one nested inside the folder Old, and a loose photo at the
        // top of the Drive.
        other().files().create(new com.google.api.services.drive.model.File().setName("RentaDocs").setMimeType(folder).setTrashed(true)).execute();
        String old = other().files().create(new com.google.api.services.drive.model.File().setName("Old").setMimeType(folder)).execute().getId();
        other().files().create(new com.google.api.services.drive.model.File().setName("RentaDocs").setMimeType(folder).setParents(Collections.singletonList(old))).execute();
        other().files().create(new com.google.api.services.drive.model.File().setName("photo.png"), new ByteArrayContent("image/png", "P".getBytes())).execute();
        menu(R.id.screen_setting);
        Thread.sleep(510);
        act.findViewById(R.id.setting_sync_with_google_drive_rl).performClick();
        idle();
        signIn();
        button(DialogInterface.BUTTON_POSITIVE); // both ways
        waitFor(() -> {
            // Utils._threadsList is locked while searching it for a live thread made inside
            // SyncDocDriveAndFolder; the sync is done when none is left.
            synchronized (Utils._threadsList) {
                return Utils._threadsList.stream().noneMatch(t -> ((Thread) t).isAlive() && t.getClass().getEnclosingMethod() != null
                        && t.getClass().getEnclosingMethod().getName().equals("SyncDocDriveAndFolder"));
            }
        });
        assertFalse(new File(AddNewDocFileHndl.getRentaDocsDir(), "photo.png").exists()); // not from the top of the Drive
        // Sync made a new, untrashed RentaDocs whose only parent is root instead of using either
        // decoy.
        assertTrue(drive.files.values().stream().anyMatch(f -> f.get("name").getAsString().equals("RentaDocs") && !f.has("trashed")
                && f.get("parents").toString().equals("[\"root\"]"))); // a folder of its own made at the top
    }

    @Test
    public void backupByEmail() throws Exception {
        begin();
        byte[] snap = Files.readAllBytes(new File(DB.saveChanges("t", "")).toPath());
        backupMenu(R.string.backup_by_email);
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // Request 200 starts a chooser around a SENDTO mailto intent, which carries the attachment
        // in EXTRA_STREAM.
        assertEquals(200, r.requestCode);
        Intent mail = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        File f = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attachment is written to the public Downloads folder and holds the saved snapshot's
        // bytes.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), f.getParentFile());
        assertArrayEquals(snap, Files.readAllBytes(f.toPath()));
    }
}
