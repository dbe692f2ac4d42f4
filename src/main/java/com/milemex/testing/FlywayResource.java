/*
 * Rule that runs Flyway migrations against the DataSourceResource's data source and schema before
 * a test; nothing is undone afterwards.
 */
package com.milemex.testing;

import org.flywaydb.core.Flyway;
import org.junit.rules.ExternalResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flyway database migrations harness.
 */
public class FlywayResource
        extends ExternalResource
{
    private static final Logger LOG = LoggerFactory.getLogger( FlywayResource.class );

    private final DataSourceResource datasource;

    public FlywayResource( DataSourceResource datasource )
    {
        this.datasource = datasource;
    }

    @Override
    protected void before()
            throws Throwable
    {
        LOG.debug( "Migrating database" );
        Flyway flyway = new Flyway();
        flyway.setDataSource( datasource.getDataSource() );
        flyway.setSchemas( datasource.getSchema() );
        // Migration scripts are named without a prefix
        flyway.setSqlMigrationPrefix( "" );
        // Lets versions lower than the highest one already applied still be migrated instead of
        // being rejected.
        flyway.setOutOfOrder( true );
        flyway.migrate();
    }
}
