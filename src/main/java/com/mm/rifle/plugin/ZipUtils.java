/*
 * One static helper that walks a folder tree and streams each regular file in it into a single zip
 * archive.
 */
package com.mm.rifle.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips every file under srcDirPath, named relative to it with '/', into zipFilePath, replacing
     * an older zip.
     */
    public static void compress(String srcDirPath, String zipFilePath) throws IOException {
        Path srcDir = new File(srcDirPath).toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(srcDir)) {
            // Sorting gives the same entry order on every run. Folders are filtered out, so an
            // empty folder leaves no entry. A missing srcDir makes Files.walk throw before the zip
            // file is opened.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            for (Path file : files) {
                // Example: with srcDir /x, the file /x/mappings/abc/mapping.txt becomes the entry
                // "mappings/abc/mapping.txt". Backslash separators on Windows are turned into '/'.
                zip.putNextEntry(new ZipEntry(srcDir.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
