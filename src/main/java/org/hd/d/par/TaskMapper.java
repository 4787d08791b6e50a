package org.hd.d.par;

/** <p>
 *    Implementations should be as close to side effect free as
    possible, as good code should be.
 * </p>
 */
public interface TaskMapper { public Object fn(Object o); }
