package evrivo.messages;

/**
 * Stores encoded warning messages.
 *
 */
public class Warning {

    /**
     * Holds the text exactly as passed in; getMessage returns it unchanged, including null.
     */
    String message;

    /**
     * Constructs a warning with the provided message.
     *
     * @param message warning message
     */
    public Warning(String message) {

        this.message = message;
    }

    /**
     * Returns a warning's message.
     *
     * @return warning message
     */
    public String getMessage() {

        return message;
    }
}
