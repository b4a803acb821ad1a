/*
 * Searches the definition paragraphs of a CSP specification for the process definition whose name
 * text equals the requested name. findProcess resets the result, applies the visitor to the tree
 * and returns the first match or null. Scanning stops at the first match, but an abstract
 * definition met before it raises AbstractDefinitionException.
 */
package evrivo.visitors;

import evrivo.exception.AbstractDefinitionException;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAbstractDefinition;
import lmf.formula.csp.node.ACspDefinitionParagraph;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspSpecification;
import lmf.formula.csp.node.PDefinition;
import lmf.formula.csp.node.PParagraph;
import lmf.formula.csp.node.Start;

/**
 * This class extends a visitor class in order to find a specified process in a 
 * CSP model.
 */
public final class ProcessFinder extends ExtendedDepthFirstAdapter {
	private String processName;

	private PDefinition processNode;

	/**
	 * Finds a process in a CSP model.
	 *
	 */
	public PDefinition findProcess(String processName, Start node) {

		// Cleared so a repeated search does not return a node from an earlier call.
		this.processNode = null;
		this.processName = processName;
		node.apply(this);
		return processNode;
	}

	@Override
	public void caseACspSpecification(ACspSpecification node) {
		// Only definition paragraphs 
		for(PParagraph paragraph: node.getParagraph()){
			if(paragraph instanceof ACspDefinitionParagraph){
				PDefinition definition = ((ACspDefinitionParagraph) paragraph).getDefinition();
				if(definition instanceof ACspProcessDefinition){
					definition.apply(this);
					// Stops at the first match, so later definitions, including abstract ones, are
					// not examined.
					if (processNode != null)
						break;
				}else if (definition instanceof ACspAbstractDefinition){
					definition.apply(this);
				}
			}
		}
	}

	@Override
	public void caseACspProcessDefinition(ACspProcessDefinition node) {
		String name = node.getName().getText();
		// The name text is compared exactly, with no trimming.
		if (name.equals(processName))
			processNode = node;
	}

	@Override
	public void caseACspAbstractDefinition(ACspAbstractDefinition node) {
		throw new AbstractDefinitionException();
	}
}
