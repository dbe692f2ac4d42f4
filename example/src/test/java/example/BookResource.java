/*
 * JAX-RS resource that answers GET books/{id} with that book's title. It reads the title with
 * plain JDBC through the data source bound under jdbc/books in JNDI.
 */
package example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path( "books" )
public class BookResource
{
    @GET
    @Path( "{id}" )
    public String title(
            @PathParam( "id" ) int id )
            throws Exception
    {
        DataSource ds = (DataSource)new InitialContext().lookup( "jdbc/books" );
        // Try-with-resources closes the statement and then the connection once the title is
        // returned or an exception is thrown.
        try ( Connection c = ds.getConnection();
                PreparedStatement s = c.prepareStatement( "SELECT title FROM book WHERE id = ?" ) ) {
            // The id fills the single placeholder, which is parameter index 1.
            s.setInt( 1, id );
            ResultSet rs = s.executeQuery();
            rs.next();
            return rs.getString( 1 );
        }
    }
}
