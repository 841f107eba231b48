/*
 * Lets callers open a PDF from different origins through PdfiumCore with a password.
 */
package pdf.source;

import android.content.Context;

import com.shockwave.pdfium.PdfiumCore;

import java.io.FileNotFoundException;

import pdf.document.PdfDocument;

public interface DocumentSource {

    PdfDocument open(Context context, PdfiumCore pdfiumCore, String password) throws FileNotFoundException;

}
