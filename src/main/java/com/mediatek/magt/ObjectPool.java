package com.mediatek.magt;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Bounded object pool backed by nested arrays.
 *
 * <p>Supports acquiring arrays of mutable elements by capacity (1..n).
 * Objects are lazily instantiated and cached to avoid repeated allocation.</p>
 *
 */
public final class ObjectPool extends ArrayList
{
    /**
     * One array per length from 0 to capacity, each created on its first request and then kept.
     */
    public final Object[][] pools;
    public final int capacity;
    public final Class elementType;
    /**
     * The array returned by the last successful acquire.
     */
    public Object[] cache;

    /**
     * Returns the element at the given index of the currently acquired array, or null.
     */
    public Object peek(int acquiredCapacity)
    {
        // An index past the end yields null, but a negative index still throws.
        return (cache != null && acquiredCapacity < cache.length)
             ? cache[acquiredCapacity]
             : null;
    }

    /**
     * Acquire (or create) an array of the specified capacity.
     * Ensures all slots are populated with reusable or new objects.
     *
     * @return the actual capacity granted.
     */
    public int acquire(int requestedCapacity)
    {
        // Requests above capacity are clamped, e.g. 9 with capacity 4 gives 4. A negative request
        // fails the lookup and returns 0.
        int acquiredCapacity = Math.min(requestedCapacity, capacity);
        try
        {
            Object[] objs = pools[acquiredCapacity];
            if (objs == null)
            {
                objs = (Object[]) Array.newInstance(elementType, acquiredCapacity);
                pools[acquiredCapacity] = objs;
            }

            // Return the objects of the previously acquired array to the free list
            if (cache != null && cache != objs)
            {
                // Moving to a different array sends its objects to this list for reuse. Acquiring
                // the same length again keeps its objects in place.
                Object[] previousObjs = cache;
                cache = null;
                for (int i = 0; i < previousObjs.length; ++i)
                {
                    Object o = previousObjs[i];
                    if (o == null)
                        continue;
                    add(o);
                    previousObjs[i] = null;
                }
            }

            // Ensure objects exist
            for (int i = 0; i < acquiredCapacity; ++i)
            {
                if (objs[i] == null)
                {
                    Object obj = null;
                    int size = size();
                    // Reuse happens only while more than one object is free, so one freed object
                    // always stays in the list.
                    if (size > 1)
                    {
                        int idx = size - 1;
                        obj = get(idx);
                        remove(idx);
                    }
                    if (obj == null)
                        obj = elementType.newInstance();
                    objs[i] = obj;
                }
            }

            // Remember the current array
            cache = objs;
            return acquiredCapacity;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Creates a pool with max capacity.
     *
     * @param maxCapacity Max simultaneous slots.
     * @param poolType    Array type for pools (e.g. Object[].class).
     * @param elementType Class of elements to instantiate.
     */
    public ObjectPool(int maxCapacity, Class elementType, Class poolType)
    {
        super(maxCapacity * 2);
        // Non-positive sizes are raised to 1.
        if (maxCapacity <= 0) maxCapacity = 1;
        this.capacity   = maxCapacity;
        // One extra slot makes index capacity valid, e.g. 4 gives slots 0..4. poolType must be the
        // element array class for this cast to hold.
        this.pools      = (Object[][]) Array.newInstance(poolType, maxCapacity + 1);
        this.elementType = elementType;
    }
}
