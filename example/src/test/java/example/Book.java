/*
 * JPA entity with an integer id and a title exposed through a getter.
 */
package example;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Book
{
    @Id
    private int id;

    private String title;

    public String getTitle()
    {
        return title;
    }
}
