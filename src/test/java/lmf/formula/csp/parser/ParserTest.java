/*
 * Parses CSP text straight from a string and checks the tree. The directive visitor reads settings
 * from "--!!" line comments. A depth-first walk sees the node shapes the translator relies on, and
 * the printed text survives a reparse. Malformed input is reported with its position.
 */
package lmf.formula.csp.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PushbackReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import evrivo.messages.HandelC;
import evrivo.visitors.DirectivesVisitor;
import lmf.formula.csp.analysis.DepthFirstAdapter;
import lmf.formula.csp.lexer.Lexer;
import lmf.formula.csp.lexer.LexerException;
import lmf.formula.csp.node.ACspAbstractDefinition;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspProductionsSet;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.Start;

class ParserTest {

	static Start parse(String csp) throws Exception {
		return new Parser(new Lexer(new PushbackReader(new StringReader(csp), 1000))).parse();
	}

	@Test
	void readsDirectivesFromLineComments() throws Exception {
		// An ordinary comment sits among the directives; the expected values come only from the
		// "--!!" lines.
		Start tree = parse("--!! mainp SYSTEM\n--!! int_bits 4\n--!! channel ack out within P\n--!! bus display\n"
				+ "-- an ordinary comment\nchannel c, display : Int\nchannel ack\n"
				+ "P = c!3 -> ack -> P\nQ = c?x -> display!x -> Q\nSYSTEM = P [| {| c |} |] Q\n");
		DirectivesVisitor directives = new DirectivesVisitor();
		tree.apply(directives);
		assertEquals("SYSTEM", directives.getMain());
		assertEquals(4, directives.getIntBits());
		// The "out within P" directive maps channel ack, for process P, to the write mode.
		assertEquals(HandelC.A_WRITE, directives.getProcChannelInOut("P").get("ack"));
		assertTrue(directives.getBuses().contains("display"));
	}

	/** The shapes the translator's visitors walk, and the printed text they parse again. */
	@Test
	void buildsTheTreeTheVisitorsWalk() throws Exception {
		Start tree = parse("P = c?x -> d!(x+1) -> P\nSYSTEM = A [| {| c |} |] B\n");
		StringBuilder seen = new StringBuilder();
		// Each in-hook fires as its node is entered, before its children, so a definition's name
		// precedes its prefixes and the sharing set precedes its productions.
		tree.apply(new DepthFirstAdapter() {
			@Override
			public void inACspPrefixProcess(ACspPrefixProcess node) {
				ACspEvent event = (ACspEvent) node.getEvent();
				// Appends the channel and the class of its first communication; c?x gives c with
				// the input class, and d!(x+1) gives d with the output class.
				seen.append(event.getChannelName().getText()).append(event.getComunication().getFirst().getClass().getSimpleName()).append(' ');
			}

			@Override
			public void inACspSharingParallelProcess(ACspSharingParallelProcess node) {
				seen.append(node.getExpression().toString().trim()).append(' ');
			}

			@Override
			public void inACspProductionsSet(ACspProductionsSet node) {
				seen.append("productions ");
			}

			@Override
			public void inACspAbstractDefinition(ACspAbstractDefinition node) {
				seen.append(node.getName().getText()).append(": ");
			}
		});
		assertEquals("P: c" + ACspInputComunication.class.getSimpleName() + " dACspOutputComunication "
				+ "SYSTEM: {| c |} productions ", seen.toString());

		String printed = tree.getPSpecification().toString();
		// The printed text is compared with its own reprint, not with the input, so spacing the
		// printer adds is allowed while structure must survive the round trip.
		assertEquals(printed, parse(printed).getPSpecification().toString());
	}

	@Test
	void reportsWhereTheInputIsWrong() throws Exception {
		ParserException parse = assertThrows(ParserException.class, () -> parse("channel c : Int\n\nP = c!1 -> -> P\n"));
		assertEquals(3, parse.getToken().getLine());
		assertEquals(12, parse.getToken().getPos());
		assertTrue(parse.getMessage().startsWith("[3,12]"));

		// "$" is no token, so the lexer rejects it and the error is a LexerException, not a
		// ParserException.
		assertThrows(LexerException.class, () -> parse("P = c $ P"));
	}
}
