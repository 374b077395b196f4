package com.bellavio.helpers.datasource;

/**
 * A data source that paths below it can be resolved against.
 */
public interface ISubableDataSource extends IDataSource {

    /**
     * The data source of the path below this one, e.g. "text/" and "en.txt" give "text/en.txt".
     */
    ISubableDataSource sub(String relativePath);
}
