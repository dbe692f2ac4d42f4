/*
 * Exercises the database rules against one in-memory HSQLDB: the data source, the Flyway
 * migration, the DBUnit datasets and the JPA persistence unit. The rule chain sets them up from
 * the outside in, so Flyway runs on the fresh data source before DBUnit loads data and before any
 * entity manager opens. The tests check the base dataset row, a per-test dataset from @DBUnit,
 * setup and teardown operations, and errors for bad settings.
 */
package com.milemex.testing;

import com.milemex.testing.annotation.DBUnit;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.dbunit.database.DatabaseConfig;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.ITable;
import org.dbunit.ext.hsqldb.HsqldbDataTypeFactory;
import org.dbunit.operation.DatabaseOperation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

public class DatabaseRulesTest
{
    private final DataSourceResource datasource = new DataSourceResource();

    private DatabaseConfig configured;

    /**
     * The anonymous subclass hooks the config step to set HSQLDB's data type factory. It also
     * keeps the config, so a test can check that the hook ran.
     */
    private final DBunitTester dbunit = new DBunitTester( datasource )
    {
        @Override
        protected void setUpDatabaseConfig(
                DatabaseConfig config )
        {
            config.setProperty( DatabaseConfig.PROPERTY_DATATYPE_FACTORY, new HsqldbDataTypeFactory() );
            configured = config;
        }
    };

    private final PersistenceUnitResource unit = new PersistenceUnitResource( "test" );

    @Rule
    public RuleChain rules = RuleChain.outerRule( datasource )
            .around( new FlywayResource( datasource ) )
            .around( dbunit )
            .around( unit );

    @Test
    public void dataSourceIsOneInMemoryHsqldbNamedAfterTheSchema()
            throws Exception
    {
        try ( Connection c = datasource.getDataSource().getConnection() ) {
            DatabaseMetaData meta = c.getMetaData();
            assertEquals( "jdbc:hsqldb:mem:PUBLIC", meta.getURL() );
            assertEquals( "SA", meta.getUserName() );
        }
        DataSource shared = datasource.getDataSource();
        // A brand-new resource hands back the very same instance, so every rule shares one
        // in-memory database.
        assertSame( shared, new DataSourceResource().getDataSource() );
        // After after(), the rule's next getDataSource() call returns a different instance.
        datasource.after();
        assertNotSame( shared, datasource.getDataSource() );
    }

    @Test
    public void flywayAppliedThePrefixLessScript()
            throws Exception
    {
        // The table and column names are quoted lower case because HSQLDB folds unquoted names to
        // upper case. Exactly one applied script is expected.
        ITable history = dbunit.getConnection().createQueryTable( "history",
                "SELECT \"script\" FROM \"flyway_schema_history\"" );
        assertEquals( 1, history.getRowCount() );
        assertEquals( "1__create_person.sql", history.getValue( 0, "script" ) );
    }

    @Test
    public void baseDatasetIsCleanInsertedBeforeEachTest()
            throws Throwable
    {
        assertEquals( "Ada", name( 0 ) );
        assertNotNull( configured );
        // Inserting the second dataset on top gives two person rows. after() leaves both rows in
        // place, and before() clean-inserts the base dataset, which brings the table back to one
        // row.
        DatabaseOperation.INSERT.execute( dbunit.getConnection(), dbunit.getDataSet( "db/data/other.xml" ) );
        dbunit.after();
        assertEquals( 2, rows() );
        dbunit.before();
        assertEquals( 1, rows() );
    }

    @Test
    @DBUnit( dataset = "db/data/other.xml" )
    public void annotatedTestGetsItsOwnDataset()
            throws Exception
    {
        assertEquals( 1, rows() );
        assertEquals( "Bob", name( 0 ) );
    }

    /**
     * A blank dataset attribute is treated like no dataset, so the base row is loaded.
     */
    @Test
    @DBUnit( dataset = " " )
    public void blankDatasetFallsBackToBase()
            throws Exception
    {
        assertEquals( "Ada", name( 0 ) );
    }

    /**
     * DELETE_ALL as the setup operation empties the person table, so the test body sees zero rows.
     */
    @Test
    @DBUnit( setup = "DELETE_ALL" )
    public void annotatedSetUpOperationRunsBeforeTheTest()
            throws Exception
    {
        assertEquals( 0, rows() );
    }

    @Test
    public void annotatedTearDownOperationRunsAfterTheTest()
            throws Throwable
    {
        // The one base row is present while the inner test runs, and the DELETE_ALL teardown has
        // emptied the table by the time rowsDuring returns.
        assertEquals( 1, rowsDuring( DeleteAllAfter.class ) );
        assertEquals( 0, rows() );
    }

    @Test
    public void unknownOperationOrMissingDatasetFailsBeforeTheTest()
    {
        // An unknown operation name surfaces as NoSuchFieldException and a dataset path that
        // cannot be found as DataSetException. Both propagate out of rowsDuring.
        assertThrows( NoSuchFieldException.class, () -> rowsDuring( UnknownSetUp.class ) );
        assertThrows( DataSetException.class, () -> rowsDuring( MissingDataset.class ) );
    }

    @Test
    public void entityManagersReadTheDatasetThroughTheSharedDataSource()
    {
        EntityManager em = unit.em();
        // Each em() call yields a new entity manager, yet each one reads the row DBUnit inserted
        // through the shared data source.
        assertNotSame( em, unit.em() );
        assertEquals( "Ada", em.find( Person.class, 1 ).getName() );
    }

    private Object name(
            int row )
            throws Exception
    {
        // Reads the name column of the given row, counted from 0, in the person table through the
        // DBUnit connection.
        return dbunit.getConnection().createTable( "person" ).getValue( row, "name" );
    }

    private int rows()
            throws Exception
    {
        // Counts the current person rows straight from the database.
        return dbunit.getConnection().getRowCount( "person" );
    }

    private int rowsDuring(
            Class<?> annotated )
            throws Throwable
    {
        // A second tester runs a test described with the class's @DBUnit, so its after() can be seen.
        int[] rows = { -1 };
        // The one-element array lets the anonymous statement hand back the count it sees inside
        // the test. The count stays -1 if the body never runs.
        Statement test = new Statement()
        {
            @Override
            public void evaluate()
                    throws Throwable
            {
                rows[0] = rows();
            }
        };
        // evaluate() runs the wrapped setup, the body and the teardown, so the caller's later
        // rows() call sees the teardown's effect.
        new DBunitTester( datasource )
                .apply( test, Description.createTestDescription( getClass(), "test", annotated.getAnnotation( DBUnit.class ) ) )
                .evaluate();
        return rows[0];
    }

    @DBUnit( teardown = "DELETE_ALL" )
    private static class DeleteAllAfter
    {
    }

    @DBUnit( setup = "NO_SUCH_OPERATION" )
    private static class UnknownSetUp
    {
    }

    @DBUnit( dataset = "db/data/missing.xml" )
    private static class MissingDataset
    {
    }
}
