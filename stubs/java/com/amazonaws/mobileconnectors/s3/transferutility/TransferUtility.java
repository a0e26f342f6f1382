package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the AWS SDK's TransferUtility (com.amazonaws.mobileconnectors.s3.transferutility):
 * uploads and downloads of S3 objects, here in a local folder. The object "key" of bucket
 * "bucket" is the file &lt;root&gt;/bucket/key, where &lt;root&gt; is the system property
 * happymall.s3.dir, by default the folder happymall-s3 in java.io.tmpdir. Transfers run one at a
 * time off the main thread; their observers tell the end to their listeners.
 */
public class TransferUtility {
    public static final String ROOT_PROPERTY = "happymall.s3.dir";

    private static final ExecutorService s_cWorker = Executors.newSingleThreadExecutor();
    private static int s_nNextID = 1;

    public TransferUtility(AmazonS3 cS3, Context cContext) {
    }

    public TransferObserver upload(String szBucket, String szKey, File cFile) {
        return Transfer(cFile, ObjectFile(szBucket, szKey));
    }

    public TransferObserver download(String szBucket, String szKey, File cFile) {
        return Transfer(ObjectFile(szBucket, szKey), cFile);
    }

    private static File ObjectFile(String szBucket, String szKey) {
        String szRoot = System.getProperty(ROOT_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "happymall-s3").getPath());
        return new File(new File(szRoot, szBucket), szKey);
    }

    private static synchronized int NextID() {
        return s_nNextID++;
    }

    private static TransferObserver Transfer(final File cFrom, final File cTo) {
        final TransferObserver cObserver = new TransferObserver(NextID());
        s_cWorker.execute(new Runnable() {
            public void run() {
                try {
                    if (!cFrom.isFile())
                        throw new FileNotFoundException("no such object: " + cFrom);
                    File cFolder = cTo.getAbsoluteFile().getParentFile();
                    if (cFolder != null)
                        Files.createDirectories(cFolder.toPath());
                    Files.copy(cFrom.toPath(), cTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    cObserver.End(cTo.length(), null);
                } catch (Exception e) {
                    cObserver.End(0, e);
                }
            }
        });
        return cObserver;
    }
}
