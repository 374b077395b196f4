package com.bellavio.helpers.datasource;

import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * What FileSource and Resource do alike: preload keeps the bytes in memory for load until
 * unload; without them, load reads the stream.
 */
abstract class CachedDataSource implements ISubableDataSource {
    private byte[] preloaded;

    @Override
    public Task<IOException> preloadAsync() {
        return Async.runAsyncWrap(this::preload);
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
    public BufferedInputStream openBufferedStream() throws FileNotFoundException {
        return openBufferedStream(8192);
    }

    private byte[] readAll() throws IOException {
        try (BufferedInputStream stream = openBufferedStream()) {
            return stream.readAllBytes();
        }
    }
}
