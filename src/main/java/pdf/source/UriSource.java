/*
 * Opens a PDF named by a content Uri, resolving it through the context's ContentResolver into a
 * descriptor for PdfiumCore.
 */
package pdf.source;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfiumCore;

import java.io.FileNotFoundException;

import pdf.document.PdfDocument;

public class UriSource implements DocumentSource {

    public Uri uri;

    public UriSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public PdfDocument open(Context context, PdfiumCore pdfiumCore, String password) throws FileNotFoundException {
        // Mode "r" requests read-only access; a Uri that cannot be opened throws
        // FileNotFoundException.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        return pdfiumCore.newDocument(pfd, password);
    }
}
