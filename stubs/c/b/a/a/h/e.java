// Stand-in for the PDF viewer library's page-error listener (the library is not served).
package c.b.a.a.h;

public interface e {
    void onPageError(int page, Throwable t);
}
