/*
 * Checks the three apply forms and runTask. TaskProc calls fn for its effect, TaskFilter adds
 * accepted items to a list, and TaskMapper puts item-to-result pairs into a map. The tests cover
 * empty input, failures inside fn or a task that come out as ParTasksException, and nested calls
 * that run to completion. Every apply here passes 4 and UTILISATION_MIN, and items(n) supplies
 * distinct strings that ParTasksLevelTest also uses.
 */
package org.hd.d.par;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

public class ParTasksTest
{
    /**
     * Builds "item0" to "item(n-1)", so n=3 gives item0, item1, item2, all distinct.
     */
    static List<String> items(int n)
    {
        List<String> l = new ArrayList<String>();
        for(int i = 0; i < n; ++i) { l.add("item" + i); }
        return(l);
    }

    @Test public void procHandsEveryItemToFnOnce()
    {
        final List<String> in = items(300);
        // The list is synchronized because fn may be called from several threads at once.
        final List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());
        ParTasks.apply(in, new TaskProc() { public void fn(Object o) { seen.add(o); } }, 4, ParTasks.UTILISATION_MIN);
        assertEquals(in.size(), seen.size());
        // The items are distinct, so equal sizes plus equal sets mean each item was seen exactly
        // once.
        assertEquals(new HashSet<Object>(in), new HashSet<Object>(seen));
    }

    @Test public void filterKeepsExactlyTheItemsFnAccepts()
    {
        final List<Object> out = new ArrayList<Object>();
        ParTasks.apply(items(100), new TaskFilter() {
                public boolean fn(Object o) { return(((String)o).endsWith("7")); }
            }, 4, ParTasks.UTILISATION_MIN, out);
        // The order of additions is not fixed, so the result is sorted first. String order puts
        // "item67" before "item7" because '6' < '7'. The ten matches are 7, 17, ..., 97.
        Collections.sort((List)out);
        assertEquals(Arrays.asList("item17", "item27", "item37", "item47", "item57", "item67", "item7", "item77", "item87", "item97"), out);
    }

    @Test public void mapperPutsFnOfEveryItem()
    {
        final Map<Object, Object> out = new HashMap<Object, Object>();
        ParTasks.apply(new HashSet<String>(items(100)), new TaskMapper() {
                public Object fn(Object o) { return(((String)o).length()); }
            }, 4, ParTasks.UTILISATION_MIN, out);
        assertEquals(100, out.size());
        // The mapper's autoboxed Integer is compared with the boxed length, so "item42" must map
        // to 6.
        for(String s : items(100)) { assertEquals(s.length(), out.get(s)); }
    }

    @Test public void emptyInputCallsNoFn()
    {
        final TaskProc p = new TaskProc() { public void fn(Object o) { fail(); } };
        final TaskFilter f = new TaskFilter() { public boolean fn(Object o) { fail(); return(true); } };
        final TaskMapper m = new TaskMapper() { public Object fn(Object o) { fail(); return(o); } };
        final List<Object> rs = new ArrayList<Object>();
        final Map<Object, Object> rm = new HashMap<Object, Object>();
        // fail() inside each fn turns any call into an AssertionError. An empty list and an empty
        // set must therefore reach no fn and leave both outputs empty.
        ParTasks.apply(rs, p, 4, ParTasks.UTILISATION_MIN);
        // rs is both input and output here, which only works because it stays empty.
        ParTasks.apply(rs, f, 4, ParTasks.UTILISATION_MIN, rs);
        ParTasks.apply(new HashSet<Object>(), m, 4, ParTasks.UTILISATION_MIN, rm);
        assertTrue(rs.isEmpty() && rm.isEmpty());
    }

    @Test public void exceptionFromFnComesOutAsParTasksException()
    {
        // Wrapping each variant in a Runnable lets one loop check all three with their own
        // messages.
        final Runnable[] calls = {
            new Runnable() { public void run() {
                ParTasks.apply(items(20), new TaskProc() { public void fn(Object o) { throw new IllegalStateException("proc boom"); } }, 4, ParTasks.UTILISATION_MIN);
            } },
            new Runnable() { public void run() {
                ParTasks.apply(items(20), new TaskFilter() { public boolean fn(Object o) { throw new IllegalStateException("filter boom"); } }, 4, ParTasks.UTILISATION_MIN, new ArrayList<Object>());
            } },
            new Runnable() { public void run() {
                ParTasks.apply(new HashSet<String>(items(20)), new TaskMapper() { public Object fn(Object o) { throw new IllegalStateException("mapper boom"); } }, 4, ParTasks.UTILISATION_MIN, new HashMap<Object, Object>());
            } },
        };
        final String[] messages = { "proc boom", "filter boom", "mapper boom" };
        for(int i = 0; i < calls.length; ++i) {
            // fail() throws AssertionError, not ParTasksException, so the catch below lets it
            // through and the test fails if no exception came out.
            try { calls[i].run(); fail(messages[i]); }
            catch(ParTasksException e) { assertTrue(e.getMessage(), e.getMessage().contains(messages[i])); }
        }
    }

    @Test public void runTaskRunsInCallingThreadAlsoNested()
    {
        final Thread caller = Thread.currentThread();
        // The array lets the anonymous tasks hand back which thread ran them.
        final Thread[] ran = new Thread[2];
        ParTasks.runTask(new Runnable() { public void run() {
            ran[0] = Thread.currentThread();
            // Even with UTILISATION_MAX, the inner task is expected to run in the original caller.
            ParTasks.runTask(new Runnable() { public void run() { ran[1] = Thread.currentThread(); } }, ParTasks.UTILISATION_MAX);
        } }, ParTasks.UTILISATION_MIN);
        assertSame(caller, ran[0]);
        assertSame(caller, ran[1]);
    }

    @Test public void runTaskRejectsBadUtilisationAndWrapsFailures()
    {
        final Runnable r = new Runnable() { public void run() { } };
        // These are one below the lowest and one above the highest accepted utilisation, and each
        // must be rejected with IllegalArgumentException.
        final int[] bad = { ParTasks.UTILISATION_ABSMIN - 1, ParTasks.UTILISATION_ABSMAX + 1 };
        for(int u : bad) {
            try { ParTasks.runTask(r, u); fail("utilisation " + u); } catch(IllegalArgumentException e) { }
        }
        try {
            ParTasks.runTask(new Runnable() { public void run() { throw new IllegalStateException("task boom"); } }, ParTasks.UTILISATION_MIN);
            fail();
        } catch(ParTasksException e) { assertTrue(e.getMessage(), e.getMessage().contains("task boom")); }
    }

    @Test public void nestedApplyFinishesWithRightResults()
    {
        final Set<String> words = new HashSet<String>(Arrays.asList("a", "bb", "ccc", "dddd", "eeeee"));
        final Map<Object, Object> out = new HashMap<Object, Object>();
        ParTasks.apply(words, new TaskMapper() {
                public Object fn(final Object w) {
                    final Set<Integer> is = new HashSet<Integer>();
                    // For "ccc" this gives {1, 2, 3}, and the inner map then holds each prefix of
                    // that length.
                    for(int i = 1; i <= ((String)w).length(); ++i) { is.add(new Integer(i)); }
                    // A TreeMap keeps the keys in order, so its toString is fixed and can be
                    // compared below.
                    final Map<Object, Object> inner = new TreeMap<Object, Object>();
                    ParTasks.apply(is, new TaskMapper() {
                            public Object fn(Object i) { return(((String)w).substring(0, ((Integer)i).intValue())); }
                        }, 4, ParTasks.UTILISATION_MIN, inner);
                    return(inner);
                }
            }, 4, ParTasks.UTILISATION_MIN, out);
        assertEquals(words, out.keySet());
        assertEquals("{1=d, 2=dd, 3=ddd, 4=dddd}", out.get("dddd").toString());
        assertEquals("{1=a}", out.get("a").toString());
    }
}
