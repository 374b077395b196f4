package com.bellavio.helpers.datasource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A file, or a folder whose files are reached with sub.
 */
public class FileSource implements ISubableDataSource {
    private final File file;
    private byte[] preloaded;

    public FileSource(File file) {
        this.file = file;
    }

    @Override
    public void preload() throws IOException {
        preloaded = readAll();
    }

    @Override
    public byte[] load() throws IOException {
        return preloaded != null ? preloaded : readAll();
    }

    @Override
    public void unload() {
        preloaded = null;
    }

    @Override
    public BufferedInputStream openBufferedStream(int bufferSize) throws FileNotFoundException {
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
