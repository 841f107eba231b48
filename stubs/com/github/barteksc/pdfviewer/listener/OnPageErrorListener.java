// Stand-in for the PDF viewer library's page-error listener (the library is not served).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
