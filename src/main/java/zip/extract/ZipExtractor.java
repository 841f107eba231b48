package zip.extract;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipExtractor {

    public String password;

    public ZipExtractor(String password) {
        this.password = password;
    }

    /**
     * Extracts every entry of the archive at zipPath into destinationPath and returns the
     * archive's file name.
     */
    public String extract(String zipPath, String destinationPath) throws ZipException {
        ZipFile zipFile = new ZipFile(zipPath);
        // A password is required only when at least one entry is encrypted.
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(password);
        }
        zipFile.extractAll(destinationPath);
        // Returns only the archive's file name, e.g. "docs.zip" for "/sdcard/docs.zip".
        return zipFile.getFile().getName();
    }
}
