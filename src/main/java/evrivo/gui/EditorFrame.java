/*
 * Hosts one text document in an internal frame, with undo and redo, edit tracking and saving to
 * disk. Key presses and document edits feed the edited flag and the undo manager; both report
 * state back to the owning MainFrame, which enables its undo and redo controls and learns of
 * resizes. The title doubles as status: a trailing "*" marks unsaved edits and a file path
 * replaces the default title once a file is set or saved. The saved flag is cleared by the first
 * edit and set only by a successful saveFile.
 */
package evrivo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class EditorFrame extends JInternalFrame {

	/**
	 * Default directory for the save dialog, relative to the working directory, e.g. "./examples/"
	 * on Unix-like systems.
	 */
	private String caminhoArquivos = "." + File.separator + "examples" + File.separator;

	private static final long serialVersionUID = 1L;

	private JTextPane text;

	protected UndoAction undoAction;

	protected RedoAction redoAction;

	protected UndoManager undo = new UndoManager();

	private JScrollPane rolagem;

	/**
	 * True from the first key press or non-opening setText until the next save or
	 * setEdited(false).
	 */
	private boolean edited;

	private File file;

	/**
	 * Suffix that saveFile appends when the chosen path does not already end with it.
	 */
	private String extension;

	/**
	 * Reference to the GUI
	 */
	private MainFrame parent;

	/**
	 * Default frame title
	 */
	private String defaultTitle;
	

	
	public EditorFrame(MainFrame parent, String title, final boolean editable, final String extension) {
		super(title, true, false, true, true);
		this.parent = parent;
		this.setTitle(title);
		this.defaultTitle = title;
		this.extension = extension;

		// Both calls run before the text pane exists; setEdited(false) only reads the title, so
		// this order works, but setEdited(true) here would dereference a null pane.
		setSaved(false);
		setEdited(false);

		this.undoAction = new UndoAction();

		this.redoAction = new RedoAction();

		// Cria objeto JTextPane
		this.setLayout(new BorderLayout());
		text = new JTextPane();
		text.setBackground(Color.white);
		text.setBounds(0, 0, 334, 218);
		text.setFont(new Font("CZT", 4, 12));
		rolagem = new JScrollPane(text);
		this.add(rolagem, BorderLayout.CENTER);

		text.setEditable(editable);

		// Only editable frames feed the undo manager, so a read-only frame never enables the
		// parent's undo or redo.
		if (editable)
			text.getStyledDocument().addUndoableEditListener(new MyUndoableEditListener());
		this.add(rolagem);
		this.setVisible(true);
		
		// Every key press, whatever the key, goes through setEdited(true), which acts only on the
		// first press after a save.
		text.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
				setEdited(true);
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}
		});
		
		addHierarchyBoundsListener(new HierarchyBoundsListener() {
			public void ancestorMoved(HierarchyEvent e) {
				
			}

			// A resize reports this frame's new geometry to the parent through atualizarInfoTela.
			public void ancestorResized(HierarchyEvent e) {
				atualizarInfoTela();
			}
		});
	}
	
	/**
	 * Routes by editability: editable frames report to the CSP handler, read-only ones to the
	 * HandelC handler.
	 */
	protected void atualizarInfoTela(){
		if (text.isEditable())
			parent.atualizarInfoCSPTela(this);
		else
			parent.atualizarInfoHandelCTela(this);
	}

	// inner class MyUndoableEditListener
	protected class MyUndoableEditListener implements UndoableEditListener {
		public void undoableEditHappened(UndoableEditEvent e) {

			// Each edit is recorded before both states are refreshed, so the parent sees canUndo
			// true after the first change.
			undo.addEdit(e.getEdit());

			undoAction.updateUndoState();

			redoAction.updateRedoState();
		}
	}

	// Desfazer
	class UndoAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public UndoAction() {

			super("Undo");

			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {

			try {

				undo.undo();

			} catch (CannotUndoException ex) {

				System.out.println("Unable to undo: " + ex);

				ex.printStackTrace();
			}

			// Updates the parent's controls rather than this action's own enabled flag, which
			// stays false from the constructor.
			updateUndoState();

			redoAction.updateRedoState();
		}

		protected void updateUndoState() {

			if (undo.canUndo()) {

				parent.setUndoEnabled(true);
			} else {

				parent.setUndoEnabled(false);
			}
		}
	}

	// Refazer
	class RedoAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public RedoAction() {

			super("Redo");

			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {

			try {

				undo.redo();
			} catch (CannotRedoException ex) {

				System.out.println("Unable to redo: " + ex);

				ex.printStackTrace();
			}

			updateRedoState();

			undoAction.updateUndoState();
		}

		protected void updateRedoState() {

			if (undo.canRedo()) {

				parent.setRedoEnabled(true);
			} else {

				parent.setRedoEnabled(false);
			}
		}
	}

	/**
	 * Going to true only acts once per edit run on an editable pane: it notifies the parent,
	 * clears saved and appends "*", e.g. "Untitled" becomes "Untitled*"; going to false strips one
	 * trailing "*".
	 */
	protected void setEdited(boolean newEdited) {
		if (newEdited == false) {
			if (getTitle().endsWith("*")) {
				setTitle(getTitle().substring(0, getTitle().length() - 1));
			}
		} else {
			if ((edited == false) && (text.isEditable())) {
				parent.keyPressed();
				setSaved(false);
				setTitle(getTitle() + "*");
			}
		}

		edited = newEdited;
	}

	public boolean getEdited() {
		return edited;
	}

	/**
	 * With opening true the loaded text counts as unedited; otherwise it marks the frame edited;
	 * the caret goes to the start either way.
	 */
	void setText(String txt, boolean opening) {
		text.setText(txt);

		text.setCaretPosition(0);

		if (!opening)
			setEdited(true);
	}

	/**
	 * A null file restores the default title; otherwise the title becomes the canonical path,
	 * whose lookup can throw IOException.
	 */
	void setFile(File file) throws IOException {
		this.file = file;
		String title = defaultTitle;
		if (file != null) {
			title = file.getCanonicalPath();
		}

		setTitle(title);
	}

	File getFile() {
		return file;
	}

	int getLineCount() {
		// A final line break ends the last line rather than starting a new one.
		return text.getText().split("\n").length;
	}

	/**
	 * With no file set, a save dialog opens in caminhoArquivos. A failed write reaches the caller.
	 */
	public void saveFile() throws IOException {
		
		if (file == null) {
			File currentDir = new File(this.caminhoArquivos);
			JFileChooser fileChooser = new JFileChooser(currentDir);
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
			fileChooser.setDialogTitle("Save " + title);
			// A cancelled dialog writes nothing and leaves the frame without a file.
			if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
				return;
			this.file = fileChooser.getSelectedFile();
		}

		// Extension handling, e.g. with ".txt": "notes" is written to "notes.txt", while
		// "notes.txt" is kept as is; the file field keeps the unsuffixed path.
		String fileName = this.file.getPath();
		File output;
		if (fileName.endsWith(extension))
			output = new File(fileName);
		else
			output = new File(fileName + extension);
		
		try (FileOutputStream out = new FileOutputStream(output)) {
			// getBytes() without an argument encodes in the platform default charset.
			byte buf[] = text.getText().getBytes();
			out.write(buf);
		}
		
		// Clearing edited first strips any "*", then the title is replaced by the written file's
		// canonical path.
		this.setEdited(false);
		this.setTitle(output.getCanonicalPath());
		this.setSaved(true);
	}
	
	public boolean getSaved(){
		return saved;
	}

	private void setSaved(boolean newSaved) {
		this.saved = newSaved;
	}

	/**
	 * Passes a null event, which the undo action never reads; refazer does the same for redo.
	 */
	public void desfazer() {
		undoAction.actionPerformed(null);
	}

	public void refazer() {
		redoAction.actionPerformed(null);
	}

	public boolean hasText() {
		if (text.getText().length() != 0)
			return true;
		else
			return false;
	}

	/**
	 * Empties the undo history and disables both parent controls, e.g. after loading new content.
	 */
	public void clearUndoRedo() {
		undo.discardAllEdits();
		parent.setUndoEnabled(false);
		parent.setRedoEnabled(false);
	}
	
	private boolean saved;
}
