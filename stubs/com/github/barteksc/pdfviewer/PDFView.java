// Stand-in for the PDF viewer library's PDFView (the library is not served in a form that takes
// this project's pdf.source and pdf.document classes). It opens a document through PdfiumCore,
// keeps its page count and outline and calls the listeners; it renders no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.shockwave.pdfium.PdfiumCore;

import java.util.ArrayList;
import java.util.List;

import c.b.a.a.h.c_2;
import c.b.a.a.h.d_2;
import c.b.a.a.h.e;
import pdf.document.PdfDocument;
import pdf.source.DocumentSource;
import pdf.source.UriSource;

public class PDFView extends RelativeLayout {

    private final PdfiumCore pdfiumCore = new PdfiumCore();
    private PdfDocument pdfDocument;
    private int pageCount;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    /** A configurator for a document from a Uri. */
    public b_2 r(Uri uri) {
        return new b_2(new UriSource(uri));
    }

    public int getPageCount() {
        return pageCount;
    }

    public List<PdfDocument.Bookmark> getTableOfContents() {
        return pdfDocument == null ? new ArrayList<>() : pdfiumCore.getTableOfContents(pdfDocument);
    }

    /** The configurator: collects the options, then c() loads the document. */
    public class b_2 {
        public DocumentSource a;
        public c_2 b;
        public d_2 c;
        public e d;
        public int e;
        public boolean f;
        public String g;
        public c.b.a.a.j.a_2 h;
        public int i;

        public b_2(DocumentSource source) {
            a = source;
        }

        public b_2 a(int defaultPage) { e = defaultPage; return this; }

        public b_2 b(boolean annotationRendering) { f = annotationRendering; return this; }

        public b_2 d(c_2 onLoadComplete) { b = onLoadComplete; return this; }

        public b_2 e(d_2 onPageChange) { c = onPageChange; return this; }

        public b_2 f(e onPageError) { d = onPageError; return this; }

        public b_2 g(String password) { g = password; return this; }

        public b_2 h(c.b.a.a.j.a_2 scrollHandle) { h = scrollHandle; return this; }

        public b_2 i(int spacing) { i = spacing; return this; }

        public void c() {
            try {
                pdfDocument = a.open(getContext(), pdfiumCore, g);
                pageCount = pdfiumCore.getPageCount(pdfDocument);
            } catch (Exception ex) {
                pdfDocument = null;
                pageCount = 0;
                if (d != null) d.onPageError(e, ex);
                return;
            }
            if (h != null) {
                h.setPageNum(e + 1);
                addView(h);
            }
            if (b != null) b.loadComplete(pageCount);
            if (c != null) c.onPageChanged(e, pageCount);
        }
    }
}
