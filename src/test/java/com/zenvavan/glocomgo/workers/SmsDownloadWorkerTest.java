/*
 * Checks SmsDownloadWorker.buildFileName on its own, with a worker built from an empty context and
 * bare parameters.
 */
package com.zenvavan.glocomgo.workers;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import org.junit.Test;

import java.util.Collections;
import java.util.UUID;

/** Names of downloaded MMS files: unique per message, only word characters and dots, the name's last 64 kept. */
public class SmsDownloadWorkerTest {

    /**
     * The worker's constructor only needs these to exist; buildFileName is called without any work
     * being run.
     */
    private final SmsDownloadWorker worker = new SmsDownloadWorker(new ContextWrapper(null), new WorkerParameters(UUID.randomUUID(),
            Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null));

    @Test
    public void fileNameIsPrefixedWithTheMessageAndCleanedAndKeepsItsEnd() {
        assertEquals("GCF_7_Myphoto1.jpg", worker.buildFileName("My photo (1).jpg", 7));
        // "ü" and "ß" are not word characters, so both are dropped.
        assertEquals("GCF_8_Gre.png", worker.buildFileName("Grüße.png", 8));
        // The slashes are removed, so the name cannot point outside its folder.
        assertEquals("GCF_9_..etcpasswd", worker.buildFileName("../etc/passwd", 9)); // no separator leaves the app's folder
        String longName = "a".repeat(10) + "b".repeat(60) + ".pdf";
        // The name is 10 + 60 + 4 = 74 characters, so the last 64 keep all 60 "b"s and ".pdf", and
        // the 10 "a"s are cut.
        assertEquals("GCF_10_" + "b".repeat(60) + ".pdf", worker.buildFileName(longName, 10));
    }
}
