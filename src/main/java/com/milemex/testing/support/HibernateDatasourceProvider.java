/*
 * Supplies Hibernate's JDBC connections from the static datasource field on DataSourceResource,
 * and closes each connection Hibernate hands back.
 */
package com.milemex.testing.support;

import com.milemex.testing.DataSourceResource;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.connections.internal.UserSuppliedConnectionProviderImpl;

public class HibernateDatasourceProvider extends UserSuppliedConnectionProviderImpl {

    public HibernateDatasourceProvider() {
        super();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each call opens a new connection from the shared datasource, so that field must already
        // be set or this throws NullPointerException.
        return DataSourceResource.datasource.getConnection();
    }

    @Override
    public void closeConnection(Connection conn) throws SQLException {
        conn.close();
    }

}
