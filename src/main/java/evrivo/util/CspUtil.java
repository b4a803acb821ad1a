package evrivo.util;

/*
 * It contains information and functionality related to the (input) CSP specification.
 */
public class CspUtil
{

    /**
     * Type and process names as written in the CSP source. BranchUtil compares call names against
     * getSkip and getStop.
     */
    public static String getIntType()
    {
        return "Int";
    }

    public static String getBoolType()
    {
        return "Bool";
    }

    public static String getSkip()
    {
        return "SKIP";
    }

    public static String getStop()
    {
        return "STOP";
    }
}
