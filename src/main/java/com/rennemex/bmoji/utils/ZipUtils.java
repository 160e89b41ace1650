package com.rennemex.bmoji.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * A 1 MB buffer, reused for every entry in one unzip.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    public static void unzipFile(String filePath, String targetPath) throws IOException {
        File dstFolder = new File(targetPath);
        if (!dstFolder.exists()) {
            dstFolder.mkdirs();
        }

        // The target folder must exist before entries are written. The stream is closed by
        // unzipStream, and here too when unzipping fails.
        try (InputStream is = new FileInputStream(filePath)) {
            unzipStream(is, targetPath);
        }
    }

    public static void unzipStream(InputStream is, String targetPath) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry ze = zis.getNextEntry();

        int size;
        byte[] buffer = new byte[BUFFER_SIZE];
        // Canonical paths resolve ".." and links, so the prefix test compares real locations. The
        // trailing separator keeps a sibling folder such as "target2" from matching "target".
        String targetDir = new File(targetPath).getCanonicalPath() + File.separator;

        while (ze != null) {
            if (!new File(targetPath + File.separator + ze.getName()).getCanonicalPath().startsWith(targetDir)) {
                // skip entries that would land outside the target folder
                ze = zis.getNextEntry();
                continue;
            }

            if (!ze.isDirectory()) {
                File dstFile = new File(targetPath + File.separator + ze.getName());
                // Parent folders are created here too, as archives often have no directory entries.
                dstFile.getParentFile().mkdirs();
                dstFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(dstFile);

                while ((size = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, size);
                }

                fos.close();
            } else {
                File dstFile = new File(targetPath + File.separator + ze.getName());
                // mkdirs also creates parents that have no entry of their own.
                dstFile.mkdirs();
            }

            ze = zis.getNextEntry();
        }

        zis.close();
    }

}
