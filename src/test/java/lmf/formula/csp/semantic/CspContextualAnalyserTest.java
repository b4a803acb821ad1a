/*
 * Runs the contextual analyser over CSP specifications and checks what it leaves and what it
 * reports. The types it writes on constant and function calls are listed, with selected node
 * classes, in walk order. The errors it collects are checked when it is told not to stop at the
 * first one. The cases cover calls before their definitions, recovery after a failed paragraph,
 * datatypes, channels, tuples, productions and built-in functions.
 */
package lmf.formula.csp.semantic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PushbackReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evrivo.util.ParserUtil;
import lmf.formula.csp.analysis.DepthFirstAdapter;
import lmf.formula.csp.lexer.Lexer;
import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.ACspFunctionCallExpr;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.parser.Parser;
import lmf.formula.csp.semantic.exception.CspAnalyserException;
import lmf.formula.csp.semantic.exception.CspTypeException;
import lmf.formula.csp.semantic.exception.CspUnboundNameException;

class CspContextualAnalyserTest {

	/** Class names of the nodes, with the type of each typed call, in walk order. */
	static String outline(Node tree) {
		StringBuilder text = new StringBuilder();
		tree.apply(new DepthFirstAdapter() {
			@Override
			public void defaultIn(Node node) {
				String name = node.getClass().getSimpleName();
				// The pattern must match the whole class name, so only these definition and call
				// classes appear; other definitions, such as of channels, leave no mark.
				if (name.matches("ACsp(Abstract|Process|Function|Constant)Definition|ACsp(Name|Abstract|Process).*CallExpr"))
					text.append(name).append(' ');
			}

			@Override
			public void inACspConstantCallExpr(ACspConstantCallExpr node) {
				text.append(node.getName().getText()).append(':').append(node.getCspType()).append(' ');
			}

			@Override
			public void inACspFunctionCallExpr(ACspFunctionCallExpr node) {
				text.append(node.getName().getText()).append("():").append(node.getCspType()).append(' ');
			}
		});
		return text.toString();
	}

	@Test
	void decoratesTheTreeThatTheTranslatorReads(@TempDir Path dir) throws Exception {
		File file = dir.resolve("spec.csp").toFile();
		Files.writeString(file.toPath(), "channel c : Int\nN = 3\nf(x) = x + N\nP(n) = c?y -> c!f(y) -> P(n)\nQ = P(N) [] STOP\n");
		// The types in the expected text show that ParserUtil returns an analysed tree. N = 3
		// gives only its definition. P lists its parameter n, the input y, f() with argument y,
		// then the recursive call with n.
		assertEquals("ACspConstantDefinition ACspFunctionDefinition x:Int x:Int N:Int ACspProcessDefinition n:Int y:Int f():Int y:Int "
				+ "ACspProcessCallExpr n:Int ACspProcessDefinition ACspProcessCallExpr N:Int ACspProcessCallExpr ",
				outline(ParserUtil.parser(file)));
	}

	/** A call may come before the definition that it calls, as when processes call each other. */
	@Test
	void checksACallBeforeItsDefinition(@TempDir Path dir) throws Exception {
		File file = dir.resolve("spec.csp").toFile();
		Files.writeString(file.toPath(), "channel c : Int\nSYS = P(N, 2)\nN = f(1)\nP(n, m) = c!n -> Q(m, n)\n"
				+ "Q(n, m) = c!n -> P(m, n)\nf(x) = x + 1\n");
		// SYS calls P and uses N before either is defined, yet N:Int and f():Int are already
		// typed.
		assertEquals("ACspProcessDefinition ACspProcessCallExpr N:Int ACspConstantDefinition f():Int "
				+ "ACspProcessDefinition n:Int m:Int n:Int ACspProcessCallExpr m:Int n:Int "
				+ "ACspProcessDefinition n:Int m:Int n:Int ACspProcessCallExpr m:Int n:Int ACspFunctionDefinition x:Int x:Int ",
				outline(ParserUtil.parser(file)));
		// The argument true is checked against the type of n inferred from P's body, where c!n
		// makes it Int.
		assertEquals("Type mismatch. Expecting 'typeof(n) = Int', found 'Bool'.",
				analyse("channel c : Int\nSYS = P(true)\nP(n) = c!n -> P(n)\n").get(0).getMessage());
	}

	/** Analyses the text with stop-on-error off, as CSP Explorer does, and returns what it reported. */
	static List<CspAnalyserException> analyse(String csp) throws Exception {
		Start tree = new Parser(new Lexer(new PushbackReader(new StringReader(csp), 1000))).parse();
		List<CspAnalyserException> errors = new ArrayList<CspAnalyserException>();
		CspContextualAnalyser analyser = new CspContextualAnalyser(new CspAnalyserListener() {
			public void started() {}
			public void finished() {}
			public void analysing(Node node) {}
			public void analysed(Node node) {}
			public void catchException(CspAnalyserException e) { errors.add(e); }
			public void warning(int line, int column, String message) {}
		});
		// Set before apply, so each error goes to the list and analysis carries on to the next
		// paragraph.
		analyser.setStopOnError(false);
		tree.apply(analyser);
		return errors;
	}

	@Test
	void reportsEachWrongParagraphAndGoesOn() throws Exception {
		// P sends a Bool on an Int channel and Q uses an undeclared y. R is correct, so exactly
		// two errors come back, in text order.
		List<CspAnalyserException> errors = analyse("channel c : Int\nP = c!true -> P\nQ = c!y -> Q\nR = c!1 -> R\n");
		assertEquals(2, errors.size());
		assertTrue(errors.get(0) instanceof CspTypeException);
		assertEquals("Type mismatch. Expecting 'Int', found 'Bool'.", errors.get(0).getMessage());
		assertTrue(errors.get(1) instanceof CspUnboundNameException);
		assertEquals("The identifier 'y' was not declared.", errors.get(1).getMessage());
		assertEquals("y", errors.get(1).getNode().toString().trim());
	}

	/** A paragraph that fails leaves no parameter, input variable or binding mode to the next ones. */
	@Test
	void aFailedParagraphLeavesNoNamesBehind() throws Exception {
		List<CspAnalyserException> errors = analyse("channel c : Int\nP(x) = c!true -> P(x)\nQ = c!x -> Q\n"
				+ "f((y, 1 + true)) = y\nR = c!z -> R\n");
		// Only the second and fourth errors are checked: x stays undeclared in Q though P named a
		// parameter x, and z in R though f's failed pattern came before it.
		assertEquals(4, errors.size());
		assertEquals("The identifier 'x' was not declared.", errors.get(1).getMessage());
		assertEquals("The identifier 'z' was not declared.", errors.get(3).getMessage());
	}

	@Test
	void typesDatatypesChannelsAndProductions() throws Exception {
		// Datatype constructors, multi-field channels, a tuple channel and a production set with
		// d.1 all analyse with no error.
		assertEquals(List.of(), analyse("datatype T = a | b.Bool\nchannel c : T\nchannel d : Int.Bool\nchannel e\n"
				+ "channel t : (Int, Bool)\nP = c!a -> c!b.true -> d.1!false -> d?x!true -> t!(x, true) -> e -> P\n"
				+ "S = P [| {| c, d.1, e |} |] P\n"));
		// In d!1!3 the second field of Int.Bool expects Bool.
		assertEquals("Type mismatch. Expecting 'Bool', found 'Int'.",
				analyse("channel d : Int.Bool\nP = d!1!3 -> P\n").get(0).getMessage());
		assertEquals("Type mismatch. Expecting 'Bool', found 'Int'.",
				analyse("datatype T = a | b.Bool\nchannel c : T\nP = c!b.1 -> P\n").get(0).getMessage());
		// Only the constant N in the production set is wrong, giving one error.
		assertEquals(1, analyse("channel c : Int\nN = 1\nS = {| c, N |}\n").size());
		// The tuple type prints without spaces, as CspTupleType joins its parts with a bare comma.
		assertEquals("Type mismatch. Expecting '(Int,Bool)', found '(Int,Int)'.",
				analyse("channel t : (Int, Bool)\nP = t!(1, 2) -> P\n").get(0).getMessage());
	}

	@Test
	void knowsTheBuiltInFunctions() throws Exception {
		// Covers #, ^, <x>, head, tail, set, member and a {0..N} channel type.
		assertEquals(List.of(), analyse("N = 3\nchannel left, right : {0..N}\nBUF(s) = #s < N & left?x -> BUF(s ^ <x>)\n"
				+ "      [] #s > 0 & right!head(s) -> BUF(tail(s))\nFULL(s) = member(N, set(s))\n"));
		// head takes an Int sequence in one place and a Bool sequence in the other, so its result
		// type follows its argument.
		assertEquals(List.of(), analyse("channel c : Int\nchannel d : Bool\nP(s, u) = c!head(s) -> d!head(u) -> P(s, u)\n"));
	}
}
