/*
 * Static text helpers for data sources; no instances are made.
 */
package com.bellavio.helpers.datasource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class DataSourceUtil {

    private DataSourceUtil() {
    }

    /**
     * The source's bytes as UTF-8 text.
     */
    public static String loadAsString(IDataSource source) throws IOException {
        // Malformed UTF-8 bytes become replacement characters rather than an error.
        return new String(source.load(), StandardCharsets.UTF_8);
    }
}
