/*
 * Wraps a migration failure as a CatalogException of the "migration" package. Callers either give
 * their own message code and arguments, or use the generic "migration.error" code.
 */
package com.mitevan.epim.migration;

import com.mitevan.epim.shared.util.CatalogException;

/**
 * A failure while migrating configuration objects in or out. It is a CatalogException of the
 * "migration" package, so callers that handle CatalogException handle it too.
 */
public class MigrationException extends CatalogException
{
    private static final long serialVersionUID = 1L;

    public MigrationException(String msgCode, Object[] msgArgs, Exception nested)
    {
        super("migration", msgCode, msgArgs, nested, null);
    }

    public MigrationException(Exception nested)
    {
        // The cause's message becomes the only message argument; a null cause gives an array
        // holding one null.
        super("migration", "migration.error", new Object[] { nested == null ? null : nested.getMessage() }, nested, null);
    }
}
