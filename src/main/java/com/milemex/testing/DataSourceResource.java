/*
 * Rule that lazily builds an in-memory HSQLDB data source named after getSchema() and hands it to
 * the other harness rules. The field is static, so all instances share one data source; after()
 * only drops the reference.
 */
package com.milemex.testing;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.rules.ExternalResource;

public class DataSourceResource
        extends ExternalResource
{
    public static DataSource datasource;

    @Override
    protected final void before()
            throws Throwable
    {
        getDataSource();
    }

    @Override
    protected final void after()
    {
        datasource = null;
    }

    public String getSchema()
    {
        return "PUBLIC";
    }

    public final DataSource getDataSource()
    {
        if ( datasource == null ) {
            datasource = buildDataSource();
        }
        return datasource;
    }

    protected DataSource buildDataSource()
    {
        JDBCDataSource datasource = new JDBCDataSource();

        // With the default schema the URL becomes "jdbc:hsqldb:mem:PUBLIC".
        datasource.setUrl( "jdbc:hsqldb:mem:" + getSchema() );
        datasource.setUser( "SA" );
        datasource.setPassword( "" );

        return datasource;
    }
}
