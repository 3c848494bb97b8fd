package ch.dunes.util.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * One shared connection of a data source, opened on first use with auto-commit off, so its
 * users commit or roll back themselves.
 */
public class DatasourceConnection {

    private final DataSource dataSource;

    private Connection connection;

    public DatasourceConnection(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public synchronized Connection getConnection() throws DatasourceException {
        if (connection == null) {
            try {
                final Connection opened = dataSource.getConnection();
                opened.setAutoCommit(false);
                connection = opened;
            } catch (SQLException e) {
                throw new DatasourceException(e);
            }
        }
        return connection;
    }
}
