/*
 * Stand-in for the mathCollection library, which no registry serves: a small replacement
 * written from what this project calls (union, intersection, symmetricDifference, powerSet).
 */
package mathCollection;

import java.util.Set;

/**
 * A java.util.Set with the operations of mathematical sets. None of them changes this set: each
 * returns a new one.
 */
public interface MathSet<E> extends Set<E> {

	MathSet<E> union(MathSet<E> other);

	MathSet<E> intersection(MathSet<E> other);

	/** The elements that lie in exactly one of the two sets: {a,b} and {b,c} give {a,c}. */
	MathSet<E> symmetricDifference(MathSet<E> other);

	/** Every subset of this set, the empty set and this set itself included. */
	SetOfSets<E> powerSet();
}
