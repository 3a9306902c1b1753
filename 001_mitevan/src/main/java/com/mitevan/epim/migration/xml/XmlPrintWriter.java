/*
 * Adds no behaviour to PrintWriter: the target writer and the flush-on-println choice pass
 * straight through.
 */
package com.mitevan.epim.migration.xml;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * The PrintWriter that XML export files are written through.
 */
public class XmlPrintWriter extends PrintWriter
{
    public XmlPrintWriter(Writer out, boolean autoFlush)
    {
        super(out, autoFlush);
    }
}
