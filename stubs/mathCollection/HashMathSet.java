/*
 * Stand-in for the mathCollection library, which no registry serves: a small replacement
 * written from what this project calls.
 */
package mathCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** A MathSet backed by a HashSet. */
public class HashMathSet<E> extends HashSet<E> implements MathSet<E> {

	private static final long serialVersionUID = 1L;

	public HashMathSet() {
		super();
	}

	public HashMathSet(Collection<? extends E> elements) {
		super(elements);
	}

	public MathSet<E> union(MathSet<E> other) {
		HashMathSet<E> result = new HashMathSet<E>(this);
		result.addAll(other);
		return result;
	}

	public MathSet<E> intersection(MathSet<E> other) {
		HashMathSet<E> result = new HashMathSet<E>(this);
		result.retainAll(other);
		return result;
	}

	public MathSet<E> symmetricDifference(MathSet<E> other) {
		MathSet<E> result = union(other);
		result.removeAll(intersection(other));
		return result;
	}

	public SetOfSets<E> powerSet() {
		SetOfSets<E> subsets = new SetOfSets<E>();
		subsets.add(new HashMathSet<E>());
		for (E element : this) {
			List<MathSet<E>> larger = new ArrayList<MathSet<E>>();
			for (MathSet<E> subset : subsets) {
				HashMathSet<E> withElement = new HashMathSet<E>(subset);
				withElement.add(element);
				larger.add(withElement);
			}
			subsets.addAll(larger);
		}
		return subsets;
	}
}
