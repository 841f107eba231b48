/*
 * Opens a PDF stored as a local File by wrapping it in a read-only descriptor for PdfiumCore.
 */
package pdf.source;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileNotFoundException;

import pdf.document.PdfDocument;

public class FileSource implements DocumentSource {

    public File file;

    public FileSource(File file) {
        this.file = file;
    }

    @Override
    public PdfDocument open(Context context, PdfiumCore pdfiumCore, String password) throws FileNotFoundException {
        // Throws FileNotFoundException if the file cannot be opened; the context argument is not
        // used here.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return pdfiumCore.newDocument(pfd, password);
    }
}
