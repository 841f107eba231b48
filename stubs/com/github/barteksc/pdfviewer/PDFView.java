// Stand-in for the PDF viewer library's PDFView (the library is not served in a form that takes
// this project's pdf.source and pdf.document classes). It opens a document through PdfiumCore,
// keeps its page count and outline and calls the listeners; it renders no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfiumCore;

import java.util.ArrayList;
import java.util.List;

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
    public Configurator fromUri(Uri uri) {
        return new Configurator(new UriSource(uri));
    }

    public int getPageCount() {
        return pageCount;
    }

    public List<PdfDocument.Bookmark> getTableOfContents() {
        return pdfDocument == null ? new ArrayList<>() : pdfiumCore.getTableOfContents(pdfDocument);
    }

    /** The configurator: collects the options, then load() loads the document. */
    public class Configurator {
        public DocumentSource documentSource;
        public OnLoadCompleteListener onLoadCompleteListener;
        public OnPageChangeListener onPageChangeListener;
        public OnPageErrorListener onPageErrorListener;
        public int defaultPage;
        public boolean annotationRendering;
        public String password;
        public DefaultScrollHandle scrollHandle;
        public int spacing;

        public Configurator(DocumentSource documentSource) {
            this.documentSource = documentSource;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        /**
         * Loads synchronously on the calling thread, so the listeners have run before load()
         * returns; the library's load decodes in the background and calls back later.
         */
        public void load() {
            try {
                pdfDocument = documentSource.open(getContext(), pdfiumCore, password);
                pageCount = pdfiumCore.getPageCount(pdfDocument);
            } catch (Exception ex) {
                pdfDocument = null;
                pageCount = 0;
                // A failed open goes to the page-error listener here, while the library reports
                // load failures through its onError listener instead.
                if (onPageErrorListener != null) onPageErrorListener.onPageError(defaultPage, ex);
                return;
            }
            if (scrollHandle != null) {
                scrollHandle.setPageNum(defaultPage + 1);
                addView(scrollHandle);
            }
            if (onLoadCompleteListener != null) onLoadCompleteListener.loadComplete(pageCount);
            if (onPageChangeListener != null) onPageChangeListener.onPageChanged(defaultPage, pageCount);
        }
    }
}
