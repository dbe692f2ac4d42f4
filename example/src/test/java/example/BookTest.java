/*
 * Checks end to end that the same book title is seen both through JPA and over HTTP. The rule
 * chain starts the data source first, then Flyway, DBUnit, the persistence unit and finally Jetty,
 * and it stops them in reverse. Because of this order, the server only serves requests after the
 * schema and data exist.
 */
package example;

import com.milemex.testing.DBunitTester;
import com.milemex.testing.DataSourceResource;
import com.milemex.testing.FlywayResource;
import com.milemex.testing.JettyServer;
import com.milemex.testing.PersistenceUnitResource;

import org.jboss.resteasy.plugins.server.servlet.FilterDispatcher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;

import static org.junit.Assert.assertEquals;

public class BookTest
{
    private final DataSourceResource datasource = new DataSourceResource();

    private final PersistenceUnitResource unit = new PersistenceUnitResource( "example" );

    /**
     * Jetty publishes the shared data source under jdbc/books, which is the name BookResource
     * looks up. It also binds the resource and RESTEasy's dispatcher filter.
     */
    private final JettyServer jetty = new JettyServer( 18081 )
            .withJndiResource( "jdbc/books", datasource.getDataSource() )
            .withModule( binder -> {
                binder.bind( BookResource.class );
                binder.bind( FilterDispatcher.class );
            } );

    @Rule
    public RuleChain rules = RuleChain.outerRule( datasource )
            .around( new FlywayResource( datasource ) )
            .around( new DBunitTester( datasource ) )
            .around( unit )
            .around( jetty );

    @Test
    public void bookIsReadThroughJpaAndOverHttp()
    {
        assertEquals( "Dune", unit.em().find( Book.class, 1 ).getTitle() );
        // The second assertion reaches the same row over HTTP through BookResource's JDBC query.
        assertEquals( "Dune", jetty.path( "books/1" ).request().get( String.class ) );
    }
}
