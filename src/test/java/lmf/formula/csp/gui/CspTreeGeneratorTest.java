/*
 * Builds the outline that CSP Explorer shows: CSP text is parsed, analysed in the first case, and
 * walked by the tree generator into a CspJTree, whose model is then read node by node. The first
 * case checks the paragraph and definition nodes, and the types that analysis left on constant
 * calls. The second paints the tree several times and checks that rendering does not add children.
 */
package lmf.formula.csp.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

import lmf.formula.csp.lexer.Lexer;
import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.node.TMultiLineComment;
import lmf.formula.csp.parser.Parser;
import lmf.formula.csp.semantic.CspAnalyserListener;
import lmf.formula.csp.semantic.CspContextualAnalyser;
import lmf.formula.csp.semantic.exception.CspAnalyserException;

/** The outline that CSP Explorer shows once it has opened and analysed a file. */
class CspTreeGeneratorTest {

	@Test
	void outlinesTheAnalysedSpecification() throws Exception {
		Start tree = new Parser(new Lexer(new PushbackReader(new StringReader(
				"-- colours\ndatatype C = red | green\nchannel c : C\nP = c!red -> P\n"), 1000))).parse();
		// The analyser runs before the generator so that constant calls carry types. Its listener
		// rethrows each error, so any analysis error fails the test.
		tree.apply(new CspContextualAnalyser(new CspAnalyserListener() {
			public void started() {}
			public void finished() {}
			public void analysing(Node node) {}
			public void analysed(Node node) {}
			public void catchException(CspAnalyserException e) { throw e; }
			public void warning(int line, int column, String message) {}
		}));
		CspJTree outline = new CspJTree();
		tree.apply(new CspTreeGenerator(outline));

		DefaultMutableTreeNode root = (DefaultMutableTreeNode) outline.getModel().getRoot();
		assertEquals("Specification", root.toString());
		List<String> definitions = new ArrayList<String>();
		// Each top-level child is a paragraph whose first child names the kind of definition or
		// comment; the "-- colours" line yields the LineComment entry.
		for (int i = 0; i < root.getChildCount(); i++)
			definitions.add(root.getChildAt(i) + "/" + root.getChildAt(i).getChildAt(0));
		assertEquals(List.of("CommentParagraph/LineComment", "DefinitionParagraph/DatatypeDefinition",
				"DefinitionParagraph/ChannelDefinition", "DefinitionParagraph/ProcessDefinition"), definitions);

		List<String> typedCalls = new ArrayList<String>();
		// Only the constant call red is expected, typed with its datatype C, a type that comes
		// from the analysis above.
		for (TreeNode node : Collections.list(root.depthFirstEnumeration()))
			if (((DefaultMutableTreeNode) node).getUserObject() instanceof ACspConstantCallExpr call)
				typedCalls.add(call.getName().getText() + ":" + call.getCspType());
		assertEquals(List.of("red:C"), typedCalls);
	}

	/** Repainting the outline shows the lines of a block comment once. */
	@Test
	void repaintsABlockCommentOnce() throws Exception {
		CspJTree outline = new CspJTree();
		outline.setCellRenderer(new CspJTreeCellRenderer());
		new Parser(new Lexer(new PushbackReader(new StringReader("{- one\n two -}\nchannel c\n"), 1000))).parse()
				.apply(new CspTreeGenerator(outline));
		outline.expandAll();
		// The size gives painting an area that holds the expanded rows.
		outline.setSize(300, 600);
		// Repeated paints over the same tree show whether rendering adds children again; the
		// two-line comment must keep exactly two.
		for (int i = 0; i < 3; i++)
			outline.paint(new BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB).getGraphics());
		for (TreeNode node : Collections.list(((DefaultMutableTreeNode) outline.getModel().getRoot()).depthFirstEnumeration()))
			if (((DefaultMutableTreeNode) node).getUserObject() instanceof TMultiLineComment)
				assertEquals(2, node.getChildCount());
	}
}
