/*
 * Tests that RepeatingIteratorCollection's iterator starts again from the first item when it
 * reaches the end and willRepeat returns true. It also checks that by default the iterator never
 * runs out, that an empty collection has no next, and that apply gives fn each item once per pass.
 */
package org.hd.d.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class RepeatingIteratorCollectionTest
{
    /** Starts over twice, so serves its items three times. */
    private static RepeatingIteratorCollection threePasses(Collection c)
    {
        return(new RepeatingIteratorCollection(c) {
                private int restarts;
                public boolean willRepeat() {
                    // The first two calls count up and return true, and the third returns false,
                    // so a, b, c is served three times.
                    if(restarts == 2) { return(false); }
                    ++restarts;
                    return(true);
                }
            });
    }

    @Test public void startsOverWhileWillRepeat()
    {
        final List<Object> seen = new ArrayList<Object>();
        for(Iterator it = threePasses(Arrays.asList("a", "b", "c")).iterator(); it.hasNext(); ) { seen.add(it.next()); }
        assertEquals(Arrays.asList("a", "b", "c", "a", "b", "c", "a", "b", "c"), seen);
    }

    @Test public void neverEndsByDefault()
    {
        final Iterator it = new RepeatingIteratorCollection(Arrays.asList("a", "b")).iterator();
        // Even i gives "a" and odd i gives "b". After ten items the iterator still has more.
        for(int i = 0; i < 10; ++i) { assertEquals(i % 2 == 0 ? "a" : "b", it.next()); }
        assertTrue(it.hasNext());
    }

    @Test public void emptyHasNoNext()
    {
        assertFalse(new RepeatingIteratorCollection(new ArrayList()).iterator().hasNext());
    }

    @Test public void applyHandsEachItemToFnThreeTimes()
    {
        final List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());
        ParTasks.apply(threePasses(Arrays.asList("x", "y", "z")), new TaskProc() { public void fn(Object o) { seen.add(o); } }, 4, ParTasks.UTILISATION_MIN);
        Collections.sort((List)seen);
        assertEquals(Arrays.asList("x", "x", "x", "y", "y", "y", "z", "z", "z"), seen);
    }
}
