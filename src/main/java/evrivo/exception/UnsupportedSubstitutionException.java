/*
 * Error with a literal English message in which type is pluralized by appending "s", so "input"
 * yields "Channel inputs".
 */
package evrivo.exception;

public class UnsupportedSubstitutionException extends RuntimeException {

	public UnsupportedSubstitutionException(String type, String process) {
		super("Channel "+ type + "s are not allowed in the renaming construction from " + process);
	}
}
