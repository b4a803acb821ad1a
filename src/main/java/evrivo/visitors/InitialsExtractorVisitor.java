/*
 * Records, for each prefix process it reaches, the event mapped to a four-slot list: communication
 * list, projection list, continuation process and the guard in effect or null. Prefix
 * continuations and assertions are not walked, so only events that can occur first are collected,
 * in the order met. Queries by event read one slot; queries by channel name or by guard presence
 * scan the keys in that order.
 */
package evrivo.visitors;

import evrivo.util.InsertionOrderHashMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspGuardedProcess;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PExpr;
import lmf.formula.csp.node.PHelp;

public class InitialsExtractorVisitor extends ExtendedDepthFirstAdapter {
	/**
	 * Slot positions in each stored list; caseACspPrefixProcess fills them in this order.
	 */
	private static int COMMUNICATION_INDEX = 0;
	private static int PROJECTION_INDEX = 1;
	private static int PROCESS_INDEX = 2;
	private static int GUARD_INDEX = 3;

	/**
	 * Guard of the innermost guarded process being walked, or null outside any guard.
	 */
	private PExpr currentGuard = null;
	private InsertionOrderHashMap initials = new InsertionOrderHashMap ();


	public List keyList() {
		return initials.keyList();
	}

	public LinkedList getCommunication(PEvent event) {
		return (LinkedList) ((List)initials.get(event)).get(COMMUNICATION_INDEX);
	}

	/**
	 * Scans every key and returns the communication list of the last event on the channel; an
	 * empty list when none matches. Every key is an ACspEvent because caseACspPrefixProcess casts
	 * before storing.
	 */
	public LinkedList getCommunication(String channel) {
		LinkedList comm = new LinkedList();
		List keys = keyList();
		for (int i=0; i < keys.size(); i++) {
			PEvent event = (PEvent) keys.get(i);
			String name = ((ACspEvent) event).getChannelName().toString().trim(); 
			if (channel.equals(name)) {
				comm = (LinkedList) ((List)initials.get(event)).get(COMMUNICATION_INDEX);
			}
		}
		return comm;
	}

	public LinkedList getProjection(PEvent event) {
		return (LinkedList) ((List)initials.get(event)).get(PROJECTION_INDEX);
	}

	public LinkedList getProjection(String channel) {
		LinkedList proj = new LinkedList();
		List keys = keyList();
		for (int i=0; i < keys.size(); i++) {
			PEvent event = (PEvent) keys.get(i);
			String name = ((ACspEvent) event).getChannelName().toString().trim(); 
			if (channel.equals(name)) {
				proj = (LinkedList) ((List)initials.get(event)).get(PROJECTION_INDEX);
			}
		}
		return proj;
	}

	public PHelp getProcess(PEvent event) {
		return (PHelp) ((List)initials.get(event)).get(PROCESS_INDEX);
	}
	
	public PExpr getGuard(PEvent event) {
		return (PExpr) ((List)initials.get(event)).get(GUARD_INDEX);
	}
	
	/**
	 * Keeps key order and repeats a name once for each event on that channel.
	 */
	public List<String> getKeyNamesInList(List names) {
		List keysInList = new Vector();
		List keys = keyList();
		for (int i=0; i < keys.size(); i++) {
			PEvent event = (PEvent) keys.get(i);
			String name = ((ACspEvent) event).getChannelName().toString().trim();
			if (names.contains(name)) {
				keysInList.add(name);
			}
		}
		return keysInList;
	}
	
	public List<String> getKeyNamesNotInList(List names) {
		List<String> keysNotInList = new Vector();
		List keys = keyList();
		for (int i=0; i < keys.size(); i++) {
			PEvent event = (PEvent) keys.get(i);
			String name = ((ACspEvent) event).getChannelName().toString().trim();
			if (!names.contains(name)) {
				keysNotInList.add(name);
			}
		}
		return keysNotInList;
	}
	
	/**
	 * An empty exclusion list lets every key through, so this returns all channel names in key
	 * order.
	 */
	public List<String> getKeyNames() {
		return getKeyNamesNotInList(new Vector());
	}

	/**
	 * Events whose guard slot is non-null, that is, reached inside a guarded process.
	 */
	public List<PEvent> getGuardedKeyList() {
		List guardedKeys = new Vector();
		List keys = keyList();
		for (int i=0; i < keys.size(); i++) {
			PEvent event = (PEvent) keys.get(i);
			if (((List)initials.get(event)).get(GUARD_INDEX) != null) {
				guardedKeys.add(event);
			}
		}
		return guardedKeys;
	}

	public List<PEvent> getNotGuardedKeyList() {
		List notGuardedKeys = new Vector();
		List keys = keyList();
		for (int i=0; i < keys.size(); i++) {
			PEvent event = (PEvent) keys.get(i);
			if (((List)initials.get(event)).get(GUARD_INDEX) == null) {
				notGuardedKeys.add(event);
			}
		}
		return notGuardedKeys;
	}

	@Override
	public void caseACspPrefixProcess(ACspPrefixProcess node) {
		PEvent event = node.getEvent();
		LinkedList comm = ((ACspEvent) node.getEvent()).getComunication();      
		LinkedList proj = ((ACspEvent) node.getEvent()).getProjection();
		PHelp proc = node.getProcess();
		List data = new Vector();
		data.add(COMMUNICATION_INDEX, comm);
		data.add(PROJECTION_INDEX, proj);
		data.add(PROCESS_INDEX, proc);
		data.add(GUARD_INDEX, currentGuard);
		initials.put(event, data);
	}

	@Override
	public void caseACspGuardedProcess(ACspGuardedProcess node) {
		// Set before visiting the guarded process, so every prefix reached in it gets this guard,
		// and put back afterwards. A nested guard replaces the outer one, so only the innermost is
		// recorded.
		PExpr outerGuard = currentGuard;
		currentGuard = node.getGuardExpr();
		node.getProcess().apply(this);
		currentGuard = outerGuard;
	}
	
	/**
	 * Left empty so assertions are not walked and add no initials.
	 */
	public void caseACspAssert(ACspAssert node) {
	}
}
