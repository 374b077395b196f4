package com.bellavio.helpers.datasource;

import com.bellavio.helpers.async.Task;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Bytes that can be preloaded in the background or the calling thread, loaded, unloaded, or
 * streamed.
 */
public interface DataSource {

    // Preload data in a background
    Task<IOException> preloadAsync();

    // Preload data (from a calling thread)
    void preload() throws IOException;

    // Load the data
    byte[] load() throws IOException;

    // Remove the loaded data from the memory
    void  unload();

    /**
     * A missing source is reported as FileNotFoundException here, unlike the broader IOException
     * of load and preload.
     */
    BufferedInputStream openBufferedStream() throws FileNotFoundException;
    BufferedInputStream openBufferedStream(int bufferSize) throws FileNotFoundException;
}
