/*
 * Tests how the parallelism level, read from the system property named by ParTasks.SYS_PROP_PAR,
 * changes what ParTasks reports and which threads apply uses. Before each test the property and
 * the private static cached level field, reached by reflection, are saved. After each test both
 * are restored. Each test goes through level(), so the level is reparsed rather than taken from a
 * cached value.
 */
package org.hd.d.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The level is cached: each test sets the property and clears the cache. */
public class ParTasksLevelTest
{
    private Field cache;
    private String savedProp;
    private int savedCache;

    @Before public void save() throws Exception
    {
        cache = ParTasks.class.getDeclaredField("_cache_getPropLevel");
        cache.setAccessible(true);
        savedProp = System.getProperty(ParTasks.SYS_PROP_PAR);
        // The field is static, so it is read with a null receiver.
        savedCache = cache.getInt(null);
    }

    @After public void restore() throws Exception
    {
        level(savedProp);
        // This must come after level(savedProp), because level() writes 0 into the cache and would
        // otherwise overwrite the saved value.
        cache.setInt(null, savedCache);
    }

    private void level(String value) throws Exception
    {
        if(value == null) { System.clearProperty(ParTasks.SYS_PROP_PAR); }
        else { System.setProperty(ParTasks.SYS_PROP_PAR, value); }
        // Writing 0 clears the cache, so the next getPropLevel call reads the property just set.
        cache.setInt(null, 0);
    }

    /** The threads, each with its group, that ran fn over a few items. */
    private static List<Object[]> threadsOfApply()
    {
        final List<String> in = ParTasksTest.items(50);
        // The list is synchronized because at level 3 fn runs outside the calling thread.
        final List<Object[]> ran = Collections.synchronizedList(new ArrayList<Object[]>());
        ParTasks.apply(in, new TaskProc() { public void fn(Object o) {
            ran.add(new Object[] { Thread.currentThread(), Thread.currentThread().getThreadGroup() });
        } }, 4, ParTasks.UTILISATION_MIN);
        // One record per item shows that fn ran once for each of the 50 items.
        assertEquals(in.size(), ran.size());
        return(ran);
    }

    @Test public void unsetLevel() throws Exception
    {
        level(null);
        assertEquals(-1, ParTasks.getPropLevel());
        assertFalse(ParTasks.noParallelism());
        assertEquals(1, ParTasks.availableConcurrency());
    }

    @Test public void levelOneRunsFnOnlyInCallingThread() throws Exception
    {
        level("1");
        assertTrue(ParTasks.noParallelism());
        for(Object[] t : threadsOfApply()) { assertSame(Thread.currentThread(), t[0]); }
    }

    @Test public void levelThreeRunsFnInParTasksThreads() throws Exception
    {
        level("3");
        assertEquals(3, ParTasks.availableConcurrency());
        for(Object[] t : threadsOfApply()) {
            assertTrue(t[0] != Thread.currentThread());
            assertEquals("ParTasks", ((ThreadGroup)t[1]).getName());
        }
    }

    @Test public void nonPositiveOrNonIntegerLevelIsUnset() throws Exception
    {
        level("0");
        assertEquals(-1, ParTasks.getPropLevel());
        level("abc");
        assertEquals(-1, ParTasks.getPropLevel());
    }
}
