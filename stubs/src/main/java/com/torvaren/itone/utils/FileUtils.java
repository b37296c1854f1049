/*
 * Stand-in for the platform's file helper (not part of this module): deleting a file.
 */
package com.torvaren.itone.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes the file; silent when it does not exist.
     */
    public static void rmFile(File file) {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("文件删除失败：" + file, e);
        }
    }
}
