// Stand-in for the PDF viewer library's page-change listener (the library is not served).
package c.b.a.a.h;

public interface d_2 {
    void onPageChanged(int page, int pageCount);
}
