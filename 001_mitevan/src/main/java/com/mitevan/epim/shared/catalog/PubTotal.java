/*
 * Keeps counts for a publication run: totals are plainly set and read, while the processed and
 * error counts grow by one under their own locks, so concurrent increments are not lost.
 */
package com.mitevan.epim.shared.catalog;

import java.util.concurrent.locks.ReentrantLock;

public class PubTotal {

	private long errCount=0;
	private long itemTotal =0;
	private long itemSearchTotal = 0;
	private long procesCount=0;
	
	ReentrantLock lock = new ReentrantLock();
	/**
	 * A separate lock lets error increments run without waiting on processed-count increments.
	 */
	ReentrantLock errLock = new ReentrantLock();
	
	public long getErrCount() {
		return errCount;
	}
	public long getItemTotal() {
		return itemTotal;
	}
	public void setItemTotal(long itemTotal) {
		this.itemTotal = itemTotal;
	}
	public long getItemSearchTotal() {
		return itemSearchTotal;
	}
	public void setItemSearchTotal(long itemSearchTotal) {
		this.itemSearchTotal = itemSearchTotal;
	}
	public long getProcesCount() {
		return procesCount;
	}
	public void incrementProcesCount()
	{
		lock.lock();
		try {
			// += is a read then a write, so without the lock two threads could both add one and
			// store the same value.
			this.procesCount+=1;
		} finally {
			lock.unlock();
		}
		
	}
	public void incrementErrorCount()
	{
		errLock.lock();
		try {
			this.errCount +=1;
		} finally {
			errLock.unlock();
		}
		
	}
	
}
