/*
 * Mutable result record for a hierarchy check. It carries the transaction number given at
 * construction, flags for whether a consumer and an orderable were found, and whether the check is
 * complete. Both found flags start false and completeness starts true, so a caller only sets the
 * found flags as it discovers them or clears completeness.
 */
package com.mitevan.epim.shared.catalog.util;

public class HierarchyCheckResults
{
    private boolean foundConsumer_ = false;
    private boolean foundOrderable_ = false;
    private boolean isComplete_ = true;
    private int transaction_ = -1;

    public HierarchyCheckResults(int transaction)
    {
        this.transaction_ = transaction;
    }

    public final boolean foundConsumer()
    {
        return foundConsumer_;
    }

    public final void setFoundConsumer(boolean foundConsumer)
    {
        foundConsumer_ = foundConsumer;
    }

    public final boolean foundOrderable()
    {
        return foundOrderable_;
    }

    public final void setFoundOrderable(boolean foundOrderable)
    {
        foundOrderable_ = foundOrderable;
    }

    public final int getTransaction()
    {
        return transaction_;
    }

    public final void setTransaction(int transaction)
    {
        transaction_ = transaction;
    }

    public final boolean isComplete()
    {
        return isComplete_;
    }

    public final void setComplete(boolean isComplete)
    {
        isComplete_ = isComplete;
    }

}
