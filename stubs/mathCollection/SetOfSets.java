/*
 * Stand-in for the mathCollection library, which no registry serves: a small replacement
 * written from what this project calls.
 */
package mathCollection;

/** A set whose elements are sets, as powerSet returns it. */
public class SetOfSets<E> extends HashMathSet<MathSet<E>> {

	private static final long serialVersionUID = 1L;
}
