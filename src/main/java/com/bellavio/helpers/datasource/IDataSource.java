package com.bellavio.helpers.datasource;

import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link DataSource}, with the members that every source does alike.
 */
public interface IDataSource extends DataSource {

    @Override
    default Task<IOException> preloadAsync() {
        return Async.runAsyncWrap(this::preload);
    }

    @Override
    default BufferedInputStream openBufferedStream() throws FileNotFoundException {
        return openBufferedStream(8192);
    }

    /**
     * Reads the whole stream; used by load when nothing is preloaded.
     */
    default byte[] readAll() throws IOException {
        try (BufferedInputStream stream = openBufferedStream()) {
            return stream.readAllBytes();
        }
    }
}
