package com.valneria.gpm.stepevent;

import java.util.Deque;
import java.util.LinkedList;

public class StepInfoQueue {

	private Deque items;

	public StepInfoQueue()
	{
		items = new LinkedList();
	}

	/**
	 * Returns null when empty. It removes from the head, so items leave in the order enqueued.
	 */
	public synchronized StepInfo pollLast()
	{
		if(items.isEmpty())
			return null;
		return (StepInfo)items.removeFirst();		
	}
	
	public synchronized boolean enqueue(StepInfo item)
	{
		// null is refused, but callers still release a permit, which the worker then skips.
		if(item == null)
			return false;
		return items.add(item);
	}	
	
}
