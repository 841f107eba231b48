// Stand-in for the Pdfium renderer (it needs Android's native libraries): renders nothing, opens
// the PDF with PDFBox and gives its page count and outline.
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pdf.document.PdfDocument;

public class PdfiumCore {

    private final Map<Long, PDDocument> documents = new HashMap<>();

    /** Opens the PDF behind fd; a wrong password or an unreadable PDF throws UncheckedIOException. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) {
        PDDocument pdf;
        try {
            pdf = PDDocument.load(new FileInputStream(fd.getFileDescriptor()), password);
        } catch (IOException ex) {
            // Pdfium's newDocument throws a checked IOException; this stub wraps it in an
            // unchecked one.
            throw new UncheckedIOException(ex);
        }
        PdfDocument document = new PdfDocument();
        // Ids run 1, 2, 3 in order of opening, in place of Pdfium's native pointer.
        document.nativeDocPtr = documents.size() + 1;
        document.fileDescriptor = fd;
        documents.put(document.nativeDocPtr, pdf);
        return document;
    }

    public int getPageCount(PdfDocument document) {
        return documents.get(document.nativeDocPtr).getNumberOfPages();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument document) {
        PDDocument pdf = documents.get(document.nativeDocPtr);
        PDDocumentOutline outline = pdf.getDocumentCatalog().getDocumentOutline();
        return outline == null ? new ArrayList<>() : bookmarks(pdf, outline);
    }

    private static List<PdfDocument.Bookmark> bookmarks(PDDocument pdf, PDOutlineNode node) {
        List<PdfDocument.Bookmark> list = new ArrayList<>();
        for (PDOutlineItem item : node.children()) {
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark();
            bookmark.title = item.getTitle();
            try {
                PDPage page = item.findDestinationPage(pdf);
                bookmark.pageIdx = page == null ? 0 : pdf.getPages().indexOf(page);
            } catch (IOException ex) {
                bookmark.pageIdx = 0;
            }
            bookmark.children = bookmarks(pdf, item);
            list.add(bookmark);
        }
        return list;
    }
}
