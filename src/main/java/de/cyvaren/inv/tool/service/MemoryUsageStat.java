package de.cyvaren.inv.tool.service;

import de.cyvaren.inv.tool.Rt;

/** Memory figures of the program, as of the last update.
 */
public final class MemoryUsageStat {

	/** Instance holder.
	 * <p>Usage: {@code MemoryUsageStat.Single.INST.update()}</p>
	 */
	public static class Single
		{
		/**
		 * Created when Single is first used, not when MemoryUsageStat is loaded; the private
		 * constructor and clone keep it the only instance.
		 */
		public static final MemoryUsageStat INST = new MemoryUsageStat();
		}

	private MemoryUsageStat()
		{
		}

	private long max, maxAvail, usedByProg, usedByJava;

	private boolean changed;

	public synchronized void update()
		{
		long newMax = Rt.memMax();
		long newMaxAvail = Rt.memMaxAvail();
		long newUsedByProg = Rt.memUsedByProg();
		long newUsedByJava = Rt.memUsedByJava();
		// changed compares with the previous update only, so two updates with equal figures reset
		// it to false; the first update compares with zeros.
		changed = newMax != max || newMaxAvail != maxAvail
			|| newUsedByProg != usedByProg || newUsedByJava != usedByJava;
		max = newMax;
		maxAvail = newMaxAvail;
		usedByProg = newUsedByProg;
		usedByJava = newUsedByJava;
		}

	public synchronized boolean hasChanged()
		{
		return changed;
		}

	/**
	 * All methods lock the instance, so toString never mixes figures of two updates.
	 */
	public synchronized String toString()
		{
		return "memory max: " + max + ", max available: " + maxAvail
			+ ", used by program: " + usedByProg + ", used by java: " + usedByJava;
		}

	protected Object clone() throws CloneNotSupportedException
		{
		throw new CloneNotSupportedException();
		}
	}
