/*
 * Builds test documents and runs MainActivity on them. pdf writes a PDFBox document with a
 * two-level outline and an optional password. zip wraps such a PDF as protected.tmp, together with
 * text files encoded line by line, in an AES-256 zip. open resets the static passcode, then
 * creates and resumes MainActivity with the intent. settle waits out the delayed opening and
 * drains the main looper, so every step that changes what the activity shows must be followed by
 * settle.
 */
package com.pelveno.updfreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import docserver.DocumentServer;

/** Documents in the app's formats, and the way the system hands them to MainActivity. */
final class Docs {

    /** A PDF of the given pages with the outline "Chapter" (page 0) holding "Section" (last page). */
    static File pdf(File file, String password, int pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            PDDocumentOutline outline = new PDDocumentOutline();
            // With pages 3 the outline is Chapter on page 0 and Section on page 2, which
            // MainActivityTest reads back from the log; pages must be at least 1, so that both
            // page 0 and page pages-1 exist.
            PDOutlineItem chapter = item(doc, "Chapter", 0);
            chapter.addLast(item(doc, "Section", pages - 1));
            outline.addLast(chapter);
            doc.getDocumentCatalog().setDocumentOutline(outline);
            if (password != null) {
                // The owner password is "owner" plus the user password, e.g. "ownersecret" for
                // "secret", so the password passed in is the one that opens the file;
                // AccessPermission() with no argument grants every permission.
                doc.protect(new StandardProtectionPolicy("owner" + password, password, new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    private static PDOutlineItem item(PDDocument doc, String title, int page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(doc.getPage(page));
        return item;
    }

    /**
     * A protected document: an AES zip holding protected.tmp (a 2-page PDF opened by passcode) and
     * the temp files given, each line in the app's encoding.
     */
    static File zip(File file, String zipPassword, String passcode, Map<String, String> tmpFiles) throws Exception {
        // A new directory for each call keeps one document's files out of the next.
        File dir = Files.createTempDirectory("doc").toFile();
        ArrayList<File> files = new ArrayList<>();
        files.add(pdf(new File(dir, "protected.tmp"), passcode, 2));
        for (Map.Entry<String, String> entry : tmpFiles.entrySet()) {
            File tmp = new File(dir, entry.getKey());
            // Lines are encoded one at a time and joined again with \n: "CONFIDENTIAL\nBlue"
            // becomes encode("CONFIDENTIAL") + "\n" + encode("Blue").
            String lines = Arrays.stream(entry.getValue().split("\n")).map(DocumentServer::encode).collect(Collectors.joining("\n"));
            Files.write(tmp.toPath(), lines.getBytes(StandardCharsets.UTF_8));
            files.add(tmp);
        }
        ZipParameters parameters = new ZipParameters();
        // Every entry is encrypted with AES-256 under zipPassword; ZipExtractorTest shows that
        // extracting with another password throws.
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        parameters.setPassword(zipPassword);
        new ZipFile(file).addFiles(files, parameters);
        return file;
    }

    /** Hands the intent to a new MainActivity and runs the main looper until openUri is done. */
    static MainActivity open(Intent intent) throws InterruptedException {
        MainActivity.passcode = "";  // a static, so a passcode from an earlier test would leak into this one
        // setup() runs create, start and resume, so onCreate has already read the intent before
        // settle runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets openTask's 500 ms timer fire, then runs what it posted on the main looper. */
    static void settle() throws InterruptedException {
        // The sleep is real time, because idling the looper does not advance a timer that runs on
        // its own thread; 800 ms leaves 300 ms to spare.
        Thread.sleep(800);
        // Without idle(), what the timer posted would stay queued on Robolectric's paused main
        // looper, and the activity would show nothing new.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
