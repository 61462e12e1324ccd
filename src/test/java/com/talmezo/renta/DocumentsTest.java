/*
 * Robolectric tests drive the Documents tab of the property "Oak 5" through its own views and
 * dialogs. Each test first calls launchOak to reset static state, seed one apartment and empty the
 * documents folder, then opens the tab and acts through the inherited row, option, button, dialog
 * and idle helpers. Results are checked as files under docs, as intents the activity started, and
 * as AddNewDocFileHndl's current path relative to docs. Content handed in from outside is a
 * FileProvider URI whose stream the shadow resolver supplies, so picker, camera and share results
 * can be fed back through receiveResult.
 */
package com.talmezo.renta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** The Documents tab. */
public class DocumentsTest extends RentaTestBase {
    /**
     * Root documents folder found in launchOak; file() and the assertions resolve their paths
     * against it.
     */
    File docs;

    /** The app with property "Oak 5" and an empty documents folder (a new process's). */
    void launchOak() throws Exception {
        // Statics outlive a test, so the purchase status is put back to Non; the upgrade prompt in
        // addFromCameraAndPickerThenProLimit depends on starting from it.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Non;
        AddNewDocFileHndl._rentaDocsDir = null;
        // FileProvider keeps a static map of path strategies keyed by authority; clearing it makes
        // getUriForFile read the paths afresh for this test's folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        seed("{\"setting\":{\"name\":\".\",\"enable\":true},\"apartments\":[{\"setting\":{\"name\":\"Oak 5\",\"enable\":true}}]}");
        docs = AddNewDocFileHndl.getRentaDocsDir();
        // Empties the folder but keeps it, so every test starts with no documents.
        FileUtils.cleanDirectory(docs);
    }

    /** Opens Oak 5 and its Documents tab. */
    void openDocs() {
        row(R.id.apartment_info_gv, "Oak 5").performClick();
        idle();
        act.setPagerCurrentItem("test", S.g(R.string.documents));
        idle();
    }

    /**
     * Writes cont under docs, creating any missing parent folders first; a path such as "Oak
     * 5/2024/lease.pdf" also makes the folders "Oak 5" and "2024".
     */
    File file(String path, String cont) throws Exception {
        File f = new File(docs, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), cont.getBytes());
        return f;
    }

    /** The app's FileProvider serves src as a picker or a sharing app would hand it over. */
    Uri provide(File src) {
        ProviderInfo pi = new ProviderInfo();
        pi.authority = "com.talmezo.renta.provider";
        pi.grantUriPermissions = true;
        // Registers the provider under the same authority that uri() passes to getUriForFile, so
        // the content resolver can route that URI.
        Robolectric.buildContentProvider(FileProvider.class).create(pi);
        Uri u = uri(src);
        // The registered supplier builds a new stream with the bytes "scan" on each open, so the
        // same URI can be read more than once; this is why the tests compare copies with "scan".
        shadowOf(act.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream("scan".getBytes()));
        return u;
    }

    Uri uri(File f) {
        return FileProvider.getUriForFile(act, "com.talmezo.renta.provider", f);
    }

    /** Gen-edit, then an option of the add dialog and OK. */
    void add(int opt) {
        // The first _gen_edit_iv view opens the add dialog, or another dialog when the app is over
        // its limit or in paste mode.
        act._gen_edit_iv[0].performClick();
        idle();
        option(opt);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    void name(String n) {
        ((EditText) dialog().findViewById(R.id.exit_comment_et)).setText(n);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    View doc(String text) {
        // Clicks and long clicks go to the doc_ll view inside the row, not to the row itself.
        return row(R.id.doc_list_view, text).findViewById(R.id.doc_ll);
    }

    String title() {
        // Gathers every text in the dialog window, so contains() matches a title or a message
        // alike.
        return texts(dialog().getWindow().getDecorView());
    }

    @Test
    public void browseFolderAndOpenFile() throws Exception {
        launchOak();
        File lease = file("Oak 5/2024/lease.pdf", "pdf");
        openDocs();
        doc("2024").performClick();
        idle();
        assertEquals("Oak 5/2024", AddNewDocFileHndl.GetCurPath());
        doc("lease").performClick();
        // The file is opened through a chooser, so the VIEW intent is unwrapped from EXTRA_INTENT.
        Intent view = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data is the provider's content URI for the file, not its path.
        assertEquals(uri(lease), view.getData());
        // Back goes up one folder instead of leaving the tab.
        act.onBackPressed();
        idle();
        assertEquals("Oak 5", AddNewDocFileHndl.GetCurPath());
        doc("2024");
    }

    @Test
    public void addFileToTheApartmentFolder() throws Exception {
        launchOak();
        // The source sits outside "Oak 5" and is reached only through its content URI.
        Uri src = provide(file("in/scan.pdf", "scan"));
        openDocs();
        add(R.string.file);
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(src));
        idle();
        // Accepts the name the dialog offers for the picked file.
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(docs, "Oak 5/scan.pdf").isFile());
        assertEquals("Oak 5", AddNewDocFileHndl.GetCurPath());
    }

    @Test
    public void openingAnApartmentMakesItsFolders() throws Exception {
        launchOak();
        DB.Apartments oak = DB.getMainApartmentsTree().get("Oak 5");
        oak.setNewTenant();
        // The tenant detail is added straight to the database; clicking the apartment is then
        // expected to create a subfolder with that name.
        oak.getCurTenantInfo().addDitalis("Dana");
        row(R.id.apartment_info_gv, "Oak 5").performClick();
        idle();
        assertTrue(new File(docs, "Oak 5/Dana").isDirectory());
    }

    @Test
    public void addFromCameraAndPickerThenProLimit() throws Exception {
        launchOak();
        Uri src = provide(file("in/scan.pdf", "scan"));
        ResolveInfo cam = new ResolveInfo();
        cam.activityInfo = new ActivityInfo();
        cam.activityInfo.name = "cam.Camera";
        cam.activityInfo.packageName = "cam";
        cam.activityInfo.applicationInfo = new ApplicationInfo();
        cam.activityInfo.applicationInfo.packageName = "cam";
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the camera option has an app to
        // resolve to.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cam);
        openDocs();
        add(R.string.camera);
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(33001, r.requestCode);
        // The camera answers with a 2 by 2 bitmap in the "data" extra; naming it "meter" then
        // gives meter.png.
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        idle();
        name("meter");
        assertTrue(new File(docs, "Oak 5/meter.png").isFile());
        add(R.string.documents);
        r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        assertEquals(33002, r.requestCode);
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(src));
        idle();
        button(DialogInterface.BUTTON_POSITIVE); // the name the picker gave
        assertArrayEquals("scan".getBytes(), Files.readAllBytes(new File(docs, "Oak 5/scan.pdf").toPath()));
        // 5 entries (folders too): an unpaid user is asked to upgrade
        act._gen_edit_iv[0].performClick();
        idle();
        // Six entries are never reached: with 5 present, the dialog shows docs_max_free formatted
        // with 5 in place of the add options.
        assertTrue(title().contains(S.g(R.string.docs_max_free, 5)));
        button(DialogInterface.BUTTON_NEGATIVE);
        // Once subscribed, the same add goes through past the limit.
        PurchaseHndl.inst().m_stat = PurchaseHndl.Stat.Subscribed;
        add(R.string.documents);
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(src));
        idle();
        button(DialogInterface.BUTTON_POSITIVE);
        // scan.pdf exists already, so the offered "scan_1" is picked and the first copy is kept.
        option("scan_1"); // the name exists already
        assertTrue(new File(docs, "Oak 5/scan_1.pdf").isFile());
    }

    @Test
    public void folderRenameDeleteAndDeleteAll() throws Exception {
        launchOak();
        openDocs();
        add(R.string.folder);
        name("receipts");
        assertTrue(new File(docs, "Oak 5/receipts").isDirectory());
        doc("receipts").performLongClick();
        idle();
        option(R.string.rename);
        name("bills");
        // A rename takes a second confirmation after the name is entered.
        button(DialogInterface.BUTTON_POSITIVE); // are you sure
        assertTrue(new File(docs, "Oak 5/bills").isDirectory());
        assertFalse(new File(docs, "Oak 5/receipts").exists());
        doc("bills").performLongClick();
        idle();
        option(R.string.del);
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(docs, "Oak 5/bills").exists());
        file("Oak 5/x.txt", "x");
        // Delete-all removes the apartment folder itself, files included.
        menu(R.id.action_del_all);
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(docs, "Oak 5").exists());
    }

    @Test
    public void renameToATakenNameKeepsBothFiles() throws Exception {
        launchOak();
        File a = file("Oak 5/a.txt", "a");
        File b = file("Oak 5/b.txt", "b");
        openDocs();
        doc("a").performLongClick();
        idle();
        option(R.string.rename);
        name("b");
        button(DialogInterface.BUTTON_POSITIVE); // are you sure
        // Renaming a.txt to b shows already_exists, and both files keep their contents.
        assertTrue(title().contains(S.g(R.string.already_exists, "b")));
        assertArrayEquals("a".getBytes(), Files.readAllBytes(a.toPath()));
        assertArrayEquals("b".getBytes(), Files.readAllBytes(b.toPath()));
    }

    @Test
    public void openInFileManager() throws Exception {
        launchOak();
        new File(docs, "Oak 5").mkdirs();
        openDocs();
        add(R.string.explorer);
        Intent v = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        // The folder is opened with the MIME type "resource/folder", and the intent's path is the
        // folder's own path on disk.
        assertEquals("resource/folder", v.getType());
        assertEquals(new File(docs, "Oak 5").getPath(), v.getData().getPath());
        // From here on, starting an activity that nothing resolves fails, so the second try shows
        // not_supported as a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        add(R.string.explorer);
        assertEquals(S.g(R.string.not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pasteSharedFile() throws Exception {
        launchOak();
        Uri src = provide(file("in/scan.pdf", "scan"));
        // Restarting with an ACTION_SEND stream puts the handler in paste mode; the edit button
        // then offers paste_here instead of the add options.
        restart(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, src).setType("application/pdf"));
        assertTrue(AddNewDocFileHndl.IsPasetMode());
        act._gen_edit_iv[0].performClick();
        idle();
        assertTrue(title().contains(S.g(R.string.paste_here)));
        name("lease");
        assertArrayEquals("scan".getBytes(), Files.readAllBytes(new File(AddNewDocFileHndl.GetCurAbsPath(), "lease.pdf").toPath()));
    }
}
