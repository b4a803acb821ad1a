/*
 * Reports the progress, errors and warnings of a translation run to the main window's message
 * frame. It also holds the text constants the rest of the program uses to build such messages. One
 * lazily created instance keeps a table from stage keys to readable descriptions and a table of
 * stage start times. A caller binds the window once through getInstance(MainFrame), then brackets
 * each stage with start and finish using the same key. start posts the description and records the
 * time; finish appends "OK" with the elapsed time and clears the current stage, so only one stage
 * can be open at a time.
 */
package evrivo.messages;

import evrivo.gui.MainFrame;
import evrivo.gui.TypeMsg;
import evrivo.util.CspUtil;

import java.util.Hashtable;

public class Messenger {
	/**
	 * The single shared instance, created by the first call to either getInstance form and never
	 * replaced afterwards.
	 */
	private static Messenger messenger;
	
	/**
	 * Stage keys. start and cancel look each value up in the messages table, and start and finish
	 * use it in the timing table, so a caller must pass one of these values, or an equal string,
	 * for a description and a start time to be found.
	 */
	public static String TRANSLATION 				= "TRANSLATION";
	public static String LOADING_CONFIG 			= "LOADING_CONFIG";
	public static String OPENING_FILE 				= "OPENING_FILE";
	public static String STORING_DIRECTORY 			= "STORING_DIRECTORY";
	public static String PARSING					= "PARSING";
	public static String TYPE_CHECKING 				= "TYPE_CHECKING";
	public static String LOADING_DIRECTIVES 		= "LOADING_DIRECTIVES";
	public static String LOADING_CONSTANTS_AND_FUNCTIONS = "LOADING_CONSTANTS_AND_FUNCTIONS";
	public static String LOADING_PROCESSES_INFO 	= "LOADING_PROCESSES_INFO";
	public static String LOADING_DATATYPES 			= "LOADING_DATATYPES";
	public static String LOADING_CHANNELS_INFO 		= "LOADING_CHANNELS_INFO";
	public static String CHECKING_PRIMARY_RESTRICTIONS = "CHECKING_PRIMARY_RESTRICTIONS";
	public static String CHECKING_SECONDARY_RESTRICTIONS = "CHECKING_SECONDARY_RESTRICTIONS";
	public static String GENERATING_MAIN 			= "GENERATING_MAIN";
	public static String CREATING_TEMP_FILE 		= "CREATING_TEMP_FILE";
	public static String PARSING_TEMP_FILE 			= "PARSING_TEMP_FILE";
	public static String TYPE_CHECKING_TEMP_FILE 	= "TYPE_CHECKING_TEMP_FILE";
	public static String TRANSLATING_PROCESSES 		= "TRANSLATING_PROCESSES";
	public static String FORMATTING_OUTPUT 			= "FORMATTING_OUTPUT";
	public static String SAVING_OUTPUT 				= "SAVING_OUTPUT";
	public static String REMOVING_TEMP_FILE			= "REMOVING_TEMP_FILE";
	/**
	 * The value is spelled differently from the field name. Only the value matters, because the
	 * constructor's table entry and every later lookup both go through this same field.
	 */
	public static String ANALYSING_PARALLELISM 		= "ANALISYNG_PARALLELISM";
	public static String SEARCHING_KEYWORDS			= "SEARCHING_KEYWORDS";
	public static String ANALYSING_MULT_SYNCHRONIZATION = "ANALISYNG_MULT_SYNCHRONIZATION";
	public static String PREPROCESSING				= "PREPROCESSING";
	public static String RENAMING_SUBSTITUTION		= "RENAMING_SUBSTITUTION";
	
	/**
	 * Plain text used as it stands when composing rows and dialogs; unlike the keys above, these
	 * are never looked up in the messages table.
	 */
	public static String TRANSLATING_FILE 			= "Translating file ";
	public static String PROCESSING_DIRECTIVE 		= "Processing directive at line ";
	public static String OK 						= "OK";
	public static String CANCELLED 					= "Cancelled";
	public static String SAVE						= "Save";
	public static String OPEN						= "Open";
	/**
	 * Numbered pieces are meant to surround a name supplied by the caller. For example,
	 * OVERWRITE_1 + "out.hcc" + OVERWRITE_2 reads "The file out.hcc already exists." followed by
	 * the question on a new line.
	 */
	public static String OVERWRITE_1				= "The file ";
	public static String OVERWRITE_2				= " already exists. \nWould you like to replace it?";
	public static String OVERWRITE_TITLE			= "Replace?";
	
	public static String NEW_TRANSLATION			= "Would you like to translate another file?";
	public static String NEW_TRANSLATION_TITLE		= "New translation?";
	
	public static String TYPE 						= "TYPE: ";
	public static String NO_CONFIGURATION_FILE 		= 
		"Unable to find configuration file. Please check that the " +
		"configurations are right in the file /config/config_en.properties...";
	
	public static String CALLS = " -> ";
	
	/**
	 * The error text is expected between TRY_AGAIN and TRY_AGAIN_2, giving one question that shows
	 * the error and then asks whether to retry.
	 */
	public static String TRY_AGAIN 					= "The following error occurred during translation: \n";
	public static String TRY_AGAIN_2 					= ". \nWould you like to fix the problem and try again?";
	public static String TRY_AGAIN_TITLE			= "Try again?";
	public static String ERROR_MESSAGE 				= "The following error occurred during translation: \n";
	public static String ERROR_MESSAGE_TITLE		= "Error";
	public static String PROGRAM_TERMINATED 		= "Program terminated";
	public static String IN_MAIN 					= "In process main - ";

	public static String LINE						= "Line ";
	public static String COLUMN						= "Column ";
	
	/**
	 * Each prompt pairs with its _TITLE constant: the first is the question text, the second the
	 * window title.
	 */
	public static String SAVE_CSP					= "CSP file has not bee saved. Do you wish to save it?";
	public static String SAVE_CSP_TITLE				= "Save CSP";
	
	public static String SAVE_HANDEL_C				= "Handel-C file has not bee saved. Do you wish to save it?";
	public static String SAVE_HANDEL_C_TITLE		= "Save Handel-C";

	
	/**
	 * Maps each stage key above to the description shown when that stage starts or is cancelled.
	 * It is filled once in the constructor, and nothing in this class changes it afterwards.
	 */
	private Hashtable messages; // Mensagens (e códigos)
	/**
	 * Maps a stage key to a Long holding System.currentTimeMillis() at that stage's latest start.
	 * A restart overwrites the entry, and entries are never removed.
	 */
	private Hashtable timing; // Guarda momento inicial das tarefas
	/**
	 * Window whose message frame receives every row. It stays null until getInstance(MainFrame)
	 * binds it, and message and appendMessage dereference it, so any report made before then
	 * throws NullPointerException.
	 */
	private MainFrame mainFrame;

	/**
	 * Private, so getInstance is the only way to obtain an instance. The static key fields are
	 * already set whenever this runs, because it only runs from getInstance.
	 */
	private Messenger(){
		// Initialize messages
		messages = new Hashtable();
		// Hashtable.get returns null for a key missing here, so a stage passed to start or cancel
		// must have an entry in this list for its description to appear.
		messages.put(LOADING_CONFIG, "Loading configurations");
		messages.put(OPENING_FILE, "Opening file");
		messages.put(STORING_DIRECTORY, "Storing directory");
		messages.put(PARSING, "Parsing");
		messages.put(TYPE_CHECKING, "Type checking");
		messages.put(LOADING_DIRECTIVES, "Loading directives");
		messages.put(LOADING_CONSTANTS_AND_FUNCTIONS, "Loading constants and functions");
		messages.put(LOADING_PROCESSES_INFO, "Loading processes information");
		messages.put(LOADING_DATATYPES, "Loading datatypes");
		messages.put(LOADING_CHANNELS_INFO, "Loading channels information");
		messages.put(CHECKING_PRIMARY_RESTRICTIONS, "Checking primary translator restrictions");
		messages.put(CHECKING_SECONDARY_RESTRICTIONS, "Checking secondary translator restrictions");
		messages.put(GENERATING_MAIN, "Generating method main");
		messages.put(CREATING_TEMP_FILE, "Creating temporary file");
		messages.put(PARSING_TEMP_FILE, "Parsing temporary file containing main process");
		messages.put(TYPE_CHECKING_TEMP_FILE, "Type checking temporary file containing main process");
		messages.put(TRANSLATING_PROCESSES, "Translating processes");
		messages.put(FORMATTING_OUTPUT, "Formatting output code");
		messages.put(SAVING_OUTPUT, "Saving file");
		messages.put(REMOVING_TEMP_FILE, "Removing temporary file");
		messages.put(ANALYSING_PARALLELISM, "Analysing parallel compositios from main process");
		messages.put(TRANSLATION, "Translating file");
		messages.put(SEARCHING_KEYWORDS, "Searching keywords");
		messages.put(PREPROCESSING, "Preprocessing the necessary code insertion");
		messages.put(RENAMING_SUBSTITUTION, "Replacing the normal and forced intervealing renaming");
		messages.put(ANALYSING_MULT_SYNCHRONIZATION, "Loading the multi-synchronised channels information");
		
		// Inicializar armazenador de tempos
		timing = new Hashtable();
	
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards. No window is
	 * bound here, so this form leaves mainFrame as it was.
	 */
	public static Messenger getInstance(){
		if(messenger==null){
			messenger = new Messenger();
		}
		return messenger;
	}
	
	/**
	 * Binds the window only if none is bound yet, so the first frame passed wins and later frames
	 * are ignored.
	 */
	public static Messenger getInstance(MainFrame mf){
		Messenger m = getInstance();
		if(m.mainFrame == null){
			m.mainFrame = mf;
		}
		// Same object as m, because getInstance has just ensured the static field is set.
		return messenger;
	}

	
	/**
	 * Separators and prefixes that other code combines with the texts below when composing a row.
	 */
	public static String BREAK_LINE 				= "\n";
	public static String RETURN 					= "\r";
	public static String TAB 						= "\t";
	public static String DETAILS 					= ": ";
	public static String OPEN_REASON 				= "( ";
	public static String CLOSE_REASON 				= ")";
	public static String SPACE 						= " ";
	
	public static String HANDEL_C 					= "Handel-C";
	public static String TRANSLATOR 				= "Translator";
	public static String WARNING 					= "WARNING: ";
	public static String ERROR 						= "ERROR: ";
	public static String UNKNOWN_ERROR				= "UNKNOWN ERROR: ";
	public static String LINE_INFO					= "at line ";
	
	/**
	 * Directive and restriction errors. Each "too few / too much information" text spells out the
	 * layout the directive is expected to have after naming the problem.
	 */
	public static String INVALID_ABSTRACT_DEFINITION= "Invalid expression used in the definition of ";
	public static String INVALID_DIRECTIVE			= " is invalid";
	public static String EXPECTED					= "expected ";
	public static String PROCESS_NAME				= "process name.";
	public static String INT_CHOICE_TYPE			= "internal choice type.";
	public static String DEFINITION_NAME			= "definition name.";
	public static String INEXISTENT_DIRECTIVE		= "Inexistent directive type." ;
	public static String DIRECTIVE					= "Directive ";
	public static String DIRECTIVE_MISSING			= "Directive missing: ";
	public static String CHANNEL_TYPE_TOO_FEW_INFO 	= "too few information. It should contain channel_type <NAME> <HANDEL_C TYPE> ";
	public static String CHANNEL_IN_OUT_TOO_MUCH_INFO 	= "too much information. It should contain channel <NAME> <{in,out}> within <NAME> ";
	public static String CHANNEL_IN_OUT_TOO_FEW_INFO 	= "too few information. It should contain channel <NAME> <{in,out}> within <NAME> ";
	public static String CHANNEL_IN_OUT_WRONG_TYPE 	= "channel type should be either in or out ";
	/**
	 * Pieces _1, _2 and _3 surround a channel name and a process name; for example "Channel c is
	 * used as an input channel in process P and its type has not been specified by any directive."
	 */
	public static String CHANNEL_TYPE_UNDEFINED_1 	= "Channel ";
	public static String CHANNEL_TYPE_UNDEFINED_2 	= " is used as an input channel in process ";
	public static String CHANNEL_TYPE_UNDEFINED_3 	= " and its type has not been specified by any directive.";
	public static String CHANNEL_UNDEFINED_IN_PROCESS_1 	= "Channel ";
	public static String CHANNEL_UNDEFINED_IN_PROCESS_2 	= " is not defined as either input or output by any directive for process ";

	public static String ARGUMENT_TOO_MUCH_INFO 		= "too much information. It should contain only argument name and type";
	public static String ARGUMENT_TOO_FEW_INFO 			= "too few information. It should contain var <NAME> <HANDEL_C TYPE> within <NAME>";
	public static String ARGUMENT_UNDEFINED_IN_PROCESS_1 = "The type of the argument ";
	public static String ARGUMENT_UNDEFINED_IN_PROCESS_2 = " in definition ";
	public static String ARGUMENT_UNDEFINED_IN_PROCESS_3 = " is not defined by any directive";
	/**
	 * Pieces _4 and _5 continue the _1 to _3 message when the argument has been identified as a
	 * set. They name the arg directive that would give its element type.
	 */
	public static String ARGUMENT_UNDEFINED_IN_PROCESS_4 = ". We have identified it is a set, but could determine its type. Use directive --!! arg ";
	public static String ARGUMENT_UNDEFINED_IN_PROCESS_5 = "  <ELEM_TYPE>_set within ";
	
	public static String INT_CHOICE_TOO_FEW_INFO 		= "too few information. It should contain int_choice at <{compiletime,runtime}> ";
	public static String INT_CHOICE_TOO_MUCH_INFO 		= "too much information. It should contain only internal choice type (either compiletime or runtime)";
	public static String INT_CHOICE_WRONG_TYPE 			= "internal choice type should be either compiletime or runtime ";
	
	public static String UNSUPPORTED_CONSTRUCTOR_1 		= "Constructor ";
	public static String UNSUPPORTED_CONSTRUCTOR_2 		= " not supported by translator in the definition of ";
	public static String NON_SIMPLE_DATATYPE 			= "non-simple datatype";
	public static String NON_TAIL_RECURSION 			= "non tail-recursive definition";
	public static String PARAMETRISED_MUTUAL_RECURSION 	= "mutual recursive definition with parametrised processes";
	
	public static String INPUT_PREFIX_SAME_VAR_NAME 	= "input prefixing in an external choice with same input variable names - ";
	/**
	 * Invoked name goes between _1 and _2, and the enclosing definition's name follows _2.
	 */
	public static String WRONG_NUMBER_OF_ARGUMENT_1 	= "Wrong number of arguments for invoking ";
	public static String WRONG_NUMBER_OF_ARGUMENT_2 	= " in definition of ";
	
	public static String ALPHABETISED_PARALLEL		= "alphabetised parallel";
	public static String ALPHABETISED_REPLICATED_PROCESS	= "alphabetised replicated process";
	public static String LINKED_PARALLEL			= "linked parallel";
	
	
	public static String INVALID_TYPE_REFERENCE		= "type reference to neither a valid datatype, Int, nor Bool";
	public static String INT_BITS_TOO_MUCH_INFO 		= "too much information. It should contain int_bits <POSITIVE NATURAL>";
	public static String INT_BITS_TOO_FEW_INFO 			= "too few information. It should contain int_bits <POSITIVE NATURAL>";
	public static String INT_BITS_WRONG_TYPE 			= "number of bits should be a positive natural number";
	/**
	 * Evaluated once, when the class is initialized, by calling CspUtil.getIntType(). The text
	 * keeps whatever that call returned at that moment.
	 */
	public static String INT_BITS_UNDEFINED 			= "The number of bits for the CSP " + CspUtil.getIntType() + " not declared by any directive and used in definition ";
	public static String UNDEFINED_PROCESS_ARGUMENTS_1	= "No information on the arguments of process ";
	public static String UNDEFINED_PROCESS_ARGUMENTS_2	= " was found.";
	public static String UNDEFINED_PROCESS_DEFINITION_1 = "The definition of process ";
	public static String UNDEFINED_PROCESS_DEFINITION_2 = " could not be found. It may be the case that a process is being identified as a function";
	public static String INCONSISTENT_CHANNEL_PROJECTION_USE_1 = "Inconsistent use of channel projection of channel ";
	public static String INCONSISTENT_CHANNEL_PROJECTION_USE_2 = " in process ";
	public static String MUTUAL_RECURSION_AND_PARALLELISM = "parallel composition in mutually recursive processes";
	public static String SPECIFICATION = "specification";
	
	/**
	 * Three pieces surround a tag name and a type name, reporting that the tag's macro could not
	 * be built.
	 */
	public static String INVALID_DATATYPE_TAG_1			= "Unable to retrieve information for tag ";
	public static String INVALID_DATATYPE_TAG_2			= " used in the definition of type ";
	public static String INVALID_DATATYPE_TAG_3			= " in order to create its MACRO.";
	public static String MUTUALLY_RECURSIVE_DATATYPES	= "mutually recursive datatypes";
	public static String REPEATED_CONSTANT_DEFINITION	= "Repeated definition of constant ";
	public static String UNDEFINED_NAME_REFERENCE_1		= "Reference to name ";
	public static String UNDEFINED_NAME_REFERENCE_2		= " in the definition of ";
	public static String UNDEFINED_NAME_REFERENCE_3		= " is undefined.";
	public static String SET_COMPREHENSION				= "set comprehension";
	public static String TYPE_SETS_OF_SETS_CHANNELS		= "sets whose elements are sets of sets in channel declaration";
	public static String TYPE_SETS_OF_SETS_DATATYPES	= "sets of sets in datatype declaration";
	public static String EXPRESSION_SETS_OF_SETS		= "sets of sets in expressions";
	public static String SET_TYPE						= "set type";
	public static String RANGE							= "range outside a channel declaration";
	public static String CLOSED_RANGE					= "closed range";
	public static String OPEN_RANGE						= "open range";
	public static String SEQUENCE_VALUE					= "sequence values";
	public static String SEQUENCE_CONCATENATION			= "sequence concatenation";
	public static String SEQUENCE_LENGTH				= "length";
	public static String TUPLE_VALUE					= "tuple values";
	public static String TUPLE_TYPE						= "tuple type";
	public static String SET_TYPE_TOO_FEW_INFO			= "too few information. It should contain set_of <HANDEL_C TYPE> within <NAME>";
	public static String SET_TYPE_REDEFINED				= "only one type for sets is currently allowed for each definition.";
	public static String SET_TYPE_UNDEFINED_IN_DEFINITION_1 = "The type of the set in definition ";
	public static String SET_TYPE_UNDEFINED_IN_DEFINITION_2 = " is not defined by any directive.";
	public static String EMBEDDED_FUNCTION_TYPE_UNDEFINED_IN_DEFINITION_1 	= "The type of the CSP embedded function ";
	public static String EMBEDDED_FUNCTION_TYPE_UNDEFINED_IN_DEFINITION_2 	= " could not be infered";
	public static String EMBEDDED_FUNCTION_EVALUATION_UNDEFINED_IN_DEFINITION_1 = "The expression ";
	public static String EMBEDDED_FUNCTION_EVALUATION_UNDEFINED_IN_DEFINITION_2 = " could not be evaluated";
	public static String UNSUPPORTED_EMBEDDED_FUNCTION_1 	= "The CSP embedded function ";
	public static String UNSUPPORTED_EMBEDDED_FUNCTION_2 	= " is not supported by the translator";
	/**
	 * Four pieces carry a definition name and two event sets: "...In definition D the events that
	 * should be interleaved were S1 at some point and S2 at some other point".
	 */
	public static String PARALLEL_COMPOSITION_FORCED_INTERLEAVING_1 = "The events that should be interleaved must be a constant for all nested parallel composition. \nIn definition ";
	public static String PARALLEL_COMPOSITION_FORCED_INTERLEAVING_2 = " the events that should be interleaved were ";
	public static String PARALLEL_COMPOSITION_FORCED_INTERLEAVING_3 = " at some point \nand ";
	public static String PARALLEL_COMPOSITION_FORCED_INTERLEAVING_4 = " at some other point";
	public static String UNKNOWN_PARALLEL_COMPOSITION				= "Unknown Parallel Composition";
	public static String RENAMING									= "renaming";
	public static String FUNCTION									= "function";
	public static String TRANSPARENT								= "transparent";
	public static String SUBTYPE									= "subtype"; 
	public static String NAMETYPE									= "nametype";
	public static String EXTERNAL									= "external";
	public static String INTERRUPT									= "interrupt";
	public static String INTERNAL_CHOICE							= "internal choice";
	public static String UNTIMED_TIMEOUT							= "untimed timeout";
	public static String EXTERNAL_CHOICE_OF_NON_PREFIX_PROCESSES	= "external choice on non-prefixed processes";
	
	public static String REPLICATED_SEQUENTIAL_COMPOSITION			= "replicated sequential composition";
	public static String REPLICATED_EXTERNAL_CHOICE					= "replicated external choice";
	public static String REPLICATED_INTERNAL_CHOICE					= "replicated internal choice";
	public static String REPLICATED_INTERLEAVE						= "replicated interleave";
	public static String REPLICATED_SHARING							= "replicated sharing";
	public static String REPLICATED_ALPHABETISED_PARALLEL			= "replicated alphabetised parallel";
	public static String REPLICATED_LINKED_PARALLEL					= "replicated linked parallel";
	public static String SYNCHRONISATION_CHANNEL_SET_CONSTANT		= "constant in synchronisation channel sets";
	public static String SYNCHRONISATION_CHANNEL_SET_FUNCTION		= "calls to functions that are not part of CSPm in synchronisation channel sets";
	public static String SYNCHRONISATION_CHANNEL_SET_PROJECTION		= "projections in synchronisation channel sets";
	public static String SYNCHRONISATION_CHANNEL_SET_INPUT			= "input communications in synchronisation channel sets";
	public static String SYNCHRONISATION_CHANNEL_SET_OUTPUT			= "output communications in synchronisation channel sets";
	public static String SYNCHRONISATION_CHANNEL_SET_COMPREHENSION	= "set comprehension in synchronisation channel sets";
	public static String TAIL_RECURSION_IN_PARALLEL_COMPOSITION		= "tail recursion in parallel compositions";
	
	/**
	 * Each _1/_2 pair here surrounds a channel name or a channel list supplied by the caller.
	 */
	public static String EVENT_WITH_DIFFERENT_DIRECTIONS_ON_EXTERNAL_CHOICE_1 	= "channel ";
	public static String EVENT_WITH_DIFFERENT_DIRECTIONS_ON_EXTERNAL_CHOICE_2 	= " with different directions in external choice";
	public static String EVENT_WITH_MULTIPLE_INPUT_ON_EXTERNAL_CHOICE_1 	= "input on channel ";
	public static String EVENT_WITH_MULTIPLE_INPUT_ON_EXTERNAL_CHOICE_2 	= " happens more than once in external choice";
	public static String HIDING_CHANNEL_WITH_NO_PARALLEL_COMPOSITION_1		= "hiding channel ";
	public static String HIDING_CHANNEL_WITH_NO_PARALLEL_COMPOSITION_2		= " which is not in parallel with any other process";
	public static String HIDING_CHANNEL_WITH_NO_COMMUNICATION_1				= "hiding channels ";
	public static String HIDING_CHANNEL_WITH_NO_COMMUNICATION_2				= " with no communication between both branches of the parallel composition";
	public static String HIDING_CHANNEL_WITH_COMMUNICATION_1				= "hiding channel(s) ";
	public static String HIDING_CHANNEL_WITH_COMMUNICATION_2				= " which is(are) in the synchronisation channel set ";
	public static String HIDING_CHANNEL_WITH_COMMUNICATION_3				= " and used in the other branch of a parallel composition";
	public static String MULTI_SYNCHRONISATION								= "multi-synchronisation on channel(s) ";

	/**
	 * KEYWORD_1 and KEYWORD_2 surround the keyword found, so the caller supplies any leading text
	 * before KEYWORD_1.
	 */
	public static String KEYWORD_1											= " keyword ";
	public static String KEYWORD_2											= " is present in the specification";
	
	public static String READER_AND_WRITE_PARALLEL_BRANCH_1					= "Channel ";
	public static String READER_AND_WRITE_PARALLEL_BRANCH_2					= " is being read from and written to by a parallel branch in the definition of ";
	/**
	 * Three pieces carry a channel name, the count of writer branches and the definition name; for
	 * example "...on channel c on which 2 branches are writers in the definition of P".
	 */
	public static String NUMBER_OF_WRITERS_1								= "There is a parallel composition on channel ";
	public static String NUMBER_OF_WRITERS_2								= " on which ";
	public static String NUMBER_OF_WRITERS_3								= " branches are writers in the definition of ";

	/**
	 * Bus texts that start with ". " or " ; " continue a sentence begun by WRONG_BUS_USE and the
	 * bus names, rather than standing alone.
	 */
	public static String BUSES_TOO_MUCH_INFO 								= 
		"too much information. It should contain bus <NAME> "; 
	public static String BUSES_TOO_FEW_INFO 								= 
		"too few information. It should contain bus <NAME> ";
	public static String WRONG_BUS_USE										= 
		"Wrong use of bus(es) ";
	public static String WRONG_BUS_USE_1									=
		" in the definition of ";
	public static String PROJECTION_BUS_USE									=
		". Buses b cannot be used in projections, but only as b!<EXPRESSION> or b?<NAME> ";
	public static String AMBIGUOUS_BUS_USE									=
		". Buses can only be either a input or output, not both ";
	public static String CHANNELSET_BUS_USE									=
		". Buses cannot be referenced in channel sets as in the definition of ";
	public static String CHOICE_BUS_USE										=
		". Buses cannot be given as choices as in the definition of ";
	public static String UNDEFINED_BUS_TYPE									=
		" ; the type of this bus has not been declared in the CSP specification ";
	public static String UNUSED_BUS											=
		" ; these buses have been declared using directives but have not been used in the CSP specification ";
	public static String WRONG_BUS_TYPE										=
		" ; buses must have exactly one type in the CSP specification ";
	public static String ABSTRACT_DEFINITION								=
		"Type checker could not deal with the given specification";
	
	public static String EXTERNAL_CHOICE_WITH_OUTPUT_ON_MULTISYNC			=
		"external choice with an output on the multi-synchronised channel ";
	public static String TYPE_INFERENCE_ERROR_1								=
		"Could not infer type of ";
	public static String TYPE_INFERENCE_ERROR_2								=	
		" in the definition of ";
	public static String LET_WITHIN											=
		"nested let...within";
	public static String LET_WITHIN_PROHIBITION								=
		"let...within definition different from constant, function ou process";
	
	/**
	 * Warning texts report conditions that still allow the translation to go on, unlike the error
	 * texts above.
	 */
	public static String WARNING_SEMAPHORES									= 
		"It has been detected the presence of either multi-synchronisation or interleaving of events between " +
		"processes. The translation will include a protocol that may lead to inefficiency.";
	public static String WARNING_NO_INPUT_BUSES								=
		"It has been detected the absence of input buses. The environment will not be able to communicate with the system";
	public static String WARNING_NO_OUTPUT_BUSES							=
			"It has been detected the absence of ouput buses. The environment will not be able to communicate with the system";

	/**
	 * Prefix for list-operation failures; the texts that follow name the specific condition, such
	 * as an empty list passed to head, tail or last.
	 */
	public static String INVALID_LIST_OPERATION								= 
		"Invalid list operation: ";
	public static String CART_PROD_INVALID_LIST_OF_LISTS					=
		"Function cartesianProduct can only be applied to List of Lists";
	public static String HEAD_OF_EMPTY_LIST									=
		"Function head can only be applied to non-empty lists";
	public static String TAIL_OF_EMPTY_LIST									=
		"Function tail can only be applied to non-empty lists";
	public static String LAST_OF_EMPTY_LIST									=
		"Function last can only be applied to non-empty lists";
	/**
	 * Built once by concatenating its three literals, and used when the conditions list is empty
	 * or differs in length from the values list.
	 */
	public static String INVALID_SELECT_BLOCK_ARGUMENTS						=
		"Invalid arguments given to the creation of a select block: " + 
		"the given list of conditions is either empty or has a different " +
		"number of elements than the list of values.";
	
	/**
	 * Titles describing the sections, lookup tables and macros of the generated code, one text per
	 * section.
	 */
	public static String INT_DECLARATION 					= "Declaration of the integer constants";
	public static String BOOL_DECLARATION 					= "Declaration of the boolean constants";
	public static String CLOCK_DECLARATION 					= "Declaration of the system's clock";
	public static String DATATYPE_DECLARATION 				= "Declaration of constants related to the datatype ";
	public static String SYNC_VALUE_DECL 					= "Declaration of auxiliary constants for communication through synchronisation channels";
	public static String CHANNELS_DECL 						= "Declaration of the channels";
	public static String FORCED_INTERLEAVING_LUT 			= "Lookup table used to force the interleaving of events between branches";
	public static String MULTI_SYNC_LUT 					= "Lookup table used to force the multi-synchronisation on events between branches";
	public static String CURRENT_SYNC_LUT					= "Lookup table that contains the current branches that are currently allowed to synchronise on the channels";
	public static String HAS_WRITER_LUT						= "Lookup table that indicates if a writer branch has been allowed to synchronise on the channels";
	public static String EMPTY_CHANNEL_SET_DECL				= "Declaration of the empty channel set";
	public static String MUTUAL_REC_STATE_DECL 				= "Declaration of constants for each of the processes in the mutual recursion";
	public static String MUTUAL_REC_AUX_VARS 				= "Declaration of auxiliary variables for the mutual recursion";
	public static String MUTUAL_REC_LOCAL_VARS 				= "Declaration of the local copies of each the processes arguments";
	public static String MUTUAL_REC_METHOD 					= "Declaration of method corresponding to the mutual recursion";
	public static String PROCESSES_PROTOTYPES 				= "Processes Prototypes";
	public static String PROCESS							= "Process";
	public static String MAIN_DECLARATION 					= "Declaration of the main method";
	public static String TAG_MACRO_1						= "Macro expression representing the contructor ";
	public static String TAG_MACRO_2						= " used in the datatype ";
	public static String CONSTANTS_AND_FUNCTIONS			= "Constants and Functions";
	public static String INT_MACRO							= "Auxiliary macro used to remove the sign from an integer";
	public static String AUX_SET_MACROS						= "Auxiliary macros on Sets";
	public static String AUX_SEMA_MACROS					= "Auxiliary macros related to the use of semaphors to implement CSP synchronisation";
	public static String SINGLETON_SETS_MACRO_DECLARATION	= "Macro that returns singleton sets for every possible value in the system";
	public static String CONSTANTS_AND_FUNCTIONS_PROTOTYPES	= "Constants and functions prototypes";
	public static String SYNCHRONISATION_SEMAPHORS_SIGNALS	= "Semaphors and signals used to implement CSP synchronisation in Handel-C";
	public static String ACTION_ON_CHANNELS					= "Constants that express the possible actions on channels";
	public static String MACRO_IS_AVAILABLE					= "Indicates if the branch can have access to the channel regarding the forced interleaved events";
	public static String MACRO_NO_READERS					= "Indicates if no readers are currently with access to the channel";
	public static String MACRO_HAS_WRITER					= "Indicates if a writer is currently with access to the channel";
	public static String MACRO_MULTI_SYNC_READY				= "Indicates if the given branch set corresponds to a multi-synchronisation on the given channel";
	public static String MACRO_READERS_READY				= "Indicates if all the readers of a channel are ready";
	public static String MACRO_IS_SYNC_READY				= "Indicates if the branch can have access to the channel regarding multi-synchronisation";
	public static String MACRO_MAY_JOIN						= "Indicates if the branch can have access to the channel regarding both forced interleaved events and multi-synchronisation";
	public static String MACRO_MAY_LEAVE					= "Indicates if the branch can leave the access to the channel regarding both forced interleaved events and multi-synchronisation";
	public static String MACRO_LOCK_VARIABLE				= "Locks the semaphor of a given variable";
	public static String MACRO_TRY_JOIN_SEMAPHOR			= "Tries to get access to a given channel";
	public static String MACRO_TRY_LEAVE_SEMAPHOR			= "Tries to leave the access to a given channel";
	public static String MACRO_JOIN_SEMAPHOR				= "Indicates that a given branch has access to a given channel";
	public static String MACRO_LEAVE_SEMAPHOR				= "Indicates that a given branch does not have access to a given channel anymore";
	public static String MACRO_IS_ALREADY					= "Indicates that a given branch already has access to a given channel";
	public static String MACRO_BRANCH_MEMBER				= "Set membership for branches and their sets";
	public static String BUSES_DECL							= "Declaration of the buses";
	public static String MACRO_SLEEP						= "Does nothing but takes the number given as argument of clock cycles";
	public static String MACRO_TRY_CONFIRM_READERS			= "Confirms if readers are ready to synchronise";
	public static String MACRO_CONFIRM_READERS				= "Indicates that readers are ready to synchronise and that there was no withdraw";

	/**
	 * Key of the open stage, where the empty literal means none is open. start tests it with != (a
	 * reference comparison). That test relies on the "" here and the "" in reset being the same
	 * interned literal, so only that literal or a key should ever be assigned.
	 */
	private String stage = "";

	/**
	 * Reinicia o mensageiro
	 */
	public synchronized void reset() {
		// Clearing the stage allows the next start; the timing table is left untouched.
		stage = "";
	}

	/**
	 * Inicia uma operação
	 * 
	 * @param stage
	 *            operação a iniciar
	 */
	public synchronized void start(String stage) {
		// Precondition: no stage is open. A second start without finish or reset in between
		// throws, naming both the new and the open stage.
		if (this.stage != "")
			throw new RuntimeException("Messenger :: start -> Starting task "
					+ stage + " before finishing " + this.stage);
		this.stage = stage;
		// The row shows the description from the messages table, not the key itself.
		message(TypeMsg.INFO, (String) messages.get(stage));
		// Grava momento inicial da operação
		long now = System.currentTimeMillis();
		// Recorded after the row is posted, so the time spent adding that row is not counted in
		// the measured duration.
		timing.put(stage, new Long(now)); //Armazena timestamp da hora atual
	}

	/**
	 * Termina uma operação
	 * 
	 * @param stage
	 *            Operação a terminar
	 */
	public synchronized void finish(String stage) {
		long now = System.currentTimeMillis(); //Hora atual
		// If start was never called for this key, timing.get returns null and the cast-and-unbox
		// throws NullPointerException before the stage check in the other overload is reached.
		long before = ((Long) timing.get(stage)).longValue(); //Hora inicial da operação
		long duration = now - before; //duração da operação
		finish(stage,duration);
	}
	
	/**
	 * Lets a caller report a duration measured elsewhere, in milliseconds; the stage must still be
	 * the open one.
	 */
	public synchronized void finish(String stage, long duration){
		// Uses equals, so any string with the same text as the open stage passes. On a mismatch it
		// throws and leaves the stage open.
		if (!this.stage.equals(stage))
			throw new RuntimeException("Messenger :: start -> Ending task "
					+ stage + " after starting " + this.stage);
		
		// Calcular a duração em horas, minutos, segundos e milissegundos
		long miliseconds = duration % 1000;
		duration /= 1000;
		long seconds = duration % 60;
		duration /= 60;
		long minutes = duration % 60;
		duration /= 60;
		long hours = duration % 60;
		duration /= 60;
		
		// Traced with 3723045 ms: ms = 45, then 3723 s gives secs = 3, then 62 min gives mins = 2,
		// then hrs = 1. The result is "1hrs : 2mins : 3secs : 45ms".
		String time =  hours + "hrs : "+ minutes + "mins : "+ seconds+"secs : "+miliseconds+"ms";

		// Goes through appendRow rather than addRow, so the OK and the time join the previous row
		// instead of starting a new one. That row is the stage's start row only if nothing was
		// reported in between.
		appendMessage(OK + " ( "+ time +" )");
		// Reset comes last, so an exception while appending leaves the stage open and a following
		// start will throw.
		reset();
	}

	/**
	 * Cancela uma operação
	 * 
	 * @param stage
	 *            Operação a cancelar
	 */
	public synchronized void cancel(String stage) {
		// Neither checks nor clears the open stage, so after a cancel the next start throws until
		// reset is called. For a key missing from the table, the concatenation reads "null
		// Cancelled".
		message(TypeMsg.INFO, ((String) messages.get(stage)) + " " + CANCELLED);
	}

	/**
	 * Assinala um erro
	 * 
	 * @param error
	 *            descrição do erro
	 */
	public synchronized void error(String error) {
		// Adds the "ERROR: " prefix to the text as given. The open stage is left as it is, so
		// callers that abandon a stage also need reset.
		message(TypeMsg.ERROR, ERROR + error);
	}
	
	/**
	 * Assinala um aviso
	 * 
	 * @param warning
	 *            aviso a assinalar
	 */
	public synchronized void warning(Warning warning) {
		// Takes the text from the Warning's getMessage and prefixes it with "WARNING: ", posting
		// it as a WARNING row.
		message(TypeMsg.WARNING, WARNING + warning.getMessage());
	}

	/**
	 * Assinala um erro desconhecido
	 * 
	 * @param uerror
	 *            descrição do erro
	 */
	public synchronized void uerror(String uerror) {
		// Same path as error, but with the "UNKNOWN ERROR: " prefix for failures the caller could
		// not classify.
		message(TypeMsg.ERROR, UNKNOWN_ERROR + uerror);
	}

	/**
	 * Imprime uma mensagem
	 * 
	 * @param msg
	 *            mensagem a imprimir
	 */
	public synchronized void message(TypeMsg type, String msg) {
		// Every new row passes through here, so all reports need a window bound through
		// getInstance(MainFrame) first.
		mainFrame.getMessageFrame().addRow(type, msg);
	}

	/**
	 * Acrescenta informação à mensagem anterior
	 * 
	 * @param msg
	 *            mensagem a acrescentar
	 */
	public synchronized void appendMessage(String msg) {
		// Adds no new row: the text is handed to appendRow, which finish uses to attach the result
		// to the row posted by start.
		mainFrame.getMessageFrame().appendRow(msg);
	}
}
