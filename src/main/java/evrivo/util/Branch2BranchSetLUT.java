/*
 * Maps each branch number to the set of branch numbers it can be linked with, and linkBranches
 * records each link in both directions. An absent key reads as a fresh empty set instead of null.
 */
package evrivo.util;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/*
 * Esta implementada como una tabla hash de enteros
 * a conjuntos de enteros
 *
 * En cada indice se almacenan los branch que puede
 * comunicarse con el branch en cuestion.
 */
public class Branch2BranchSetLUT extends Hashtable<Integer, Set<Integer>>
{

    /**
     * Returns the live stored set, so changes to it show in the table. An absent key gives a new
     * empty set that is not stored.
     */
    public Set<Integer> get(Integer i)
    {
        Set<Integer> retorno = new HashSet<Integer>();

        if (containsKey(i)) {
            retorno = super.get(i);
        }
        return retorno;
    }

    /**
     * Pairs every left branch with every right branch in both directions: left {1,2} and right {3}
     * give 1 to {3}, 2 to {3} and 3 to {1,2}. The puts store the sets that get created for absent
     * keys, and an empty side changes nothing.
     */
    public static Branch2BranchSetLUT linkBranches(Set left, Set right, Branch2BranchSetLUT channelLUT)
    {
        Integer right_id = null, left_id = null;

        Iterator iter_r = right.iterator();
        while (iter_r.hasNext()) {
            right_id = (Integer)iter_r.next();
            Iterator iter_l = left.iterator();
            while (iter_l.hasNext()) {
                left_id = (Integer)iter_l.next();

                //update left.get(left_id) = right_id
                Set rights = channelLUT.get(left_id);
                rights.add(right_id);
                channelLUT.put(left_id, rights);

                //update right.get(right_id) = left_id
                Set lefts = channelLUT.get(right_id);
                lefts.add(left_id);
                channelLUT.put(right_id, lefts);
            }
        }

        return channelLUT;
    }

    public void addAll(Integer branch, Set<Integer> branches)
    {
        Set<Integer> current = new HashSet<Integer>();

        if (containsKey(branch)) {
            current = super.get(branch);
            super.remove(branch);
        }

        current.addAll(branches);
        super.put(branch, current);
    }

    /**
     * Adds one link in one direction only, and a duplicate is absorbed by the set.
     */
    public void add(Integer branch, Integer new_branch)
    {
        Set<Integer> current = new HashSet<Integer>();

        if (containsKey(branch)) {
            current = super.get(branch);
            super.remove(branch);
        }

        current.add(new_branch);
        super.put(branch, current);
    }

}
