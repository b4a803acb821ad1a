package evrivo.messages;

import evrivo.exception.InvalidSelectBlockArgumentsException;
import evrivo.util.CspUtil;
import evrivo.util.ListUtil;
import evrivo.util.StringUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lmf.formula.csp.type.CspSetType;
import lmf.formula.csp.type.CspType;
import lmf.formula.csp.type.CspUnknownType;

/**
 * This class holds Handel-C syntax tokens, the fixed names used in generated code, and helpers
 * that build derived names. Most helpers also record each name they build as a tool keyword.
 */
public class HandelC 
{
	public static String CSP_EXTENSION = "csp";
	public static String EXTENSION = "hcc";
	public static String DOT        = "."; 
	public static String TEMPORARY_FILE   = "___temp";
	
	/*********************************/
	/***** Native Handel-C Syntax ****/
	/*********************************/
	public static String ADDRESS             = "&";
	public static String ALTERNATION         = "prialt";
	public static String ARRAY_BEGIN	     = "[";
	public static String ARRAY_END	         = "]";
	public static String ASSIGNMENT	         = "=";
	public static String AUTO	             = "auto";
	public static String BINARY_PREFIX       = "0b";
	public static String BLOCK_BEGIN		 = "{";
	public static String BIT_RANGE		     = ":";
	public static String BLOCK_END			 = "}";
	public static String BREAK          	 = "break";
	public static String BUS_IN              = "bus_in";
	public static String BUS_OUT             = "bus_out";
	public static String CASE           	 = "case";
	public static String CASE_SEP            = ":";
	public static String CHAN_DECL           = "chan";
	public static String CHANIN          	 = "chanin";
	public static String CHANOUT         	 = "chanout";
	public static String CHAR            	 = "char";
	public static String CLOCK           	 = "clock";
	public static String CONDITIONAL_COND    = "?";
	public static String CONDITIONAL_SEP     = ":";
	public static String CONSTANT            = "const";
	public static String CONTINUE            = "continue";
	public static String DEFAULT  	         = "default";
	public static String DEFINE  	         = "#define";
	public static String DELAY          	 = "delay";
	public static String DATA	             = "data";
	public static String DO          	     = "do";
	public static String DOUBLE       	     = "double";
	public static String END_COMMAND		 = ";";
	public static String ENUM                = "enum";
	public static String EXPR                = "expr";
	public static String EXTERN              = "extern";
	public static String EXTERNAL_DIVIDE     = "external_divide";
	public static String FAMILY              = "family";
	public static String FLOAT               = "float";
	public static String FOR          	     = "for";
	public static String GOTO                = "goto";
	public static String HC_MACRO			 = "macro";
	public static String IFSELECT			 = "ifselect";
	public static String IN					 = "in";
	public static String INLINE				 = "inline";
	/**
	 * This has the same text as CONDITIONAL_COND, so the two cannot be told apart by value.
	 */
	public static String INPUT_COMMUNICATION = "?";
	public static String INT                 = "int";
	public static String INT_WIDTH		     = "intwidth";
	public static String INTERFACE	  	     = "interface";
	public static String INTERNAL	  	     = "internal";
	public static String INTERNAL_DIVIDE     = "internal_divide";
	public static String LINE_COMMENT        = "//";
	public static String LOGICAL_AND         = "&&";
	public static String LOGICAL_BITWISE_AND = "&";
	public static String LOGICAL_BITWISE_NOT = "~";
	public static String LOGICAL_BITWISE_OR  = "|";
	public static String LOGICAL_BITWISE_XOR = "^";
	public static String LOGICAL_NOT         = "!";
	public static String LOGICAL_OR          = "||";
	public static String CONCAT              = "@";
	public static String TAKE_LSB            = "<-";
	public static String LOGICAL_VALUES      = "2";
	public static String LONG                = "long";
	/**
	 * This expands to "macro expr", and MACRO_PROC below expands to "macro proc".
	 */
	public static String MACRO_EXP		     = HC_MACRO + " " + EXPR;
	public static String PROC			     = "proc";
	public static String MACRO_PROC		     = HC_MACRO + " " + PROC;
	public static String MAIN	  		     = "main";
	public static String MATH_INC		     = "++";
	public static String MATH_DEC		     = "--";
	public static String MATH_DIFF	         = "-";
	public static String MATH_DIV	         = "/";
	public static String MATH_MULT	         = "*";
	public static String MATH_NEG		     = "-";
	public static String MATH_ONE		     = "1";
	public static String MATH_POW	         = "**";
	public static String MATH_REMAINDER      = "%";
	public static String MATH_SUM		     = "+";
	public static String MATH_ZERO		     = "0";
	public static String MPRAM	             = "mpram";
	public static String OUTPUT_COMMUNICATION = "!";
	public static String PAR_BEGIN           = "(";
	public static String PAR_END             = ")";
	public static String PARALLEL      	     = "par";
	public static String PART                = "part";
	public static String RAM                 = "ram";
	public static String REFERENCE		     = "*";
	public static String REGISTER            = "register";
	public static String REL_EQUALS          = "==";
	public static String REL_GREATER         = ">";
	public static String REL_GREATER_EQUALS  = ">=";
	public static String REL_LESS            = "<";
	public static String REL_LESS_EQUALS     = "<=";
	public static String REL_NOT_EQUALS      = "!=";
	public static String RELEASE_SEMAPHOR    = "releasesema";
	public static String RESET		         = "reset";
	public static String RETURN		         = "return";
	public static String ROM      		     = "rom";
	public static String SELECT         	 = "select";
	public static String SEMAPHOR     	     = "sema";
	public static String SEP_ARGUMENTS	     = ",";
	public static String SEQUENCE      	     = "seq";
	public static String SHARED          	 = "shared";
	public static String SHORT               = "short";
	public static String SIGNAL              = "signal";
	public static String SIGNED              = "signed";
	public static String SIZEOF              = "sizeof";
	public static String SPACE        	     = " ";
	public static String STATIC    	         = "static";
	public static String STRUCT	             = "struct";
	public static String SWITCH    	         = "switch";
	public static String TRY                 = "try";
	public static String TRY_SEMAPHOR        = "trysema";
	public static String TYPEDEF  	         = "typedef";
	public static String UNDEFINED		     = "undefined";
	public static String UNSIGNED	         = "unsigned";
	public static String VOID                = "void";
	public static String VOLATILE            = "volatile";
	public static String WHILE    	         = "while";
	public static String WIDTH    		     = "width";
	public static String WITH    		     = "with";
	public static String WOM   		         = "wom";
	
	// Operators
	public static String EXTERNAL		 = "external";
	public static String IF		 = "if";
	public static String ELSE		 = "else";
	public static String LOGICAL_TRUE		 = "true";
	public static String LOGICAL_FALSE		 = "false";
	public static String LET		 = "let";
	public static String SET		 = "set";
	/**
	 * This has the same text as SEQUENCE.
	 */
	public static String SEQ		 = "seq";
	public static String CSP_SET_UNION		 = "union";
	public static String CSP_SET_INTER		 = "inter";
	public static String CSP_SET_DIFF		 = "diff";
	public static String POWERSET		 = "Set";

	/** Clock used in the external clock for simulation **/
	public static String DUMB_CLOCK = "clock1";
	/** A sep **/
	public static String UNDERSCORE = "_";
	/** Verify if an action is to be executed
	 * char or integer (2 bits): 0 => SYNC
	 * 							 1 => 1SYNC
	 * 							 2 => Rendezvous
	 * 							 3 => MultiSync
	 * All the other values are undefined
	 * **/
	public static String ACTION = "ACTION";
	/** 
	 * AREADER <=> Any reader twin
	 * */
	/**
	 * Keep record of records trying to read in order to inform them
	 * that their channels has writers
	 * This variable is not intended to be used directly, instead, 
	 * the channel-specific variables generated are to be used
	 * **/
	public static String A_READ  = "A_READ";
	/**
	 * Keep record of processes trying to write in order to verify 
	 * whether there are readers
	 * This variable is not intended to be used directly, instead, 
	 * the channel-specific variables generated are to be used
	 * **/
	public static String A_WRITE = "A_WRITE";
	/**
	 * Verify if the process may communicate
	 */
	public static String ARE_READERS_READY = "ARE_READERS_READY";
	public static String MAX_MULTI_SYNC_SET = "MAX_MULTI_SYNC_SET";
	public static String BOOLEAN = "boolean";
	/**
	 * Prefix put on auxiliary code
	 */
	public static String BRANCH = "BRANCH";
	public static String BRANCH_SET = "BRANCH_SET";
	public static String WRITER_BRANCH = "WRITER_BRANCH";
	public static String BRANCH_ID = BRANCH + UNDERSCORE + "ID";
	public static String CHANNEL = "CHANNEL";
	/**
	 * This expands to: set clock = external "clock1" ;
	 */
	public static String CLOCK_DEF = "set clock = external \""+DUMB_CLOCK+"\" " + END_COMMAND;
	/**
	 * Verify if a processes has finished
	 * This variable is not intended to be used directly, instead, 
	 * the process-specific variables generated are to be used
	 * */
	public static String CONFIRM_FINISHED = "CONFIRM_FINISHED";
	
	public static String CONFIRMED = "CONFIRMED";
	public static String CONFIRMED_END = "confirmed_end";
	/**
	 * Allow the writer of a multi-sync action to tell its readers that they may perform their part
	 * This variable is not intended to be used directly, instead, 
	 * the process-specific variables generated are to be used
	 * **/
	public static String CONFIRM_READERS = "CONFIRM_READERS";
	/**
	 * To make seq-if more friendly
	 */
	public static String LINE_BREAK = "LINE_BREAK";
	/**
	 * The markers are "__LINE_BREAK", "__SPACES_" and "__TAB".
	 */
	public static String COMMENT_LINE_BREAK = UNDERSCORE+UNDERSCORE+LINE_BREAK;
	public static String COMMENT_SPACES = UNDERSCORE+UNDERSCORE+"SPACES"+UNDERSCORE;
	public static String COMMENT_TAB = UNDERSCORE+UNDERSCORE+"TAB";
	/**
	 * Look up tables for the current status of a process
	 */
	public static String CURRENT_SYNC_STATUS_LUT = "CURRENT_SYNC_STATUS_LUT";
	/**
	 * Verify if a processes has terminated its synchronisations
	 * This variable is not intended to be used directly, instead, 
	 * the process-specific variables generated are to be used
	 * */
	public static String DONE_EVENTS = "DONE_EVENTS";
	/**
	 * This expands to "false 0". Paired with TRUE_DEF as "true 1", it is the body of a #define.
	 */
	public static String FALSE_DEF = LOGICAL_FALSE+SPACE+MATH_ZERO;
	/**
	 * Keep a table of actions that must be synchronised to and control synchronisations dependent on
	 * actions from channels already synchronised for, so that processes can decide
	 * whether or not they participate in branches and shutdown themselves early on
	 * **/
	public static String FORCED_SYNC_LUT = "FORCED_SYNC_LUT";
	public static String MULTI_SYNC_LUT = "MULTI_SYNC_LUT";
	/**
	 * Keep a table of bits to inform readers that their channel has writers
	 * This variable is not intended to be used directly, instead, 
	 * the channel-specific variables generated are to be used
	 * **/
	public static String HAS_WRITER_LUT = "HAS_WRITER_LUT";
	/**
	 * Verify if a processes has joined a certain DONE_EVENTS event
	 * This variable is not intended to be used directly, instead, 
	 * the process-specific variables generated are to be used
	 * */
	public static String HAS_JOINED = "HAS_JOINED";
	/**
	 * Verify if a processes has left a certain DONE_EVENTS event
	 * This variable is not intended to be used directly, instead, 
	 * the process-specific variables generated are to be used
	 * */
	public static String HAS_LEFT = "HAS_LEFT";
	/**
	 * Inexisting channels incremented by one bit
	 */
	public static String INEXISTENT_CHANNEL = "INEXISTENT_CHANNEL";
	public static String INTEGERL = "integer";
	/**
	 * Keep action set LUT empty
	 */
	public static String IS_EMPTY_SET = "IS_EMPTY_SET";
	/**
	 * A process posts its ID in here in order to forbid other processes from joining
	 */
	public static String JOIN_SEMAPHOR = "JOIN_SEMAPHOR";
	/**
	 * Recursive processes keep looping if this is turned on
	 */
	public static String KEEP_LOOPING = "KEEP_LOOPING";
	/**
	 * A process posts its ID in here in order to forbid other processes from leaving
	 */
	public static String LEAVE_SEMAPHOR = "LEAVE_SEMAPHOR";
	/**
	 * Needed when assigning values to variables
	 */
	public static String LOCAL_COPY = UNDERSCORE+"local"+UNDERSCORE;
	/**
	 * Forbid other processes from accessing variables at a certain time (avoiding codes like a=a+1)
	 */
	public static String LOCK_VAR = "LOCK_VARIABLE";
	public static String LOOKUP_TABLE = "LUT";
	/**
	 * Prefix put on auxiliary code
	 */
	public static String MACRO = "MACRO";
	/**
	 * main function
	 */
	public static String MAINP = "mainp";
	/**
	 * Is the channel available
	 */
	public static String IS_AVAILABLE = "IS_AVAILABLE";
	/**
	 * Initial value of multi-sync signals
	 */
	public static String NO_WRITER = "NO_WRITER";
	public static String OUTPORT = "OutPort";
	/**
	 * Control synchronisations in case of multiple possibilities
	 * */
	public static String MULTI_SYNC_READY = "MULTI_SYNC_READY";
	public static String MULTI_SYNC_READY_WITH_ME = "MULTI_SYNC_READY_WITH_ME";
	/**
	 * Control synchronisations in case of multiple possibilities
	 */
	public static String IS_SYNC_READY = "IS_SYNC_READY";
	/**
	 * A process may leave the choices panel from the branches it has joined
	 */
	public static String MAY_LEAVE = "MAY_LEAVE";
	/**
	 * A process may join the choices panel of the branch it has chosen
	 */
	public static String MAY_JOIN = "MAY_JOIN";
	/**
	 * Join once naming only if the process is not already there
	 * */
	public static String IS_ALREADY = "IS_ALREADY";
	/**
	 * Allows each process to know which means it belongs to in a certain branch set in order
	 * to avoid recursive reselection (x = a->(b->SKIP [] c->D) [] d->D )
	 * This variable is not intended to be used directly, instead, 
	 * the process-specific variables generated are to be used
	 */
	public static String BRANCH_MEMBER = "BRANCH_MEMBER";
	public static String MUTUAL_RECURSION = "MUTUAL_REC";
	public static String NEG = "neg" + UNDERSCORE;
	public static String OFFSET = UNDERSCORE + "offset";
	/**
	 * Holds the ID of the branch that must be taken by a process
	 */
	public static String PROGRAM_COUNTER = "PROGRAM_COUNTER";
	public static String SET_DIFF = "SET_DIFF";
	public static String SET_INTER = "SET_INTER";
	public static String SET_UNION = "SET_UNION";
	/** place holder **/
	public static String SINGLETON = "singleton";
	public static String SYNC = "sync";
	public static String SYNC_TYPE = SYNC.toUpperCase();
	public static String RANDOM = "random";
	public static String RANDOM_VAR = "random_var";
	/**
	 * Throws a process to sleep for a period of time after terminating its part of a 
	 * multi-synchronisation so that two processes aimed solely at that synchronisation
	 * do not start a synchronisation algorithm again
	 */
	public static String SLEEP = "SLEEP";
	public static String SLEEP_TIME = "SLEEP_TIME";
	/**
	 * This expands to "typedef unsigned int 1 SYNC;", the type of syncin and syncout below.
	 */
	public static String SYNC_DEF = TYPEDEF + SPACE + UNSIGNED + SPACE + 
									INT + SPACE + MATH_ONE 
									+ SPACE + SYNC_TYPE
									+ END_COMMAND;
	public static String SYNC_IN = "syncin";
	public static String SYNC_IN_DEF = SYNC_TYPE + SPACE + 
											SYNC_IN + END_COMMAND;
	public static String SYNC_OUT = "syncout";
	/**
	 * This expands to "const SYNC syncout =0;", with no space before the zero.
	 */
	public static String SYNC_OUT_DEF = CONSTANT + SPACE + SYNC_TYPE + 
		 									SPACE + SYNC_OUT + SPACE + 
		 									ASSIGNMENT + MATH_ZERO + END_COMMAND;
	public static String TRUE_DEF = LOGICAL_TRUE+SPACE+MATH_ONE;
	public static String TRY_CONFIRM_READERS = "TRY_CONFIRM_READERS";
	public static String TRY_JOIN_SEMAPHOR = "TRY_JOIN_SEMAPHOR";
	public static String TRY_LEAVE_SEMAPHOR = "TRY_LEAVE_SEMAPHOR";
	public static String WITHDRAW_IN_COMM = "WITHDRAW_IN_COMM";
	public static String WITHDRAW_IN_CONF = "WITHDRAW_IN_CONFIRMATION";
	public static String WITHDRAW_IN_FINISHED = "WITHDRAW_IN_FINISHED";
	public static String WITHDRAW_SIGNALS = "WITHDRAW_SIGNALS";
	
	/**
	 * The two prefixes are "Set(" and "typeof(". The type-name parsers below test for them with
	 * startsWith.
	 */
	public static String SET_TYPE_PREFIX = POWERSET + PAR_BEGIN;
	public static String TYPEOF = "typeof";
	public static String TYPEOF_PREFIX = TYPEOF+PAR_BEGIN;
	private static String SET_SUFFIX = UNDERSCORE+"set";
	private static String CARDINALITY = UNDERSCORE+"card";
	private static String EMPTY_SET_SUFFIX = UNDERSCORE+"nil";
	private static String SEMAPHOR_SUFFIX = UNDERSCORE+"SEMA";

	// Bus constants
	private static String IN_BUS_PREFIX = "in"+UNDERSCORE+"bus";
	private static String OUT_BUS_PREFIX = "out"+UNDERSCORE+"bus";
	private static String BUS_VALUE_PREFIX = "bus";
	private static String BUS_VALUE_SUFFIX = "value";
	private static String IN_BUS_METHOD_PREFIX = "InBus";
	private static String OUT_BUS_METHOD_PREFIX = "OutBus";
	
	public static String INT_ARG_I	= "I";
	public static String SET_ARG_S	= "S";
	public static String SET_ARG_T	= "T";
	public static String BRANCH_ARG_B	= "B";
	public static String CHANNEL_ARG_C	= "C";
	public static String ACTION_ARG_A	= "A";

	/**
	 * These are Handel-C reserved words. getHCKeywords copies them into a set.
	 */
	private static String hcKeywords[] = {ALTERNATION,
										  AUTO,
										  BREAK,
										  BUS_IN,
										  BUS_OUT,
										  CASE,
										  CHAN_DECL,
										  CHANIN,
										  CHANOUT,
										  CHAR,
										  CLOCK,
										  CONSTANT,
										  CONTINUE,
										  DEFAULT,
										  DEFINE,
										  DELAY,
										  DO,
										  DOUBLE,
										  ENUM,
										  EXPR,
										  EXTERN,
										  EXTERNAL_DIVIDE,
										  FAMILY,
										  FLOAT,
										  FOR,
										  GOTO,
										  HC_MACRO,
										  IFSELECT,
										  IN,
										  INLINE,
										  INT,
										  INT_WIDTH,
										  INTERFACE,
										  INTERNAL,
										  INTERNAL_DIVIDE,
										  LONG,
										  MAIN,
										  PARALLEL,
										  PART,
										  PROC,
										  RAM,
										  REGISTER,
										  RELEASE_SEMAPHOR,
										  RESET,
										  RETURN,
										  ROM,
										  SELECT,
										  SEMAPHOR,
										  SEQUENCE,
										  SHARED,
										  SHORT,
										  SIGNAL,
										  SIGNED,
										  SIZEOF,
										  STATIC,
										  STRUCT,
										  SWITCH,
										  TRY,
										  TRY_SEMAPHOR,
										  TYPEDEF,
									 	  UNDEFINED,
										  UNSIGNED,
										  VOID,
										  VOLATILE,
										  WHILE,
										  WIDTH,
										  WITH,
										  WOM
	};
	/**
	 * These are fixed names the generated code relies on. The array includes the composite
	 * "integer_offset", and getToolKeywords merges it with BRANCH_ID and the names registered at
	 * run time.
	 */
	private static String toolKeywords[] = {ACTION,
											ARE_READERS_READY,
											A_READ,
											A_WRITE,
											BOOLEAN,
											BRANCH,
											CHANNEL,
											CONFIRM_FINISHED,
											CONFIRMED,
											CONFIRMED_END,
											CONFIRM_READERS,
											LINE_BREAK,
											CURRENT_SYNC_STATUS_LUT,
											DUMB_CLOCK,
											FORCED_SYNC_LUT,
											MULTI_SYNC_LUT,
											HAS_WRITER_LUT,
											HAS_JOINED,
											HAS_LEFT,
											INEXISTENT_CHANNEL,
											INTEGERL,
											IS_EMPTY_SET,
											JOIN_SEMAPHOR,
											KEEP_LOOPING,
											LEAVE_SEMAPHOR,
											LOCK_VAR,
											IS_AVAILABLE,
											NO_WRITER,
											OUTPORT,
											MULTI_SYNC_READY,
											MULTI_SYNC_READY_WITH_ME,
											IS_SYNC_READY,
											MAY_LEAVE,
											MAY_JOIN,
											IS_ALREADY,
											BRANCH_MEMBER,
											MAX_MULTI_SYNC_SET,
											MUTUAL_RECURSION,
										    INTEGERL+OFFSET,
										    PROGRAM_COUNTER,
										    RANDOM,
										    RANDOM_VAR,
										    SET_DIFF,
										    SET_INTER,
										    SET_UNION,
										    SLEEP,
										    SLEEP_TIME,
										    SYNC,
										    SYNC_IN,
										    SYNC_OUT,
										    SYNC_TYPE,
										    TRY_CONFIRM_READERS,
										    TRY_JOIN_SEMAPHOR,
										    TRY_LEAVE_SEMAPHOR,
										    TYPEOF,
										    WITHDRAW_IN_COMM,
										    WITHDRAW_IN_CONF,
										    WITHDRAW_IN_FINISHED,
										    WITHDRAW_SIGNALS
	};

	// More Keywords that are specific to each different Handel-c typefile
	private Set<String> furtherToolKeywords = new HashSet<String>();
	// Same content, different data-type, keeping insertion order.
	private Vector<String> furtherToolKeywordsV = new Vector<String>();
	
	/**
	 * Both tables are keyed by the CSP function name. The first gives the Handel-C name and the
	 * second gives the argument types followed by the return type.
	 */
	private Hashtable<String, String> embeddedFunctions;
	private Hashtable<String, List<CspType>> embeddedFunctionTypes;
	private static HandelC instance = null;
	
	private HandelC()
	{
		initialiseEmbeddedFunctions();
	}

	private void initialiseEmbeddedFunctions()
	{
		embeddedFunctions = new Hashtable<String, String>();
		embeddedFunctionTypes = new Hashtable<String, List<CspType>>();
		CspType argLeftType;
		CspType argRightType;
		CspType argReturnType;
		List<CspType> setTypesBinary;
		
		/* Union, Intersection and Set Difference */
		argLeftType = new CspSetType(new CspUnknownType());
		argRightType = new CspSetType(new CspUnknownType());
		argReturnType = new CspSetType(new CspUnknownType());
		// All three set operations share this one list instance. Changing the types through one
		// table entry changes them for union, inter and diff together.
		setTypesBinary = new Vector<CspType>();
		setTypesBinary.add(argLeftType);
		setTypesBinary.add(argRightType);
		setTypesBinary.add(argReturnType);
		
		// These keys are CSP names mapped to generated Handel-C names, for example "union" to
		// "SET_UNION". Both tables must get the same keys, because getEmbeddedFunctionCard reads
		// the second one for any name the first one accepts.
		includeEmbeddedFunction(CSP_SET_UNION, SET_UNION, setTypesBinary);
		includeEmbeddedFunction(CSP_SET_INTER, SET_INTER, setTypesBinary);
		includeEmbeddedFunction(CSP_SET_DIFF, SET_DIFF, setTypesBinary);
	}

	private void includeEmbeddedFunction(String cspName, String hcName, List<CspType> types)
	{
		embeddedFunctions.put(cspName, hcName);
		embeddedFunctionTypes.put(cspName, types);
	}

	public boolean isEmbeddedFunction(String name)
	{
		return embeddedFunctions.containsKey(name);
	}

	public int getEmbeddedFunctionCard(String name)
	{
		// The type list holds the argument types followed by the return type, so the arity is its
		// size minus one: a binary set operation stores three entries and reports 2. Call this
		// only for names where isEmbeddedFunction is true, because Hashtable.get returns null for
		// any other name.
		return this.embeddedFunctionTypes.get(name).size()-1;
	}

	public static HandelC getInstance()
	{
		// The instance is created on first use. The constructor is private, so every caller shares
		// this one instance and its keyword registry.
		if (instance == null)
			instance = new HandelC();

		return instance;
	}

	public static Set<String> getHCKeywords()
	{
		// A new set is built on every call from the fixed array. Words registered later never
		// appear here.
		Set<String> keywordsSet = new HashSet<String>();

		for(int i=0;i<hcKeywords.length;i++)
			keywordsSet.add(hcKeywords[i]);

		return keywordsSet;
	}
	
	public void addToolKeyword(String word)
	{
		// The word is always stored on the shared instance, whichever receiver this is called on.
		getInstance().furtherToolKeywords.add(word);
		// The set drops repeated words but the vector does not, so a name registered twice shows
		// up twice in furtherToolKeywordsV. Nothing in this class removes entries, so keywords
		// build up with every generated name.
		getInstance().furtherToolKeywordsV.add(word);
	}
	
	public Set<String> getToolKeywords()
	{
		Set<String> keywordsSet = new HashSet<String>();
		
		// BRANCH_ID is not in the toolKeywords array, so it is added here separately. A new set is
		// built on every call, so callers can modify it without touching the registry.
		keywordsSet.add(BRANCH_ID);
		for(int i=0;i<toolKeywords.length;i++)
			keywordsSet.add(toolKeywords[i]);
		
		keywordsSet.addAll(furtherToolKeywords);

		return keywordsSet;

	}

	public String generateComment(String comment)
	{
		int length = comment.length();
		String beautyLine = LINE_COMMENT+SPACE;
		for(int i=0;i<length;i++)
			beautyLine += MATH_DIFF;
		
		String commentLine = LINE_COMMENT+SPACE+comment;
		// The line breaks are COMMENT_LINE_BREAK markers, not newline characters. The dash rule
		// matches the comment's length: "abc" gives "// ---", then "// abc", then "// ---", each
		// line wrapped in markers.
		return COMMENT_LINE_BREAK+beautyLine+COMMENT_LINE_BREAK+commentLine+COMMENT_LINE_BREAK+beautyLine+COMMENT_LINE_BREAK;
	}
	
	public String generateDefine(String definition)
	{
		// For example, generateDefine(TRUE_DEF) gives "#define true 1__LINE_BREAK".
		return DEFINE+SPACE+definition+COMMENT_LINE_BREAK;
	}
	
	public String getSetVarOf(String var)
	{
		String name = var+SET_SUFFIX;
		// An empty var yields "_set", which is not registered as a keyword. Every other name is
		// registered.
		if (!var.equals(""))
		getInstance().addToolKeyword(name);
		return name;
	}

	/**
	 * This builds the same name as getSetVarOf but never registers it as a tool keyword.
	 */
	public String getSetOf(String var)
	{
		return var+SET_SUFFIX;
	}

	public static String getEmptySetVarOf(String var)
	{
		// For var "s" this registers both "s_set" and "s_set_nil" and returns the latter.
		String name = HandelC.getInstance().getSetVarOf(var)+EMPTY_SET_SUFFIX;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}

	public String getCardVarOf(String var)
	{
		String name = var+CARDINALITY;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}

	public String getSemaVarOf(String var)
	{
		String name = var+SEMAPHOR_SUFFIX;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}
	
	public String getBranchName(int i)
	{
		// For i = 3 the name is "BRANCH_3".
		String name = BRANCH+UNDERSCORE+i;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}

	public String getChannelName(String c)
	{
		// This is the inverse of getChannel: "a" gives "chan_a".
		String name = CHAN_DECL+UNDERSCORE+c;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}

	public String getInBusVarName(String c)
	{
		String name = IN_BUS_PREFIX+UNDERSCORE+c;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}

	public String getOutBusVarName(String c)
	{
		String name = OUT_BUS_PREFIX+UNDERSCORE+c;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}

	public String getBusArgName(String c)
	{
		// For c = "x" the name is "bus_x_value".
		String name = BUS_VALUE_PREFIX+UNDERSCORE+c+UNDERSCORE+BUS_VALUE_SUFFIX;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}

	public String getInBusMethodName(String c)
	{
		String name = IN_BUS_METHOD_PREFIX+UNDERSCORE+c;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}

	public String getOutBusMethodName(String c)
	{
		String name = OUT_BUS_METHOD_PREFIX+UNDERSCORE+c;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}
	
	public String getBusPinName(String c, int i)
	{
		String name = c+UNDERSCORE+i;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}

	/**
	 * channel_name is something like chan_chanName
	 * */
	public String getChannel(String channel_name)
	{
		// This assumes the name starts with "chan_" and drops its first 5 characters without
		// checking them, so "chan_a" gives "a". Any name shorter than 5 characters throws
		// StringIndexOutOfBoundsException.
		return channel_name.substring((CHAN_DECL+UNDERSCORE).length());
	}
	
	/**
	 * Helper method to get a string to make a union of sets based on a list of components
	 * */
	public String getSetUnionCode(List<String> elements, String type)
	{
		HandelC.getInstance();
		// This is the value returned for an empty list and the innermost argument of the nested
		// unions. Each recursion level calls it again, which registers "type_set" and
		// "type_set_nil" as tool keywords. The keyword set keeps one copy of each, but the vector
		// gets a new copy on every call.
		String retorno = getEmptySetVarOf(type);
		
		if (elements.size()>0)
		{
			String head = elements.get(0);
			elements.remove(0);
			// This consumes the caller's list. remove(0) empties it one element per level, so the
			// list must be mutable and is empty afterwards. For ["a","b"] and type "int" the
			// result is SET_UNION(a,SET_UNION(b,int_set_nil)).
			retorno = SET_UNION+PAR_BEGIN+head+SEP_ARGUMENTS+getSetUnionCode(elements, type)+PAR_END;
		}
		
		return retorno;
	}

	public String getLookupTableName(String type, String tag)
	{
		String name = type+UNDERSCORE+tag+UNDERSCORE+LOOKUP_TABLE;
		// An empty tag is not registered, so the name "type__LUT" stays out of the keyword set.
		if (!tag.equals(""))
			this.addToolKeyword(name);
		return name;
	}
	
	public String getSingletonSetsLookupTableName(String type)
	{
		// getSetVarOf("") returns "_set" and does not register it. For type "int" the table name
		// is "int__set_LUT". getLookupTableName already registers it because the tag is not empty,
		// so the call below adds it to the vector a second time.
		String name = getLookupTableName(type, HandelC.getInstance().getSetVarOf(""));
		this.addToolKeyword(name);
		return name;
	}
	
	private String getConditionalBlock(List conditions, List values, int identation)
	{
		String select = "";
		
		// Both lists must be non-empty and the same length. Any other input throws
		// InvalidSelectBlockArgumentsException rather than producing partial code.
		if (conditions.size()>0 && conditions.size()==values.size())
		{
			// Each nesting level indents MACRO.length() = 5 more columns than the one before.
			int newIdentation = identation+MACRO.length();
			select += StringUtil.getSpace(identation)+PAR_BEGIN;
			select += ListUtil.head(conditions);
			select += CONDITIONAL_COND;
			select += SPACE;
			select += ListUtil.head(values);
			select += CONDITIONAL_SEP;
			select += COMMENT_LINE_BREAK;
			if (conditions.size()>1)
				select += getConditionalBlock(ListUtil.tail(conditions), ListUtil.tail(values), newIdentation);
			else
				select += StringUtil.getSpace(newIdentation)+ListUtil.head(values);
			select += PAR_END;
			
			return select;
		}
		else
			throw new InvalidSelectBlockArgumentsException();
	}

	public String getDoneEventsVarName(int diff)
	{
		// For diff = 2 the name is "DONE_EVENTS_2".
		String name = DONE_EVENTS+UNDERSCORE+diff;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}

	public String getHasJoinedVarName(int diff)
	{
		String name = HAS_JOINED+UNDERSCORE+diff;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}
	
	public String getArgName(String type, String arg)
	{
		// For ("set", "S") the name is "SET_S".
		String name = type.toUpperCase()+UNDERSCORE+arg;
		HandelC.getInstance().addToolKeyword(name);
		return name;
	}

	public String getActionFromDirective(String directive)
	{
		String action = "";
		
		if (directive.equals(Directives.CHANNEL_IN))
			action = A_READ;
		else if (directive.equals(Directives.CHANNEL_OUT))
			action = A_WRITE;
		
		// Any directive other than channel in or channel out gives "".
		return action;
	}
	
	public String getHCFunction(String cspFunction)
	{
		String retorno = ""; // Invalid result
		if (isEmbeddedFunction(cspFunction))
			retorno = embeddedFunctions.get(cspFunction);
		
		return retorno;
	}
	
	public String getHandelCTypeName(String typeName)
	{
		String hcType = "";
		
		// The Set( wrapper is removed first so the bool and int mappings below can match the
		// element type. The wrapper is then restored at the end as a "_set" suffix.
		if (isSetType(typeName))
			hcType = getSetType(typeName);
		else
			hcType = typeName;
		
		if (hcType.equals(CspUtil.getBoolType()))
			hcType = BOOLEAN;
		else if (hcType.equals(CspUtil.getIntType()))
			hcType = INTEGERL;
		
		// This tests the original typeName, not hcType. So "Set(X)", where X equals
		// CspUtil.getIntType(), becomes "integer_set" and is registered, while other element names
		// pass through, as in "Set(Foo)" to "Foo_set".
		if (isSetType(typeName))
			hcType = getInstance().getSetVarOf(hcType);
		
		return hcType;
	}

	public boolean isSetType(String typeName)
	{
		return typeName.startsWith(SET_TYPE_PREFIX);
	}
	
	public String getSetType(String typeName)
	{
		if (isSetType(typeName))
		{
			int beginIndex = SET_TYPE_PREFIX.length(); // Set(
			int endIndex = typeName.length()-1;  // )
			// The last character is removed whatever it is, so "Set(A)" gives "A". The bare prefix
			// "Set(" has an end index below the begin index and throws.
			typeName = typeName.substring(beginIndex,endIndex);
		}
		
		return typeName;
	}

	public boolean isTypeOf(String typeName)
	{
		return typeName.startsWith(TYPEOF_PREFIX);
	}
	
	public String getTypeOfElement(String typeName)
	{
		if (isTypeOf(typeName))
		{
			int beginIndex = TYPEOF_PREFIX.length(); // typeof(
			int endIndex = typeName.length()-1;  // )
			// This works the same way as getSetType: "typeof(x)" gives "x", and a bare "typeof("
			// throws.
			typeName = typeName.substring(beginIndex,endIndex);
		}
		
		return typeName;
	}
	
	public boolean isDeclarationLink(String typeName)
	{
		if (typeName.startsWith(TYPEOF_PREFIX) && typeName.contains("="))
			return true;
		
		return false;
	}
	
	public String getTypeFromDeclarationLink(String typeName)
	{
		if (isDeclarationLink(typeName))
		{
			// Everything after the first "=" is kept, with surrounding blanks trimmed, so
			// "typeof(x) = T" gives "T". Input that is not a declaration link is returned
			// unchanged.
			int beginIndex = typeName.indexOf("=")+1; // =
			int endIndex = typeName.length();
			typeName = typeName.substring(beginIndex,endIndex).trim();
		}
		// This prints to standard output on every call, including calls with input that is not a
		// link.
		System.out.println("handelC :: getTypeFromDeclarationLink -> Type #"+typeName+"#");
		return typeName;
	}
	
}
