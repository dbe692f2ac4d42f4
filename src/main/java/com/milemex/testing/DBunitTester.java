/*
 * JUnit rule that loads a DBUnit XML dataset from the classpath into the database before each test
 * and runs a teardown operation afterwards. apply() records the test Description, so before() and
 * after() can read the test's @DBUnit annotation for the dataset path and the names of the setup
 * and teardown operations. Without the annotation, "db/data/base.xml" is used with CLEAN_INSERT on
 * setup and NONE on teardown. The tester is built lazily against the DataSourceResource's data
 * source and schema, and after() discards it so the next before() builds a new one.
 */
package com.milemex.testing;

import com.milemex.testing.annotation.DBUnit;
import com.milemex.testing.dbunit.EnhancedXmlDataSet;

import junit.framework.TestCase;

import org.dbunit.DataSourceDatabaseTester;
import org.dbunit.DefaultOperationListener;
import org.dbunit.IDatabaseTester;
import org.dbunit.IOperationListener;
import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.IDataSet;
import org.dbunit.operation.DatabaseOperation;
import org.junit.rules.ExternalResource;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DBUnit test harness.
 */
public class DBunitTester extends ExternalResource
{
    private static final Logger LOG = LoggerFactory.getLogger( DBunitTester.class );
    /**
     * Cached by getDatabaseTester() between before() and after(); set back to null at the end of
     * every after().
     */
    private IDatabaseTester tester;
    /**
     * Built once per rule instance and reused for all its tests.
     */
    private IOperationListener operationListener;
    private final DataSourceResource datasource;
    private Statement base;
    private Description description;

    public DBunitTester( DataSourceResource datasource )
    {
        this.datasource = datasource;
    }

    @Override
    public Statement apply(
            Statement base,
            Description description )
    {
        // Stored before super.apply() because the returned statement calls before() and after(),
        // which read the description; calling them without apply() first would dereference null.
        this.base = base;
        this.description = description;
        return super.apply( base, description );
    }

    @Override
    protected void before()
            throws Throwable
    {
        LOG.debug( "Populate database" );
        IDatabaseTester databaseTester = getDatabaseTester();
        TestCase.assertNotNull( "DatabaseTester is not set", databaseTester );

        // Classpath resource path, resolved by the class loader, so it has no leading slash.
        String dataSet = "db/data/base.xml";

        if ( description.getAnnotation( DBUnit.class ) != null ) {
            DBUnit dbunit = description.getAnnotation( DBUnit.class );
            // A blank or whitespace-only dataset keeps the default; a value such as " db/x.xml "
            // becomes "db/x.xml".
            if ( ! dbunit.dataset().trim().isEmpty() ) {
                dataSet = dbunit.dataset().trim();
            }
        }

        // Operation, dataset and listener must all be set before onSetup(), which runs the
        // operation with them.
        databaseTester.setSetUpOperation( getSetUpOperation() );
        databaseTester.setDataSet( getDataSet( dataSet ) );
        databaseTester.setOperationListener( getOperationListener() );
        databaseTester.onSetup();
    }

    @Override
    public void after()
    {
        LOG.debug( "Reset database" );
        try {
            IDatabaseTester databaseTester = getDatabaseTester();
            TestCase.assertNotNull( "DatabaseTester is not set", databaseTester );

            String dataSet = "db/data/base.xml";

            if ( description.getAnnotation( DBUnit.class ) != null ) {
                DBUnit dbunit = description.getAnnotation( DBUnit.class );
                if ( ! dbunit.dataset().trim().isEmpty() ) {
                    dataSet = dbunit.dataset().trim();
                }
            }

            databaseTester.setTearDownOperation( getTearDownOperation() );
            databaseTester.setDataSet( getDataSet( dataSet ) );
            databaseTester.setOperationListener( getOperationListener() );
            databaseTester.onTearDown();
        }
        catch ( Exception ex ) {
            LOG.error( "Exception:", ex );
        }
        finally {
            // Runs even when teardown throws, so a broken tester is never reused by the next test.
            tester = null;
        }
    }

    @SuppressWarnings( "UnusedDeclaration" )
    protected IDatabaseConnection getConnection()
            throws Exception
    {
        // Uses a fresh tester rather than the cached one, so it works outside before() and
        // after().
        return newDatabaseTester().getConnection();
    }

    protected IDataSet getDataSet( final String resource )
            throws Exception
    {
        return new EnhancedXmlDataSet( getClass().getClassLoader().getResourceAsStream( resource ) );
    }

    protected IDatabaseTester getDatabaseTester()
            throws Exception
    {
        if ( tester == null ) {
            tester = newDatabaseTester();
        }
        return tester;
    }

    protected IDatabaseTester newDatabaseTester()
    {
        return new DataSourceDatabaseTester( datasource.getDataSource(), datasource.getSchema() ) {
            @Override
            public IDatabaseConnection getConnection()
                    throws Exception
            {
                IDatabaseConnection c = super.getConnection();
                c.getConnection().setSchema( getSchema() );
                c.getConfig().setProperty( DatabaseConfig.FEATURE_CASE_SENSITIVE_TABLE_NAMES, Boolean.FALSE );
                c.getConfig().setProperty( DatabaseConfig.FEATURE_QUALIFIED_TABLE_NAMES, Boolean.FALSE );
                return c;
            }
        };
    }

    /**
     * Empty hook; the operation listener calls it with the config of each connection it sees, so
     * subclasses can set DBUnit properties.
     */
    @SuppressWarnings( "UnusedParameters" )
    protected void setUpDatabaseConfig(
            DatabaseConfig config )
    {
    }

    protected DatabaseOperation getSetUpOperation()
            throws Exception
    {
        DBUnit dbunit = description.getAnnotation( DBUnit.class );
        // With @DBUnit, its setup value is looked up by name through getOperation().
        return dbunit == null ? DatabaseOperation.CLEAN_INSERT : getOperation( dbunit.setup() );
    }

    protected DatabaseOperation getTearDownOperation()
            throws Exception
    {
        // Without @DBUnit, data is left in place after a test. The next setup's CLEAN_INSERT clears
        // the dataset's tables.
        DBUnit dbunit = description.getAnnotation( DBUnit.class );
        return dbunit == null ? DatabaseOperation.NONE : getOperation( dbunit.teardown() );
    }

    /**
     * Reads the public static field of that exact name reflectively; an unknown name throws
     * NoSuchFieldException, which fails before() but is only logged by after().
     */
    private DatabaseOperation getOperation(
            String name )
            throws Exception
    {
        // The name is that of a DatabaseOperation constant, such as CLEAN_INSERT or NONE.
        return (DatabaseOperation)DatabaseOperation.class.getField( name ).get( null );
    }

    protected IOperationListener getOperationListener()
    {
        LOG.debug( "getOperationListener() - start" );
        if ( operationListener == null ) {
            operationListener = new DefaultOperationListener() {

                @Override
                public void connectionRetrieved(
                        IDatabaseConnection connection )
                {
                    super.connectionRetrieved( connection );
                    // Runs the default behaviour first, then the subclass hook on the same config.
                    setUpDatabaseConfig( connection.getConfig() );
                }
            };
        }
        return operationListener;
    }
}
