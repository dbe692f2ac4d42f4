/*
 * JPA entity for a person with an integer id and a readable name.
 */
package com.milemex.testing;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Person
{
    @Id
    private int id;

    private String name;

    public String getName()
    {
        return name;
    }
}
