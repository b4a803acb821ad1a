package evrivo.messages;

/**
 * Stores directives names
 * 
 */
public class Directives {

    //----------------------------------------------------------------------------------
    //      DIRECTIVES COMMAND TAGS
    //----------------------------------------------------------------------------------
    /** The token that must be used as flag/tag for all directives. */
    public static String DIRECTIVE = "--!!";

    /** The separator used between the parts of a directive. */
    public static char DIRECTIVE_SEP = '#';

    /** Directive for giving names/information to channels. */
    public static String DIR_CHANNEL_IN_OUT = "channel";

    /**
     * Directive for giving names/information to arguments
     */
    public static String DIR_ARGUMENT = "arg";

    /**
     * Directive for specifying which process to map to hardware
     */
    public static String DIR_MAIN = "mainp";

    /**
     * Directive for specifying bits of integer variables
     */
    public static String DIR_INT_BITS = "int_bits";

    /**
     * Directive for specifying which process in a choice to map to
     * hardware
     */
    public static String DIR_INT_CHOICE = "int_choice";

    /**
     * Directive for adding multiple wire interfaces between processes
     */
    public static String DIR_BUSES = "bus";

    /**
     * Directive for specifying set types
     */
    public static String DIR_SET_TYPE = "set_of";

    //----------------------------------------------------------------------------------
    //      DIRECTIVES KEYWORDS
    //----------------------------------------------------------------------------------
    /** Command keyword for defining process coordinates. */
    public static String AT = "at";

    /** Command keyword for defining an input channel. */
    public static String CHANNEL_IN = "in";

    /** Command keyword for defining an output channel. */
    public static String CHANNEL_OUT = "out";

    /** Command keyword for defining the bounds of a channel. */
    public static String WITHIN = "within";

    /**
     * Command keyword for compile time assertions
     */
    public static String COMPILE_TIME = "compiletime";

    /**
     * Command keyword for run time assertions
     */
    public static String RUN_TIME = "runtime";
}
