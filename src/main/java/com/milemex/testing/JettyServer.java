/*
 * Rule that starts an embedded Jetty server on a port (8080 by default) before a test and stops it
 * afterwards. The server is built lazily from a Guice injector, so the with... builder methods
 * only take effect when called before getServer() or before(). Listeners and filters bound in the
 * injector are attached to a servlet context, then GuiceFilter is added. The nested Resteasier,
 * always bound, becomes a context listener that registers bound JAX-RS root resources and
 * @Provider classes with RESTEasy when the context starts. path() returns client targets on
 * localhost, and after() closes those clients.
 */
package com.milemex.testing;

import com.google.inject.Binder;
import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.servlet.GuiceFilter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.naming.NamingException;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.jboss.resteasy.plugins.guice.GuiceResourceFactory;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.jboss.resteasy.spi.Registry;
import org.jboss.resteasy.spi.ResourceFactory;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.util.GetRestful;
import org.junit.rules.ExternalResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyServer
        extends ExternalResource
{
    private static final Logger LOG = LoggerFactory.getLogger( JettyServer.class );
    /**
     * Both server and injector are cleared in after(), so the next test rebuilds them from the
     * current builder settings.
     */
    private Server server;
    private Injector injector;
    @SuppressWarnings( "WeakerAccess" )
    protected final int port;

    /**
     * Null keeps the "/" path that buildServer() passes to the handler constructor.
     */
    protected String contextPath = null;
    protected String resourcePath = null;
    protected Module withModule = null;
    /**
     * Holds one JNDI name and value; a later withJndiResource() call replaces the earlier one.
     */
    protected Map.Entry<String,Object> withJndiResource;
    private final List<Client> clients = new ArrayList<>();

    public JettyServer()
    {
        this( 8080 );
    }

    public JettyServer(
            int port )
    {
        this.port = port;
    }

    @Override
    protected void before()
            throws Throwable
    {
        getServer().start();
    }

    @Override
    protected void after()
    {
        // Stop failures are ignored so the state reset and client closing below still run.
        try {
            getServer().stop();
        }
        catch ( Exception ex ) {
        }
        server = null;
        injector = null;
        for ( Client c : clients ) {
            c.close();
        }
        clients.clear();
    }

    public final Server getServer()
    {
        if ( server == null ) {
            server = buildServer();
        }
        return server;
    }

    protected Server buildServer()
    {
        Server server = new Server( port );

        // Inserts the JNDI environment and plus configurations directly after
        // FragmentConfiguration in the server's default configuration list.
        Configuration.ClassList classlist = Configuration.ClassList.setServerDefault( server );
        classlist.addAfter(
                FragmentConfiguration.class.getName(),
                new String[] {
                        EnvConfiguration.class.getName(),
                        PlusConfiguration.class.getName()
                } );

        ServletContextHandler handler = new ServletContextHandler( server, "/" );

        if ( contextPath != null ) {
            handler.setContextPath( contextPath );
        }

        if ( resourcePath != null ) {
            handler.setResourceBase( resourcePath );
        }

        if ( withJndiResource != null ) {
            try {
                // Constructing a Jetty Resource binds the value under the given name in JNDI; the
                // checked NamingException is rethrown unchecked.
                new Resource( withJndiResource.getKey(), withJndiResource.getValue() );
            }
            catch ( NamingException ex ) {
                throw new RuntimeException( ex );
            }
        }

        // Every binding's raw type is checked against each case below; a type that matches several
        // cases is attached once per match.
        for ( Key<?> key : getInjector().getBindings().keySet() ) {
            Class<?> type = key.getTypeLiteral().getRawType();
            if ( GuiceFilter.class.equals( type ) ) {
                // Skipped here because GuiceFilter is always added explicitly after this loop.
                continue;
            }
            if ( ServletContextListener.class.isAssignableFrom( type ) ) {
                LOG.info( "Attaching ServletContextListener from Guice: " + type.getName() );
                // Listener instances come from the injector, so their injected fields are filled;
                // this is how Resteasier gets its Injector.
                handler.addEventListener( (EventListener)getInjector().getInstance( key ) );
            }
            if ( Filter.class.isAssignableFrom( type ) ) {
                LOG.info( "Attaching Filter from Guice: " + type.getName() );
                // Added by class, so Jetty creates these filters itself rather than taking them
                // from Guice.
                handler.addFilter( (Class<Filter>)type, "/*", EnumSet.allOf( DispatcherType.class ) );
            }
            if ( FilterHolder.class.isAssignableFrom( type ) ) {
                FilterHolder holder = (FilterHolder)getInjector().getInstance( key );
                LOG.info( "Attaching FilterHolder from Guice: " + holder.getHeldClass().getName() );
                handler.addFilter( holder, "/*", EnumSet.allOf( DispatcherType.class ) );
            }
        }

        // GuiceFilter is added after every filter found in the bindings, on all paths and all
        // dispatcher types.
        handler.addFilter(
                new FilterHolder( getInjector().getInstance( GuiceFilter.class ) ),
                "/*",
                EnumSet.allOf( DispatcherType.class ) );

        return server;
    }

    public Injector getInjector()
    {
        if ( injector == null ) {
            // The module is created once; bindings are made in a fixed order: Resteasier,
            // preBindings(), the supplied module, then postBindings().
            injector = Guice.createInjector( new Module() {

                @Override
                public void configure(
                        Binder binder )
                {
                    binder.bind( Resteasier.class );
                    preBindings( binder );
                    if ( withModule != null ) {
                        binder.install( withModule );
                    }
                    postBindings( binder );
                }
            } );
        }
        return injector;
    }

    public JettyServer withContextPath(
            String contextPath )
    {
        // The canonical path only appears in the log; the raw argument is what is stored, and an
        // IOException just leaves the raw path in the log.
        String canonical = contextPath;
        try {
            canonical = new File( contextPath ).getCanonicalPath();
        }
        catch ( IOException ex ) {
        }
        LOG.info( "Setting context path: " + canonical );
        this.contextPath = contextPath;
        return this;
    }

    public JettyServer withResourcePath(
            String resourcePath )
    {
        // As in withContextPath(), only the log message uses the canonical form.
        String canonical = resourcePath;
        try {
            canonical = new File( resourcePath ).getCanonicalPath();
        }
        catch ( IOException ex ) {
        }
        LOG.info( "Setting resource path: " + canonical );
        this.resourcePath = resourcePath;
        return this;
    }

    public JettyServer withModule(
            Module withModule )
    {
        this.withModule = withModule;
        return this;
    }

    public JettyServer withJndiResource(
            String name,
            Object value )
    {
        withJndiResource = new AbstractMap.SimpleEntry<>( name, value );
        return this;
    }

    public WebTarget path(
            String path )
    {
        // A new client on each call, kept in the list so after() can close it.
        Client c = ClientBuilder.newClient();
        // Each client is kept and closed by after().
        clients.add( c );
        return c.target( "http://localhost:" + port ).path( path );
    }

    protected String getContextPath()
    {
        if ( contextPath != null ) {
            return contextPath;
        }
        // Without an explicit context path this falls back to the absolute path of src/main/webapp
        // under the working directory.
        return new File( "src/main/webapp" ).getAbsolutePath();
    }

    protected void preBindings(
            Binder binder )
    {
    }

    protected void postBindings(
            Binder binder )
    {
    }

    /**
     * RESTEasy bootstrap listener that registers Guice-bound types with the deployment once the
     * servlet context starts.
     */
    public static class Resteasier
            extends ResteasyBootstrap
    {
        /**
         * Filled because JettyServer obtains this listener through the injector.
         */
        @Inject
        private Injector injector;

        @SuppressWarnings( { "unchecked", "rawtypes" } )
        @Override
        public void contextInitialized(
                ServletContextEvent sce )
        {
            // The superclass call must come first: it creates the deployment whose registry and
            // provider factory are used below.
            super.contextInitialized( sce );

            Registry registry = deployment.getRegistry();
            ResteasyProviderFactory rpf = deployment.getProviderFactory();
            List<Binding<?>> rootResourceBindings = new ArrayList<>();

            // Only bindings whose key type is a plain Class are considered, so parameterized keys
            // are skipped; providers are registered as instances taken from Guice right away.
            for ( Binding<?> binding : injector.getBindings().values() ) {
                Type type = binding.getKey().getTypeLiteral().getType();
                if ( type instanceof Class ) {
                    Class<?> beanClass = (Class)type;
                    if ( GetRestful.isRootResource( beanClass ) ) {
                        rootResourceBindings.add( binding );
                    }
                    if ( beanClass.isAnnotationPresent( Provider.class ) ) {
                        LOG.info( "Registering provider instance for " + beanClass.getName() );
                        rpf.registerProviderInstance( binding.getProvider().get() );
                    }
                }
            }
            // Root resources are registered in a second pass, each through a GuiceResourceFactory
            // backed by its binding's provider, so RESTEasy gets resource objects from Guice.
            for ( Binding<?> binding : rootResourceBindings ) {
                Class<?> beanClass = (Class)binding.getKey().getTypeLiteral().getType();

                ResourceFactory resourceFactory = new GuiceResourceFactory(
                        binding.getProvider(),
                        beanClass );

                LOG.info( "Registering factory for " + beanClass.getName() );

                registry.addResourceFactory( resourceFactory );
            }
        }

        @Override
        public void contextDestroyed(
                ServletContextEvent sce )
        {
            super.contextDestroyed( sce );
        }
    }
}
