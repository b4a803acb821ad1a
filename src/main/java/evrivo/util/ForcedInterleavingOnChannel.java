/*
 * A table from channel name to its branch-linking table, filled by update from pairs of branch id
 * sets.
 */
package evrivo.util;

import evrivo.messages.HandelC;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ForcedInterleavingOnChannel extends
		Hashtable<String, Branch2BranchSetLUT> {

	/**
	 * An absent channel yields a new empty table that is not stored.
	 */
	public Branch2BranchSetLUT get(String c) {
		Branch2BranchSetLUT retorno = new Branch2BranchSetLUT();
		if (this.containsKey(c)) {
			retorno = super.get(c);
		}
		return retorno;
	}

	public void update(Set leftIds, Set rightIds, Set channels) {
		Iterator keys = channels.iterator();
		while (keys.hasNext()) {
			// Each entry is converted with getChannelName before it is used as the key.
			String channel_name = HandelC.getInstance().getChannelName((String) keys.next());
			Branch2BranchSetLUT channelLUT = this.get(channel_name);
			channelLUT = Branch2BranchSetLUT.linkBranches(leftIds, rightIds, channelLUT);
			this.put(channel_name, channelLUT);
		}
	}
}
