package evrivo.util;

import java.util.Hashtable;

/*
 * Esta implementada como una tabla hash de Strings
 * a tabla de enteros a conjuntos de Strings.
 */
public class BranchActionsOnChannel extends Hashtable<String, Branch2ActionSetLUT>
{

    /**
     * Never returns null; an unknown channel gives an empty table that is not stored.
     */
    public Branch2ActionSetLUT get(String c)
    {
        Branch2ActionSetLUT retorno = new Branch2ActionSetLUT();

        if (containsKey(c)) {
            retorno = super.get(c);
        }
        return retorno;
    }

    /**
     * Creates the inner table on first use of a channel, then adds the action under the branch.
     */
    public void update(String channel, Integer branch, String action)
    {

        Branch2ActionSetLUT current = new Branch2ActionSetLUT();

        if (containsKey(channel)) {
            current = get(channel);
            remove(channel);
        }

        current.add(branch, action);
        put(channel, current);
    }

}
