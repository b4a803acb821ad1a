package lmf.formula.csp.analysis;

/**
 * The depth-first walk that the translator's visitors extend. It adds nothing to the walk that
 * SableCC generates.
 */
public class ExtendedDepthFirstAdapter extends DepthFirstAdapter {
}
