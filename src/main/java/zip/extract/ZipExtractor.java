package zip.extract;

import d.a.a.a.b_2;
import d.a.a.e.e;
import d.a.a.e.j;
import d.a.a.e.k;

import java.io.File;
import java.util.ArrayList;

public class ZipExtractor {

    public String password;

    public ZipExtractor(String password) {
        this.password = password;
    }

    /**
     * Extracts every entry of the archive at zipPath into destinationPath and returns the
     * archive's file name. Any failure, checked or not, leaves through the catch below unchanged.
     */
    public String extract(String zipPath, String destinationPath) {
        try {
            b_2 zipFile = new b_2(zipPath);
            // If the model is still null after zipFile.a(), extraction stops here.
            if (zipFile.c_4 == null) {
                zipFile.a();
                if (zipFile.c_4 == null) {
                    throw new d.a.a.c.a_2("Zip Model is null");
                }
            }
            d.a.a.e.b_2 centralDirectory = zipFile.c_4.b;
            if (centralDirectory != null) {
                ArrayList headers = centralDirectory.a;
                if (headers != null) {
                    // mark the archive as encrypted if any entry is encrypted
                    for (int i = 0; i < headers.size(); i++) {
                        e header = (e) headers.get(i);
                        if (header != null && header.m) {
                            zipFile.d = true;
                            break;
                        }
                    }
                    // A password is required only when at least one entry is encrypted. A password
                    // that fails the check throws NullPointerException.
                    if (zipFile.d) {
                        String pwd = password;
                        if (!b.e.d.k.a_2.p(pwd)) {
                            throw new NullPointerException();
                        }
                        char[] passwordChars = pwd.toCharArray();
                        if (zipFile.c_4 == null) {
                            zipFile.a();
                            if (zipFile.c_4 == null) {
                                throw new d.a.a.c.a_2("Zip Model is null");
                            }
                        }
                        d.a.a.e.b_2 directory = zipFile.c_4.b;
                        if (directory == null || directory.a == null) {
                            throw new d.a.a.c.a_2("invalid zip file");
                        }
                        // hand the password to every encrypted entry
                        for (int i = 0; i < zipFile.c_4.b.a.size(); i++) {
                            if (zipFile.c_4.b.a.get(i) != null && ((e) zipFile.c_4.b.a.get(i)).m) {
                                ((e) zipFile.c_4.b.a.get(i)).o = passwordChars;
                            }
                        }
                    }
                    if (!b.e.d.k.a_2.p(destinationPath)) {
                        throw new d.a.a.c.a_2("output path is null or invalid");
                    }
                    if (!b.e.d.k.a_2.p(destinationPath)) {
                        throw new d.a.a.c.a_2(new NullPointerException("output path is null"));
                    }
                    File file = new File(destinationPath);
                    if (file.exists()) {
                        if (!file.isDirectory()) {
                            throw new d.a.a.c.a_2("output folder is not valid");
                        }
                        if (!file.canWrite()) {
                            throw new d.a.a.c.a_2("no write access to output folder");
                        }
                    } else {
                        // The catch rewraps failures from mkdirs and from both checks below, so
                        // they all surface as "Cannot create destination folder".
                        try {
                            file.mkdirs();
                            if (!file.isDirectory()) {
                                throw new d.a.a.c.a_2("output folder is not valid");
                            }
                            if (!file.canWrite()) {
                                throw new d.a.a.c.a_2("no write access to destination folder");
                            }
                        } catch (Exception ex) {
                            throw new d.a.a.c.a_2("Cannot create destination folder");
                        }
                    }
                    if (zipFile.c_4 == null) {
                        zipFile.a();
                    }
                    k zipModel = zipFile.c_4;
                    if (zipModel == null) {
                        throw new d.a.a.c.a_2("Internal error occurred when extracting zip file");
                    }
                    // State 1 is the busy state this method sets just before unzipping.
                    if (zipFile.e.a == 1) {
                        throw new d.a.a.c.a_2("invalid operation - Zip4j is in busy state");
                    }
                    d.a.a.g.a_2 unzipper = new d.a.a.g.a_2(zipModel);
                    d.a.a.f.a_2 progressMonitor = zipFile.e;
                    d.a.a.e.b_2 modelDirectory = zipModel.b;
                    if (modelDirectory != null) {
                        ArrayList entries = modelDirectory.a;
                        if (entries != null) {
                            // total work for the progress monitor
                            long totalWork = 0L;
                            for (int index = 0; index < entries.size(); index++) {
                                e entry = (e) entries.get(index);
                                j extendedInfo = entry.p;
                                // Uses the extended info's a field when its b field is positive,
                                // otherwise the entry's e field. For example, entries of 100 and
                                // 250 give a totalWork of 350.
                                totalWork += extendedInfo != null && extendedInfo.b > 0L ? extendedInfo.a : entry.e;
                            }
                            progressMonitor.b = totalWork;
                            progressMonitor.a = 1;
                            unzipper.b(entries, null, progressMonitor, destinationPath);
                            // Returns only the archive's file name, e.g. "docs.zip" for
                            // "/sdcard/docs.zip".
                            return new File(zipFile.a).getName();
                        }
                    }
                    throw new d.a.a.c.a_2("invalid central directory in zipModel");
                }
            }
            throw new d.a.a.c.a_2("invalid zip file");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
