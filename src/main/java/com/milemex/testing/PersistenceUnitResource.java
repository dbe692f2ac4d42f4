/*
 * Rule that opens a JPA EntityManagerFactory for the named persistence unit before a test and
 * closes it afterwards. em() creates a new EntityManager on each call; this rule does not track or
 * close those managers.
 */
package com.milemex.testing;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.rules.ExternalResource;

public class PersistenceUnitResource
        extends ExternalResource
{
    private final String persistenceUnitName;
    private EntityManagerFactory emFactory;

    public PersistenceUnitResource(
            final String persistenceUnitName )
    {
        this.persistenceUnitName = persistenceUnitName;
    }

    public EntityManager em()
    {
        // Works only between before() and after(); earlier, emFactory is still null.
        return emFactory.createEntityManager();
    }

    @Override
    protected void before()
            throws Throwable
    {
        emFactory = Persistence.createEntityManagerFactory( persistenceUnitName );
    }

    @Override
    protected void after()
    {
        emFactory.close();
    }
}
