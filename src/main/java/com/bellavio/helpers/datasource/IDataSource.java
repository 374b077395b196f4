package com.bellavio.helpers.datasource;

/**
 * The data source type that callers name; its members are those of {@link DataSource}.
 */
public interface IDataSource extends DataSource {
}
