import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.hd.d.par.ParTasks;
import org.hd.d.par.TaskFilter;
import org.hd.d.par.TaskMapper;
import org.hd.d.par.TaskProc;

/** <p>
 *    Maps each distinct word given on the command line to its length,
    keeps the words longer than three letters and prints them
    upper-cased, all through ParTasks.apply.
 * </p>
 */
public class ParTasksExample
{
    /**
     * The collections are raw types, so their use needs the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    public static void main(String[] args)
    {
        // The HashSet drops repeated arguments, so each distinct word is mapped, filtered and
        // printed once.
        Set words = (new HashSet(Arrays.asList(args)));

        // A TreeMap prints its entries sorted by word, whatever order the workers put them in.
        Map lengths = (new TreeMap());
        ParTasks.apply(words, new TaskMapper() {
                public Object fn(Object o) { return(Integer.valueOf(((String)o).length())); }
            }, 4, ParTasks.UTILISATION_MIN, lengths);
        System.out.println(lengths);

        List kept = (new ArrayList());
        ParTasks.apply(words, new TaskFilter() {
                public boolean fn(Object o) { return(((String)o).length() > 3); }
            }, 4, ParTasks.UTILISATION_MIN, kept);

        ParTasks.apply(kept, new TaskProc() {
                public void fn(Object o) { System.out.println(((String)o).toUpperCase()); }
            }, 4, ParTasks.UTILISATION_MIN);
    }
}
