package evrivo.util;

import evrivo.messages.HandelC;
import evrivo.visitors.ChannelsVisitor;
import evrivo.visitors.ConstantsAndFunctionsVisitor;
import evrivo.visitors.DatatypesVisitor;
import evrivo.visitors.DirectivesVisitor;
import evrivo.visitors.ForcedInterleavingVisitor;
import evrivo.visitors.ParallelismAnalyserVisitor;
import evrivo.visitors.ProcessesInfoVisitor;
import evrivo.visitors.SubstitutionVisitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import lmf.formula.csp.lexer.LexerException;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.parser.ParserException;

/**
 * Performs the pre-processing of a CSP specification in order to facilitate
 * code generation. Basically the pre-processing includes the visitors stack
 * that stores the necessary information about a CSP specification.
 *
 */
public class BetterPreProcessing
{

    private ForcedInterleavingVisitor forcedInterleaving;

    private ChannelsVisitor channels;

    private SubstitutionVisitor substitutions;

    /**
     * Pre process the CSP and get the CSP with the forced interleaving
     * program code.
     *
     * @param csp the CSP file
     * @return java.lang.String - which contains the CSP program code
     * @throws FileNotFoundException
     * @throws IOException
     * @throws ParserException
     * @throws LexerException
     */
    public String execute(File csp) throws FileNotFoundException, IOException,
        ParserException, LexerException
    {

        // First parse of the file alone; directives, constants and datatypes are collected from
        // this tree only.
        Node start = ParserUtil.parser(csp);

        // Each visitor below takes earlier visitors as constructor arguments, so the passes must
        // run in this order.
        DirectivesVisitor directives = new DirectivesVisitor();
        // Directives visitor
        start.apply(directives);

        ConstantsAndFunctionsVisitor constants = new ConstantsAndFunctionsVisitor(directives);
        // Constants and functions
        start.apply(constants);

        DatatypesVisitor types = new DatatypesVisitor(directives, constants);
        // Find datatype definitions
        start.apply(types);

        // Re-parse with the main process definition
        String mainProc = HandelC.MAINP + HandelC.ASSIGNMENT + directives.getMain();

        // Second parse adds the MAINP assignment built from the mainp directive, so directives
        // must be visited before this line. Every later pass walks this new tree, not the first
        // one.
        start = ParserUtil.parser(csp, mainProc);

        channels = new ChannelsVisitor(directives, types, constants);
        // Get environment channels visitor and
        // performing channel parsing
        start.apply(channels);

        ProcessesInfoVisitor procInfo = new ProcessesInfoVisitor(directives,
            types, channels);
        // get processes information such as
        // syncs, renames, external interfaces, etc.
        start.apply(procInfo);

        ParallelismAnalyserVisitor parallelismAnalyser =
            new ParallelismAnalyserVisitor(procInfo, directives, constants);
        // Detect parallelism and number of branches
        start.apply(parallelismAnalyser);

        substitutions = new SubstitutionVisitor(directives, channels, procInfo);
        // Actions substitution
        start.apply(substitutions);

        // Last pass; it receives every earlier analysis except the datatypes and constants
        // visitors.
        forcedInterleaving = new ForcedInterleavingVisitor(directives, channels, procInfo, parallelismAnalyser,
            substitutions);
        // Forcing interleaving
        start.apply(forcedInterleaving);

        // The result is whatever the forced-interleaving pass produced from the re-parsed tree.
        return forcedInterleaving.getCspCode();
    }

    /**
     * Null until execute reaches the final pass; after a failed call it may still hold the result
     * of an earlier run.
     */
    public ForcedInterleavingVisitor getForcedInterleaving()
    {
        return forcedInterleaving;
    }

    /**
     * Null until execute reaches the substitution pass.
     */
    public SubstitutionVisitor getSubstitutions()
    {
        return substitutions;
    }

}
