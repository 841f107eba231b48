// Stand-in for the PDF viewer library's load-complete listener (the library is not served).
package c.b.a.a.h;

public interface c_2 {
    void loadComplete(int nbPages);
}
