package org.hd.d.par;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/** <p>
 *    Utility functions to run side-effect-free functions concurrently
    across a set (or collection) of input values, each value being
    processed by one thread at a time, with results collected in
    another thread-safe collection.
 * </p>
 * <p>
 *    All operations provided are collection/transformation rather
    than reduction/aggregation/folding.  Users wanting a reduction
    should first collect or transform and only then reduce or fold.
 * </p>
 */

public final class ParTasks
{

    private ParTasks() { }

    /** <p>
     *    Debug switch.
     * </p>
     */
    private static final boolean debug = false;



    
    /** <p>
     *    All launched threads happen within one ThreadGroup.
     * </p>
     */
    private static final ThreadGroup  tg = (new ThreadGroup("ParTasks"));

        
    
    /**<p>
     *    Largest permitted utilisation value (2^30).
     * </p>
     */
    public static final int UTILISATION_ABSMAX    = (1<<30);


    /**<p>
     *    Utilisation units per unit of available concurrency.
     * </p>
     */
    public static final int UTILISATION_MAX    = 256;


    /** <p>
     *    Smallest normal utilisation value.
     * </p>
     */
    public static final int UTILISATION_MIN    =   1;


    /** <p>
     *    Smallest permitted utilisation value.
     * </p>
     */
    public static final int UTILISATION_ABSMIN =   0;



    /*data for thread ratings*/
    
    private static final          int    SYS_PROP_MAXTHREADS__DEFAULT   = (256);

    
    /** <p>
     *    System property giving the level of concurrency to use;
        a value of 1 disables parallelism.
     * </p>
     */
    public static final String SYS_PROP_PAR               = "org.hd.d.par.level";
    private static final          int    SYS_PROP_PAR__DEFAULT         = (1);



    
    /** <p>
     *    A cache of the last value for getPropLevel().  Zero means
        not yet set.
     * </p>
     */
    private static int _cache_getPropLevel = 0;

    /** <p>
     *    Total utilisation currently in use by all threads.
     * </p>
     */
    private static int _currentUtil;
    

    /** <p>
     *    Returns the cached level, computing it on first use.
     * </p>
     */
    public static int getPropLevel()
    {
        // Unsynchronized fast path: only _getPropLevel() writes the cache, and it checks again
        // under the lock.
        if(_cache_getPropLevel != 0) { return(_cache_getPropLevel); }

        return(_getPropLevel());
    }

    
    /** <p>
     *    Lazy (initially blank) and atomic setting of
        _cache_getPropLevel.
        </p>
        <p>
    	If undefined then return (-1) as has
        _cache_getPropLevel.  If the property is defined but not
        parseable then print a warning and return (-1).
     * </p>
     */
    private static synchronized int _getPropLevel()
    {
        // Another thread may have set the cache between the unlocked check and taking the lock.
        if(_cache_getPropLevel != 0) { return(_cache_getPropLevel); }

        String s = (System.getProperty(SYS_PROP_PAR));
			
        if(s== null || s.length() == 0) {
            // An unset property caches -1. That is not 1, so noParallelism() is false and
            // availableConcurrency() reports 1.
            return(_cache_getPropLevel = (-1));
		}

        try
		{
            int l = Integer.parseInt(s, 10);
            // Zero and negative levels print a warning and are then treated as unset.
            if(l <= 0) {
                System.err.println(new StringBuffer("ERROR: Unparsable (non-positive) value for property ").append(SYS_PROP_PAR).append(": ").append(l).append(".").toString());
                return(_cache_getPropLevel = (-1));
            }

            return(_cache_getPropLevel = l);
        } catch(NumberFormatException ex) { }

        // Reached only when the value is not an integer at all.
        System.err.println(new StringBuffer("ERROR: Unparsable non-integer value for property ").append(SYS_PROP_PAR).append(": ").append(s).append(".").toString());
        return(_cache_getPropLevel = (-1));
    }


    /** <p>
     *    A most common use case.
     * </p>
     */
    public static boolean noParallelism() {  return(getPropLevel() == 1);  }


    /**<p>
     *    The configured level of concurrency, or 1 if none is set.
     * </p>
     */
    public static int availableConcurrency()
    {
        int l = getPropLevel();
        if(l > 0) { return(l); }

        return(1);
    }




    /** <p>
     *    Extra utilisation allowed beyond the available concurrency.
     * </p>
     */
    private static final int _parallelSlackness = 128;
    


    /** <p>
     *    Spare utilisation capacity, or 0 if parallelism is disabled.
     * </p>
     */
    private static synchronized int _availableCPU()
    {
        if(noParallelism()) { return(0); }

        // Example: level 2 with 300 already in use leaves 2*256+128-300 = 340; the result is never
        // negative.
        return(Math.max(0, availableConcurrency()*UTILISATION_MAX + _parallelSlackness - _currentUtil));
    }

    /** <p>
     *    Adjust the total utilisation in use by the given amount and
        return the new total.
     * </p>
     */
    private static synchronized int _adjustUtilisation(int adj)
    {
        _currentUtil += adj;

        return(_currentUtil);
    }


    /** <p>
     *    A stack storing the utilisation values for nested runTask()
        calls for each thread.
     * </p>
     */
    private static final ThreadLocal utilStack = (new ThreadLocal());


    private static final boolean                 _cloneableNewThreads = true;
        
    

    /** <p>
     *    Read (but never change) the current utilisation of this
        thread: the top value of its utilisation stack, or 0 if no
        stack exists yet for this thread.
     * </p>
     */
    private static int _getThisThreadUtil()
    {
        Stack stack = ((Stack)(utilStack.get()));
        if(stack == null || stack.size() < 1) return(0);

        return((((Integer)(stack.peek())).intValue()));
    }


    

    /** <p>
     *    Run a given item of work at a given level of utilisation.  Do
        so immediately in the calling thread, recording the
        utilisation for the duration of the call.
     * </p>
     */
    public static void runTask(Runnable r, int utilisation) throws ParTasksException
    {
        // utilisation must lie in 0..2^30.
        if(utilisation < UTILISATION_ABSMIN || utilisation > UTILISATION_ABSMAX) { throw(new IllegalArgumentException("bad utilisation value")); } 

        /*get current thread utilisation*/
        try {
            Stack stack = ((Stack)(utilStack.get()));
            // Read before the push, because this call replaces the thread's current level rather
            // than adding to it. Example: an outer call at 100 and a nested call at 20 drop the
            // total by 80 while the nested call runs and raise it by 80 again on exit.
            final int adjustDown = _getThisThreadUtil();
            
            /*create the stack on first use in this thread*/
            if(stack == null) {
                stack = (new Stack());
            }
            // Growing first means the push itself does not need to allocate.
            stack.ensureCapacity(1+stack.size());
            // Stored before the push so that the finally block finds the stack.
            utilStack.set(stack);
            stack.push(new Integer(utilisation));
            _adjustUtilisation( utilisation - adjustDown );

            try {
                // Any Throwable, errors included, becomes a ParTasksException carrying only the
                // message, and the finally block still restores the utilisation.
                r.run();
            } catch(Throwable ex) {
                System.err.println(new StringBuffer().append("ERROR: unexpected exception: ").append(ex.getMessage()).toString());
                ex.printStackTrace();
                throw(new ParTasksException(new StringBuffer().append("ERROR: unexpected exception: ").append(ex.getMessage()).toString()));
            }

            /*give other threads a chance to run*/
            Thread.yield();

        } finally {
            /*there is a stack*/
            Stack stack = ((Stack)(utilStack.get()));
            stack.pop();
            final int adjustUp;
            // The last pop removes the thread's stack and restores 0; otherwise the outer call's
            // level is counted again.
            if(stack.size() == 0) {  stack = null;  utilStack.set(null);  adjustUp = 0;  } else {  adjustUp = ((Integer)(stack.peek())).intValue();  }
            _adjustUtilisation(-utilisation + adjustUp);
        }
    } //()




    private static void runCloneableTasks(CloneableTask cloneThis, int utilisation) throws ParTasksException
    {
        if(utilisation < UTILISATION_ABSMIN || utilisation > UTILISATION_ABSMAX) { throw(new IllegalArgumentException("bad utilisation value")); } 

        // With one thread allowed or parallelism off, the task runs directly in the calling
        // thread.
        if(cloneThis.maxThreads() <= 1 || noParallelism()) {  runTask(cloneThis, utilisation);  return;  }

        /*launch the worker threads from a wrapper task and wait for them all*/
        final Throwable[] es = (new Throwable[1]);
        // The waiting thread runs at utilisation 0, so its own share is released while each worker
        // it launched holds theirs.
        runTask
            (
             new Runnable() {
                 public final void run() {
                     try {
                         // Launch failures and worker failures all write the same slot, so only
                         // the last one recorded is reported.
                         Thread[] thr = _launchNewThreads(cloneThis, utilisation, es);

                         /*always wait for all launched threads*/
                         for(int i=thr.length;  --i>=0; ) {
                             final Thread t = thr[i];
                             // Interrupts are swallowed and the join retried, so this never
                             // returns while a worker is still alive.
                             while(t.isAlive()) {  try { t.join(); } catch(InterruptedException ex) { continue; }  }
                         }
                     } catch(Throwable ex) {  es[0] = ex;  }
                 }
             }
             ,UTILISATION_ABSMIN
             );

        if(es[0] != null) {
            es[0].printStackTrace();
            throw(new ParTasksException(new StringBuffer().append("Unexpected exception: ").append(es[0].getMessage()).toString()));
        }

    } //()

    
        

    /** <p>
     *    Launch new threads, each running a clone of the given task
        at the given utilisation; the number is limited by the task's
        maximum, the thread group's size and the available CPU.
     * </p>
     */
    static synchronized Thread[] _launchNewThreads(final CloneableTask r, final int utilisation, final Throwable[] setIfFailure)
    {

        // Thread count is the task's own maximum, capped by 256 minus the live threads in the
        // group and by spare capacity divided by the per-thread utilisation (0 counts as 1), but
        // never below 1. Example: level 4 with nothing else running leaves 4*256+128 = 1152 spare,
        // so utilisation 256 allows 4 threads even if the task asks for 10.
        int    thrcnt = (Math.max(1, Math.min(Math.min(r.maxThreads(), (UTILISATION_MAX - tg.activeCount())), (_availableCPU() / Math.max(utilisation, 1)) )) );
        Thread thr[]  = (new Thread[thrcnt]);

        for(int i=thrcnt;  --i>=0; ) {
            thr[i] = (new Thread(tg, new Runnable() {
                    public final void run() {
                        /*trap any failure as created by this thread*/
                        try { runTask( ((Runnable)(r.clone())), utilisation); } catch(Throwable ex) {  setIfFailure[0] = ex;  }
                    }
                }));
            thr[i].start();

        } //for

        return(thr);
    } //launchNewThreads()


        
    


    
    
    /** <p>
     *    Base for tasks that are cloned onto each worker thread.
     * </p>
     */
    private static abstract class TaskBase implements CloneableTask
    {
        public TaskBase() {  }

        /** Shallow copy; cloning is always supported here. */
        public Object clone()
        {
            try {
                // Cannot fail, since every subclass is Cloneable through CloneableTask.
                return(super.clone());
            } catch(CloneNotSupportedException ex) {
                throw(new Error());
            }
        }

        public abstract int  maxThreads();
        public abstract void run();
    } //TaskBase = class


    


    /** <p>
     *    A task that can be cloned to run on several threads at once.
     * </p>
     */
    interface CloneableTask extends Runnable, Cloneable
    {
        public int      maxThreads();
        public Object   clone();
    } //CloneableTask = interface
    


    

    
    /**
     * Calls f on every item of sc on up to maxThr threads, each holding the given utilisation.
     */
    public static void apply(Collection sc, final TaskProc f, int maxThr, int utilisation) throws ParTasksException
    {
        // An empty input returns at once without starting any thread.
        if(sc.size() == 0) return;

        // The wrapper is its own lock, so synchronizing on scin below excludes every other call
        // made through it.
        final Collection scin = (Collections.synchronizedCollection(sc));
        final Iterator it = scin.iterator();

        final Throwable[] err = (new Throwable[1]);
        final class Task extends TaskBase
            {
                Task()  {  }

                /**
                 * Example: maxThr 8 with 3 items gives 3 threads, and maxThr 0 gives 1, which runs
                 * in the caller.
                 */
                public int  maxThreads()  {  return(Math.max(Math.min(maxThr, scin.size()), 1));  }

                public void run()
                {
                    /*all parallel items of work come from that one collection*/
                    while(true) {

                        /*must not clash while accessing the next item*/
                        Object o;
                        // The iterator is advanced only under the collection's lock, so each item
                        // is handed out once. The item is then locked, so an object listed twice
                        // or shared elsewhere is processed by one thread at a time.
                        synchronized(scin) {  if(!it.hasNext()) {  return;  }  o = it.next();  }

                        /*exceptions force a stop of running*/
                        synchronized(/*one-tapled*/(o)) {
                            try {
                                f.fn(o);
                            } catch(Throwable ex) {
                                /*errors fatal*/
                                err[0] = ex;
                                // A failure stops only this worker; the others keep taking items,
                                // and the last failure recorded wins.
                                return;
                            }
                        }

                    } //while
                }
            };
        runCloneableTasks((new Task()), utilisation);

        // Reached only after every worker has finished.
        if(err[0] != null) {
            err[0].printStackTrace();
            throw(new ParTasksException(new StringBuffer().append("Unexpected exception: ").append(err[0].getMessage()).toString()));
        }
    } //apply(procfn)







    //filterfn sc -> (filter predicate, rs) -> utilisation -> fn rs
    public static void apply(Collection sc, final TaskFilter f, int maxThr, final int utilisation, Collection rs)
    {
        // Adds to rs each item for which f returns true.
        if(sc.size() == 0) return;

        final Collection scin = (Collections.synchronizedCollection(sc));
        final Iterator it = scin.iterator();

        /*use synchronized results collection*/
        final Collection sresult = (Collections.synchronizedCollection(rs));
            
        final Throwable[] err = (new Throwable[1]);
        final class Task extends TaskBase
            {
                Task()  {  }

                public int  maxThreads()  {  return(Math.max(Math.min(maxThr, scin.size()), 1));  }

                public void run()
                {
                    /*all parallel items of work come from that one collection*/
                    while(true) {

                        /*must not clash while accessing the next item*/
                        Object o;
                        synchronized(scin) {  if(!it.hasNext()) {  return;  }  o = it.next();  }

                        /*exceptions force a stop of running*/
                        synchronized(/*one-tapled*/(o)) {
                            try {
                                // Items are added in completion order, not input order.
                                if(f.fn(o)) {  sresult.add(o);  }
                            } catch(Throwable ex) {
                                /*errors fatal*/
                                err[0] = ex;
                                return;
                            }
                        }

                    } //while
                }
            };
        runCloneableTasks((new Task()), utilisation);

        if(err[0] != null) {
            err[0].printStackTrace();
            throw(new ParTasksException(new StringBuffer().append("Unexpected exception: ").append(err[0].getMessage()).toString()));
        }
    } //apply(filterfn); //apply






    //mapfn sc -> (map fn, rs) -> utilisation -> fn rs
    public static void apply(Set sc, final TaskMapper f, int maxThr, final int utilisation, Map rs)
    {
        if(sc.size() == 0) return;

        final Collection scin = (Collections.synchronizedCollection(sc));
        final Iterator it = scin.iterator();

        /*use synchronized results map*/
        final Map sresult = (Collections.synchronizedMap(rs));
            
        final Throwable[] err = (new Throwable[1]);
        final class Task extends TaskBase
            {
                Task()  {  }

                public int  maxThreads()  {  return(Math.max(Math.min(maxThr, scin.size()), 1));  }

                public void run()
                {
                    /*all parallel items of work come from that one collection*/
                    while(true) {

                        /*must not clash while accessing the next item*/
                        Object o;
                        synchronized(scin) {  if(!it.hasNext()) {  return;  }  o = it.next();  }

                        /*exceptions force a stop of running*/
                        synchronized(/*one-tapled*/(o)) {
                            try {
                                // The input is a Set, so each key is put at most once.
                                sresult.put(o, f.fn(o));
                            } catch(Throwable ex) {
                                /*errors fatal*/
                                err[0] = ex;
                                return;
                            }
                        }

                    } //while
                }
            };
        runCloneableTasks((new Task()), utilisation);

        if(err[0] != null) {
            err[0].printStackTrace();
            throw(new ParTasksException(new StringBuffer().append("Unexpected exception: ").append(err[0].getMessage()).toString()));
        }

    } //apply(mapfn); //apply






} //ParTasks class
