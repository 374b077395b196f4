/*
 * Reads a class-path resource by its path; caching comes from CachedDataSource, and sub joins
 * paths below it.
 */
package com.bellavio.helpers.datasource;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A resource on the class path, such as "/res/text/", whose entries are reached with sub.
 */
public class Resource extends CachedDataSource {
    private final String path;

    public Resource(String classpathPath) {
        path = classpathPath;
    }

    @Override
    public BufferedInputStream openBufferedStream(int bufferSize) throws FileNotFoundException {
        // A path without a leading '/' resolves against this class's package.
        InputStream stream = Resource.class.getResourceAsStream(path);
        // A missing resource gives null, reported here as FileNotFoundException.
        if (stream == null) {
            throw new FileNotFoundException("No resource '" + path + "'");
        }
        return new BufferedInputStream(stream, bufferSize);
    }

    @Override
    public Resource sub(String relativePath) {
        // Adds a slash only when missing: "/res/text" or "/res/text/" with "en.txt" both give
        // "/res/text/en.txt".
        return new Resource(path.endsWith("/") ? path + relativePath : path + "/" + relativePath);
    }

    @Override
    public String toString() {
        return path;
    }
}
