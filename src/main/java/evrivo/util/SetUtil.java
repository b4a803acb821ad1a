/*
 * Static helpers over sets. maximalSets keeps each member set that no other member contains, and
 * uses copy to build the pool it compares against. branchesName joins a set's members in ascending
 * order. main prints the maximal sets of a small sample.
 */
package evrivo.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class SetUtil {

	public static <T> Set<Set<T>> maximalSets(Set<Set<T>>ss) {
		HashSet<Set<T>> retorno = new HashSet<Set<T>>();
		Iterator iter = ss.iterator();
		while(iter.hasNext()) {
			Set<T> element = (Set<T>)iter.next();
			// The removal works on a copy, so the caller's set, which is still being iterated, is
			// left unchanged.
			Set<Set<T>> remaining = copy(ss);
			remaining.remove(element);
			boolean existsGreater = false;
			
			for(Iterator remainingIter = remaining.iterator();remainingIter.hasNext();) {
				Set<T> next= (Set<T>)remainingIter.next();
				// containsAll is true for equal sets as well. Because element was removed, it is
				// only tested against other members. The empty set lies inside any other member,
				// so it is dropped.
				if (next.containsAll(element)) {
					existsGreater = true;
					break;
				}
			}
			if (!existsGreater) {
				retorno.add(element);
			}
		}
		return retorno;
	}
	
	/**
	 * Names a set of branches by its members in ascending order joined by "_", so {2, 0} gives
	 * "0_2". Unlike the set's hashCode (the sum of its members), distinct sets get distinct names.
	 */
	public static String branchesName(Set<Integer> s) {
		String name = "";
		for (Integer i : new TreeSet<Integer>(s)) name += (name.equals("") ? "" : "_") + i;
		return name;
	}
	
	public static <T> Set<T> copy(Set<T> s) {
    HashSet<T> c = new HashSet<T>();
			c.addAll(s);
    return c;
  }
	
	
	public static void main(String[] args) {
		HashSet s1 = new HashSet();
		HashSet s2 = new HashSet();
		s2.add(new Integer(1));
		HashSet s3 = new HashSet();
		s3.add(new Integer(1));
		s3.add(new Integer(2));
		HashSet s4 = new HashSet();
		s4.add(new Integer(1));
		s4.add(new Integer(2));
		s4.add(new Integer(3));
		HashSet s5 = new HashSet();
		s5.add(new Integer(5));
		HashSet s6 = new HashSet();
		s6.add(new Integer(3));
		HashSet ss = new HashSet();
		ss.add(s1);
		ss.add(s2);
		ss.add(s3);
		ss.add(s4);
		ss.add(s5);
		ss.add(s6);
		
		// For the sample, {1,2,3} and {5} are printed, because {3}, {1} and {1,2} lie inside
		// {1,2,3}.
		System.out.println(maximalSets(ss));
	}
	
	
}
