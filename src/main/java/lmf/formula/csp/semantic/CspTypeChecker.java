/*
 * Type-checks CSP expressions as a stack machine: each checkX method pops the operand results
 * pushed before it, asserts them against expected types and pushes the node's result type with
 * setTypeOf. Elements of lists such as call arguments, parameters, set members and channel names
 * are collected in typeQueue between startList and endList, and queueStack saves the enclosing
 * list so lists can nest. startNestedCheck and endNestedCheck give a nested expression its own
 * result stack. Assert goes through match, which can bind generic parameters, fill in declarations
 * of unknown type and evaluate lazy calls while it compares. Calls made before the callee is
 * defined wait in deferredCalls until checkDeferredCalls sees the definition.
 */
package lmf.formula.csp.semantic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

import lmf.formula.csp.node.ACspCatSequenceExpr;
import lmf.formula.csp.node.ACspChannelDefinition;
import lmf.formula.csp.node.ACspCompositeType;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspLengthExpr;
import lmf.formula.csp.node.ACspTuple;
import lmf.formula.csp.node.ACspTupleType;
import lmf.formula.csp.node.ACspVariable;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PElementList;
import lmf.formula.csp.node.PProjection;
import lmf.formula.csp.node.Token;
import lmf.formula.csp.semantic.declaration.CspDeclaration;
import lmf.formula.csp.semantic.exception.CspTypeException;
import lmf.formula.csp.type.CspCompositeType;
import lmf.formula.csp.type.CspDataType;
import lmf.formula.csp.type.CspFunctionType;
import lmf.formula.csp.type.CspIntRangeType;
import lmf.formula.csp.type.CspIntType;
import lmf.formula.csp.type.CspSequenceType;
import lmf.formula.csp.type.CspSetType;
import lmf.formula.csp.type.CspTupleType;
import lmf.formula.csp.type.CspType;

/**
 * This class provides functionality to check and track types
 * in CSP programs.
 */
final class CspTypeChecker {
	
	/**
	 * The type factory that construct CSP types.
	 */
	private CspTypeFactory typeFactory;
	
	/**
	 * Stacks of type check results.
	 * Used for checking nested expressions.
	 */
	private Stack<Stack<CspTypeResult>> stacksStack;
	
	/**
	 * The current stack of type check results.
	 */
	private Stack<CspTypeResult> exprTypes;
	
	/**
	 * Stacks of type results queues.
	 * An abstraction over the call-stack using stacks. 
	 */
	private Stack<Queue<CspTypeResult>> queueStack;
		
	/**
	 * The current type results queue.
	 */
	private Queue<CspTypeResult> typeQueue;
		
	/**
	 * A helper logging class.
	 */
	private Logging typeOfLogging;
	
	/**
	 * Calls to a definition further on, each with the link to its callee. They are looked at
	 * again once the callee's definition has been checked.
	 */
	private Map<CspLazyEvaluation, CspDeclarationLink> deferredCalls;
	
	/** Type error message format: Expecting expected_type, found unexpected_type. */
	private static final String MSG_TYPE_ERROR_FORMAT = "Type mismatch. Expecting '%s', found '%s'.";
	
	/**
	 * Creates a CSP type checker.
	 * @param newTypeFactory The type factory to be assigned.
	 */
	CspTypeChecker(CspTypeFactory newTypeFactory) {
		typeFactory = newTypeFactory;
		stacksStack = new Stack<Stack<CspTypeResult>>();
		exprTypes = new Stack<CspTypeResult>();
		queueStack = new Stack<Queue<CspTypeResult>>();
		// typeQueue starts non-null, so the first startList saves this empty queue on queueStack.
		typeQueue = new LinkedList<CspTypeResult>();
		// Insertion order is kept, so checkDeferredCalls revisits the pending calls in the order
		// they were met.
		deferredCalls = new LinkedHashMap<CspLazyEvaluation, CspDeclarationLink>();
	}
	
	/**
	 * While debugging, start must run before any result is logged, because log writes through the
	 * logger created here; finish closes the root element opened here.
	 */
	protected void start() {
		if (CspAnalyserConfig.debugging) {
			typeOfLogging = new Logging("typeInfo.xml", "typeErrors.log");
			typeOfLogging.logInfo("<type-inferences>");
		}
	}
	
	public void setTypeOf(Node node, CspType cspType) {
		// A null compound array means the pushed result has no parts.
		setTypeOf(node, cspType, null);
	}

	private void setTypeOf(Node node, CspType cspType, CspTypeResult... compoundResults) {
		exprTypes.push(newTypeResult(node, cspType, compoundResults));
		log(node, cspType);
	}
	
	/**
	 * A declaration link is unwrapped only to decide whether the result is a functor. A functor
	 * stores the unwrapped function type, while a plain result keeps the link itself. Parts that
	 * are composite are replaced by their own parts, so nested composites stay one flat list:
	 * parts a and (b, c) give [a, b, c].
	 */
	private CspTypeResult newTypeResult(Node node, CspType cspType, CspTypeResult... compoundResults) {
		CspType tempType = cspType;
		if (tempType instanceof CspDeclarationLink) {
			tempType = ((CspDeclarationLink)tempType).getCspType();
		}
		CspTypeResult cspTypeResult;
		if (tempType instanceof CspFunctionType) {
			cspTypeResult = new CspFunctorObject(node, (CspFunctionType)tempType);
		} else {
			cspTypeResult = new CspTypeResult(node, cspType);
		}
		if (compoundResults != null) {
			for (CspTypeResult tr : compoundResults) {
				if (tr.getCspType() instanceof CspCompositeType) {
					cspTypeResult.getCompoundResults().addAll(tr.getCompoundResults());
				} else {
					cspTypeResult.getCompoundResults().add(tr);
				}
			}
			return cspTypeResult;
		} else {
			return cspTypeResult;
		}
	}
	
	public CspType popLastResultType() {
		// Throws EmptyStackException when no result is on the stack.
		return exprTypes.pop().getCspType();
	}
		
	/**
	 * A null node starts no list, so the current queue stays active and keeps collecting.
	 */
	public void startList(Node node) {
		if (node != null) {	
			if (typeQueue != null) {
				queueStack.push(typeQueue);
			}
			typeQueue = new LinkedList<CspTypeResult>();
		}
	}
	
	public void moveToList() {
		// Needs an active list; after an endList with nothing saved on queueStack, typeQueue is
		// null.
		typeQueue.add(exprTypes.pop());
	}
	
	public void checkChannelDefinition(ACspChannelDefinition node) {
		CspType expectedType;
		// The specifier was pushed on the stack, while the channel names were collected in the
		// current list.
		if (node.getTypeSpecifier() != null) {
			CspTypeResult specifiedTypeResult = exprTypes.pop();
			Assert(typeFactory.getSetType(), specifiedTypeResult);
			expectedType = specifiedTypeResult.getCspType();
		} else {
			// Without a specifier, every channel in the list is a plain event.
			expectedType = typeFactory.getEventType();
		}
		for (CspTypeResult channelTypeResult : endList()) {
			checkChannel(channelTypeResult, expectedType);
		}
	}
	
	/**
	 * When no list is active, an empty queue is returned. Once queueStack is empty, typeQueue
	 * becomes null, so the next startList has nothing to save.
	 */
	Queue<CspTypeResult> endList() {
		Queue<CspTypeResult> ret = (typeQueue != null)?typeQueue:new LinkedList<CspTypeResult>();
		if (queueStack.size() != 0) {
			typeQueue = queueStack.pop();
		} else  {
			typeQueue = null;
		}
		return ret;
	}
	
	private void checkChannel(CspTypeResult channelTypeResult, CspType channelType) {
		// The test is by identity, so this branch is taken only for the factory's event type,
		// which is what checkChannelDefinition passes when there is no specifier.
		if (channelType == typeFactory.getEventType()) {
			Assert(channelType, channelTypeResult);
		} else {
			// A typed channel must be a declaration link. Its expected type is the factory's
			// channel for that name over the specifier set's element type, so a set of Int gives a
			// channel carrying Int.
			CspDeclaration decl = ((CspDeclarationLink)channelTypeResult.getCspType()).getLinkedDeclaration();
			channelType = ((CspSetType)channelType).getElemType();
			channelType = typeFactory.getChannel(decl.getName(), channelType);
			Assert(channelType, channelTypeResult);
		}
	}
	
	public CspType[] checkParameters() {
		// Drains the current list and returns the parameter types in list order.
		return getTypes(endList());
	}
			
	public void checkSet(Node node, PElementList elementList) {
		if (elementList != null) {
			Queue<CspTypeResult> elements = endList();
			// The first element sets the element type, and every element must match it, so a mix
			// such as 1 and true is rejected at true.
			CspType expectedType = elements.peek().getCspType();
			for (CspTypeResult tr : elements) {
				Assert(expectedType, tr);
			}
			setTypeOf(node, typeFactory.getSetTypeOf(expectedType));
		} else {
			// An empty set literal gets the general set type, which match lets stand in for any
			// element type.
			setTypeOf(node, typeFactory.getSetType());
		}
	}
	
	public void checkProductions(Node node) {
		Queue<CspTypeResult> elements = endList();
		for (CspTypeResult cspTypeResult : elements) {
			CspType type = cspTypeResult.getCspType();
			if (type instanceof CspFunctionType) {
				type = ((CspFunctionType)type).getReturnType();
			}
			// Each item must be a datatype, or a function whose return type is one, such as a
			// partly applied constructor; the error names the event type as expected.
			if (!(type instanceof CspDataType)) {
				String msg = String.format(MSG_TYPE_ERROR_FORMAT, typeFactory.getEventType(), cspTypeResult.getCspType());
				throw new CspTypeException(msg, typeFactory.getEventType(), node, cspTypeResult.getCspType());
			}
		}
		// The result is always a set of events.
		setTypeOf(node, typeFactory.getSetTypeOf(typeFactory.getEventType()));		
	}
	
	public void checkSequence(Node node, PElementList elementList) {
		if (elementList != null) {
			Queue<CspTypeResult> elements = endList();
			// As in checkSet, the first element fixes the type that every other element must have.
			CspType expectedType = elements.peek().getCspType();
			for (CspTypeResult tr : elements) {
				Assert(expectedType, tr);
			}
			setTypeOf(node, typeFactory.getSequenceTypeOf(expectedType));
		} else {
			setTypeOf(node, typeFactory.getSequenceType());
		}
	}
	
	public void checkCompositeType(ACspCompositeType node) {
		// The right operand was pushed last, so it is popped first.
		CspTypeResult rightTypeResult = exprTypes.pop();
		CspTypeResult leftTypeResult = exprTypes.pop();
		Assert(typeFactory.getSetType(), leftTypeResult);
		Assert(typeFactory.getSetType(), rightTypeResult);
		CspSetType lst = (CspSetType)leftTypeResult.getCspType();
		CspSetType rst = (CspSetType)rightTypeResult.getCspType();
		// Both operands must be sets, and the result is a set of the composite of their element
		// types: a set of Int and a set of Bool give a set of Int.Bool.
		CspType resultType = typeFactory.getSetTypeOf(typeFactory.getCompositeType(lst.getElemType(), rst.getElemType()));
		setTypeOf(node, resultType, leftTypeResult, rightTypeResult);		
	}
	
	public void checkTupleType(ACspTupleType node) {
		CspTypeResult tupleValue = exprTypes.pop();
		// Each part of the tuple value must be a set. For example, a tuple of a set of Int and a
		// set of Bool gives a set of tuple(Int, Bool).
		ArrayList<CspTypeResult> compoundResults = tupleValue.getCompoundResults();
		CspType[] elementTypes = new CspType[compoundResults.size()];
		int i = 0;
		for (CspTypeResult tr : compoundResults) {
			Assert(typeFactory.getSetType(), tr);
			elementTypes[i++] = ((CspSetType)tr.getCspType()).getElemType();
		}
		setTypeOf(node, typeFactory.getSetTypeOf(typeFactory.getTupleType(elementTypes)));
	}
	
	public void checkLambdaExpression(Node node) {
		CspTypeResult bodyTypeResult = exprTypes.pop();
		// The body was pushed on the stack and the parameters were collected in the current list.
		// The type is a function from those parameter types to the body's type.
		CspType[] parameterTypes = getTypes(endList());
		CspFunctionType lambdaType = typeFactory.getFunctionType(bodyTypeResult.getCspType(), parameterTypes);
		setTypeOf(node, lambdaType, bodyTypeResult);
	}
		
	public void checkSameType(Node node, Token op) {
		CspTypeResult rightTypeResult = exprTypes.pop();
		CspTypeResult leftTypeResult = exprTypes.pop();
		// The right operand must match the left one's type, and the result takes the left one's
		// type.
		Assert(leftTypeResult.getCspType(), rightTypeResult);
		setTypeOf(node, leftTypeResult.getCspType(), leftTypeResult, rightTypeResult);
	}
	
	public void checkSameType(Node node, Token op, CspType resultType) {
		CspTypeResult rightTypeResult = exprTypes.pop();
		CspTypeResult leftTypeResult = exprTypes.pop();
		// Both operands must agree as above, but the result type is given by the caller, for
		// example a boolean result for a comparison.
		Assert(leftTypeResult.getCspType(), rightTypeResult);
		setTypeOf(node, resultType, leftTypeResult, rightTypeResult);
	}
	
	public void checkBinaryProcess(Node node, Token op) {
		checkBinary(node, op, typeFactory.getProcessType(), typeFactory.getProcessType(), typeFactory.getProcessType());
	}
	
	/**
	 * Both operands stay as parts of the result, so later checks can match them one by one.
	 */
	public void checkBinary(Node node, Token op, CspType leftExpectedType, CspType rightExpectedType, CspType resultType) {
		CspTypeResult rightTypeResult = exprTypes.pop();
		CspTypeResult leftTypeResult = exprTypes.pop();
		Assert(leftExpectedType, leftTypeResult);
		Assert(rightExpectedType, rightTypeResult);
		setTypeOf(node, resultType, leftTypeResult, rightTypeResult);
	}
		
	public void checkSequenceCat(ACspCatSequenceExpr node) {
		CspTypeResult rightTypeResult = exprTypes.pop();
		CspTypeResult leftTypeResult = exprTypes.pop();
		// One fresh generic is shared by both checks and the result, so an element type bound
		// while checking one operand can constrain the other operand and the result.
		CspType generic = new CspGenericParameter("T");
		Assert(typeFactory.getSequenceTypeOf(generic), leftTypeResult);
		Assert(typeFactory.getSequenceTypeOf(generic), rightTypeResult);
		setTypeOf(node, typeFactory.getSequenceTypeOf(generic), leftTypeResult, rightTypeResult);
	}
	
	public void checkSequenceLength(ACspLengthExpr node) {
		// A fresh generic for each call keeps a binding from one expression from reaching the
		// next.
		CspType generic = new CspGenericParameter("T");
		checkUnary(node, node.getHash() , typeFactory.getSequenceTypeOf(generic), typeFactory.getIntType());
	}
	
	public void checkUnary(Node node, Token op, CspType expectedType, CspType resultType) {
		CspTypeResult cspTypeResult = exprTypes.pop();
		Assert(expectedType, cspTypeResult);
		setTypeOf(node, resultType, cspTypeResult);
	}
	
	/**
	 * The elements come from the current list, in order.
	 */
	public void checkTuple(ACspTuple node) {
		Queue<CspTypeResult> elements = endList();
		// The results are taken before getTypes, which empties the queue.
		CspTypeResult[] results = toArray(elements);
		CspType[] elementTypes = getTypes(elements);
		// For example, elements 1 and true give tuple(Int, Bool) with two parts, which
		// match(CspTupleType) later compares one by one.
		CspType tupleType = typeFactory.getTupleType(elementTypes);
		setTypeOf(node, tupleType, results);
	}
	
	public void checkEvent() {
		CspTypeResult cspTypeResult = exprTypes.pop();
		CspType type = cspTypeResult.getCspType();
		// A function counts as an event when its return type is the event type.
		if (type instanceof CspFunctionType) {
			type = ((CspFunctionType)cspTypeResult.getCspType()).getReturnType();
		}
		// Nothing is pushed, so this check only removes the event from the stack.
		Assert(typeFactory.getEventType(), cspTypeResult.getNode(), type);
	}
	
	/**
	 * The variable was pushed before its source. ordered selects a sequence source, otherwise a
	 * set source. The variable must have the source's element type. Both entries are consumed and
	 * nothing is pushed.
	 */
	public void checkVariable(ACspVariable node, boolean ordered) {
		CspTypeResult rightTypeResult = exprTypes.pop();
		CspTypeResult leftTypeResult = exprTypes.pop();
		CspType expectedType;
		if (ordered) {
			Assert(typeFactory.getSequenceType(), rightTypeResult);
			expectedType = ((CspSequenceType)rightTypeResult.getCspType()).getElemType();
		} else {
			Assert(typeFactory.getSetType(), rightTypeResult);
			expectedType = ((CspSetType)rightTypeResult.getCspType()).getElemType();
		}
		Assert(expectedType, leftTypeResult);
	}	

	/**
	 * Each call must be paired with endNestedCheck, which restores the stack saved here.
	 */
	void startNestedCheck(Node node) {
		stacksStack.push(exprTypes);
		exprTypes = new Stack<CspTypeResult>();
	}

	void endNestedCheck(Node node) {
		// Only the top of the inner stack survives. Its type, without its parts, is pushed on the
		// outer stack under the given node.
		CspTypeResult tr = exprTypes.pop();
		exprTypes = stacksStack.pop();
		setTypeOf(node, tr.getCspType());
	}
			
	public void checkProjection(PProjection node) {
		// The top is peeked, not popped, because the private overload pops it together with the
		// entry below.
		CspTypeResult cspTypeResult = exprTypes.peek();
		boolean canProject = true;
		if (cspTypeResult instanceof CspFunctorObject) {
			CspFunctorObject functor = (CspFunctorObject)cspTypeResult;
			CspFunctionType funType = (CspFunctionType)functor.getCspType();
			// A functor on top that returns a datatype is still waiting for its own argument, so
			// nothing is applied yet. Any other top entry is taken as the argument of the entry
			// below it.
			canProject = !(funType.getReturnType() instanceof CspDataType);
		}
		if (canProject) {
			checkProjection(cspTypeResult.getNode());
		}
	}
		
	private void checkProjection(Node node) {
		// The argument was pushed last, so it is popped before the functor.
		CspTypeResult rightTypeResult = exprTypes.pop();
		CspTypeResult leftTypeResult = exprTypes.pop();
		
		// Only a functor whose return type is a datatype can be applied here.
		if (!(leftTypeResult instanceof CspFunctorObject)) {
			String msg = String.format(MSG_TYPE_ERROR_FORMAT, "\\ T @ datatype", leftTypeResult.getCspType());
			throw new CspTypeException(msg, null, leftTypeResult.getNode(), leftTypeResult.getCspType());
		}
		
		CspFunctorObject functor = (CspFunctorObject)leftTypeResult;
		CspFunctionType funType = (CspFunctionType)functor.getCspType();
		
		if (!(funType.getReturnType() instanceof CspDataType)) {
			String msg = String.format(MSG_TYPE_ERROR_FORMAT, "\\ T @ datatype", leftTypeResult.getCspType());
			throw new CspTypeException(msg, null, leftTypeResult.getNode(), leftTypeResult.getCspType());
		}
		
		// Only the first parameter is looked at. A composite parameter, meaning several fields,
		// may be supplied in parts by the overload.
		CspType expectedType = funType.getParametersTypes()[0];
		
		if (expectedType instanceof CspCompositeType) {
			checkProjection(functor.getNode(), funType, (CspCompositeType) expectedType, rightTypeResult);
		} else {
			
			// A single non-composite parameter cannot take a composite argument, since that would
			// supply several values for one field.
			if (rightTypeResult.getCspType() instanceof CspCompositeType) {
				String msg = String.format(MSG_TYPE_ERROR_FORMAT, expectedType, rightTypeResult.getCspType());
				throw new CspTypeException(msg, expectedType, rightTypeResult.getNode(), rightTypeResult.getCspType());
			}
			
			Assert(expectedType, rightTypeResult);
			// For example, a constructor taking Int applied to an Int pushes the constructor's
			// datatype.
			finishCheckProjection(rightTypeResult.getNode(), funType.getReturnType());	
		}
	}
	
	private void finishCheckProjection(Node resultNode, CspType cspType) {
		// The entry peeked before the push is the one that ends up just below the new result.
		if (exprTypes.isEmpty()) {
			setTypeOf(resultNode, cspType);
		} else {
			CspTypeResult lastTypeResult = exprTypes.peek();
			setTypeOf(resultNode, cspType);
			if (lastTypeResult instanceof CspFunctorObject) {
				CspFunctorObject functor = (CspFunctorObject)lastTypeResult;
				CspFunctionType lastFunType = (CspFunctionType)functor.getCspType();
				// If that entry is a functor returning a datatype, the new result becomes its
				// argument. A chain of constructor applications therefore collapses from the top
				// down.
				if (lastFunType.getReturnType() instanceof CspDataType) {
					checkProjection(lastTypeResult.getNode());
				}
			}
		}	
	}
		
	/**
	 * The expected fields are queued. Each part of the argument then takes its share of them: a
	 * composite part takes as many fields as it has types, an unknown last part takes all that
	 * remain, and any other part takes one field.
	 */
	private void checkProjection(Node node, CspFunctionType funType, CspCompositeType expectedType, CspTypeResult rightTypeResult) {
		
		Queue<CspType> queue = new LinkedList<CspType>();
		CspType[] types;
		
		for (CspType t : expectedType.getTypes()) {
			queue.add(t);
		}
		if (rightTypeResult.getCspType() instanceof CspCompositeType) {
			CspType foundTypes[] = ((CspCompositeType)rightTypeResult.getCspType()).getTypes();
			// Counts the argument composite's types, not its parts. Supplying more than there are
			// fields is an error.
			if (foundTypes.length > queue.size()) {
				String msg = String.format(MSG_TYPE_ERROR_FORMAT, expectedType, rightTypeResult.getCspType());
				throw new CspTypeException(msg, expectedType, rightTypeResult.getNode(), rightTypeResult.getCspType());
			}
			ArrayList<CspTypeResult> compoundResults = rightTypeResult.getCompoundResults();
			for (int j = 0; j < compoundResults.size(); j++) {
				CspType temp = compoundResults.get(j).getCspType();
				if (temp instanceof CspDeclarationLink) {
					temp = ((CspDeclarationLink)temp).getCspType();
				}
				if (temp instanceof CspCompositeType) {
					types = ((CspCompositeType) temp).getTypes();
					CspType[] consumeTypes = consume(types.length, queue);
					temp = typeFactory.getCompositeType(consumeTypes);
				} else {
					// For example, with fields Int, Bool, Int and parts [Int, x], where x's type
					// is unknown, x is asserted against Bool.Int, and match then gives x that
					// type.
					if (temp == typeFactory.getUnknownType() && j == compoundResults.size() - 1) {
						CspType[] consumeTypes = consume(queue.size(), queue);
						temp = typeFactory.getCompositeType(consumeTypes);
					} else {
						temp = queue.poll();
					}
				}
				Assert(temp, compoundResults.get(j));
			}			
		} else {
			Assert(queue.poll(), rightTypeResult);
		}
		
		// With every field supplied, the application yields the return type.
		if (queue.size() == 0) {
			finishCheckProjection(node, funType.getReturnType());
		} else {
			CspType paramType;
			if (queue.size() == 1) {
				paramType = queue.poll();
			} else {
				CspType[] consumeTypes = consume(queue.size(), queue);
				paramType = typeFactory.getCompositeType(consumeTypes);
			}
			// With fields left over, the result is a partly applied functor. For example, fields
			// Int, Bool, Int with the argument Int leave a function from Bool.Int to the datatype.
			setTypeOf(node, typeFactory.getFunctionType(funType.getReturnType(), paramType));
		}	
	}
	
	/**
	 * Polls n types in queue order. Poll returns null on an empty queue, so an n larger than the
	 * queue leaves nulls at the end.
	 */
	private CspType[] consume(int n, Queue<CspType> types) {
		CspType[] consumeTypes = new CspType[n];
		for (int i = 0; i < n; i++) {
			consumeTypes[i] = types.poll();
		}
		return consumeTypes;
	}

	public void checkTypedVar(Node node) {
		CspTypeResult sourceValue = exprTypes.pop();
		Queue<CspTypeResult> param = endList();
		// Only the first queued entry is taken as the variable.
		CspTypeResult paramValue = param.peek();
		Assert(typeFactory.getSetType(), sourceValue);
		// The source must be a set. The variable must have its element type, and that type is
		// pushed as the node's result.
		CspType expectedType = ((CspSetType)sourceValue.getCspType()).getElemType();
		Assert(expectedType, paramValue);
		setTypeOf(node, expectedType);
	}

	public void checkCommunications(ACspEvent node) {
		// The communication fields after a channel come from the current list.
		Queue<CspTypeResult> communications = endList();
		if (communications.size() == 1) {
			// The component keeps its own parts, so a tuple's elements are still matched one by one.
			CspTypeResult result = newTypeResult(communications.peek().getNode(), communications.peek().getCspType());
			result.getCompoundResults().addAll(communications.peek().getCompoundResults());
			exprTypes.push(result);
		} else {
			CspTypeResult[] results = toArray(communications);
			CspType[] resultTypes = getTypes(communications);
			// Several fields become one composite with their results as parts. For example, fields
			// 1 and true give Int.Bool for the channel below on the stack to consume.
			CspType cspType = typeFactory.getCompositeType(resultTypes);
			exprTypes.push(newTypeResult(node, cspType, results));
		}
		// Applies the channel below to the pushed communication; it throws unless that entry is a
		// functor returning a datatype.
		checkProjection(node);
	}
	
	/**
	 * A callee of unknown type becomes a functor typed by its arguments. An unknown return type
	 * defers the whole call as a CspLazyEvaluation until an Assert supplies the expected type. A
	 * callee defined further on is a link to the unknown type, and its call is also kept for
	 * checkDeferredCalls.
	 */
	public CspType checkCall(Node node) {
		CspType retType = null;
		// The callee was pushed on the stack, while the arguments were collected in the current
		// list.
		CspTypeResult cspTypeResult = exprTypes.pop();
		Queue<CspTypeResult> arguments = endList();
		CspType calleeType = cspTypeResult.getCspType();
		CspDeclarationLink callee = null;
		// The link is remembered so that a call made before the definition can later be tied back
		// to its declaration.
		if (calleeType instanceof CspDeclarationLink) {
			callee = (CspDeclarationLink)calleeType;
			calleeType = callee.getCspType();
		}
		if (calleeType == typeFactory.getUnknownType()) {
			// The types are read from a copy, so the arguments stay queued for the lazy evaluation.
			cspTypeResult = new CspFunctorObject(cspTypeResult.getNode(), typeFactory.getFunctionType(calleeType, getTypes(new LinkedList<CspTypeResult>(arguments))));
		}
		if (cspTypeResult instanceof CspFunctorObject) {
			CspFunctorObject functor = (CspFunctorObject)cspTypeResult;
			CspFunctionType funType = (CspFunctionType)functor.getCspType();
			if (funType.getReturnType() == typeFactory.getUnknownType()) {
				// The call gets its own copy of the function type, so the return type that an Assert
				// gives it later is not kept by the callee for its other calls.
				retType = new CspLazyEvaluation(node, typeFactory.getFunctionType(funType.getReturnType(), funType.getParametersTypes()), arguments);
				setTypeOf(node, retType);
				// The callee's link is still unknown only when its definition has not been checked
				// yet.
				if (callee != null && calleeType == typeFactory.getUnknownType()) {
					deferredCalls.put((CspLazyEvaluation)retType, callee);
				}
			} else {
				// With a known return type, the arguments are checked now. Too few arguments yield
				// a function of the remaining parameters, which is pushed as a functor so it can
				// be applied later. For example, a function from Int, Bool to Int called with one
				// Int yields a function from Bool to Int.
				retType = checkCall(funType, arguments);			
				if (retType instanceof CspFunctionType) {
					exprTypes.push(new CspFunctorObject(node, (CspFunctionType)retType));
				} else {
					setTypeOf(node, retType);
				}
			}
			return retType;
		}
		
		String msg = String.format(MSG_TYPE_ERROR_FORMAT, "\\ T @ T1", cspTypeResult.getCspType());
		throw new CspTypeException(msg, null, node, cspTypeResult.getCspType());
	}
	
	/**
	 * Looks again at the calls that came before the definition of decl, now that its type is
	 * known. Their arguments are checked and each call takes the return type, as if it came after
	 * the definition. A type that an Assert gave such a call meanwhile must agree with it.
	 */
	void checkDeferredCalls(CspDeclaration decl) {
		// An explicit iterator allows the matched entries to be removed while walking the map.
		Iterator<Map.Entry<CspLazyEvaluation, CspDeclarationLink>> calls = deferredCalls.entrySet().iterator();
		while (calls.hasNext()) {
			Map.Entry<CspLazyEvaluation, CspDeclarationLink> call = calls.next();
			// Declarations are compared by identity.
			if (call.getValue().getLinkedDeclaration() == decl) {
				calls.remove();
				CspLazyEvaluation lazy = call.getKey();
				// A declaration that turns out not to be a function cannot have been called.
				if (!(decl.getCspType() instanceof CspFunctionType)) {
					String msg = String.format(MSG_TYPE_ERROR_FORMAT, "\\ T @ T1", call.getValue());
					throw new CspTypeException(msg, null, lazy.getNode(), call.getValue());
				}
				// The arguments stay in the lazy evaluation's queue, since checkCall iterates them
				// without polling.
				CspType retType = checkCall((CspFunctionType)decl.getCspType(), lazy.getArguments());
				// A non-null evaluated type means match has already fixed this call's type from
				// its context.
				if (lazy.getEvaluatedType() != null) {
					Assert(lazy.getEvaluatedType(), lazy.getNode(), retType);
				}
				lazy.setEvaluatedType(retType);
			}
		}
	}
	
	private CspType checkCall(CspFunctionType funType, Queue<CspTypeResult> arguments) {
		// The parameter types are copied into a queue, so polling it leaves the function type's
		// own array untouched.
		Queue<CspType> cloneParamTypes = new LinkedList<CspType>();
		for (CspType t : funType.getParametersTypes()) {
			cloneParamTypes.add(t);
		}
		if (arguments.size() > cloneParamTypes.size()) {
			// The error is reported at the parent of the first argument. getTypes drains the
			// arguments, which happens only on this throwing path.
			throw new CspTypeException("Too many arguments.", funType, arguments.element().getNode().parent(), typeFactory.getTupleType(getTypes(arguments)));
		}		
		// Arguments are matched to parameters in order.
		for (CspTypeResult tr : arguments) {
			Assert(cloneParamTypes.peek(), tr);
			cloneParamTypes.poll();
		}
		if (cloneParamTypes.size() > 0) {
			Object[] os = cloneParamTypes.toArray();
			CspType[] paramTypes = new CspType[os.length];
			System.arraycopy(os, 0, paramTypes, 0, os.length);
			// Leftover parameters give a function of those parameters with the same return type.
			return  typeFactory.getFunctionType(funType.getReturnType(), paramTypes);
		}
		return funType.getReturnType();
	}
	
	public void Assert(CspType expectedType) {
		// Pops the checked result, so it is consumed.
		Assert(expectedType, exprTypes.pop());
	}
	
	public void AssertOnly(CspType expectedType) {
		// Peeks, so the checked result stays on the stack for the next check.
		Assert(expectedType, exprTypes.peek());
	}

	public void Assert(CspType expectedType, Node node, CspType foundType) {
		// Wraps an already known type as a result with no parts.
		Assert(expectedType, newTypeResult(node, foundType));
	}
		
	private void Assert(CspType expectedType, CspTypeResult cspTypeResult) {
		
		// The error names the expected type and the found type.
		if (!match(expectedType, cspTypeResult)) {			
			String msg = String.format(MSG_TYPE_ERROR_FORMAT, expectedType, cspTypeResult.getCspType());
			throw new CspTypeException(msg, expectedType, cspTypeResult.getNode(), cspTypeResult.getCspType());	
	    }
	}
	/**
	 * The order of the tests matters. Lazy calls, and an expected generic or link, are resolved
	 * before any direct comparison, and a found generic or link is unwrapped before any comparison
	 * by structure.
	 */
	private boolean match(CspType expectedType, CspTypeResult cspTypeResult) {
		CspType foundCspType = cspTypeResult.getCspType();
		
		// A lazy call takes the expected type as its return type, checks its arguments against the
		// parameters and records the result. It is accepted unless checkCall throws.
		if (foundCspType instanceof CspLazyEvaluation) {
			CspLazyEvaluation lazy = (CspLazyEvaluation)foundCspType;
			lazy.getFunType().setReturnType(expectedType);
			CspType retType = checkCall(lazy.getFunType(), lazy.getArguments());
			lazy.setEvaluatedType(retType);
			if (retType instanceof CspFunctionType) {
				cspTypeResult = new CspFunctorObject(lazy.getNode(), (CspFunctionType)retType);
			} else {
				cspTypeResult = newTypeResult(lazy.getNode(), retType);
			}
			log(lazy.getNode(), lazy.getEvaluatedType());
			return true;
		}
				
		if (expectedType instanceof CspGenericParameter) {
			return match((CspGenericParameter)expectedType, cspTypeResult);
		}
		
		if (expectedType instanceof CspDeclarationLink) {
			return match((CspDeclarationLink)expectedType, cspTypeResult);
		}		
		
		// Accepted directly: the same instance, the same name, an expected any or unknown type, or
		// an int against an int range in either direction.
		if (expectedType == foundCspType || 
		   (expectedType.getName().equals(foundCspType.getName())) ||
			expectedType == typeFactory.getAnyType() ||
		    expectedType == typeFactory.getUnknownType() ||
		    (expectedType instanceof CspIntType && foundCspType instanceof CspIntRangeType) ||
		    (expectedType instanceof CspIntRangeType && foundCspType instanceof CspIntType)) {
			return true;
		} 
		
		if (foundCspType instanceof CspGenericParameter) {
			CspGenericParameter gen = (CspGenericParameter)foundCspType;
			// An unbound generic found here is bound to the expected type. A bound one is unbound
			// before its type is compared, so a binding lasts for one comparison only.
			if (gen.getCurrentCspType() == null) {
				gen.setCurrentCspType(expectedType);
				return true;
			} else {
				CspType t = gen.getCurrentCspType();
				gen.setCurrentCspType(null);
				return match(expectedType, new CspTypeResult(null, t));
			}
		}
		
		if (foundCspType instanceof CspDeclarationLink) {
			CspDeclarationLink link = (CspDeclarationLink)foundCspType;
			// A declaration of still unknown type is given the expected type, which infers it from
			// its use. The result is then rechecked with the link's current type.
			if (link.getCspType() == typeFactory.getUnknownType()) {
				link.setCspType(expectedType);
				log(link.getLinkedDeclaration().getNode(), link.getCspType());
			}
			cspTypeResult.setCspType(link.getCspType());
			return match(expectedType, cspTypeResult);
		}
		       
		// Structured types are compared part by part, using the results' compound parts.
		if (expectedType instanceof CspCompositeType && foundCspType instanceof CspCompositeType) {
			return match((CspCompositeType)expectedType, cspTypeResult);
		}
		
		if (expectedType instanceof CspTupleType && foundCspType instanceof CspTupleType) {
			return match((CspTupleType)expectedType, cspTypeResult);
		}
		
		if (expectedType instanceof CspSetType && foundCspType instanceof CspSetType) {
			return match((CspSetType)expectedType, cspTypeResult);
		}
		
		if (expectedType instanceof CspSequenceType && foundCspType instanceof CspSequenceType) {
			return match((CspSequenceType)expectedType, cspTypeResult);
		}
		
		if (expectedType instanceof CspFunctionType && foundCspType instanceof CspFunctionType) {
			return match((CspFunctionType)expectedType, cspTypeResult);
		}		
         
		return false;
	}
	
	/**
	 * An unbound generic is bound to the found type. Once bound, later found types must match that
	 * binding.
	 */
	private boolean match(CspGenericParameter gen, CspTypeResult cspTypeResult) {
		if (gen.getCurrentCspType() == null) {
			gen.setCurrentCspType(cspTypeResult.getCspType());
			return true;
		} else {
			return match(gen.getCurrentCspType(), cspTypeResult);
		}
	}
	
	private boolean match(CspDeclarationLink link, CspTypeResult cspTypeResult) {
		CspType foundCspType = cspTypeResult.getCspType();
		if (foundCspType instanceof CspDeclarationLink) {
			CspDeclarationLink l = (CspDeclarationLink)foundCspType;
			// Two links to the same declaration always match. Links to different declarations also
			// match; the expected link only adopts the other's type if its own is unknown.
			if (l.getLinkedDeclaration() == link.getLinkedDeclaration()) {
				return true;
			} else {
				if (link.getCspType() == typeFactory.getUnknownType()) {
					link.setCspType(l.getCspType());
				}
				return true;
			}
		}
		// An unknown declaration takes the found type before the comparison, so it is inferred
		// from the value it is checked against.
		if (link.getCspType() == typeFactory.getUnknownType()) {
			link.setCspType(foundCspType);
			log(link.getLinkedDeclaration().getNode(), link.getCspType());
		} 		
		return match(link.getCspType(), cspTypeResult);
	}
		
	private boolean match(CspCompositeType compositeType, CspTypeResult cspTypeResult) {
		CspType expectedTypes[] = compositeType.getTypes();	
		CspType foundTypes[] = ((CspCompositeType)cspTypeResult.getCspType()).getTypes();
		// The flat type counts must be equal. A composite part takes a slice of the expected types
		// as long as its own type list. For example, expected Int, Bool, Int against parts [Int,
		// Bool.Int] compares Int with Int, then Bool.Int with the second part.
		if (expectedTypes.length == foundTypes.length) {
			int i = 0;
			for (CspTypeResult tr : cspTypeResult.getCompoundResults()) {
				if (tr.getCspType() instanceof CspCompositeType) {
					int n = ((CspCompositeType)tr.getCspType()).getTypes().length;
					CspType tempExpTypes[] = new CspType[n];
					System.arraycopy(expectedTypes, i, tempExpTypes, 0, n);
					if (!match(typeFactory.getCompositeType(tempExpTypes), tr)) {
						return false;
					}
					i += n;
				} else {
					if (!match(expectedTypes[i], tr)) {
						return false;
					} else {
						i++;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	private boolean match(CspTupleType tupleType, CspTypeResult cspTypeResult) {
		CspType expectedTypes[] = tupleType.getTypes();
		CspType foundTypes[] = ((CspTupleType)cspTypeResult.getCspType()).getTypes();
		// Parts are matched to the expected types by position. A result without parts is judged by
		// length alone.
		if (expectedTypes.length == foundTypes.length) {
			int i = 0;
			for (CspTypeResult tr : cspTypeResult.getCompoundResults()) {
				if (!match(expectedTypes[i++], tr)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	private boolean match(CspSetType setType, CspTypeResult cspTypeResult) {
		CspType expectedElemType = setType.getElemType();
		ArrayList<CspTypeResult> compoundResults = cspTypeResult.getCompoundResults();
		// Only the first part is checked. A set with no recorded parts, such as an empty literal,
		// matches a set of any element type.
		if (compoundResults.size() != 0 && !match(expectedElemType, compoundResults.get(0))) {
			return false;
		}
		return true;
	}
	
	private boolean match(CspSequenceType seqType, CspTypeResult cspTypeResult) {
		CspType expectedElemType = seqType.getElemType();
		ArrayList<CspTypeResult> compoundResults = cspTypeResult.getCompoundResults();
		// As with sets, only the first element is checked, and an empty sequence matches any
		// element type.
		if (compoundResults.size() != 0 && !match(expectedElemType, compoundResults.get(0))) {
			return false;
		}
		return true;
	}
			
	private boolean match(CspFunctionType functionType, CspTypeResult cspTypeResult) {
		CspType expectedParamTypes[] = functionType.getParametersTypes();
		CspType expectedResultType = functionType.getReturnType();	
		CspFunctionType foundFunctionType = (CspFunctionType)cspTypeResult.getCspType();
		CspType foundParamTypes[] = foundFunctionType.getParametersTypes();
		CspType foundResultType = foundFunctionType.getReturnType();
		Node node = cspTypeResult.getNode();
		boolean ret = false;
		// The return types are compared first, then the parameter count, then each parameter in
		// order. The found types are wrapped as results with no parts.
		if (match(expectedResultType, new CspTypeResult(node, foundResultType))) {
			if (expectedParamTypes.length == foundParamTypes.length) {
				ret = true;
				for (int i = 0; i < foundParamTypes.length; i++) {
					if (!match(expectedParamTypes[i], new CspTypeResult(node, foundParamTypes[i]))) {
						ret = false;
						break;
					}
				}
			}
		}
		return ret;
	}
		
	private CspType[] getTypes(Queue<CspTypeResult> typeResults) {
		CspType elementTypes[] = new CspType[typeResults.size()];
		for (int i = 0; i < elementTypes.length; i++) {
			// Polls each entry, so the queue is empty afterwards. The types come out in queue
			// order.
			elementTypes[i] = typeResults.poll().getCspType();
		}
		return elementTypes;
	}

	private CspTypeResult[] toArray(Queue<CspTypeResult> typeResults) {
		// Copies without draining, in queue order; checkTuple and checkCommunications rely on this
		// before calling getTypes.
		Object[] os = typeResults.toArray();
		CspTypeResult[] typeResultsArray = new CspTypeResult[os.length];
		System.arraycopy(os, 0, typeResultsArray, 0, os.length);
		return typeResultsArray;
	}

	protected void log(Node node, CspType cspType) {
		if (CspAnalyserConfig.debugging) {
			// A link is unwrapped, so the log shows the declaration's current type. Node and type
			// are written through their string forms.
			CspType type = (cspType instanceof CspDeclarationLink)?((CspDeclarationLink)cspType).getCspType():cspType;
			typeOfLogging.logInfo(
			String.format(	
			"    <type-inference>\n" +
			"      <node>\n" +
			"        %s\n" +
			"      </node>\n" +
			"      <type>\n" + 
			"        %s\n" +
			"      </type>\n" +
			"    </type-inference>", node, type));
		}
	}
	
	protected void finish() {
		// Closes the root element opened by start and then closes the logger, so no logging can
		// follow.
		if (CspAnalyserConfig.debugging) {
			typeOfLogging.logInfo("</type-inferences>");
			typeOfLogging.close();
		}
	}	
}
