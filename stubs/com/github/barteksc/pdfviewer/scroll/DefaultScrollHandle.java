// Stand-in for the PDF viewer library's scroll handle (the library is not served):
// a small view that shows the current page number.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.widget.TextView;

public class DefaultScrollHandle extends TextView {

    public DefaultScrollHandle(Context context) {
        super(context);
    }

    public void setPageNum(int pageNum) {
        setText(String.valueOf(pageNum));
    }
}
