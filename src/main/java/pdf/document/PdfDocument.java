/*
 * Plain holders with no logic: Metadata keeps the document's info strings as fields, and Bookmark
 * forms a tree in which each node lists its nested bookmarks in children.
 */
package pdf.document;

import android.os.ParcelFileDescriptor;
import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A data class that holds the native document pointer, its file descriptor and per-page values
 */
public class PdfDocument {

    public static class Metadata {
        public String title;
        public String author;
        public String subject;
        public String keywords;
        public String creator;
        public String producer;
        public String creationDate;
        public String modDate;
    }

    public static class Bookmark {

        public List<Bookmark> children = new ArrayList<>();

        /**
         * Index of the page this bookmark points to.
         */
        public long pageIdx;
        public String title;
    }

    public long nativeDocPtr;
    public ParcelFileDescriptor fileDescriptor;
    /**
     * Final, so the map instance is fixed while its entries can still change.
     */
    public final Map<Integer, Long> pageOffsets = new ArrayMap<>();
}
