/*
 * Shows appended text in a scrolling, read-only, word-wrapped area inside its own window. The
 * constructor only builds the components; launchFrame adds them and shows the window.
 */
package evrivo.gui;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class LogWindow {

	public static String LOG_WINDOW = "Log Window";
	public static String CLOSE = "Close";

	private JFrame f;

	private JTextArea ta;

	private JScrollPane sbrText;

	public LogWindow() {
		f = new JFrame(LOG_WINDOW);
		f.getContentPane().setLayout(new FlowLayout());
		ta = new JTextArea("", 30, 50);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		ta.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		sbrText = new JScrollPane(ta);
		sbrText.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sbrText.setAutoscrolls(true);
		ta.setEditable(false);
	}

	public void launchFrame() {

		f.getContentPane().add(sbrText);

		// Ordering close operation.
		f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		f.pack();
		f.setVisible(true);
	}

	public void addText(String text) {
		ta.append(text);
		// Moving the caret to the document end keeps the newest text in view.
		ta.setCaretPosition(ta.getDocument().getLength());
	}

	public static void main(String[] args) {

		LogWindow gui = new LogWindow();
		gui.launchFrame();
	}
}
