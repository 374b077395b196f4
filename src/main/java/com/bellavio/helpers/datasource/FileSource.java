/*
 * Reads a file through a buffered stream; preload and load caching come from CachedDataSource, and
 * sub resolves a path below this one as a new FileSource.
 */
package com.bellavio.helpers.datasource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * A file, or a folder whose files are reached with sub.
 */
public class FileSource extends CachedDataSource {
    private final File file;

    public FileSource(File file) {
        this.file = file;
    }

    @Override
    public BufferedInputStream openBufferedStream(int bufferSize) throws FileNotFoundException {
        // A missing or unopenable file, or a folder, throws FileNotFoundException.
        return new BufferedInputStream(new FileInputStream(file), bufferSize);
    }

    @Override
    public FileSource sub(String relativePath) {
        return new FileSource(new File(file, relativePath));
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
