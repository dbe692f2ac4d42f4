package com.milemex.testing.dbunit;

import java.io.InputStream;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.xml.XmlDataSet;

/**
 * A dataset in DBUnit's XML format, read from a stream.
 */
public class EnhancedXmlDataSet
        extends XmlDataSet
{
    public EnhancedXmlDataSet(
            InputStream in )
            throws DataSetException
    {
        super( in );
    }
}
