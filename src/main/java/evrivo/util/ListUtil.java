/*
 * Static helpers over raw java.util lists: reversal, wrapping, head, tail and last, prepending,
 * copying, element-wise equality, cartesian product and power sets. Most results are new Vectors.
 * head, tail and last throw InvalidListOperation on empty input, and cartesianProduct, equals and
 * powerSet recurse through head and tail.
 */
package evrivo.util;

import evrivo.messages.Messenger;
import evrivo.util.exception.InvalidListOperation;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ListUtil {

	public static List reverse(List list) {
		List reverse = new Vector();

		for (int i = list.size() - 1; i >= 0; i--) {
			reverse.add(list.get(i));
		}

		return reverse;
	}

	public static List elementToList(Object o) {
		List answer = new Vector();
		answer.add(o);
		return answer;
	}

	/**
	 * Wraps every element in its own one-element list, so [a, b] gives [[a], [b]].
	 */
	public static List elementToList(List l) {
		List answer = new Vector();
		for (int i = 0; i < l.size(); i++) {
			answer.add(elementToList(l.get(i)));
		}
		return answer;
	}

	/**
	 * Every entry must be a List. The first list is combined with the product of the rest, so [[1,
	 * 2], [3, 4]] gives [[1, 3], [1, 4], [2, 3], [2, 4]]. An empty input is returned as the same
	 * list object rather than a new one.
	 */
	public static List cartesianProduct(List lists) {
		List answer = new Vector();
		for (int i = 0; i < lists.size(); i++)
			if (!(lists.get(i) instanceof List))
				throw new InvalidListOperation(
						Messenger.CART_PROD_INVALID_LIST_OF_LISTS);

		if (lists.size() == 0)
			answer = lists;
		else if (lists.size() == 1)
			answer = elementToList((List) lists.get(0));
		else {
			List xs = (List) head(lists);

			List xss = tail(lists);
			List xssCartProd = cartesianProduct(xss);
			for (int i = 0; i < xs.size(); i++) {
				Object a = xs.get(i);
				for (int j = 0; j < xssCartProd.size(); j++) {
					List as = (List) xssCartProd.get(j);
					List aCATas = concat(a, as);

					answer.add(aCATas);
				}
			}
		}
		return answer;
	}

	public static Object head(List l) {
		if (l.size() <= 0)
			throw new InvalidListOperation(Messenger.HEAD_OF_EMPTY_LIST);
		return l.get(0);
	}

	/**
	 * For two or more elements the result is a subList view backed by l, not a copy.
	 */
	public static List tail(List l) {
		if (l.size() <= 0)
			throw new InvalidListOperation(Messenger.TAIL_OF_EMPTY_LIST);
		if (l.size() == 1)
			return new Vector();
		else
			return l.subList(1, l.size());
	}

	public static Object last(List l) {
		if (l.size() <= 0)
			throw new InvalidListOperation(Messenger.LAST_OF_EMPTY_LIST);
		return l.get(l.size() - 1);
	}

	public static List concat(Object x, List xs) {
		List answer = new Vector();
		answer.add(x);
		for (int i = 0; i < xs.size(); i++)
			answer.add(xs.get(i));

		return answer;
	}

	public static List clone(List in) {
		List out = new Vector();
		for (int i = 0; i < in.size(); i++) {
			out.add(in.get(i));
		}
		return out;
	}

	public static void main(String[] args) {
		List xs = new Vector();
		xs.add("A");
		xs.add("B");
		xs.add("C");

		System.out.println(new ListUtil().powerSet_orderedByCard(xs));
	}
	
	public static List createList(Set set){

		List out = new Vector();
		Iterator setIter = set.iterator();

		while (setIter.hasNext()) {
			out.add(setIter.next());
		}
		return out;

	}
	
	/**
	 * Compares element by element with equals, recursing on the tails; two empty lists are equal.
	 */
	public static boolean equals(List A, List B){
		boolean eq = true;
		
		if(A.size() != B.size()){
			eq = false;
		}else if(A.size() > 0 && B.size() >0){
			if (ListUtil.head(A).equals(ListUtil.head(B))){
				eq = ListUtil.equals(ListUtil.tail(A), ListUtil.tail(B));
			}else{
				eq=false;
			}
		}
		
		return eq;
	}
	
	/**
	 * Each subset of the tail is emitted twice, first with the head prepended and then as it is,
	 * giving 2^n lists: [A, B] gives [[A, B], [B], [A], []].
	 */
	public static List<List> powerSet(List l){
		List<List> ps = new Vector<List>();
		
		if (l.isEmpty()){
			ps.add(new Vector());
			return ps;
		}
		
		Object head = ListUtil.head(l);
		List tail = ListUtil.tail(l);
		
		for (List list : powerSet(tail)) {
			List newList = new Vector();
			newList.add(head);
			newList.addAll(list);
			ps.add(newList);
			ps.add(list);
		}
		
		return ps;
		
	}
	
	/**
	 * Drains the power set by size, from l.size() down to 0, and keeps the power set's order
	 * within each size: [A, B, C] gives [[A, B, C], [B, C], [A, C], [A, B], [C], [B], [A], []].
	 */
	public static List<List> powerSet_orderedByCard(List l){
		List<List> ps = powerSet(l);
		List<List> ord_ps = new Vector<List>();
		
		int card = l.size();
		
		while(!ps.isEmpty()){
			int i = 0;
			while( i < ps.size() ){
				if(ps.get(i).size() == card ){
					ord_ps.add(ps.remove(i));
				}else{
					i++;
				}
			}
			card = card-1;
		}
			
		
		return ord_ps;
	}

}
