package lmf.formula.csp.semantic;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import lmf.formula.csp.node.Node;
import lmf.formula.csp.semantic.declaration.CspDeclaration;
import lmf.formula.csp.semantic.declaration.CspTypeDeclaration;
import lmf.formula.csp.semantic.declaration.CspValueDeclaration;
import lmf.formula.csp.type.CspType;

/**
 * The scopes of a CSP specification, innermost first. Each scope maps names to declarations. The
 * outermost scope holds the built-in names.
 */
class CspEnvironment {

	private final Deque<Map<String, CspDeclaration>> scopes = new ArrayDeque<Map<String, CspDeclaration>>();
	private CspTypeFactory typeFactory;

	/**
	 * Sets the factory that the built-in types come from. It must be the analyser's factory, and
	 * be set before start().
	 */
	void setTypeFactory(CspTypeFactory typeFactory) {
		this.typeFactory = typeFactory;
	}

	/** Clears the scopes and opens the scope of the built-in names. */
	void start() {
		scopes.clear();
		scopes.push(new HashMap<String, CspDeclaration>());
		CspTypeFactory f = typeFactory;
		declare("Int", new CspTypeDeclaration("Int", null, f.getSetTypeOf(f.getIntType())));
		declare("Bool", new CspTypeDeclaration("Bool", null, f.getSetTypeOf(f.getBoolType())));
		declareValue("SKIP", f.getProcessType());
		declareValue("STOP", f.getProcessType());
		declareValue("true", f.getBoolType());
		declareValue("false", f.getBoolType());
		for (String name : new String[] {"union", "inter", "diff"})
			declareValue(name, f.getFunctionType(name, f.getSetType(), f.getSetType(), f.getSetType()));
		for (String name : new String[] {"Union", "Inter"})
			declareValue(name, f.getFunctionType(name, f.getSetType(), f.getSetTypeOf(f.getSetType())));
		declareValue("member", f.getFunctionType("member", f.getBoolType(), f.getUnknownType(), f.getSetType()));
		declareValue("card", f.getFunctionType("card", f.getIntType(), f.getSetType()));
		declareValue("empty", f.getFunctionType("empty", f.getBoolType(), f.getSetType()));
		declareValue("set", f.getFunctionType("set", f.getSetType(), f.getSequenceType()));
		declareValue("Set", f.getFunctionType("Set", f.getSetTypeOf(f.getSetType()), f.getSetType()));
		declareValue("Seq", f.getFunctionType("Seq", f.getSetTypeOf(f.getSequenceType()), f.getSetType()));
		declareValue("seq", f.getFunctionType("seq", f.getSequenceType(), f.getSetType()));
		declareValue("length", f.getFunctionType("length", f.getIntType(), f.getSequenceType()));
		declareValue("null", f.getFunctionType("null", f.getBoolType(), f.getSequenceType()));
		declareValue("head", f.getFunctionType("head", f.getUnknownType(), f.getSequenceType()));
		declareValue("tail", f.getFunctionType("tail", f.getSequenceType(), f.getSequenceType()));
		declareValue("concat", f.getFunctionType("concat", f.getSequenceType(), f.getSequenceTypeOf(f.getSequenceType())));
		declareValue("elem", f.getFunctionType("elem", f.getBoolType(), f.getUnknownType(), f.getSequenceType()));
		declareValue("Events", f.getSetOfEvent());
	}

	/** Opens the global scope of a specification. */
	void openScope(Node node) {
		scopes.push(new HashMap<String, CspDeclaration>());
	}

	/** Opens a scope nested in the current one, for the names bound under node. */
	void openSubScope(Node node) {
		scopes.push(new HashMap<String, CspDeclaration>());
	}

	/** Closes the innermost scope. */
	void closeScope() {
		scopes.pop();
	}

	/** The number of open scopes, the built-in one included. */
	int depth() {
		return scopes.size();
	}

	/** The declaration of name in the innermost scope that has one, or null if it is unbound. */
	CspDeclaration getDeclaration(String name) {
		for (Map<String, CspDeclaration> scope : scopes) {
			CspDeclaration decl = scope.get(name);
			if (decl != null)
				return decl;
		}
		return null;
	}

	/** Declares name in the innermost scope, replacing any declaration of it there. */
	void declare(String name, CspDeclaration decl) {
		scopes.peek().put(name, decl);
	}

	/** Drops every scope, the built-in one included. */
	void finish() {
		scopes.clear();
	}

	private void declareValue(String name, CspType cspType) {
		declare(name, new CspValueDeclaration(name, null, cspType));
	}
}
