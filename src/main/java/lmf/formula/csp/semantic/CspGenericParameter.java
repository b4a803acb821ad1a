package lmf.formula.csp.semantic;

import lmf.formula.csp.type.CspType;

/**
 * A type variable, with the type it is currently bound to.
 */
class CspGenericParameter extends CspType {

	private CspType currentCspType;

	CspGenericParameter(String name) {
		super(name);
	}

	/** The bound type, or null when unbound. */
	CspType getCurrentCspType() {
		return currentCspType;
	}

	/** Binds the variable, or unbinds it with null. */
	void setCurrentCspType(CspType currentCspType) {
		this.currentCspType = currentCspType;
	}
}
