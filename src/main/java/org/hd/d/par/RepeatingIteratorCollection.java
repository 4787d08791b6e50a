/*
 * Wraps a non-null collection and forwards every Collection method to it except iterator(), whose
 * iterators loop over the contents endlessly. While willRepeat() returns true, as it does here, an
 * exhausted underlying iterator is swapped for a fresh one before hasNext() or next() answers, so
 * iteration over a non-empty collection never ends.
 */
package org.hd.d.par;

import java.util.Collection;
import java.util.Iterator;

/** <p>
 *    Serve up an iterator collection that infinitely loops.
 * </p>
 */
public class RepeatingIteratorCollection implements Collection
{
    private final Collection col;
    public RepeatingIteratorCollection(final Collection col) {
        // Rejecting null here lets every forwarding method use col without a check.
        if(col == null) { throw(new NullPointerException()); }
        this.col = col;
    }
    public boolean willRepeat() { return(true); }

    /**
     * Returns an iterator that restarts from the beginning of the underlying
     * collection whenever it is exhausted, as long as willRepeat() is true.
     */
    public final Iterator iterator() {
        return(new Iterator() {
                
                private Iterator _underlying =  col.iterator();

                /*
                 * Restart the underlying iterator once it is exhausted, if repeating.
                 */
                private Iterator _repeatIfNecessary() {
                    // With two elements, the third next() finds the underlying iterator exhausted,
                    // starts a new one and returns the first element again; an empty collection
                    // gives a fresh iterator that is also empty, so hasNext() stays false.
                    if( !(_underlying.hasNext()) && willRepeat() ) { _underlying = col.iterator(); }
                    return(_underlying);
                }

                public boolean hasNext() { return(_repeatIfNecessary().hasNext()); }
                public Object  next()    { return(_repeatIfNecessary().next()); }
                public void    remove()  { _underlying.remove(); }
            });
    }

    public boolean    add(Object o)         { return(col.add(o)); }
    public boolean    addAll(Collection os) { return(col.addAll(os)); }
    public void       clear()               { col.clear(); }
    public boolean    contains(Object o)    { return(col.contains(o)); }
    public boolean    containsAll(Collection os) { return(col.containsAll(os)); }
    public boolean    equals(Object o)      { return(col.equals(o)); }
    public int        hashCode()            { return(col.hashCode()); }
    public boolean    isEmpty()             { return(col.isEmpty()); }
    public boolean    remove(Object o)      { return(col.remove(o)); }
    public boolean    removeAll(Collection os) { return(col.removeAll(os)); }
    public boolean    retainAll(Collection os) { return(col.retainAll(os)); }
    /**
     * Counts the wrapped elements, not the unbounded number iteration yields.
     */
    public int        size()                { return(col.size()); }
    public Object[]   toArray()             { return(col.toArray()); }
    public Object[]   toArray(Object[] a)   { return(col.toArray(a)); }
}
