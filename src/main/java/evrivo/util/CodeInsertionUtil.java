/*
 * Always returns an empty string as the CSP code to insert.
 */
package evrivo.util;

public class CodeInsertionUtil
{

    public static String getCspCode()
    {

        return "";
    }

}
