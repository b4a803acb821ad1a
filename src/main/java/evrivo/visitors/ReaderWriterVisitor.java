/*
 * Walks a parsed CSP specification tree as a depth-first visitor whose case overrides narrow the
 * inherited descent to a few paths and print diagnostic text to standard output. Prefix and
 * external-choice nodes are traversed only through their process children, call expressions are
 * not entered at all, and an if expression is dumped through printChildren instead of being
 * visited. Helper methods climb parent links from a node toward an enclosing definition paragraph,
 * PHelp or specification node, and print a label for each step through printTypeOfNode. A separate
 * private routine reads projected channel names from a ChannelsVisitor and checks each one against
 * a map held by a ParallelismAnalyserVisitor, so both collaborators must be in place before it
 * runs. Traversal starts when some tree node's apply method is handed this visitor, and every
 * override then decides which children receive the same visitor next.
 */
package evrivo.visitors;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAbstractCallExpr;
import lmf.formula.csp.node.ACspAbstractDefinition;
import lmf.formula.csp.node.ACspAbstractType;
import lmf.formula.csp.node.ACspAddMathExpr;
import lmf.formula.csp.node.ACspAlphabetisedParallelProcess;
import lmf.formula.csp.node.ACspAlphabetisedReplicatedProcess;
import lmf.formula.csp.node.ACspAndLogicalExpr;
import lmf.formula.csp.node.ACspArgument;
import lmf.formula.csp.node.ACspArguments;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspAssertParagraph;
import lmf.formula.csp.node.ACspBaseArgumentList;
import lmf.formula.csp.node.ACspBaseBranchList;
import lmf.formula.csp.node.ACspBaseCallExpr;
import lmf.formula.csp.node.ACspBaseChannelList;
import lmf.formula.csp.node.ACspBaseCheckExpr;
import lmf.formula.csp.node.ACspBaseChoiceProcess;
import lmf.formula.csp.node.ACspBaseCompositeType;
import lmf.formula.csp.node.ACspBaseConstraintList;
import lmf.formula.csp.node.ACspBaseDefinitionList;
import lmf.formula.csp.node.ACspBaseDotExpr;
import lmf.formula.csp.node.ACspBaseElementList;
import lmf.formula.csp.node.ACspBaseEventList;
import lmf.formula.csp.node.ACspBaseExpr;
import lmf.formula.csp.node.ACspBaseExpression;
import lmf.formula.csp.node.ACspBaseGuardedProcess;
import lmf.formula.csp.node.ACspBaseHidingProcess;
import lmf.formula.csp.node.ACspBaseIfHelp;
import lmf.formula.csp.node.ACspBaseInterleaveProcess;
import lmf.formula.csp.node.ACspBaseInterruptProcess;
import lmf.formula.csp.node.ACspBaseLambdaHelp;
import lmf.formula.csp.node.ACspBaseLengthExpr;
import lmf.formula.csp.node.ACspBaseLetHelp;
import lmf.formula.csp.node.ACspBaseLinkList;
import lmf.formula.csp.node.ACspBaseLogicalExpr;
import lmf.formula.csp.node.ACspBaseMath1Expr;
import lmf.formula.csp.node.ACspBaseMathExpr;
import lmf.formula.csp.node.ACspBaseMinusExpr;
import lmf.formula.csp.node.ACspBaseNameList;
import lmf.formula.csp.node.ACspBaseNotExpr;
import lmf.formula.csp.node.ACspBaseParallelProcess;
import lmf.formula.csp.node.ACspBaseParamList;
import lmf.formula.csp.node.ACspBasePrefixProcess;
import lmf.formula.csp.node.ACspBaseProcess;
import lmf.formula.csp.node.ACspBaseRelationalExpr;
import lmf.formula.csp.node.ACspBaseRenamingProcess;
import lmf.formula.csp.node.ACspBaseReplicatedHelp;
import lmf.formula.csp.node.ACspBaseReplicatedProcess;
import lmf.formula.csp.node.ACspBaseSequenceExpr;
import lmf.formula.csp.node.ACspBaseSequentialProcess;
import lmf.formula.csp.node.ACspBaseSubstitutionList;
import lmf.formula.csp.node.ACspBaseTimeoutProcess;
import lmf.formula.csp.node.ACspBaseVariableList;
import lmf.formula.csp.node.ACspCallExpr;
import lmf.formula.csp.node.ACspCatSequenceExpr;
import lmf.formula.csp.node.ACspChannel;
import lmf.formula.csp.node.ACspChannelDefinition;
import lmf.formula.csp.node.ACspCheckExpr;
import lmf.formula.csp.node.ACspClosedRange;
import lmf.formula.csp.node.ACspCollectionElement;
import lmf.formula.csp.node.ACspCommentParagraph;
import lmf.formula.csp.node.ACspCommentedPrefixProcess;
import lmf.formula.csp.node.ACspComplexBranch;
import lmf.formula.csp.node.ACspCompositeType;
import lmf.formula.csp.node.ACspComprehensionSequence;
import lmf.formula.csp.node.ACspComprehensionSet;
import lmf.formula.csp.node.ACspConstantCallExpr;
import lmf.formula.csp.node.ACspConstantDefinition;
import lmf.formula.csp.node.ACspConstrainedInputComunication;
import lmf.formula.csp.node.ACspConstraint;
import lmf.formula.csp.node.ACspConstraintVariable;
import lmf.formula.csp.node.ACspConstraints;
import lmf.formula.csp.node.ACspDatatypeDefinition;
import lmf.formula.csp.node.ACspDefinitionParagraph;
import lmf.formula.csp.node.ACspDiffMathExpr;
import lmf.formula.csp.node.ACspDivMath1Expr;
import lmf.formula.csp.node.ACspDotExpr;
import lmf.formula.csp.node.ACspEqualRelationalExpr;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspExternalChoiceProcess;
import lmf.formula.csp.node.ACspExternalDefinition;
import lmf.formula.csp.node.ACspExternalReplicatedProcess;
import lmf.formula.csp.node.ACspFunctionCallExpr;
import lmf.formula.csp.node.ACspFunctionDefinition;
import lmf.formula.csp.node.ACspGtRelationalExpr;
import lmf.formula.csp.node.ACspGteRelationalExpr;
import lmf.formula.csp.node.ACspGuardedProcess;
import lmf.formula.csp.node.ACspHidingProcess;
import lmf.formula.csp.node.ACspIfExpr;
import lmf.formula.csp.node.ACspIfExpression;
import lmf.formula.csp.node.ACspIfProcess;
import lmf.formula.csp.node.ACspInclude;
import lmf.formula.csp.node.ACspIncludeParagraph;
import lmf.formula.csp.node.ACspInputComunication;
import lmf.formula.csp.node.ACspInstance;
import lmf.formula.csp.node.ACspInstanceParagraph;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspInterleaveReplicatedProcess;
import lmf.formula.csp.node.ACspInternalChoiceProcess;
import lmf.formula.csp.node.ACspInternalReplicatedProcess;
import lmf.formula.csp.node.ACspInterruptProcess;
import lmf.formula.csp.node.ACspLambdaExpr;
import lmf.formula.csp.node.ACspLambdaExpression;
import lmf.formula.csp.node.ACspLambdaProcess;
import lmf.formula.csp.node.ACspLengthExpr;
import lmf.formula.csp.node.ACspLetExpr;
import lmf.formula.csp.node.ACspLetExpression;
import lmf.formula.csp.node.ACspLetProcess;
import lmf.formula.csp.node.ACspLineComment;
import lmf.formula.csp.node.ACspLink;
import lmf.formula.csp.node.ACspLinkedArgumentList;
import lmf.formula.csp.node.ACspLinkedBranchList;
import lmf.formula.csp.node.ACspLinkedChannelList;
import lmf.formula.csp.node.ACspLinkedConstraintList;
import lmf.formula.csp.node.ACspLinkedDefinitionList;
import lmf.formula.csp.node.ACspLinkedElementList;
import lmf.formula.csp.node.ACspLinkedEventList;
import lmf.formula.csp.node.ACspLinkedLinkList;
import lmf.formula.csp.node.ACspLinkedNameList;
import lmf.formula.csp.node.ACspLinkedParallelProcess;
import lmf.formula.csp.node.ACspLinkedParamList;
import lmf.formula.csp.node.ACspLinkedReplicatedProcess;
import lmf.formula.csp.node.ACspLinkedSubstitutionList;
import lmf.formula.csp.node.ACspLinkedVariableList;
import lmf.formula.csp.node.ACspLtRelationalExpr;
import lmf.formula.csp.node.ACspLteRelationalExpr;
import lmf.formula.csp.node.ACspMinusExpr;
import lmf.formula.csp.node.ACspModel;
import lmf.formula.csp.node.ACspModelReference;
import lmf.formula.csp.node.ACspModule;
import lmf.formula.csp.node.ACspModuleCall;
import lmf.formula.csp.node.ACspModuleEvent;
import lmf.formula.csp.node.ACspModuleParagraph;
import lmf.formula.csp.node.ACspMulMath1Expr;
import lmf.formula.csp.node.ACspMultiLineComment;
import lmf.formula.csp.node.ACspNameCallExpr;
import lmf.formula.csp.node.ACspNametypeDefinition;
import lmf.formula.csp.node.ACspNotEqualRelationalExpr;
import lmf.formula.csp.node.ACspNotExpr;
import lmf.formula.csp.node.ACspNumberValue;
import lmf.formula.csp.node.ACspOpenRange;
import lmf.formula.csp.node.ACspOrLogicalExpr;
import lmf.formula.csp.node.ACspOutputComunication;
import lmf.formula.csp.node.ACspParam;
import lmf.formula.csp.node.ACspParameters;
import lmf.formula.csp.node.ACspParenthesedValue;
import lmf.formula.csp.node.ACspPrefixProcess;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspProductionsSet;
import lmf.formula.csp.node.ACspProjection;
import lmf.formula.csp.node.ACspRangeCollectionElement;
import lmf.formula.csp.node.ACspRefinementCheckExpr;
import lmf.formula.csp.node.ACspRemainderMath1Expr;
import lmf.formula.csp.node.ACspRenamingProcess;
import lmf.formula.csp.node.ACspSequence;
import lmf.formula.csp.node.ACspSequenceValue;
import lmf.formula.csp.node.ACspSequentialProcess;
import lmf.formula.csp.node.ACspSequentialReplicatedProcess;
import lmf.formula.csp.node.ACspSet;
import lmf.formula.csp.node.ACspSetType;
import lmf.formula.csp.node.ACspSetValue;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.ACspSharingReplicatedProcess;
import lmf.formula.csp.node.ACspSimpleBranch;
import lmf.formula.csp.node.ACspSourceConstraint;
import lmf.formula.csp.node.ACspSpecification;
import lmf.formula.csp.node.ACspSubstitution;
import lmf.formula.csp.node.ACspSubtypeDefinition;
import lmf.formula.csp.node.ACspTransparentDefinition;
import lmf.formula.csp.node.ACspTuple;
import lmf.formula.csp.node.ACspTupleElements;
import lmf.formula.csp.node.ACspTupleType;
import lmf.formula.csp.node.ACspTupleValue;
import lmf.formula.csp.node.ACspType;
import lmf.formula.csp.node.ACspTypeSpecifier;
import lmf.formula.csp.node.ACspUntimedTimeoutProcess;
import lmf.formula.csp.node.ACspVariable;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PHelp;

/**
 * Any node kind without a case method here keeps the traversal inherited from
 * ExtendedDepthFirstAdapter. The overrides below replace that inherited case outright, because
 * none of them calls the superclass version. For those node kinds, only the children each override
 * passes to apply are ever reached. Output goes straight to System.out with no buffering or return
 * value, so the printed order is exactly the order in which the methods run.
 */
public class ReaderWriterVisitor extends ExtendedDepthFirstAdapter
{
	private boolean isExtChoice = false;
        /**
         * Source of the projected channel names that defineChannelInOut iterates. It must be
         * non-null before that method runs, because getProjChannels is called on it
         * unconditionally as the method's first step.
         */
        private ChannelsVisitor channels;
        /**
         * Source of the map, reached through getBranchActionsOnChannel, that defineChannelInOut
         * probes by channel name. It must be non-null once the loop reaches its first channel.
         * When the channel list is empty this object is never touched.
         */
        private ParallelismAnalyserVisitor parallelismAnalyser;
        /**
         * Raw legacy Hashtable, so its keys and values are untyped Objects and its methods are
         * synchronized. Hashtable rejects null keys and null values with a NullPointerException,
         * which any code that fills this map has to respect.
         */
        private Hashtable channelInOut;
        
        /**
         * Iterates the projected channel names in the list's iteration order and tests each name
         * for membership in the parallelism analyser's branch-action map. It returns nothing,
         * assigns no field, and relies on both the channels and the parallelismAnalyser fields
         * being set beforehand. Because it is private and is not reached from any visit method in
         * this class, it runs only when some member of this class invokes it directly.
         */
        private void defineChannelInOut()
        {
            // The list is fetched once, before the loop. An empty list skips the loop entirely, so
            // in that case the parallelism analyser is never consulted and a null
            // parallelismAnalyser would go unnoticed.
            List projChannels = channels.getProjChannels();
            // A raw Iterator is used, so elements come back as Object and need the cast below.
            Iterator channelIter = projChannels.iterator();
            
            String channelName;
            while(channelIter.hasNext()){
                // Each element is cast to String, so the list must hold only channel names stored
                // as Strings. Any other element type stops the loop at that element with a
                // ClassCastException, and the channels after it are never checked.
                channelName = (String)channelIter.next();
            // getBranchActionsOnChannel is called again for every channel instead of once before
            // the loop, so each check sees the analyser's map as it is at that moment. containsKey
            // looks at keys only, so a channel counts as present whatever value is stored against
            // it. For example, with channels a, b and c and map keys {b}, only the check for b is
            // true.
            if(parallelismAnalyser.getBranchActionsOnChannel().containsKey(channelName)){
            }
        }
}
        
	/**
	 * Empty override. When traversal reaches a process call, none of its children is visited, so
	 * descent along this branch of the tree stops here and control returns to whichever override
	 * applied this node.
	 */
	public void caseACspProcessCallExpr(ACspProcessCallExpr node)
	{
	}

	/**
	 * Same cut-off for abstract call expressions: the node is reached and its whole subtree is
	 * skipped. Nothing is printed and no state changes.
	 */
	public void caseACspAbstractCallExpr(ACspAbstractCallExpr node)
	{
	}
        
        /**
         * Name call expressions are also a dead end for the visitor. printTypeOfNode and
         * printChildren still recognise this type, but only when one of them is handed such a node
         * directly, never through this traversal.
         */
        public void caseACspNameCallExpr(ACspNameCallExpr node)
        {
        }

        /**
         * Replaces descent with a printed dump. Because apply is never called on anything beneath
         * this node, no case method of this class fires for prefixes, choices or calls nested in
         * the if's condition or branches. They appear in the output only as far as printChildren
         * chooses to list them.
         */
        public void caseACspIfExpression(ACspIfExpression node)
        {
            // Passing the node itself makes printChildren take its ACspIfExpression branch first.
            // The line for this node therefore appears before any line for the inner if
            // expression, its condition or its branches.
            printChildren(node);
        }


        /**
         * Prints the node, then its ancestors in order, and stops after printing the first
         * ancestor that is an ACspDefinitionParagraph. The node itself is never tested against the
         * stop type, so passing a definition paragraph still climbs to the next one above it. The
         * node must have such an ancestor, because the loop has no other exit.
         */
        public void printParents(Node node){
            
            // print rather than println: the label written by printTypeOfNode ends the line. If
            // the node matches none of printTypeOfNode's tests, nothing ends the line, and the
            // next "Node:" text is joined to this one.
            System.out.print("Node: " + node + ", is "); printTypeOfNode(node);
            // Held as Object because printTypeOfNode takes Object. It is cast back to Node only
            // when the loop needs to climb again.
            Object pai = node.parent();
            // The direct parent is printed before the loop test, so it always appears. If it is
            // already the definition paragraph, the loop body never runs and the output is exactly
            // two lines.
            System.out.print("Node: " + pai + ", is "); printTypeOfNode(pai);
            
            // Worked example: for a prefix whose parent is a choice whose parent is a definition
            // paragraph, the output is the prefix, the choice (printed before the loop), then the
            // paragraph (printed inside the loop). That is three lines in all, and the third is
            // the one that satisfies this test and ends the climb.
            while(!(pai instanceof ACspDefinitionParagraph)){
                // The cast lets the loop call parent() on a value stored as Object, one level per
                // pass.
                pai = ((Node)pai).parent();
                // The label is printed after the step up and before the test, so the paragraph
                // that ends the loop is itself reported.
                System.out.print("Node: " + pai + ", is "); printTypeOfNode(pai);
            }
        }

        /**
         * Visits only the process that follows the prefix, so any other child of the prefix node
         * is skipped and descent carries on into the continuation process. Nothing is printed
         * here; output, if any, comes from the overrides reached further down.
         */
        public void caseACspPrefixProcess(ACspPrefixProcess node)
        {
            // apply dispatches on the child's runtime type, so a continuation that is itself a
            // prefix re-enters this method. A chain of n prefixes therefore costs n nested calls
            // before the first non-prefix process is reached.
            node.getProcess().apply(this);
        }

        /**
         * Diagnostic variant of the prefix case. It announces the node, climbs from the node's
         * parent to the nearest PHelp or ACspSpecification while printing each ancestor's label,
         * warns if the climb ended at the specification, and then continues into the process child
         * exactly as caseACspPrefixProcess does. The node itself is not tested against the stop
         * types, only its ancestors.
         */
        public void prefixProcessBuscaPai(ACspPrefixProcess node)
	{
            // The announcement line comes before any ancestor label, so each prefix's block of
            // output starts with this marker.
            System.out.println("Encontrei um Prefix: " + node);
            Object pai = node.parent();
            // The parent's label is printed before the loop test, so the first ancestor is always
            // reported, even when it already satisfies the stop condition and the loop never runs.
            printTypeOfNode(pai);
            
            // Whichever stop type appears first on the way up ends the walk, so a PHelp nearer
            // than the specification wins. The loop has no other exit, so every chain of parents
            // from this node must reach one of the two.
            while((!(pai instanceof PHelp))&&(!(pai instanceof ACspSpecification))){
                // Climbs one level per pass. The cast lets the loop call parent() on a value held
                // as Object.
                pai = ((Node)pai).parent();
                // Each new ancestor is labelled right after the step, so the node that ends the
                // loop is printed as well.
                printTypeOfNode(pai);
            }
            // Reaching the specification means no PHelp lies between this node and the
            // specification. The warning is only a message and does not change what the traversal
            // does next.
            if(pai instanceof ACspSpecification)
                System.out.println("Este Prefix não tem um pai PHelp!\nBuscando outro Prefix...");
            // Runs in every case, after the climb and after any warning, so visiting the
            // continuation process does not depend on what the climb found.
            node.getProcess().apply(this);
	}



        /**
         * Visits the left branch completely before the right one, so any output produced inside
         * the left process appears before anything from the right. No other child of the choice
         * node is visited. Nested choices recurse through this same method, so a chain of choices
         * is walked left to right in source order.
         */
        public void caseACspExternalChoiceProcess(ACspExternalChoiceProcess node)
        {
            // Left first; anything the left subtree prints is finished before the right subtree
            // starts.
            node.getLeftProcess().apply(this);
            node.getRightProcess().apply(this);
        }

        /**
         * Same upward search as prefixProcessBuscaPai, but for an external choice, and it stops
         * once the search ends. Neither branch is visited afterwards, so a caller that also needs
         * the branches traversed must apply them itself.
         */
        private void externalChoiceProcessBuscaPai(ACspExternalChoiceProcess node)
	{
            
            System.out.println("Encontrei um External Choice: " + node);
            Object pai = node.parent();
            // As in the prefix variant, the parent's label is printed before the test, so at least
            // one ancestor line always follows the announcement.
            printTypeOfNode(pai);
            
            // The stop test mirrors the one in prefixProcessBuscaPai. If the set of stop types
            // changes, both loops have to change together for the two reports to stay comparable.
            while((!(pai instanceof PHelp))&&(!(pai instanceof ACspSpecification))){
                // Steps one level up per pass, casting the held Object so that parent() can be
                // called.
                pai = ((Node)pai).parent();
                printTypeOfNode(pai);
            }
            // Only an ascent that ends at the specification prints the warning. If the climb
            // stopped at a PHelp, the method returns silently after the ancestor labels.
            if(pai instanceof ACspSpecification)
                System.out.println("Este External Choice não tem um pai PHelp!");
	}

        //Auxiliar Methods
	public void printTypeOfNode(Object node){
            // Prints one line labelling the value's type by testing it against the concrete CSP
            // node classes in turn. Only the first matching test prints, so if a value ever passed
            // more than one test, the earlier branch would decide the label. Some branches print
            // the class name and others print a short fixed label, so callers cannot treat the
            // output as a class name. A null argument, or a value that matches no test, prints
            // nothing at all, which leaves any text already printed by the caller without a line
            // end.
            if(node instanceof ACspAbstractCallExpr)
                System.out.println("ACspAbstractCallExpr");
            else if(node instanceof ACspAbstractDefinition)
                System.out.println("ACspAbstractDefinition");
            else if(node instanceof ACspAbstractType)
                System.out.println("ACsp3");
            else if(node instanceof ACspAddMathExpr)
                System.out.println("ACsp4");
            else if(node instanceof ACspAlphabetisedParallelProcess)
                System.out.println("ACsp5");
            else if(node instanceof ACspAlphabetisedReplicatedProcess)
                System.out.println("ACsp6");
            else if(node instanceof ACspAndLogicalExpr)
                System.out.println("ACsp7");
            else if(node instanceof ACspArgument)
                System.out.println("ACsp08");
            else if(node instanceof ACspArguments)
                System.out.println("ACsp09");
            else if(node instanceof ACspAssert)
                System.out.println("ACsp10");
            else if(node instanceof ACspAssertParagraph)
                System.out.println("ACsp11");
            else if(node instanceof ACspBaseArgumentList)
                System.out.println("ACsp12");
            else if(node instanceof ACspBaseBranchList)
                System.out.println("ACsp13");
            else if(node instanceof ACspBaseCallExpr)
                System.out.println("ACspBaseCallExpr");
            else if(node instanceof ACspBaseChannelList)
                System.out.println("ACsp15");
            else if(node instanceof ACspBaseCheckExpr)
                System.out.println("ACsp16");
            else if(node instanceof ACspBaseChoiceProcess)
                System.out.println("ACspBaseChoiceProcess");
            else if(node instanceof ACspBaseCompositeType)
                System.out.println("ACsp18");
            else if(node instanceof ACspBaseConstraintList)
                System.out.println("ACsp19");
            else if(node instanceof ACspBaseDefinitionList)
                System.out.println("ACsp20");
            else if(node instanceof ACspBaseDotExpr)
                System.out.println("ACspBaseDotExpr");
            else if(node instanceof ACspBaseElementList)
                System.out.println("ACsp22");
            else if(node instanceof ACspBaseEventList)
                System.out.println("ACsp23");
            else if(node instanceof ACspBaseExpr)
                System.out.println("ACspBaseExpr");
            else if(node instanceof ACspBaseExpression)
                System.out.println("ACspBaseExpression");
            else if(node instanceof ACspBaseGuardedProcess)
                System.out.println("ACspBaseGuardedProcess");
            else if(node instanceof ACspBaseHidingProcess)
                System.out.println("ACspBaseHidingProcess");
            else if(node instanceof ACspBaseIfHelp)
                System.out.println("ACsp28");
            else if(node instanceof ACspBaseInterleaveProcess)
                System.out.println("ACspBaseInterleaveProcess");
            else if(node instanceof ACspBaseInterruptProcess)
                System.out.println("ACspBaseInterruptProcess");
            else if(node instanceof ACspBaseLambdaHelp)
                System.out.println("ACsp31");
            else if(node instanceof ACspBaseLengthExpr)
                System.out.println("ACspBaseLengthExpr");
            else if(node instanceof ACspBaseLetHelp)
                System.out.println("ACsp33");
            else if(node instanceof ACspBaseLinkList)
                System.out.println("ACsp34");
            else if(node instanceof ACspBaseLogicalExpr)
                System.out.println("ACspBaseLogicalExpr");
            else if(node instanceof ACspBaseMath1Expr)
                System.out.println("ACspBaseMath1Expr");
            else if(node instanceof ACspBaseMathExpr)
                System.out.println("ACspBaseMathExpr");
            else if(node instanceof ACspBaseMinusExpr)
                System.out.println("ACspBaseMinusExpr");
            else if(node instanceof ACspBaseNameList)
                System.out.println("ACsp39");
            else if(node instanceof ACspBaseNotExpr)
                System.out.println("ACspBaseNotExpr");
            else if(node instanceof ACspBaseParallelProcess)
                System.out.println("ACspBaseParallelProcess");
            else if(node instanceof ACspBaseParamList)
                System.out.println("ACsp42");
            else if(node instanceof ACspBasePrefixProcess)
                System.out.println("ACspBasePrefixProcess");
            else if(node instanceof ACspBaseProcess)
                System.out.println("ACspBaseProcess");
            else if(node instanceof ACspBaseRelationalExpr)
                System.out.println("ACspBaseRelationalExpr");
            else if(node instanceof ACspBaseRenamingProcess)
                System.out.println("ACspBaseRenamingProcess");
            else if(node instanceof ACspBaseReplicatedHelp)
                System.out.println("ACspBaseReplicatedHelp");
            else if(node instanceof ACspBaseReplicatedProcess)
                System.out.println("ACspBaseReplicatedProcess");
            else if(node instanceof ACspBaseSequenceExpr)
                System.out.println("ACspBaseSequenceExpr");
            else if(node instanceof ACspBaseSequentialProcess)
                System.out.println("ACspBaseSequentialProcess");
            else if(node instanceof ACspBaseSubstitutionList)
                System.out.println("ACsp51");
            else if(node instanceof ACspBaseTimeoutProcess)
                System.out.println("ACspBaseTimeoutProcess");
            else if(node instanceof ACspBaseVariableList)
                System.out.println("ACsp53");
            else if(node instanceof ACspCallExpr)
                System.out.println("ACsp54");
            else if(node instanceof ACspCatSequenceExpr)
                System.out.println("ACsp55");
            else if(node instanceof ACspChannel)
                System.out.println("ACsp56");
            else if(node instanceof ACspChannelDefinition)
                System.out.println("ACsp57");
            else if(node instanceof ACspCheckExpr)
                System.out.println("ACsp58");
            else if(node instanceof ACspClosedRange)
                System.out.println("ACsp59");
            else if(node instanceof ACspCollectionElement)
                System.out.println("ACsp60");
            else if(node instanceof ACspCommentedPrefixProcess)
                System.out.println("ACsp61");
            else if(node instanceof ACspCommentParagraph)
                System.out.println("ACsp62");
            else if(node instanceof ACspComplexBranch)
                System.out.println("ACsp63");
            else if(node instanceof ACspCompositeType)
                System.out.println("ACsp64");
            else if(node instanceof ACspComprehensionSequence)
                System.out.println("ACsp65");
            else if(node instanceof ACspComprehensionSet)
                System.out.println("ACsp66");
            else if(node instanceof ACspConstantCallExpr)
                System.out.println("ACsp67");
            else if(node instanceof ACspConstantDefinition)
                System.out.println("ACsp68");
            else if(node instanceof ACspConstrainedInputComunication)
                System.out.println("ACsp69");
            else if(node instanceof ACspConstraint)
                System.out.println("ACsp70");
            else if(node instanceof ACspConstraints)
                System.out.println("ACsp71");
            else if(node instanceof ACspConstraintVariable)
                System.out.println("ACsp72");
            else if(node instanceof ACspDatatypeDefinition)
                System.out.println("ACsp73");
            else if(node instanceof ACspDefinitionParagraph)
                System.out.println("ACspDefinitionParagraph");
            else if(node instanceof ACspDiffMathExpr)
                System.out.println("ACsp75");
            else if(node instanceof ACspDivMath1Expr)
                System.out.println("ACsp76");
            else if(node instanceof ACspDotExpr)
                System.out.println("ACsp77");
            else if(node instanceof ACspEqualRelationalExpr)
                System.out.println("ACsp78");
            else if(node instanceof ACspEvent)
                System.out.println("ACsp79");
            else if(node instanceof ACspExternalChoiceProcess)
                System.out.println("ACspExternalChoiceProcess");
            else if(node instanceof ACspExternalDefinition)
                System.out.println("ACsp81");
            else if(node instanceof ACspExternalReplicatedProcess)
                System.out.println("ACsp82");
            else if(node instanceof ACspFunctionCallExpr)
                System.out.println("ACsp83");
            else if(node instanceof ACspFunctionDefinition)
                System.out.println("ACsp84");
            else if(node instanceof ACspGteRelationalExpr)
                System.out.println("ACsp85");
            else if(node instanceof ACspGtRelationalExpr)
                System.out.println("ACsp86");
            else if(node instanceof ACspGuardedProcess)
                System.out.println("ACsp87");
            else if(node instanceof ACspHidingProcess)
                System.out.println("ACsp88");
            else if(node instanceof ACspIfExpr)
                System.out.println("ACspIfExpr");
            else if(node instanceof ACspIfExpression)
                System.out.println("ACspIfExpression");
            else if(node instanceof ACspIfProcess)
                System.out.println("ACsp91");
            else if(node instanceof ACspInclude)
                System.out.println("ACsp92");
            else if(node instanceof ACspIncludeParagraph)
                System.out.println("ACsp93");
            else if(node instanceof ACspInputComunication)
                System.out.println("ACsp94");
            else if(node instanceof ACspInstance)
                System.out.println("ACsp95");
            else if(node instanceof ACspInstanceParagraph)
                System.out.println("ACsp96");
            else if(node instanceof ACspInterleaveProcess)
                System.out.println("ACsp97");
            else if(node instanceof ACspInterleaveReplicatedProcess)
                System.out.println("ACsp98");
            else if(node instanceof ACspInternalChoiceProcess)
                System.out.println("ACsp99");
            else if(node instanceof ACspInternalReplicatedProcess)
                System.out.println("ACsp100");
            else if(node instanceof ACspInterruptProcess)
                System.out.println("ACsp101");
            else if(node instanceof ACspLambdaExpr)
                System.out.println("ACsp102");
            else if(node instanceof ACspLambdaExpression)
                System.out.println("ACsp103");
            else if(node instanceof ACspLambdaProcess)
                System.out.println("ACsp104");
            else if(node instanceof ACspLengthExpr)
                System.out.println("ACsp105");
            else if(node instanceof ACspLetExpr)
                System.out.println("ACsp106");
            else if(node instanceof ACspLetExpression)
                System.out.println("ACsp107");
            else if(node instanceof ACspLetProcess)
                System.out.println("ACsp108");
            else if(node instanceof ACspLineComment)
                System.out.println("ACsp109");
            else if(node instanceof ACspLink)
                System.out.println("ACsp110");
            else if(node instanceof ACspLinkedArgumentList)
                System.out.println("ACsp111");
            else if(node instanceof ACspLinkedBranchList)
                System.out.println("ACsp112");
            else if(node instanceof ACspLinkedChannelList)
                System.out.println("ACsp113");
            else if(node instanceof ACspLinkedConstraintList)
                System.out.println("ACsp114");
            else if(node instanceof ACspLinkedDefinitionList)
                System.out.println("ACsp115");
            else if(node instanceof ACspLinkedElementList)
                System.out.println("ACsp116");
            else if(node instanceof ACspLinkedEventList)
                System.out.println("ACsp117");
            else if(node instanceof ACspLinkedLinkList)
                System.out.println("ACsp118");
            else if(node instanceof ACspLinkedNameList)
                System.out.println("ACsp119");
            else if(node instanceof ACspLinkedParallelProcess)
                System.out.println("ACsp120");
            else if(node instanceof ACspLinkedParamList)
                System.out.println("ACsp121");
            else if(node instanceof ACspLinkedReplicatedProcess)
                System.out.println("ACsp122");
            else if(node instanceof ACspLinkedSubstitutionList)
                System.out.println("ACsp123");
            else if(node instanceof ACspLinkedVariableList)
                System.out.println("ACsp124");
            else if(node instanceof ACspLteRelationalExpr)
                System.out.println("ACsp125");
            else if(node instanceof ACspLtRelationalExpr)
                System.out.println("ACsp126");
            else if(node instanceof ACspMinusExpr)
                System.out.println("ACsp127");
            else if(node instanceof ACspModel)
                System.out.println("ACsp128");
            else if(node instanceof ACspModelReference)
                System.out.println("ACsp129");
            else if(node instanceof ACspModule)
                System.out.println("ACsp130");
            else if(node instanceof ACspModuleCall)
                System.out.println("ACsp131");
            else if(node instanceof ACspModuleEvent)
                System.out.println("ACsp132");
            else if(node instanceof ACspModuleParagraph)
                System.out.println("ACsp133");
            else if(node instanceof ACspMulMath1Expr)
                System.out.println("ACsp134");
            else if(node instanceof ACspMultiLineComment)
                System.out.println("ACsp135");
            else if(node instanceof ACspNameCallExpr)
                System.out.println("ACspNameCallExpr");
            else if(node instanceof ACspNametypeDefinition)
                System.out.println("ACsp137");
            else if(node instanceof ACspNotEqualRelationalExpr)
                System.out.println("ACsp138");
            else if(node instanceof ACspNotExpr)
                System.out.println("ACsp139");
            else if(node instanceof ACspNumberValue)
                System.out.println("ACsp140");
            else if(node instanceof ACspOpenRange)
                System.out.println("ACsp141");
            else if(node instanceof ACspOrLogicalExpr)
                System.out.println("ACsp142");
            else if(node instanceof ACspOutputComunication)
                System.out.println("ACsp143");
            else if(node instanceof ACspParam)
                System.out.println("ACsp144");
            else if(node instanceof ACspParameters)
                System.out.println("ACsp145");
            else if(node instanceof ACspParenthesedValue)
                System.out.println("ACspParenthesedValue");
            else if(node instanceof ACspPrefixProcess)
                System.out.println("ACspPrefixProcess");
            else if(node instanceof ACspProcessCallExpr)
                System.out.println("ACsp148");
            else if(node instanceof ACspProcessDefinition)
                System.out.println("ACsp149");
            else if(node instanceof ACspProductionsSet)
                System.out.println("ACsp150");
            else if(node instanceof ACspProjection)
                System.out.println("ACsp151");
            else if(node instanceof ACspRangeCollectionElement)
                System.out.println("ACsp152");
            else if(node instanceof ACspRefinementCheckExpr)
                System.out.println("ACsp153");
            else if(node instanceof ACspRemainderMath1Expr)
                System.out.println("ACsp154");
            else if(node instanceof ACspRenamingProcess)
                System.out.println("ACsp155");
            else if(node instanceof ACspSequence)
                System.out.println("ACsp156");
            else if(node instanceof ACspSequenceValue)
                System.out.println("ACsp157");
            else if(node instanceof ACspSequentialProcess)
                System.out.println("ACsp158");
            else if(node instanceof ACspSequentialReplicatedProcess)
                System.out.println("ACsp159");
            else if(node instanceof ACspSet)
                System.out.println("ACsp160");
            else if(node instanceof ACspSetType)
                System.out.println("ACsp161");
            else if(node instanceof ACspSetValue)
                System.out.println("ACsp162");
            else if(node instanceof ACspSharingParallelProcess)
                System.out.println("ACsp163");
            else if(node instanceof ACspSharingReplicatedProcess)
                System.out.println("ACsp164");
            else if(node instanceof ACspSimpleBranch)
                System.out.println("ACsp165");
            else if(node instanceof ACspSourceConstraint)
                System.out.println("ACsp166");
            else if(node instanceof ACspSpecification)
                System.out.println("ACsp167");
            else if(node instanceof ACspSubstitution)
                System.out.println("ACsp168");
            else if(node instanceof ACspSubtypeDefinition)
                System.out.println("ACsp169");
            else if(node instanceof ACspTransparentDefinition)
                System.out.println("ACsp170");
            else if(node instanceof ACspTuple)
                System.out.println("ACsp171");
            else if(node instanceof ACspTupleElements)
                System.out.println("ACsp172");
            else if(node instanceof ACspTupleType)
                System.out.println("ACsp173");
            else if(node instanceof ACspTupleValue)
                System.out.println("ACsp174");

            else if(node instanceof ACspType)
                System.out.println("ACsp175");
            else if(node instanceof ACspTypeSpecifier)
                System.out.println("ACsp176");
            else if(node instanceof ACspUntimedTimeoutProcess)
                System.out.println("ACsp177");
            else if(node instanceof ACspVariable)
                System.out.println("ACsp178");
            

    }

    /**
     * Prints a line of the form "Node: <node> is <class>" for the first matching node class, using
     * the tested class's name. Only the ACspIfExpression and ACspIfExpr branches recurse, so the
     * output is a pre-order listing of an if chain: the expression, then its condition,
     * then-branch and else-branch. Any other node ends the listing after one line, and null or an
     * unmatched value prints nothing. The method never calls apply, so none of the visitor's case
     * methods run while it works.
     */
    public void printChildren(Object node){
            if(node instanceof ACspAbstractCallExpr){
                // Each non-if branch is a leaf: it prints and returns. An abstract call met here
                // is therefore shown as one line, and none of its contents are listed.
                System.out.println("Node: " + node + " is ACspAbstractCallExpr");
                String abcd = "";
            }

            else if(node instanceof ACspAbstractDefinition){
                System.out.println("Node: " + node + " is ACspAbstractDefinition");
                String abcd = "";
            }
            else if(node instanceof ACspAbstractType){
                System.out.println("Node: " + node + " is ACspAbstractType");
                String abcd = "";}

            else if(node instanceof ACspAddMathExpr){
                System.out.println("Node: " + node + " is ACspAddMathExpr");
                String abcd = "";}

            else if(node instanceof ACspAlphabetisedParallelProcess){
                System.out.println("Node: " + node + " is ACspAlphabetisedParallelProcess");
                String abcd = "";}

            else if(node instanceof ACspAlphabetisedReplicatedProcess){
                System.out.println("Node: " + node + " is ACspAlphabetisedReplicatedProcess");
                String abcd = "";}

            else if(node instanceof ACspAndLogicalExpr){
                System.out.println("Node: " + node + " is ACspAndLogicalExpr");
                String abcd = "";}

            else if(node instanceof ACspArgument){
                System.out.println("Node: " + node + " is ACspArgument");
                String abcd = "";}

            else if(node instanceof ACspArguments){
                System.out.println("Node: " + node + " is ACspArguments");
                String abcd = "";}

            else if(node instanceof ACspAssert){
                System.out.println("Node: " + node + " is ACspAssert");
                String abcd = "";}

            else if(node instanceof ACspAssertParagraph){
                System.out.println("Node: " + node + " is ACspAssertParagraph");
                String abcd = "";}

            else if(node instanceof ACspBaseArgumentList){
                System.out.println("Node: " + node + " is ACspBaseArgumentList");
                String abcd = "";}

            else if(node instanceof ACspBaseBranchList){
                System.out.println("Node: " + node + " is ACspBaseBranchList");
                String abcd = "";}

            else if(node instanceof ACspBaseCallExpr){
                // Reached, for example, when an if's then-branch holds a call. The listing prints
                // this one line and does not continue into the call's children.
                System.out.println("Node: " + node + " is ACspBaseCallExpr");
                String abcd = "";}

            else if(node instanceof ACspBaseChannelList){
                System.out.println("Node: " + node + " is ACspBaseChannelList");
                String abcd = "";}

            else if(node instanceof ACspBaseCheckExpr){
                System.out.println("Node: " + node + " is ACspBaseCheckExpr");
                String abcd = "";}

            else if(node instanceof ACspBaseChoiceProcess){
                // A choice process that reaches printChildren is printed as a single line. Unlike
                // caseACspExternalChoiceProcess, nothing here descends into its branches, so
                // choices nested inside an if are reported only by their outermost node.
                System.out.println("Node: " + node + " is ACspBaseChoiceProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseCompositeType){
                System.out.println("Node: " + node + " is ACspBaseCompositeType");
                String abcd = "";}

            else if(node instanceof ACspBaseConstraintList){
                System.out.println("Node: " + node + " is ACspBaseConstraintList");
                String abcd = "";}

            else if(node instanceof ACspBaseDefinitionList){
                System.out.println("Node: " + node + " is ACspBaseDefinitionList");
                String abcd = "";}

            else if(node instanceof ACspBaseDotExpr){
                System.out.println("Node: " + node + " is ACspBaseDotExpr");
                String abcd = "";}

            else if(node instanceof ACspBaseElementList){
                System.out.println("Node: " + node + " is ACspBaseElementList");
                String abcd = "";}

            else if(node instanceof ACspBaseEventList){
                System.out.println("Node: " + node + " is ACspBaseEventList");
                String abcd = "";}

            else if(node instanceof ACspBaseExpr){
                System.out.println("Node: " + node + " is ACspBaseExpr");
                String abcd = "";}

            else if(node instanceof ACspBaseExpression){
                System.out.println("Node: " + node + " is ACspBaseExpression");
                String abcd = "";}

            else if(node instanceof ACspBaseGuardedProcess){
                System.out.println("Node: " + node + " is ACspBaseGuardedProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseHidingProcess){
                System.out.println("Node: " + node + " is ACspBaseHidingProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseIfHelp){
                System.out.println("Node: " + node + " is ACspBaseIfHelp");
                String abcd = "";}

            else if(node instanceof ACspBaseInterleaveProcess){
                System.out.println("Node: " + node + " is ACspBaseInterleaveProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseInterruptProcess){
                System.out.println("Node: " + node + " is ACspBaseInterruptProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseLambdaHelp){
                System.out.println("Node: " + node + " is ACspBaseLambdaHelp");
                String abcd = "";}

            else if(node instanceof ACspBaseLengthExpr){
                System.out.println("Node: " + node + " is ACspBaseLengthExpr");
                String abcd = "";}

            else if(node instanceof ACspBaseLetHelp){
                System.out.println("Node: " + node + " is ACspBaseLetHelp");
                String abcd = "";}

            else if(node instanceof ACspBaseLinkList){
                System.out.println("Node: " + node + " is ACspBaseLinkList");
                String abcd = "";}

            else if(node instanceof ACspBaseLogicalExpr){
                System.out.println("Node: " + node + " is ACspBaseLogicalExpr");
                String abcd = "";}

            else if(node instanceof ACspBaseMath1Expr){
                System.out.println("Node: " + node + " is ACspBaseMath1Expr");
                String abcd = "";}

            else if(node instanceof ACspBaseMathExpr){
                System.out.println("Node: " + node + " is ACspBaseMathExpr");
                String abcd = "";}

            else if(node instanceof ACspBaseMinusExpr){
                System.out.println("Node: " + node + " is ACspBaseMinusExpr");
                String abcd = "";}

            else if(node instanceof ACspBaseNameList){
                System.out.println("Node: " + node + " is ACspBaseNameList");
                String abcd = "";}

            else if(node instanceof ACspBaseNotExpr){
                System.out.println("Node: " + node + " is ACspBaseNotExpr");
                String abcd = "";}

            else if(node instanceof ACspBaseParallelProcess){
                System.out.println("Node: " + node + " is ACspBaseParallelProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseParamList){
                System.out.println("Node: " + node + " is ACspBaseParamList");
                String abcd = "";}

            else if(node instanceof ACspBasePrefixProcess){
                // Prefix processes met during an if dump print a single line.
                // caseACspPrefixProcess is not triggered, because printChildren never calls apply.
                System.out.println("Node: " + node + " is ACspBasePrefixProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseProcess){
                System.out.println("Node: " + node + " is ACspBaseProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseRelationalExpr){
                System.out.println("Node: " + node + " is ACspBaseRelationalExpr");
                String abcd = "";}

            else if(node instanceof ACspBaseRenamingProcess){
                System.out.println("Node: " + node + " is ACspBaseRenamingProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseReplicatedHelp){
                System.out.println("Node: " + node + " is ACspBaseReplicatedHelp");
                String abcd = "";}

            else if(node instanceof ACspBaseReplicatedProcess){
                System.out.println("Node: " + node + " is ACspBaseReplicatedProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseSequenceExpr){
                System.out.println("Node: " + node + " is ACspBaseSequenceExpr");
                String abcd = "";}

            else if(node instanceof ACspBaseSequentialProcess){
                System.out.println("Node: " + node + " is ACspBaseSequentialProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseSubstitutionList){
                System.out.println("Node: " + node + " is ACspBaseSubstitutionList");
                String abcd = "";}

            else if(node instanceof ACspBaseTimeoutProcess){
                System.out.println("Node: " + node + " is ACspBaseTimeoutProcess");
                String abcd = "";}

            else if(node instanceof ACspBaseVariableList){
                System.out.println("Node: " + node + " is ACspBaseVariableList");
                String abcd = "";}

            else if(node instanceof ACspCallExpr){
                System.out.println("Node: " + node + " is ACspCallExpr");
                String abcd = "";}

            else if(node instanceof ACspCatSequenceExpr){
                System.out.println("Node: " + node + " is ACspCatSequenceExpr");
                String abcd = "";}

            else if(node instanceof ACspChannel){
                System.out.println("Node: " + node + " is ACspChannel");
                String abcd = "";}

            else if(node instanceof ACspChannelDefinition){
                System.out.println("Node: " + node + " is ACspChannelDefinition");
                String abcd = "";}

            else if(node instanceof ACspCheckExpr){
                System.out.println("Node: " + node + " is ACspCheckExpr");
                String abcd = "";}

            else if(node instanceof ACspClosedRange){
                System.out.println("Node: " + node + " is ACspClosedRange");
                String abcd = "";}

            else if(node instanceof ACspCollectionElement){
                System.out.println("Node: " + node + " is ACspCollectionElement");
                String abcd = "";}

            else if(node instanceof ACspCommentedPrefixProcess){
                System.out.println("Node: " + node + " is ACspCommentedPrefixProcess");
                String abcd = "";}

            else if(node instanceof ACspCommentParagraph){
                System.out.println("Node: " + node + " is ACspCommentParagraph");
                String abcd = "";}

            else if(node instanceof ACspComplexBranch){
                System.out.println("Node: " + node + " is ACspComplexBranch");
                String abcd = "";}

            else if(node instanceof ACspCompositeType){
                System.out.println("Node: " + node + " is ACspCompositeType");
                String abcd = "";}

            else if(node instanceof ACspComprehensionSequence){
                System.out.println("Node: " + node + " is ACspComprehensionSequence");
                String abcd = "";}

            else if(node instanceof ACspComprehensionSet){
                System.out.println("Node: " + node + " is ACspComprehensionSet");
                String abcd = "";}

            else if(node instanceof ACspConstantCallExpr){
                System.out.println("Node: " + node + " is ACspConstantCallExpr");
                String abcd = "";}

            else if(node instanceof ACspConstantDefinition){
                System.out.println("Node: " + node + " is ACspConstantDefinition");
                String abcd = "";}

            else if(node instanceof ACspConstrainedInputComunication){
                System.out.println("Node: " + node + " is ACspConstrainedInputComunication");
                String abcd = "";}

            else if(node instanceof ACspConstraint){
                System.out.println("Node: " + node + " is ACspConstraint");
                String abcd = "";}

            else if(node instanceof ACspConstraints){
                System.out.println("Node: " + node + " is ACspConstraints");
                String abcd = "";}

            else if(node instanceof ACspConstraintVariable){
                System.out.println("Node: " + node + " is ACspConstraintVariable");
                String abcd = "";}

            else if(node instanceof ACspDatatypeDefinition){
                System.out.println("Node: " + node + " is ACspDatatypeDefinition");
                String abcd = "";}

            else if(node instanceof ACspDefinitionParagraph){
                // This matches the type at which printParents stops climbing, but here a
                // definition paragraph is only printed and marks no boundary.
                System.out.println("Node: " + node + " is ACspDefinitionParagraph");
                String abcd = "";}

            else if(node instanceof ACspDiffMathExpr){
                System.out.println("Node: " + node + " is ACspDiffMathExpr");
                String abcd = "";}

            else if(node instanceof ACspDivMath1Expr){
                System.out.println("Node: " + node + " is ACspDivMath1Expr");
                String abcd = "";}

            else if(node instanceof ACspDotExpr){
                System.out.println("Node: " + node + " is ACspDotExpr");
                String abcd = "";}

            else if(node instanceof ACspEqualRelationalExpr){
                System.out.println("Node: " + node + " is ACspEqualRelationalExpr");
                String abcd = "";}

            else if(node instanceof ACspEvent){
                System.out.println("Node: " + node + " is ACspEvent");
                String abcd = "";}

            else if(node instanceof ACspExternalChoiceProcess){
                // A concrete external choice is listed as one line. Its left and right processes
                // are not printed, which differs from the traversal override that visits both.
                System.out.println("Node: " + node + " is ACspExternalChoiceProcess");
                String abcd = "";}

            else if(node instanceof ACspExternalDefinition){
                System.out.println("Node: " + node + " is ACspExternalDefinition");
                String abcd = "";}

            else if(node instanceof ACspExternalReplicatedProcess){
                System.out.println("Node: " + node + " is ACspExternalReplicatedProcess");
                String abcd = "";}

            else if(node instanceof ACspFunctionCallExpr){
                System.out.println("Node: " + node + " is ACspFunctionCallExpr");
                String abcd = "";}

            else if(node instanceof ACspFunctionDefinition){
                System.out.println("Node: " + node + " is ACspFunctionDefinition");
                String abcd = "";}

            else if(node instanceof ACspGteRelationalExpr){
                System.out.println("Node: " + node + " is ACspGteRelationalExpr");
                String abcd = "";}

            else if(node instanceof ACspGtRelationalExpr){
                System.out.println("Node: " + node + " is ACspGtRelationalExpr");
                String abcd = "";}

            else if(node instanceof ACspGuardedProcess){
                System.out.println("Node: " + node + " is ACspGuardedProcess");
                String abcd = "";}

            else if(node instanceof ACspHidingProcess){
                System.out.println("Node: " + node + " is ACspHidingProcess");
                String abcd = "";}

            else if(node instanceof ACspIfExpr){
                // Pre-order listing: this line is printed before any of the three parts. The
                // output reads as the if node, then its condition, then its then-branch, then its
                // else-branch.
                System.out.println("Node: " + node + " is ACspIfExpr");

                // Each part goes back through the whole chain of tests, so a condition that is
                // itself an if is expanded recursively. Recursion depth grows with the nesting
                // depth of if expressions, and very deep nesting could exhaust the call stack.
                printChildren(((ACspIfExpr) node).getCondition());
                // The then-branch is listed only after the whole condition subtree has finished
                // printing.
                printChildren(((ACspIfExpr) node).getThenExpr());
                // The else-branch comes last, and an else that is another ACspIfExpr continues the
                // listing. When every condition and then-branch is a leaf that matches some test,
                // an if-else-if chain of k tests prints 3k+1 lines. For k = 2 that is 7 lines: if,
                // condition, then, inner if, condition, then, final else.
                printChildren(((ACspIfExpr) node).getElseExpr());
                String abcd = "";}

            else if(node instanceof ACspIfExpression){
                // This is the entry used by caseACspIfExpression: the wrapper line comes first,
                // followed by everything its inner if expression prints.
                System.out.println("Node: " + node + " is ACspIfExpression");

                // Only the inner if-expression child is passed on. If that child is an ACspIfExpr,
                // the listing continues in the branch above; otherwise it prints one line, or
                // nothing when the child matches no test.
                printChildren(((ACspIfExpression) node).getIfExpr());

                String abcd = "";}

            else if(node instanceof ACspIfProcess){
                // An if process is a different node kind from the if expression. It is listed as
                // one line, without recursing into its condition or branches.
                System.out.println("Node: " + node + " is ACspIfProcess");
                String abcd = "";}

            else if(node instanceof ACspInclude){
                System.out.println("Node: " + node + " is ACspInclude");
                String abcd = "";}

            else if(node instanceof ACspIncludeParagraph){
                System.out.println("Node: " + node + " is ACspIncludeParagraph");
                String abcd = "";}

            else if(node instanceof ACspInputComunication){
                System.out.println("Node: " + node + " is ACspInputComunication");
                String abcd = "";}

            else if(node instanceof ACspInstance){
                System.out.println("Node: " + node + " is ACspInstance");
                String abcd = "";}

            else if(node instanceof ACspInstanceParagraph){
                System.out.println("Node: " + node + " is ACspInstanceParagraph");
                String abcd = "";}

            else if(node instanceof ACspInterleaveProcess){
                System.out.println("Node: " + node + " is ACspInterleaveProcess");
                String abcd = "";}

            else if(node instanceof ACspInterleaveReplicatedProcess){
                System.out.println("Node: " + node + " is ACspInterleaveReplicatedProcess");
                String abcd = "";}

            else if(node instanceof ACspInternalChoiceProcess){
                System.out.println("Node: " + node + " is ACspInternalChoiceProcess");
                String abcd = "";}

            else if(node instanceof ACspInternalReplicatedProcess){
                System.out.println("Node: " + node + " is ACspInternalReplicatedProcess");
                String abcd = "";}

            else if(node instanceof ACspInterruptProcess){
                System.out.println("Node: " + node + " is ACspInterruptProcess");
                String abcd = "";}

            else if(node instanceof ACspLambdaExpr){
                System.out.println("Node: " + node + " is ACspLambdaExpr");
                String abcd = "";}

            else if(node instanceof ACspLambdaExpression){
                System.out.println("Node: " + node + " is ACspLambdaExpression");
                String abcd = "";}

            else if(node instanceof ACspLambdaProcess){
                System.out.println("Node: " + node + " is ACspLambdaProcess");
                String abcd = "";}

            else if(node instanceof ACspLengthExpr){
                System.out.println("Node: " + node + " is ACspLengthExpr");
                String abcd = "";}

            else if(node instanceof ACspLetExpr){
                System.out.println("Node: " + node + " is ACspLetExpr");
                String abcd = "";}

            else if(node instanceof ACspLetExpression){
                System.out.println("Node: " + node + " is ACspLetExpression");
                String abcd = "";}

            else if(node instanceof ACspLetProcess){
                System.out.println("Node: " + node + " is ACspLetProcess");
                String abcd = "";}

            else if(node instanceof ACspLineComment){
                System.out.println("Node: " + node + " is ACspLineComment");
                String abcd = "";}

            else if(node instanceof ACspLink){
                System.out.println("Node: " + node + " is ACspLink");
                String abcd = "";}

            else if(node instanceof ACspLinkedArgumentList){
                System.out.println("Node: " + node + " is ACspLinkedArgumentList");
                String abcd = "";}

            else if(node instanceof ACspLinkedBranchList){
                System.out.println("Node: " + node + " is ACspLinkedBranchList");
                String abcd = "";}

            else if(node instanceof ACspLinkedChannelList){
                System.out.println("Node: " + node + " is ACspLinkedChannelList");
                String abcd = "";}

            else if(node instanceof ACspLinkedConstraintList){
                System.out.println("Node: " + node + " is ACspLinkedConstraintList");
                String abcd = "";}

            else if(node instanceof ACspLinkedDefinitionList){
                System.out.println("Node: " + node + " is ACspLinkedDefinitionList");
                String abcd = "";}

            else if(node instanceof ACspLinkedElementList){
                System.out.println("Node: " + node + " is ACspLinkedElementList");
                String abcd = "";}

            else if(node instanceof ACspLinkedEventList){
                System.out.println("Node: " + node + " is ACspLinkedEventList");
                String abcd = "";}

            else if(node instanceof ACspLinkedLinkList){
                System.out.println("Node: " + node + " is ACspLinkedLinkList");
                String abcd = "";}

            else if(node instanceof ACspLinkedNameList){
                System.out.println("Node: " + node + " is ACspLinkedNameList");
                String abcd = "";}

            else if(node instanceof ACspLinkedParallelProcess){
                System.out.println("Node: " + node + " is ACspLinkedParallelProcess");
                String abcd = "";}

            else if(node instanceof ACspLinkedParamList){
                System.out.println("Node: " + node + " is ACspLinkedParamList");
                String abcd = "";}

            else if(node instanceof ACspLinkedReplicatedProcess){
                System.out.println("Node: " + node + " is ACspLinkedReplicatedProcess");
                String abcd = "";}

            else if(node instanceof ACspLinkedSubstitutionList){
                System.out.println("Node: " + node + " is ACspLinkedSubstitutionList");
                String abcd = "";}

            else if(node instanceof ACspLinkedVariableList){
                System.out.println("Node: " + node + " is ACspLinkedVariableList");
                String abcd = "";}

            else if(node instanceof ACspLteRelationalExpr){
                System.out.println("Node: " + node + " is ACspLteRelationalExpr");
                String abcd = "";}

            else if(node instanceof ACspLtRelationalExpr){
                System.out.println("Node: " + node + " is ACspLtRelationalExpr");
                String abcd = "";}

            else if(node instanceof ACspMinusExpr){
                System.out.println("Node: " + node + " is ACspMinusExpr");
                String abcd = "";}

            else if(node instanceof ACspModel){
                System.out.println("Node: " + node + " is ACspModel");
                String abcd = "";}

            else if(node instanceof ACspModelReference){
                System.out.println("Node: " + node + " is ACspModelReference");
                String abcd = "";}

            else if(node instanceof ACspModule){
                System.out.println("Node: " + node + " is ACspModule");
                String abcd = "";}

            else if(node instanceof ACspModuleCall){
                System.out.println("Node: " + node + " is ACspModuleCall");
                String abcd = "";}

            else if(node instanceof ACspModuleEvent){
                System.out.println("Node: " + node + " is ACspModuleEvent");
                String abcd = "";}

            else if(node instanceof ACspModuleParagraph){
                System.out.println("Node: " + node + " is ACspModuleParagraph");
                String abcd = "";}

            else if(node instanceof ACspMulMath1Expr){
                System.out.println("Node: " + node + " is ACspMulMath1Expr");
                String abcd = "";}

            else if(node instanceof ACspMultiLineComment){
                System.out.println("Node: " + node + " is ACspMultiLineComment");
                String abcd = "";}

            else if(node instanceof ACspNameCallExpr){
                // A name call inside an if is printed here even though caseACspNameCallExpr never
                // enters such nodes; the dump and the traversal do not depend on each other.
                System.out.println("Node: " + node + " is ACspNameCallExpr");
                String abcd = "";}

            else if(node instanceof ACspNametypeDefinition){
                System.out.println("Node: " + node + " is ACspNametypeDefinition");
                String abcd = "";}

            else if(node instanceof ACspNotEqualRelationalExpr){
                System.out.println("Node: " + node + " is ACspNotEqualRelationalExpr");
                String abcd = "";}

            else if(node instanceof ACspNotExpr){
                System.out.println("Node: " + node + " is ACspNotExpr");
                String abcd = "";}

            else if(node instanceof ACspNumberValue){
                System.out.println("Node: " + node + " is ACspNumberValue");
                String abcd = "";}

            else if(node instanceof ACspOpenRange){
                System.out.println("Node: " + node + " is ACspOpenRange");
                String abcd = "";}

            else if(node instanceof ACspOrLogicalExpr){
                System.out.println("Node: " + node + " is ACspOrLogicalExpr");
                String abcd = "";}

            else if(node instanceof ACspOutputComunication){
                System.out.println("Node: " + node + " is ACspOutputComunication");
                String abcd = "";}

            else if(node instanceof ACspParam){
                System.out.println("Node: " + node + " is ACspParam");
                String abcd = "";}

            else if(node instanceof ACspParameters){
                System.out.println("Node: " + node + " is ACspParameters");
                String abcd = "";}

            else if(node instanceof ACspParenthesedValue){
                System.out.println("Node: " + node + " is ACspParenthesedValue");
                String abcd = "";}

            else if(node instanceof ACspPrefixProcess){
                System.out.println("Node: " + node + " is ACspPrefixProcess");
                String abcd = "";}

            else if(node instanceof ACspProcessCallExpr){
                // Process calls inside an if dump print one line. The empty
                // caseACspProcessCallExpr plays no part here, because this method performs no
                // apply.
                System.out.println("Node: " + node + " is ACspProcessCallExpr");
                String abcd = "";}

            else if(node instanceof ACspProcessDefinition){
                System.out.println("Node: " + node + " is ACspProcessDefinition");
                String abcd = "";}

            else if(node instanceof ACspProductionsSet){
                System.out.println("Node: " + node + " is ACspProductionsSet");
                String abcd = "";}

            else if(node instanceof ACspProjection){
                System.out.println("Node: " + node + " is ACspProjection");
                String abcd = "";}

            else if(node instanceof ACspRangeCollectionElement){
                System.out.println("Node: " + node + " is ACspRangeCollectionElement");
                String abcd = "";}

            else if(node instanceof ACspRefinementCheckExpr){
                System.out.println("Node: " + node + " is ACspRefinementCheckExpr");
                String abcd = "";}

            else if(node instanceof ACspRemainderMath1Expr){
                System.out.println("Node: " + node + " is ACspRemainderMath1Expr");
                String abcd = "";}

            else if(node instanceof ACspRenamingProcess){
                System.out.println("Node: " + node + " is ACspRenamingProcess");
                String abcd = "";}

            else if(node instanceof ACspSequence){
                System.out.println("Node: " + node + " is ACspSequence");
                String abcd = "";}

            else if(node instanceof ACspSequenceValue){
                System.out.println("Node: " + node + " is ACspSequenceValue");
                String abcd = "";}

            else if(node instanceof ACspSequentialProcess){
                System.out.println("Node: " + node + " is ACspSequentialProcess");
                String abcd = "";}

            else if(node instanceof ACspSequentialReplicatedProcess){
                System.out.println("Node: " + node + " is ACspSequentialReplicatedProcess");
                String abcd = "";}

            else if(node instanceof ACspSet){
                System.out.println("Node: " + node + " is ACspSet");
                String abcd = "";}

            else if(node instanceof ACspSetType){
                System.out.println("Node: " + node + " is ACspSetType");
                String abcd = "";}

            else if(node instanceof ACspSetValue){
                System.out.println("Node: " + node + " is ACspSetValue");
                String abcd = "";}

            else if(node instanceof ACspSharingParallelProcess){
                System.out.println("Node: " + node + " is ACspSharingParallelProcess");
                String abcd = "";}

            else if(node instanceof ACspSharingReplicatedProcess){
                System.out.println("Node: " + node + " is ACspSharingReplicatedProcess");
                String abcd = "";}

            else if(node instanceof ACspSimpleBranch){
                System.out.println("Node: " + node + " is ACspSimpleBranch");
                String abcd = "";}

            else if(node instanceof ACspSourceConstraint){
                System.out.println("Node: " + node + " is ACspSourceConstraint");
                String abcd = "";}

            else if(node instanceof ACspSpecification){
                // The specification node, where prefixProcessBuscaPai and
                // externalChoiceProcessBuscaPai stop when no PHelp is found, is only printed by
                // this method and has no special role in it.
                System.out.println("Node: " + node + " is ACspSpecification");
                String abcd = "";}

            else if(node instanceof ACspSubstitution){
                System.out.println("Node: " + node + " is ACspSubstitution");
                String abcd = "";}

            else if(node instanceof ACspSubtypeDefinition){
                System.out.println("Node: " + node + " is ACspSubtypeDefinition");
                String abcd = "";}

            else if(node instanceof ACspTransparentDefinition){
                System.out.println("Node: " + node + " is ACspTransparentDefinition");
                String abcd = "";}

            else if(node instanceof ACspTuple){
                System.out.println("Node: " + node + " is ACspTuple");
                String abcd = "";}

            else if(node instanceof ACspTupleElements){
                System.out.println("Node: " + node + " is ACspTupleElements");
                String abcd = "";}

            else if(node instanceof ACspTupleType){
                System.out.println("Node: " + node + " is ACspTupleType");
                String abcd = "";}

            else if(node instanceof ACspTupleValue){
                System.out.println("Node: " + node + " is ACspTupleValue");
                String abcd = "";}

            else if(node instanceof ACspType){
                System.out.println("Node: " + node + " is ACspType");
                String abcd = "";}

            else if(node instanceof ACspTypeSpecifier){
                System.out.println("Node: " + node + " is ACspTypeSpecifier");
                String abcd = "";}

            else if(node instanceof ACspUntimedTimeoutProcess){
                System.out.println("Node: " + node + " is ACspUntimedTimeoutProcess");
                String abcd = "";}

            else if(node instanceof ACspVariable){
                // This is the last test. A value that fails it too drops out of the chain with no
                // output, so a node kind not listed above leaves no trace in the dump.
                System.out.println("Node: " + node + " is ACspVariable");
                String s = "";}

            
    }

	

}
