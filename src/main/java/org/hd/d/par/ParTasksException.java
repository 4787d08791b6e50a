/*
 * Unchecked exception that ParTasks throws when a task or worker thread fails.
 */
package org.hd.d.par;

public class ParTasksException extends RuntimeException
{
    public ParTasksException() { }
    public ParTasksException(String str) { super(str); }
}
