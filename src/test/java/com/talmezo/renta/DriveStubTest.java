package com.talmezo.renta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

/** The Drive stand-in (stubs/DriveStub) answers the real Drive client as DriveServiceHelper drives it. */
public class DriveStubTest {
    @Test
    public void driveServiceHelperAgainstStub() throws Exception {
        DriveStub stub = new DriveStub();
        try {
            Drive drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), r -> r.getHeaders().setAuthorization("Bearer t"))
                    .setRootUrl(stub.url()).setApplicationName("test").build();
            DriveServiceHelper h = new DriveServiceHelper(drive);
            byte[] cont = "renta data".getBytes("UTF-8");
            h.createFile(1700000000000L, "1700000000000_YWJj", "title", cont);
            h.createFile(1700000001000L, "1700000001000", "title2", new byte[0]);

            FileList folders = h.queryFolderSync1("Renta1Db");
            assertEquals(1, folders.getFiles().size());
            FileList in = h.queryFilesInFolderSync(folders.getFiles().get(0).getId());
            assertEquals(2, in.getFiles().size());
            File f = in.getFiles().get(0);
            assertEquals("1700000000000_YWJj", f.getDescription());
            assertEquals("title", h.getFileName(f.getId()));
            assertArrayEquals(cont, h.getFileContent(f.getId()));
            assertArrayEquals(new byte[0], h.getFileContent(in.getFiles().get(1).getId()));

            h.queryDel(f.getId());
            assertEquals(1, h.queryFilesInFolderSync(folders.getFiles().get(0).getId()).getFiles().size());

            String id = h.createFolder("RentaDocs/a b/it's");
            assertEquals(id, h.createFolder("RentaDocs/a b/it's"));
            assertEquals(id, h.getFolderIdFromPath("RentaDocs/a b/it's"));
            String pdf = drive.files().create(new File().setName("x.pdf").setParents(Collections.singletonList(id)),
                    new ByteArrayContent("application/pdf", cont)).execute().getId();
            String png = drive.files().create(new File().setName("scan").setParents(Collections.singletonList(id)),
                    new ByteArrayContent("image/png", cont)).execute().getId();
            Map found = h.findFilesRecursive("RentaDocs");
            assertEquals(2, found.size());
            assertEquals(pdf, found.get("RentaDocs/a b/it's/x.pdf"));
            assertEquals(png, found.get("RentaDocs/a b/it's/scan.png"));
        } finally {
            stub.stop();
        }
    }
}
