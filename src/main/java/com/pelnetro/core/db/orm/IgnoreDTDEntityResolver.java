/*
 * Answers every external entity with empty content, ignoring both ids, so the parser fetches
 * nothing.
 */
package com.pelnetro.core.db.orm;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * <p>Description: 以空内容回答DTD，解析hbm文件时不去取DOCTYPE</p>
 */
public class IgnoreDTDEntityResolver implements EntityResolver
{
    public InputSource resolveEntity(String publicId, String systemId)
    {
        return new InputSource(new StringReader(""));
    }
}
