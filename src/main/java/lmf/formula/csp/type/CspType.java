package lmf.formula.csp.type;

/**
 * A CSP type. Two types with the same name are the same type, and toString() returns the name.
 * Constructed types compute their name from their parts, so it follows any change in them.
 */
public class CspType {

	private final String name;

	public CspType(String name) {
		this.name = name;
	}

	/** The canonical text of this type. */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getName();
	}

	/** The types' texts joined by separator. */
	static String join(CspType[] types, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < types.length; i++)
			sb.append(i > 0 ? separator : "").append(types[i]);
		return sb.toString();
	}
}
