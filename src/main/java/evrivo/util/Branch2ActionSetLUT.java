package evrivo.util;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/*
 * Esta implementada como una tabla hash de enteros
 * a conjuntos de strings
 *
 * En cada indice se almacenan las actions que puede
 * ofrecer el branch en cuestion.
 */
public class Branch2ActionSetLUT extends Hashtable<Integer, Set<String>>
{

    /**
     * Never returns null. An unknown branch yields a fresh empty set that is not stored, so
     * changing it leaves the table untouched.
     */
    public Set<String> get(Integer i)
    {
        Set<String> retorno = new HashSet<String>();

        if (containsKey(i)) {
            retorno = super.get(i);
        }
        return retorno;
    }

    /**
     * Duplicate actions for a branch collapse because the values are sets.
     */
    public void add(Integer branch, String action)
    {
        Set<String> current = new HashSet<String>();

        if (containsKey(branch)) {
            current = super.get(branch);
            super.remove(branch);
        }

        current.add(action);
        super.put(branch, current);
    }

}
