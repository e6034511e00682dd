/*
 * Tracks object pool counters in atomic fields, so threads can update them concurrently without
 * locks. Callers move objects between the initializing, free and busy counts through the increment
 * and decrement methods, and they add transaction counts and busy time as deltas. toJSON reads
 * each counter separately, so the result is not an atomic snapshot of the pool.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ObjectPoolStats				
{
	private volatile AtomicInteger maxObjectCount = new AtomicInteger(0);
	private volatile AtomicInteger busyObjectCount = new AtomicInteger(0);
	private volatile AtomicInteger freeObjectCount = new AtomicInteger(0);
	private volatile AtomicInteger initializingObjectCount = new AtomicInteger(0);
	private final AtomicLong transactionCount = new AtomicLong(0);
	private final AtomicLong totalBusyTime = new AtomicLong(0);		
	private final int maxObjectsLimit;
	private final int minObjects;
	private static final String[] statKeys = {
		"".intern(),
		"".intern(),
		"".intern(),
		"".intern(),
		"".intern(),
		"".intern(),
		"".intern()
	};
	
	public ObjectPoolStats(int min, int max)
	{
		maxObjectsLimit = max;
		minObjects = min;
	}
	
	public int getMaxObjects()
	{
		// Caps the reported maximum at the configured limit. For example, with a limit of 10, a
		// count of 12 reports 10 and a count of 7 reports 7.
		return maxObjectCount.get() >= maxObjectsLimit ? maxObjectsLimit : maxObjectCount.get();
	}
	
	public int getBusyObjects()
	{
		return busyObjectCount.get();		
	}

	public int getFreeObjects()
	{
		return freeObjectCount.get();		
	}

	public int getInitializingObjects()
	{
		return initializingObjectCount.get();		
	}
	
	public int getNotCreatedObjects()
	{
		// The number of slots not yet used: limit minus busy, free and initializing. With a limit
		// of 10 and counts of 4, 3 and 2, it returns 1. If the counts add up to more than 10, it
		// returns 0 instead of a negative number.
		int value = maxObjectsLimit - (busyObjectCount.get() + freeObjectCount.get() + initializingObjectCount.get());
		return value < 0 ? 0 : value;
	}

	public long getTransactions()
	{
		return transactionCount.get();		
	}

	public long getTotalBusyTime()
	{
		return totalBusyTime.get();		
	}

	public int incrementBusyObjects()
	{
		return busyObjectCount.incrementAndGet();		
	}

	public int incrementMaxObjects()
	{
		return maxObjectCount.incrementAndGet();		
	}

	public int decrementBusyObjects()
	{
		return busyObjectCount.decrementAndGet();		
	}

	public int incrementFreeObjects()
	{
		return freeObjectCount.incrementAndGet();		
	}

	public int decrementFreeObjects()
	{
		return freeObjectCount.decrementAndGet();		
	}

	public int incrementInitializingObjects()
	{
		return initializingObjectCount.incrementAndGet();		
	}

	public int decrementInitializingObjects()
	{
		return initializingObjectCount.decrementAndGet();		
	}

	/**
	 * Adds a delta rather than one, and returns the new total.
	 */
	public long incrementInvocationCount(long value)
	{
		return transactionCount.addAndGet(value);		
	}

	public long incrementInvocationTime(long value)
	{
		return totalBusyTime.addAndGet(value);
	}
	
	public JSONObject toJSON()
	{
		// Reports the configured limit, not the clamped getMaxObjects value.
		return (new JSONObject())
				.put(statKeys[4], maxObjectsLimit)
				.put(statKeys[1], getFreeObjects())
				.put(statKeys[0], getBusyObjects())
				.put(statKeys[2], getInitializingObjects())
				.put(statKeys[6], getNotCreatedObjects())
				.put(statKeys[3], getTransactions())
				.put(statKeys[5], getTotalBusyTime());
	}
}
