package com.mitevan.epim.shared.model.extensions;

/**
 * Plain holder of item counts. Nothing checks that the valid and error counts add up to the total.
 */
public class RepositoryItemCountsObject
{
    
    /**
     * All counts start at zero when the no-argument constructor is used.
     */
    private int numTotalItems = 0;

    private int numValidItems = 0;

    private int numErrorItems = 0;

    /**
     *  Class constructor
     */
    public RepositoryItemCountsObject()
    {
    }

    /**
     * Class constructor that allows counts to be initialized w/ parameters
     * @param validItemsCount int
     * @param errorItemsCount int
     * @param totalItemsCount int
     */
    public RepositoryItemCountsObject(int validItemsCount, int errorItemsCount, int totalItemsCount)
    {
        // Argument order is valid, error, total, which differs from the field order. Swapped
        // arguments silently mix up the counts.
        numValidItems = validItemsCount;
        numErrorItems = errorItemsCount;
        numTotalItems = totalItemsCount;
    }

    /**
     * Sets the total number of Items
     * @param aValue The total number of Items
     */
    public void setNumTotalItems(int aValue)
    {
        numTotalItems = aValue;
    }

    /**
     * Gets the total number of Items
     * @return the total number of Items
     */
    public int getNumTotalItems()
    {
        return numTotalItems;
    }

    /**
     * Sets the number of valid items
     * @param aValue The number of valid items
     */
    public void setNumValidItems(int aValue)
    {
        numValidItems = aValue;
    }

    /**
     * Gets the total number of valid items
     * @return the total number of valid items
     */
    public int getNumValidItems()
    {
        return numValidItems;
    }

    /**
     * Gets the total number of error items
     * @return the total number of error items
     */
    public int getNumErrorItems()
    {
        return numErrorItems;
    }

    /**
     * Sets the number of error items
     * @param anValue The number of error items
     */
    public void setNumErrorItems(int anValue)
    {
        numErrorItems = anValue;
    }
}
