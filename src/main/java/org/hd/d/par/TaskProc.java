/*
 * Callback that ParTasks.apply runs on each item for its side effects.
 */
package org.hd.d.par;

public interface TaskProc  { public void fn(Object o); }
