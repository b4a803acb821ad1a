package evrivo.gui;

/**
 * Class holding the 3 different types of messages accepted by the message window of the GUI
 */
public enum TypeMsg {
	/**
	 * Each value selects the icon MessagesFrame shows beside a message.
	 */
	ERROR, WARNING, INFO
}
