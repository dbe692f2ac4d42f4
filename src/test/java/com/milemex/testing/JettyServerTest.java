/*
 * Tests the Jetty rule on a fixed port with a Guice module, a JNDI string, the /app context path
 * and src/test/resources as the resource base. Guice bindings supply a servlet listener, two
 * filters (one bound as a class, one as a FilterHolder), a JAX-RS resource and a response filter
 * provider. The listener is bound in preBindings and RESTEasy's FilterDispatcher in postBindings.
 * Each test sends requests through jetty.path and reads back the status, headers or body these
 * parts produce.
 */
package com.milemex.testing;

import com.google.inject.Binder;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.servlet.FilterHolder;
import org.jboss.resteasy.plugins.server.servlet.FilterDispatcher;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class JettyServerTest
{
    /**
     * The port is fixed, and the restart test expects the server to come back on it.
     */
    private static final int PORT = 18080;

    @Rule
    public JettyServer jetty = new JettyServer( PORT )
    {
        @Override
        protected void preBindings(
                Binder binder )
        {
            binder.bind( Listener.class );
        }

        @Override
        protected void postBindings(
                Binder binder )
        {
            binder.bind( FilterDispatcher.class );
        }
    }.withModule( binder -> {
        binder.bind( Tag.class );
        // The holder wraps a Tag that writes X-Holder, so its header can be told apart from the
        // X-Filter header set by the class-bound Tag.
        binder.bind( FilterHolder.class ).toInstance( new FilterHolder( new Tag( "X-Holder" ) ) );
        binder.bind( Greeting.class );
        binder.bind( TagProvider.class );
    } ).withJndiResource( "greeting", "hello" ).withContextPath( "/app" ).withResourcePath( "src/test/resources" );

    @Test
    public void serverIsStartedForTheTest()
    {
        assertTrue( jetty.getServer().isStarted() );
    }

    @Test
    public void guiceBoundResourcesAndProvidersAreServed()
    {
        Response response = jetty.path( "app/greeting" ).request().get();
        assertEquals( 200, response.getStatus() );
        assertEquals( "yes", response.getHeaderString( "X-Provider" ) );
    }

    @Test
    public void guiceBoundListenersFiltersAndFilterHoldersAreAttached()
    {
        Response response = jetty.path( "app/greeting" ).request().get();
        assertEquals( "yes", response.getHeaderString( "X-Filter" ) );
        assertEquals( "yes", response.getHeaderString( "X-Holder" ) );
        // A non-null context shows that the Guice-bound listener received contextInitialized.
        assertNotNull( Listener.context );
    }

    @Test
    public void servedCodeFindsTheJndiResource()
    {
        assertEquals( "hello", jetty.path( "app/greeting" ).request().get( String.class ) );
    }

    @Test
    public void contextAndResourcePathsAreSet()
            throws Exception
    {
        assertEquals( "/app", Listener.context.getContextPath() );
        // A non-null URL shows that the resource base resolves to the directory that holds
        // db/data/base.xml.
        assertNotNull( Listener.context.getResource( "/db/data/base.xml" ) );
        // Without the /app prefix the request misses the context, hence the 404.
        assertEquals( 404, jetty.path( "greeting" ).request().get().getStatus() );
    }

    @Test
    public void pathTargetsThisPortOnLocalhost()
    {
        assertEquals( "http://localhost:" + PORT + "/app/greeting", jetty.path( "app/greeting" ).getUri().toString() );
    }

    @Test
    public void serverStartsAgainOnTheSamePortWithItsSettings()
            throws Throwable
    {
        // Stopping and then starting again must keep the port, bindings, JNDI entry and context
        // path, because the same request still returns hello.
        jetty.after();
        jetty.before();
        assertEquals( "hello", jetty.path( "app/greeting" ).request().get( String.class ) );
    }

    @Path( "greeting" )
    public static class Greeting
    {
        @GET
        public String greet()
                throws NamingException
        {
            // Returns the string registered under greeting by withJndiResource, which is hello.
            return (String)new InitialContext().lookup( "greeting" );
        }
    }

    @Provider
    public static class TagProvider
            implements ContainerResponseFilter
    {
        @Override
        public void filter(
                ContainerRequestContext request,
                ContainerResponseContext response )
        {
            // Adds X-Provider to each JAX-RS response, and seeing that header proves the provider
            // binding reached RESTEasy.
            response.getHeaders().putSingle( "X-Provider", "yes" );
        }
    }

    public static class Listener
            implements ServletContextListener
    {
        /**
         * The field is static so tests can reach the context the container created. It is reset to
         * null when the context is destroyed.
         */
        static ServletContext context;

        @Override
        public void contextInitialized(
                ServletContextEvent sce )
        {
            context = sce.getServletContext();
        }

        @Override
        public void contextDestroyed(
                ServletContextEvent sce )
        {
            context = null;
        }
    }

    public static class Tag
            implements Filter
    {
        private final String header;

        /**
         * The public no-argument constructor is the one available for the class binding, and it
         * tags responses with X-Filter.
         */
        public Tag()
        {
            this( "X-Filter" );
        }

        Tag(
                String header )
        {
            this.header = header;
        }

        @Override
        public void init(
                FilterConfig config )
        {
        }

        @Override
        public void doFilter(
                ServletRequest request,
                ServletResponse response,
                FilterChain chain )
                throws IOException, ServletException
        {
            ( (HttpServletResponse)response ).setHeader( header, "yes" );
            // The header is set before the chain continues, so it is in place before the response
            // body is written.
            chain.doFilter( request, response );
        }

        @Override
        public void destroy()
        {
        }
    }
}
