/*
 * Checks ZipExtractor against a one-file AES-256 zip built with zip4j. The right password extracts
 * data.tmp intact and returns the archive's file name, and a wrong password throws ZipException.
 */
package zip.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ZipExtractorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractsAnAesArchiveWithItsPasswordOnly() throws Exception {
        File content = folder.newFile("data.tmp");
        Files.write(content.toPath(), "hello".getBytes());
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        parameters.setPassword("right");
        File zip = new File(folder.getRoot(), "doc.updft");
        // This addFiles takes an ArrayList, so the List.of is copied into one.
        new ZipFile(zip).addFiles(new ArrayList<>(List.of(content)), parameters);

        File out = folder.newFolder("out");
        // The return value is the archive's bare name, although extract was given its full path.
        assertEquals("doc.updft", new ZipExtractor("right").extract(zip.getPath(), out.getPath()));
        assertEquals("hello", new String(Files.readAllBytes(new File(out, "data.tmp").toPath())));

        // A fresh output folder, so that a data.tmp already sitting in out cannot hide a failed
        // extraction.
        assertThrows(ZipException.class, () -> new ZipExtractor("wrong").extract(zip.getPath(), folder.newFolder("bad").getPath()));
    }
}
