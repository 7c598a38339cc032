/*
 * Tests FileInfoResolver under a plain Application. It writes a 1536-byte file into the cache
 * directory and resolves its file: Uri into a name, size and MIME type. It then checks how names
 * split at the last dot and how sizes are written in the largest unit.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import com.zenvavan.glocomgo.ui.chat.LocalFileInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A file shared into a chat or SMS: its name, size and type; the names it is kept under; its size as shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileInfoResolverTest {

    @Test
    public void sharedFileIsDescribedByNameSizeAndType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A name with two dots and a space, to show that the extension is taken after the last dot
        // only.
        File file = new File(app.getCacheDir(), "Quarterly Report.final.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1536]);
        }
        LocalFileInfo info = FileInfoResolver.fromUri(app, Uri.fromFile(file));
        assertEquals("Quarterly Report.final.pdf", info.getFileName());
        assertEquals(1536, info.getFileSize());
        assertEquals("application/pdf", info.getContentType());
        // A name with no extension falls back to application/octet-stream; the file itself need
        // not exist.
        assertEquals("application/octet-stream", FileInfoResolver.getMimeType(app, Uri.fromFile(new File("notes"))));
        // A null Uri gives null instead of throwing.
        assertNull(FileInfoResolver.fromUri(app, null));
    }

    @Test
    public void fileNamesSplitAtTheLastDot() {
        // The extension is lower-cased: "PDF" becomes "pdf".
        assertEquals("pdf", FileInfoResolver.getExtension("Quarterly Report.final.PDF"));
        assertEquals("Quarterly Report.final", FileInfoResolver.getBaseName("Quarterly Report.final.PDF"));
        assertNull(FileInfoResolver.getExtension("notes"));
        // A trailing dot gives null, the same as no dot at all, rather than an empty extension.
        assertNull(FileInfoResolver.getExtension("notes."));
        assertEquals("notes", FileInfoResolver.getBaseName("notes"));
    }

    @Test
    public void sizesAreShownInTheLargestWholeUnit() {
        assertEquals("512 B", FileInfoResolver.formatFileSize(512));
        // 1536 / 1024 = 1.5, written with one decimal; 512 is below 1024, so it stays in bytes
        // with no decimal.
        assertEquals("1.5 KB", FileInfoResolver.formatFileSize(1536));
        assertEquals("2.0 MB", FileInfoResolver.formatFileSize(2L * 1024 * 1024));
        // formatSize takes a double; 1.1 × 1024³ bytes is shown as 1.1 GB.
        assertEquals("1.1 GB", FileInfoResolver.formatSize(1.1 * 1024 * 1024 * 1024));
    }
}
