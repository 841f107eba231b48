// Stand-in for the PDF viewer library's load-complete listener (the library is not served).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
