package evrivo.util;

import evrivo.messages.HandelC;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PushbackReader;

import lmf.formula.csp.lexer.Lexer;
import lmf.formula.csp.lexer.LexerException;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.parser.Parser;
import lmf.formula.csp.parser.ParserException;
import lmf.formula.csp.semantic.CspAnalyserListener;
import lmf.formula.csp.semantic.CspContextualAnalyser;
import lmf.formula.csp.semantic.exception.CspAnalyserException;

/**
 * Parses CSP-M input, then runs contextual analysis on that same tree before returning it.
 */
public class ParserUtil {

	/**
	 * Generates an AST after perform the Parsing of a CSP-M file.
	 * 
	 * @param file
	 *            target file to be processed
	 * @return Node the node that represents the root of the generated AST
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ParserException
	 * @throws LexerException
	 */
	public static Start parser(File file) throws FileNotFoundException,
			IOException, ParserException, LexerException {

		BufferedReader is = new BufferedReader(new FileReader(file));

		StringBuffer buffer = new StringBuffer();

		for (String line = is.readLine(); line != null; line = is.readLine()) {
			buffer.append(line + "\n");
		}
		is.close();

		// Lexical analysis

		PushbackReader reader = new PushbackReader(new FileReader(file), 1000);
		Lexer lexer = new Lexer(reader);

		// Sintactical analysis

		Parser parser = new Parser(lexer);

		Start tree;
		try {
			tree = parser.parse();
		} finally {
			reader.close();
		}
		
		// Every callback is empty, so this helper does not report the analyser's warnings or
		// caught exceptions.
		CspAnalyserListener listener = new CspAnalyserListener() {
			
			public void warning(int line, int pos, String message) {
				
			}
			
			public void started() {
				
			}
			
			public void finished() {
				
			}
			
			public void catchException(CspAnalyserException e) {
				
			}
			
			public void analysing(Node node) {
				
			}
			
			public void analysed(Node node) {
				
			}
		};

		CspContextualAnalyser analyser = new CspContextualAnalyser(listener);
		
		analyser.setDebugging(true);
		// Analysis stops at the first error instead of continuing through the tree.
		analyser.setStopOnError(true);
		
		
		// This runs after parsing, so callers get a tree that has already been analysed.
		tree.apply(analyser);		

		return tree;
	}

	public static Start parser(File file, String insert) throws FileNotFoundException,
	IOException, ParserException, LexerException {
		
		// writes to the temp file the stuff of the source one + 'insert'
		
		// -- get the content
		// - get the source
		BufferedReader in = new BufferedReader(new FileReader(file.toString()));
		String str;
		// - get the content
		String original = "";
		while ((str = in.readLine()) != null) {
			// Every line is re-terminated with "\n", so the insert always starts on a fresh line.
			original += str + "\n";		
		}
		in.close();	
		
		// write the content and the insert
		String contents = original + insert;
		
		// The copy sits beside the source under a fixed suffix, so each call for the same file
		// overwrites it.
		String tempFileName = file.toString() + HandelC.TEMPORARY_FILE;
		
		// -- write contents to the temp file
		// - get the temp file
		File fileTemp = new File(tempFileName);
		// The file is deleted only when the JVM exits, not when this call finishes.
		fileTemp.deleteOnExit();		
		FileWriter writer = new FileWriter(fileTemp);
		
		
		// - write the contents on source and insert
		writer.write(contents);
		// The writer is closed before parsing so the content is on disk when the lexer opens the
		// file.
		writer.close();
		
		return parser(fileTemp);
	}
	
	
}
