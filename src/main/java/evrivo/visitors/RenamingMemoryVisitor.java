/*
 * Walks a CSP syntax tree depth-first, keeping the process information gathered by a
 * ProcessesInfoVisitor, and skips every renaming-process subtree because its case handler does
 * nothing.
 */
package evrivo.visitors;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspRenamingProcess;

public class RenamingMemoryVisitor extends ExtendedDepthFirstAdapter {
	
	private ProcessesInfoVisitor procInfo;
	
	private String currentDefinition;
	
	public RenamingMemoryVisitor(ProcessesInfoVisitor procInfo) {
		this.procInfo = procInfo;
	}

	// Renaming processes are not traversed.
	public void caseACspRenamingProcess(ACspRenamingProcess node) {
	}
}
