// Stand-in for the PDF viewer library's scroll handle (the library is not served):
// a small view that shows the current page number.
package c.b.a.a.j;

import android.content.Context;
import android.widget.TextView;

public class a_2 extends TextView {

    public a_2(Context context) {
        super(context);
    }

    public void setPageNum(int pageNum) {
        setText(String.valueOf(pageNum));
    }
}
