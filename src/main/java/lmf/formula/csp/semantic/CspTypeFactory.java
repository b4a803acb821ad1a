package lmf.formula.csp.semantic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lmf.formula.csp.type.CspBoolType;
import lmf.formula.csp.type.CspCompositeType;
import lmf.formula.csp.type.CspDataType;
import lmf.formula.csp.type.CspFunctionType;
import lmf.formula.csp.type.CspIntRangeType;
import lmf.formula.csp.type.CspIntType;
import lmf.formula.csp.type.CspSequenceType;
import lmf.formula.csp.type.CspSetType;
import lmf.formula.csp.type.CspTupleType;
import lmf.formula.csp.type.CspType;
import lmf.formula.csp.type.CspUnknownType;

/**
 * Builds CSP types. The basic types are one object per factory, so the checker can compare them by
 * identity. Function types are new objects, because their return type may be completed later.
 */
class CspTypeFactory {

	private final CspType unknownType = new CspUnknownType();
	private final CspType anyType = new CspType("Any");
	private final CspType intType = new CspIntType();
	private final CspType intRangeType = new CspIntRangeType();
	private final CspType boolType = new CspBoolType();
	private final CspType processType = new CspType("Proc");
	private final CspType eventType = new CspDataType("Event");
	private final CspType setOfEvent = new CspSetType(eventType);
	private final CspType setType = new CspSetType(unknownType);
	private final CspType sequenceType = new CspSequenceType(unknownType);

	/** A type not inferred yet. Expected, it matches anything. */
	CspType getUnknownType() {
		return unknownType;
	}

	/** A wildcard. Expected, it matches anything. */
	CspType getAnyType() {
		return anyType;
	}

	CspType getIntType() {
		return intType;
	}

	/** The type of a..b, printed "Int". */
	CspType getIntRangeType() {
		return intRangeType;
	}

	CspType getBoolType() {
		return boolType;
	}

	CspType getProcessType() {
		return processType;
	}

	/** The event type, a datatype named "Event". */
	CspType getEventType() {
		return eventType;
	}

	CspType getSetOfEvent() {
		return setOfEvent;
	}

	/** A set of unknown elements, which any set matches. It is also the type of {}. */
	CspType getSetType() {
		return setType;
	}

	CspType getSetTypeOf(CspType elemType) {
		return new CspSetType(elemType);
	}

	/** A sequence of unknown elements. */
	CspType getSequenceType() {
		return sequenceType;
	}

	CspType getSequenceTypeOf(CspType elemType) {
		return new CspSequenceType(elemType);
	}

	/** A dotted type. Composite components are flattened into it. */
	CspType getCompositeType(CspType... types) {
		List<CspType> flat = new ArrayList<CspType>();
		for (CspType t : types) {
			if (t instanceof CspCompositeType)
				Collections.addAll(flat, ((CspCompositeType)t).getTypes());
			else
				flat.add(t);
		}
		return new CspCompositeType(flat.toArray(new CspType[flat.size()]));
	}

	CspType getTupleType(CspType... types) {
		return new CspTupleType(types);
	}

	/** A new anonymous function type. */
	CspFunctionType getFunctionType(CspType returnType, CspType... parametersTypes) {
		return new CspFunctionType(returnType, parametersTypes);
	}

	/** A new function type with a name. */
	CspFunctionType getFunctionType(String name, CspType returnType, CspType... parametersTypes) {
		return new CspFunctionType(returnType, parametersTypes);
	}

	/** The type of a channel c : T, a function from T to an event. */
	CspFunctionType getChannel(String name, CspType fieldType) {
		return new CspFunctionType(eventType, fieldType);
	}

	/** The type of the datatype branch tag.T, a function from T to the datatype. */
	CspFunctionType getTag(String tag, CspType datatype, CspType fieldType) {
		return new CspFunctionType(datatype, fieldType);
	}
}
