/*
 * A tree visitor that turns the datatype definitions of a CSP specification into Handel-C text,
 * accumulated in hcCode. caseStart declares Bool and Int first, then walks the specification. Each
 * datatype definition collects branch names into currentBranches; a complex branch is expanded
 * into one name per combination of its component values. declareType then emits the member
 * defines, the cardinality, the set type, the singleton sets and the lookup tables. Definitions
 * that name a type not yet known go into skippedTypes, and the whole specification is walked again
 * until a pass skips nothing; the lookup maps stay filled for later queries.
 */
package evrivo.visitors;

import evrivo.exception.InvalidDatatypeTagException;
import evrivo.exception.UnsupportedConstructorException;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.util.CspUtil;
import evrivo.util.ListUtil;
import evrivo.util.MathUtil;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.node.ACspAbstractType;
import lmf.formula.csp.node.ACspAssert;
import lmf.formula.csp.node.ACspComplexBranch;
import lmf.formula.csp.node.ACspDatatypeDefinition;
import lmf.formula.csp.node.ACspSetType;
import lmf.formula.csp.node.ACspSimpleBranch;
import lmf.formula.csp.node.ACspTupleType;
import lmf.formula.csp.node.ACspType;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PBranch;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.type.CspSetType;
import lmf.formula.csp.type.CspType;

/**
 * This class is responsible for the compilation of Data Type Definitions.
 */
public class DatatypesVisitor extends ExtendedDepthFirstAdapter {

	/**
	 * Generated code, appended in declaration order; caseStart puts Bool and Int before any user
	 * type.
	 */
	private String hcCode = "";

	/**
	 * Datatype name to its collected branch names. Bool is declared without an entry here, so
	 * isDatatype returns false for it.
	 */
	private Hashtable     typeBranches;

	/**
	 * Tag to one value list per component, parallel to tagTypes; getArrayInstantiation reads these
	 * to build the lookup-table initialisers.
	 */
	private Hashtable     tagValues;

	private Hashtable     tagTypes;

	/**
	 * Tag to the datatype that owns it; getTags scans it to find a type's tags.
	 */
	private Hashtable     tagParents;

	private String        currentDefinition;

	private List<String>  currentBranches;
	
	private String        currentTag;

	private List<String>  currentTagBranches;

	/**
	 * Set fresh by caseACspComplexBranch before any component type is visited; the constructor
	 * leaves it unset.
	 */
	private List          currentTagValues;

	private List          currentTagTypes;

	private DirectivesVisitor    directives;

	private ConstantsAndFunctionsVisitor constants;

	/**
	 * True only while a definition's branch list is visited, so type nodes met anywhere else are
	 * ignored.
	 */
	private boolean isDatatype;
	
	/**
	 * Definitions deferred in the current pass; caseStart repeats the walk while this is
	 * non-empty.
	 */
	private List skippedTypes;
	
	/**
	 * Branch names without components, across all types; these are not registered as tool
	 * keywords.
	 */
	private Set<String> simpleBranches;

	private Hashtable typeLength;

	public DatatypesVisitor( DirectivesVisitor directives ,
			ConstantsAndFunctionsVisitor constants ) {
		this.typeBranches = new Hashtable();
		this.tagValues = new Hashtable();
		this.tagTypes = new Hashtable();
		this.tagParents = new Hashtable();
		this.directives = directives;
		this.constants = constants;
		this.currentBranches = new Vector<String>();
		this.currentTag = "";
		this.currentTagBranches = new Vector<String>();
		this.isDatatype = false;
		this.skippedTypes  = new Vector<String>();
		this.simpleBranches = new HashSet<String>();
		this.typeLength = new Hashtable();
	}
	
	public String getHcCode() {
		return this.hcCode;
	}

	/**
	 * Linear scan over every datatype's branch list, stopping at the first exact match.
	 */
	public boolean isATypeBranch( String name ) {
		boolean answer = false;
		Enumeration keys = typeBranches.keys();
		while ( !answer && keys.hasMoreElements() ) {
			List branches = getTypeBranches( (String) keys.nextElement() );
			for ( int i = 0 ; i < branches.size() && !answer ; i++ ) {
				if ( name.equals( branches.get( i ) ) ) {
					answer = true;
				}
			}
		}
		return answer;
	}

	public boolean isDatatype( String typeName ) {
		return typeBranches.containsKey( typeName );
	}

	/**
	 * Returns null for a name that has no datatype entry.
	 */
	public List getTypeBranches( String typeName ) {
		return (List) typeBranches.get( typeName );
	}

	public boolean isTag( String tag ) {
		return tagParents.containsKey( tag );
	}
	
	public List getTagValues( String tag ) {
		return (List) tagValues.get( tag );
	}

	public List getTagTypes( String tag ) {
		return (List) tagTypes.get( tag );
	}

	public String getTagParent( String tag ) {
		return (String) tagParents.get( tag );
	}

	/**
	 * Bit width recorded by declareTypeMembers or declareInt, or -1 for an unknown type.
	 */
	public int getTypeLength( String type ) {
		int length = -1;
		if ( typeLength.containsKey( type ) ) {
			length = ((Integer) typeLength.get( type ) ).intValue();
		}
		return length;
	}

	/*
	 * declares the basic types, then visits the specification until no type is skipped
	 */
	public void caseStart( Start node ) {
		
		declareBool();
		
		declareInt();
		
		node.getPSpecification().apply( this );
		
		int loops = 0;

		/*
		 * let's see if we have skipped any type due to mutual recursive definitions
		 */
		while ( skippedTypes.size()>0 ) {
			loops++;
			// A fresh list is needed so that only this pass's skips decide whether another pass
			// runs; types already declared are not declared again, because of the typeBranches
			// check.
			skippedTypes = new Vector( );
			node.getPSpecification().apply( this );
		}
		
	}

	/*
	 * asserts will be ignored
	 */
	public void caseACspAssert( ACspAssert node ) {
	}

	/*
	 * if we have a datatype definition, we are interested in what are the branches of this datatype
	 */
	public void caseACspDatatypeDefinition( ACspDatatypeDefinition definition ) {
		
		currentDefinition = definition.getName().toString().trim( );
		currentBranches = new Vector<String>( );
		isDatatype = true;
		
		definition.getBranchList( ).apply( this );

		// A skipped definition is not declared, and the branches it collected in this pass are
		// dropped; a later pass collects them again.
		if ( !skippedTypes.contains( currentDefinition ) ) {
			/*
			 * we don't want to redeclare a type!
			 */
			if ( !typeBranches.containsKey( currentDefinition ) ) {
				typeBranches.put( currentDefinition, currentBranches );
				declareType( currentDefinition, currentBranches );
				for (int i=0;i<currentBranches.size();i++) {
					// Only expanded names from complex branches are registered; names seen as
					// simple branches anywhere are left out.
					if ( !simpleBranches.contains( currentBranches.get(i) ) ) {
						HandelC.getInstance().addToolKeyword(currentBranches.get(i));
					}
				}
			}
		}
		isDatatype = false;
	}

	/*
	 * of course basic branches are easy to deal with
	 */
	public void caseACspSimpleBranch( ACspSimpleBranch node ) {
		String branch = node.getTagName( ).toString( ).trim( );
		simpleBranches.add( branch );
		currentBranches.add( branch );
	}

	/*
	 * complex branches will lead to collection of values
	 */
	public void caseACspComplexBranch( ACspComplexBranch node ) {
		currentTag = node.getTagName( ).toString( ).trim( );
		currentTagBranches = new Vector<String>( );
		// The tag starts as a single name, and each component type multiplies the list. For
		// example, tag C with components Bool and a three-branch type gives 1, then 2, then 6
		// names.
		currentTagBranches.add( currentTag );
		currentTagValues = new Vector();
		currentTagTypes = new Vector();
		// Recorded even when the definition is later skipped; a later pass overwrites the same
		// entries.
		tagParents.put( currentTag , currentDefinition );
		node.getCspType( ).apply( this );
		for ( int i = 0 ; i < currentTagBranches.size() ; i++ ) {
			String branch = currentTagBranches.get( i );
			currentBranches.add( branch );
		}
		tagValues.put( currentTag , currentTagValues );
		tagTypes.put( currentTag , currentTagTypes );
	}

	/*
	 * types may be basic or user defined, or even generic
	 * in case of being user defined, we must get all its branches
	 */
	public void caseACspType( ACspType node ) {
		/*
		 * basic types
		 */
		if ( node.getName( ).getText( ).equals( CspUtil.getBoolType( ) ) ) {
			if ( isDatatype ) {
				List booleanStrings = new Vector( );
				// Values are stored FALSE then TRUE, and the component's type is recorded as
				// BOOLEAN so the lookup table sizes this dimension by Bool's cardinality.
				booleanStrings.add( HandelC.LOGICAL_FALSE );
				booleanStrings.add( HandelC.LOGICAL_TRUE );
				currentTagValues.add( booleanStrings );
				currentTagTypes.add( HandelC.BOOLEAN );
				List newTagBranches = new Vector( );
				for ( int i = 0 ; i < currentTagBranches.size() ; i++ ) {
					/*
					 * we build the new name for the defined branch
					 * core name + _TRUE/_FALSE
					 */
					String branch = currentTagBranches.get( i ) + HandelC
							.UNDERSCORE + HandelC.LOGICAL_TRUE;
					newTagBranches.add( branch );
					branch = currentTagBranches.get( i ) + HandelC
							.UNDERSCORE + HandelC.LOGICAL_FALSE;
					newTagBranches.add( branch );
				}
				currentTagBranches = newTagBranches;
			}
		}
		else if ( node.getName( ).getText( ).equals( CspUtil.getIntType( ) ) ) {
			if ( isDatatype ) {
				List integerStrings = new Vector( );
				List range = MathUtil.getSignedIntRangeOrderedBySignedRepresentation( directives.getIntBits( ) );
				for ( int i = 0 ; i < range.size() ; i++ ) {
					// Values are kept as decimal strings; generateValue turns them back through
					// MathUtil.getIntName so that table entries spell the same names built below.
					integerStrings.add( "" + ( (Integer) range.get( i ) )
							.intValue() );
				}
				currentTagValues.add( integerStrings );
				currentTagTypes.add( HandelC.INTEGERL );
				List newTagBranches = new Vector( );
				for ( int i = 0 ; i < currentTagBranches.size() ; i++ )
					for ( int j = 0 ; j < range.size() ; j++ ) {
						/*
						 * we build the new name for the defined branch
						 * core name + _ + integer name
						 */
						String branch = currentTagBranches.get( i ) + HandelC
								.UNDERSCORE + MathUtil.getIntName( ( (Integer)
								range.get( j ) ).intValue() );
						newTagBranches.add( branch );
					}
				currentTagBranches = newTagBranches;
			}
		}
		/*
		 * user defined types
		 */
		else {
			String ref = node.getName( ).toString( ).trim( );
			if ( isDatatype ) {
				
				if ( typeBranches.containsKey( ref ) ) {
					/*
					 * must get the branches of the desired type
					 */
					List branches = ListUtil.reverse(( (List) typeBranches.get( ref ) ));
					updateTagBranchesAndTypes( branches );
					currentTagTypes.add( ref );
				}
				else if ( constants.containsConstant( ref ) ) {
					/*
					 * the type refers to a constant: its maximal type is used
					 */
					Node constantDefinition = constants.getConstantsDefinitions( ref );
					// The constant's maximal type is visited with this same visitor, so it passes
					// through the Bool, Int or user-type cases above.
					MaximalTypesInferenceVisitor.applyToMaximalType( this , constantDefinition );
				}
				else {
					/*
					 * ... or mutual recursive definitions ...
					 * TypeTwo = ... some type based on Type One ...
					 * Type One = ... some type based on Type Two ...
					 */
					if ( !skippedTypes.contains( currentDefinition ) ) {
						// The current definition is deferred rather than failed, because the
						// referenced type may be defined later in the specification.
						skippedTypes.add( currentDefinition );
					}
					// If the referenced type was itself deferred in this pass, the two definitions
					// refer to each other, and the exception lists every deferred name.
					if ( skippedTypes.contains( ref ) ) {
						skippedTypes.add( ref );
						throw new UnsupportedConstructorException( Messenger.MUTUALLY_RECURSIVE_DATATYPES , skippedTypes
								.toString() );
					}
				}
			}
		}
	}

	/*
	 * a set type will be included if it is a set of a type (user defined or basic)
	 * if it is a set of anything but types (eg a set of sets) it won't be supported
	 */
	public void caseACspSetType( ACspSetType node ) {
		if ( isDatatype ) {
			// The maximal type is inferred first only to reject sets of sets; otherwise the
			// maximal type is visited like any other component.
			MaximalTypesInferenceVisitor inference = new MaximalTypesInferenceVisitor( );
			node.apply( inference );
			CspType type = inference.getType();
			if ( type instanceof CspSetType && ( ( CspSetType ) type ).getElemType( ) instanceof CspSetType ) {
				throw new UnsupportedConstructorException( Messenger.TYPE_SETS_OF_SETS_DATATYPES ,
						currentDefinition );
			}
			MaximalTypesInferenceVisitor.applyToMaximalType( this , node );
		}
	}
	
	/**
	 * Abstract types are resolved through their maximal type, and only inside a datatype
	 * definition.
	 */
	public void caseACspAbstractType( ACspAbstractType node ) {
		if ( isDatatype ) {
			MaximalTypesInferenceVisitor.applyToMaximalType( this , node );
		}
	}

	/*
	 * tuple types won't be supported
	 */
	public void caseACspTupleType( ACspTupleType node ) {
		// Outside a datatype definition a tuple type is ignored, not rejected.
		if ( isDatatype ) {
			throw new UnsupportedConstructorException( Messenger.TUPLE_TYPE ,
					currentDefinition );
		}
	}

	/*
	 * combines every current tag branch with every given branch
	 */
	private void updateTagBranchesAndTypes( List branches ) {
		// The branch list becomes this component's value list. The names are multiplied: 2 current
		// names and 3 branches give 6 names of the form name_UNDERSCORE_branch.
		currentTagValues.add( branches );
		List newTagBranches = new Vector( );
		for ( int i = 0 ; i < currentTagBranches.size() ; i++ )
			for ( int j = 0 ; j < branches.size() ; j++ ) {
				/*
				 * we build the new name for the defined branch
				 * core name + _ + branch name
				 */
				String branch = currentTagBranches.get( i ) + HandelC
						.UNDERSCORE + branches.get( j );
				newTagBranches.add( branch );
			}
		currentTagBranches = newTagBranches;
	}

	/*
	 * returns the trimmed text of the branch
	 */
	private String translateBranch( String typeName , PBranch branch ) {
		return branch.toString().trim();
	}

	/*
	 * given the name of the type and a list of its branch names, 
	 * we build the declaration of its members, cardinality, the set that supports the type
	 * the singleton sets representing each one of the branches and the look-up tables for
	 * iterated operations
	 */
	public void declareType(String name , List branchNames ) {
		
		String comment = Messenger.DATATYPE_DECLARATION + HandelC.SPACE + name;
		hcCode += HandelC.getInstance().generateComment( comment );
		
		// The order matters: the set type uses the cardinality define, and the lookup tables use
		// the card variables of both this type and its component types.
		declareTypeMembers( name, branchNames );

		declareTypeCardinality( name, branchNames );
		
		declareTypeSet( name );
		
		declareSingletonSets( name, branchNames );
		
		declareSingletonSetsLookupTable( name, branchNames );
		
		declareLookupTables( name );
		
	}

	private void declareTypeMembers( String name, List branchNames ) {
		int size = branchNames.size( );
		// The width comes from MathUtil.getNumberOfBitsSigned on the branch count and is stored so
		// that getTypeLength can report it.
		int numberOfBits = MathUtil.getNumberOfBitsSigned( size );
		includeTypeLength( name , new Integer ( numberOfBits ) );
		String definition =  name + 
		HandelC.SPACE + 
		HandelC.UNSIGNED +
		HandelC.SPACE + 
		HandelC.INT +
		HandelC.SPACE +
		numberOfBits;
		hcCode	+= HandelC.getInstance().generateDefine( definition );
		// Values are given over the reversed list, so the last collected branch is 0. For example,
		// [a, b, c] gives c=0, b=1, a=2.
		List reverseBranches = ListUtil.reverse( branchNames );
		for (int i=0;i<size;i++) {
			definition =  reverseBranches.get(i) + 
			HandelC.SPACE + 
			i;
			hcCode += HandelC.getInstance().generateDefine( definition );
		}
	}

	private void declareSingletonSets( String typeName, List branchNames) {
		int size = branchNames.size( );
		// The bit string is written most significant first, so the branch at position i gets bit
		// size-1-i, which equals its member value. For example, a in [a, b, c] gets "100", which
		// is bit 2 and value 2.
		for (int i=0;i<size;i++) {
			hcCode	+= singletonSetDefinition( HandelC.getInstance().getSetVarOf( (String) branchNames.get( i ) ), i, size );
		}
		/*
		 * the empty set will also be declared
		 */
		hcCode	+= singletonSetDefinition( HandelC.getInstance().getEmptySetVarOf( typeName ), size, size );
	}

	private void declareSingletonSetsLookupTable( String type, List branches ) {
		String tableName = HandelC.getInstance().getSingletonSetsLookupTableName(type);
		String dimension = HandelC.ARRAY_BEGIN + HandelC.getInstance().getCardVarOf(type) + HandelC.ARRAY_END;
		// The reversal puts the entry for member value k at table index k, matching
		// declareTypeMembers.
		branches = ListUtil.reverse(branches);
		String array = HandelC.BLOCK_BEGIN;
		for (int i=0;i<branches.size();i++) {
			array = HandelC.getInstance().getSetOf(array+branches.get(i));
			if (i<branches.size()-1) {
				array += HandelC.SEP_ARGUMENTS;
			}
		}
		array += HandelC.BLOCK_END;
		String tableDecl = HandelC.STATIC
				+ HandelC.SPACE
				+ HandelC.getInstance().getSetVarOf( type )
				+ HandelC.SPACE
				+ tableName
				+ dimension
				+ HandelC.SPACE
				+ HandelC.ASSIGNMENT
				+ array
				+ HandelC.END_COMMAND;
		hcCode += tableDecl;
	}

	private void declareTypeCardinality( String name, List branchNames ) {
		String definition =  HandelC.getInstance().getCardVarOf( name ) + 
		HandelC.SPACE + 
		branchNames.size( );
		hcCode	+= HandelC.getInstance().generateDefine( definition );
	}
	
	private void declareTypeSet( String name ) {
		// The set type is one bit per member, its width given by the cardinality variable.
		String setsDef = HandelC.getInstance().getSetVarOf( name ) +
		HandelC.SPACE + 
		HandelC.UNSIGNED + 
		HandelC.SPACE + 
		HandelC.INT + 
		HandelC.SPACE + 
		
		HandelC.getInstance().getCardVarOf( name );
		hcCode	+= HandelC.getInstance().generateDefine( setsDef );
	}

	private String singletonSetDefinition( String setName , int branchIndex ,
			int numberOfBranches ) {
		String definition = setName 
		+ HandelC.SPACE
		+ HandelC.BINARY_PREFIX;
		// The string has exactly numberOfBranches digits, with at most one "1".
		for (int j=0;j<numberOfBranches;j++) { 
			if ( branchIndex == j ) {
				definition += "1";
			}
			else {
				definition += "0";
			}
		}
		return HandelC.getInstance().generateDefine( definition );
	}

	private void includeTypeLength( String type, Integer length ) {
		typeLength.put( type, length );
	}
	
	private void declareBool() {
		
		String comment = Messenger.DATATYPE_DECLARATION + HandelC.SPACE + HandelC.BOOLEAN;
		hcCode += HandelC.getInstance().generateComment( comment );

		// These values for currentDefinition and currentBranches are replaced by the first
		// datatype definition visited.
		currentDefinition = HandelC.BOOLEAN;
		currentBranches = new Vector<String>();
		currentBranches.add(HandelC.LOGICAL_TRUE);
		currentBranches.add(HandelC.LOGICAL_FALSE);
		// This goes through declareType with TRUE then FALSE, so FALSE gets value 0 and TRUE gets
		// 1; Bool gets no typeBranches entry.
		declareType( currentDefinition, currentBranches  );
	}
	
	private void declareInt() {
		
		String comment = Messenger.DATATYPE_DECLARATION + HandelC.SPACE + HandelC.INTEGERL;
		hcCode += HandelC.getInstance().generateComment( comment );
		
		// Int gets only a width define from the directives and a cardinality define; it has no
		// member names or singleton sets.
		String declaration = HandelC.INTEGERL
			+ HandelC.SPACE 
			+ HandelC.INT
			+ HandelC.SPACE
			+ directives.getIntBits();
		includeTypeLength(HandelC.INTEGERL, new Integer(directives.getIntBits()) );
		hcCode += HandelC.getInstance().generateDefine( declaration );

		declaration = HandelC.getInstance().getCardVarOf(HandelC.INTEGERL)
				+ HandelC.SPACE 
				+ getIntCard( );
		hcCode += HandelC.getInstance().generateDefine( declaration );
	}


	public String getIntName(int i) {
		return HandelC.INTEGERL + HandelC.UNDERSCORE + MathUtil.getIntName(i);
	}

	private int getIntCard( ) {
		return MathUtil.getCardinality( directives.getIntBits( ) );
	}

	@SuppressWarnings("unused")
	private int getIntMax( ) {
		return getIntCard( ) - 1;
	}

	private void declareLookupTables(String type) {
		// Tags come from Hashtable enumeration, so the order of the tables is not fixed.
		List tags = getTags(type);
		for (int i=0;i<tags.size();i++) {
			declareTagLookupTable(type,(String)tags.get(i));
		}
	}

	@SuppressWarnings("unchecked")
	private List getTags(String type) {
		List tags = new Vector( );
		Enumeration keys = tagParents.keys( );
		while ( keys.hasMoreElements( ) ) {			
			String key = (String) keys.nextElement();
			if ( tagParents.get( key ).equals( type ) ) {
				tags.add( key );
			}
		}
		return tags;
	}

	@SuppressWarnings("unchecked")
	private void declareTagLookupTable( String type, String tag ) {
		// A tag with no recorded component types makes the declaration fail with
		// InvalidDatatypeTagException.
		if ( tagTypes.containsKey( tag ) ) {
			List types  = (List) tagTypes.get( tag );
			List values = (List) tagValues.get( tag );
			String tableName = HandelC.getInstance().getLookupTableName(type,tag);
			String tableDimensions = "";
			// There is one array dimension per component, sized by that component type's
			// cardinality variable, such as BOOLEAN, INTEGERL or a user type name.
			for (int i=0;i<types.size();i++) {
				tableDimensions += HandelC.ARRAY_BEGIN;
				tableDimensions += HandelC.getInstance().getCardVarOf(types.get(i).toString());
				tableDimensions += HandelC.ARRAY_END;
			}
			// The element type of the table is the datatype itself; each cell names the expanded
			// branch built from that combination of component values.
			List options = ListUtil.cartesianProduct(values);
			String array = getArrayInstantiation(tag,values,options);
			String tableDecl = HandelC.STATIC
					+ HandelC.SPACE
					+ type
					+ HandelC.SPACE
					+ tableName
					+ tableDimensions
					+ HandelC.SPACE
					+ HandelC.ASSIGNMENT
					+ array
					+ HandelC.END_COMMAND;
			hcCode += tableDecl;
		}
		else {
			throw new InvalidDatatypeTagException( type , tag );
		}
	}

	@SuppressWarnings("unchecked")
	private String getArrayInstantiation(String tag,List values,List options) {
		String array = HandelC.BLOCK_BEGIN;
		// Each nesting level loops over the first remaining component's values and then recurses
		// on the rest, giving one brace level per component.
		int cardinality = ((List)values.get(0)).size(); 
		for (int i=0;i<cardinality;i++) {
			if (values.size()==1) {
				// The innermost level consumes product tuples from the front of options, which
				// empties that list. The tuples must come with the last component varying fastest,
				// so that each tuple lands at its matching index. For example, values [[F, T], [x,
				// y]] gives {{C_F_x, C_F_y}, {C_T_x, C_T_y}}.
				array += generateValue(tag,(List)options.remove(0));
			}
			else {
				array += getArrayInstantiation(tag,values.subList(1,values.size()),options);
			}		
			if (i!=cardinality-1) {
				array += HandelC.SPACE + HandelC.SEP_ARGUMENTS;
			}		
		}
		array += HandelC.BLOCK_END;		
		return array;
	}

	@SuppressWarnings("unchecked")
	private String generateValue(String tag,List values) {
		String value = tag;
		for (int i=0;i<values.size();i++) {
			String v = (String) values.get(i);
			try {
				// Numeric strings, which come from the Int case, are renamed through getIntName;
				// any other string makes the constructor throw, and the value is kept unchanged.
				Integer n = new Integer(v);
				v = MathUtil.getIntName(n);
			} catch (NumberFormatException e) {
			}
			value += HandelC.UNDERSCORE + v;
		}
		return value;
	}
}
