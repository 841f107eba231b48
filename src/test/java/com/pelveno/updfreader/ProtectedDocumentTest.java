/*
 * Tests the protected-document path end to end. A local DocumentServer on a free port serves as
 * the document's server. Docs.zip builds the AES zip of protected.tmp and the encoded temp files,
 * and DocProvider hands it to MainActivity. The tests check that known zip passwords open in
 * .updft and .updf form and when hidden inside a PDF, each showing passcode and watermark. They
 * also check that a missing data.tmp or a bad expiry ends in a refusal that restarts MainActivity.
 * The server is started once per class, and each tmpFiles call writes its port into server.tmp.
 */
package com.pelveno.updfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import docserver.DocumentServer;

@RunWith(RobolectricTestRunner.class)
public class ProtectedDocumentTest {

    /**
     * Zip passwords the tests show the app opens; a document made with either one opens the same
     * way.
     */
    static final String FIRST_PASSWORD = "1104SuperFlyCrazy1986Pool(%&((%&&";
    static final String FOURTH_PASSWORD = "1104NNN1986Pool(%&((%&&";

    static HttpServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and tmpFiles reads back the one chosen.
        server = DocumentServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** data.tmp with the passcode, a watermark, an expiry far after the server's time, and the server. */
    static Map<String, String> tmpFiles(String passcode) {
        Map<String, String> files = new HashMap<>();
        files.put("data.tmp", passcode);
        files.put("wm.tmp", "CONFIDENTIAL\nBlue");
        files.put("exp.tmp", "2099-12-31 23:59:59");
        // Points the document at this class's server, which is asked when data.tmp is missing.
        files.put("server.tmp", "http://localhost:" + server.getAddress().getPort());
        return files;
    }

    private File zip(String name, String zipPassword, Map<String, String> files) throws Exception {
        // Every protected.tmp is locked with "pass1", the passcode tmpFiles("pass1") puts in
        // data.tmp.
        return Docs.zip(new File(folder.getRoot(), name), zipPassword, "pass1", files);
    }

    private MainActivity open(File document) throws Exception {
        return Docs.open(new Intent(Intent.ACTION_VIEW, DocProvider.register(document)));
    }

    private static void assertShownWithWatermark(MainActivity activity) {
        // Checking the passcode shows that data.tmp's value was read and applied before the PDF
        // opened.
        assertEquals("pass1", MainActivity.passcode);
        assertTrue(activity.pdfView.getPageCount() > 0);
        WaterMarkView watermark = activity.findViewById(R.id.water_mark_view);
        assertEquals(View.VISIBLE, watermark.getVisibility());
        assertEquals("CONFIDENTIAL", watermark.waterMark);
        assertEquals("Blue", watermark.colorText);
    }

    private static void assertRefused(MainActivity activity, String toast) {
        assertTrue(ShadowToast.showedToast(toast));
        assertEquals(0, activity.pdfView.getPageCount());
        // A refusal starts a fresh MainActivity and finishes this one, as back does in
        // MainActivityTest.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUpdftHoldingItsPasscodeOpensWithTheWatermark() throws Exception {
        assertShownWithWatermark(open(zip("doc.updft", FIRST_PASSWORD, tmpFiles("pass1"))));
    }

    @Test
    public void payloadPdfsAnUpdfAndAnotherKnownPasswordOpenAsTheUpdftDoes() throws Exception {
        byte[] zip = Files.readAllBytes(zip("payload.updft", FOURTH_PASSWORD, tmpFiles("pass1")).toPath());
        // The copy has its first two bytes, the zip's standard "PK" signature, replaced by "WD";
        // the test shows that the app reads this marked form.
        byte[] hiddenZip = zip.clone();
        hiddenZip[0] = 'W';
        hiddenZip[1] = 'D';
        // For each offset the PDF is a 9-byte header, zeros up to the offset, a 10-byte marker
        // line, then the marked zip; with 379508 the file is 379508 + 10 + zip.length bytes long,
        // and both offsets must open.
        for (int offset : new int[]{379679, 379508}) {
            // Arrays.copyOf pads with zeros after the header out to the full length.
            byte[] pdf = Arrays.copyOf("%PDF-1.4\n".getBytes(), offset + 10 + zip.length);
            System.arraycopy("WD86uPDF\r\n".getBytes(), 0, pdf, offset, 10);
            System.arraycopy(hiddenZip, 0, pdf, offset + 10, zip.length);
            File document = folder.newFile("payload" + offset + ".pdf");
            Files.write(document.toPath(), pdf);
            assertShownWithWatermark(open(document));
        }
        File updf = folder.newFile("doc.updf");
        // The marked zip on its own, named .updf, opens as well.
        Files.write(updf.toPath(), hiddenZip);
        assertShownWithWatermark(open(updf));
        // A plain .updft under the fourth password opens like one under the first.
        assertShownWithWatermark(open(zip("other.updft", FOURTH_PASSWORD, tmpFiles("pass1"))));
    }

    @Test
    public void withoutDataTmpTheServerIsAskedAndItsRefusalEndsTheOpening() throws Exception {
        Map<String, String> files = tmpFiles("pass1");
        // Without data.tmp the passcode must come from the server, which refuses here, so two
        // toasts follow: the server's error and the device refusal.
        files.remove("data.tmp");
        MainActivity activity = open(zip("ask.updft", FIRST_PASSWORD, files));

        assertTrue(ShadowToast.showedToast("Error: this server grants no access to documents"));
        assertRefused(activity, "Opening the file on this device is not allowed.");
    }

    @Test
    public void anExpiredDocumentAndOneWithoutExpiryAreRefused() throws Exception {
        Map<String, String> files = tmpFiles("pass1");
        // 2000-01-01 lies before any server time, so the document counts as expired.
        files.put("exp.tmp", "2000-01-01 00:00:00");
        assertRefused(open(zip("expired.updft", FIRST_PASSWORD, files)), "You are not allowed to open this file.\nThe Document is Expired.");

        // With no exp.tmp at all, the app refuses with the same expired message rather than
        // opening with no limit.
        files.remove("exp.tmp");
        assertRefused(open(zip("noexpiry.updft", FIRST_PASSWORD, files)), "You are not allowed to open this file.\nThe Document is Expired.");
    }
}
