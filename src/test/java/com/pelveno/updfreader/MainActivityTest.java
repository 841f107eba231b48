/*
 * Robolectric tests of MainActivity's ways in. They cover a start with no document, a PDF arriving
 * by ACTION_VIEW, by the picker's result or by ACTION_SEND, showPdf with and without the right
 * passcode, and back with a document shown. Documents come from Docs.pdf and reach the app through
 * DocProvider's content Uris. Tests that set the static MainActivity.passcode themselves reset it,
 * because it outlives the test.
 */
package com.pelveno.updfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call takes one launch off Robolectric's queue, so two calls in a row check that the
     * picker was started twice.
     */
    private static void assertPicker(MainActivity activity) {
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        assertEquals(42, picker.requestCode);
    }

    @Test
    public void withoutAFileItWritesBothIdsAndStartsThePicker() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // setup() alone writes both id.dat files; the test grants no permission first.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "id.dat").isFile());
        assertTrue(new File(activity.getFilesDir(), "id.dat").isFile());
        // 100 is the storage request code, the same one SplashActivityTest sees.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(ShadowToast.showedToast("Select a UPDF file"));
        assertPicker(activity);

        // 42042 is not the code Main asked with (100), yet a granted answer still starts the
        // picker again.
        activity.onRequestPermissionsResult(42042, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertPicker(activity);
    }

    @Test
    public void aPlainPdfOpenedWithViewShowsItsPagesAndLogsItsBookmarks() throws Exception {
        // Three pages put Section on page 2, the index the log check below expects.
        Uri uri = DocProvider.register(Docs.pdf(folder.newFile("plain.pdf"), null, 3));
        MainActivity activity = Docs.open(new Intent(Intent.ACTION_VIEW, uri));

        assertEquals("plain.pdf", activity.title);
        assertEquals(3, activity.pdfView.getPageCount());
        // Each outline level adds one dash: Chapter at level 1, Section at level 2.
        String log = ShadowLog.getLogsForTag(MainActivity.logTag).toString();
        assertTrue(log, log.contains("- Chapter, p 0") && log.contains("-- Section, p 2"));
    }

    @Test
    public void aPickedFileReachesOpenUri() throws Exception {
        Uri uri = DocProvider.register(Docs.pdf(folder.newFile("picked.pdf"), null, 3));
        // An empty intent gives Main no document, so it starts the picker, as in the first test.
        MainActivity activity = Docs.open(new Intent());
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Docs.settle();

        assertEquals("picked.pdf", activity.title);
        assertTrue(ShadowToast.showedToast("Verifying the file..."));
        assertEquals(3, activity.pdfView.getPageCount());

        // a second file picked in the same activity opens too
        Uri second = DocProvider.register(Docs.pdf(folder.newFile("second.pdf"), null, 2));
        // The second result also goes through the delayed opening, so settle runs again before the
        // title and page count are checked.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(second));
        Docs.settle();
        assertEquals("second.pdf", activity.title);
        assertEquals(2, activity.pdfView.getPageCount());
    }

    @Test
    public void aSharedFileReachesOpenUri() throws Exception {
        Uri uri = DocProvider.register(Docs.pdf(folder.newFile("shared.pdf"), null, 3));
        // ACTION_SEND carries the Uri in EXTRA_STREAM rather than as the intent's data, and it
        // opens just as ACTION_VIEW does.
        MainActivity activity = Docs.open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));

        assertEquals("shared.pdf", activity.title);
        assertEquals(3, activity.pdfView.getPageCount());
    }

    @Test
    public void showPdfOpensAPasswordPdfOnlyWithItsPasscode() throws Exception {
        File pdf = Docs.pdf(folder.newFile("locked.pdf"), "secret", 2);
        // showPdf is called directly, without openUri and its timer, so no settle is needed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The static passcode is what unlocks the file: "secret" is the user password Docs.pdf
        // set.
        MainActivity.passcode = "secret";
        activity.showPdf(pdf);
        assertEquals(2, activity.pdfView.getPageCount());

        // Clearing the log first makes the "Cannot load page" check see only the failed second
        // load.
        ShadowLog.clear();
        MainActivity.passcode = "wrong";
        activity.showPdf(pdf);
        // A wrong password leaves 0 pages, since PDFView's load resets its count when opening
        // fails.
        assertEquals(0, activity.pdfView.getPageCount());
        assertTrue(ShadowLog.getLogsForTag(MainActivity.logTag).toString().contains("Cannot load page"));
        // Reset by hand, because Docs.open, which normally resets it, is not used in this test.
        MainActivity.passcode = "";
    }

    @Test
    public void backWithADocumentShownResetsTheStateAndStartsAFreshMain() throws Exception {
        Uri uri = DocProvider.register(Docs.pdf(folder.newFile("back.pdf"), null, 3));
        MainActivity activity = Docs.open(new Intent(Intent.ACTION_VIEW, uri));
        // Both values are set after opening, so the test shows that back clears them, not that
        // they were never set.
        MainActivity.passcode = "kept";
        activity.watermarkText = "kept";

        activity.onBackPressed();

        assertEquals("", MainActivity.passcode);
        assertEquals("", activity.watermarkText);
        // Back with a document shown does not leave the app: it starts a fresh MainActivity and
        // finishes this one.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
