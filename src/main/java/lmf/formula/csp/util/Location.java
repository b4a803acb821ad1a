package lmf.formula.csp.util;

/**
 * A line and column in the source, 1-based, or -1 when unknown.
 */
public class Location {

	private final int line;
	private final int pos;

	public Location(int line, int pos) {
		this.line = line;
		this.pos = pos;
	}

	public int getLine() {
		return line;
	}

	public int getPos() {
		return pos;
	}
}
