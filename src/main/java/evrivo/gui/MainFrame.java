/*
 * Runs the desktop window of a CSP to Handel-C translator. A CSP editor, a Handel-C editor and a
 * message pane sit as internal frames in one desktop pane, driven by a File menu and a toolbar. To
 * translate, the code saves the CSP editor to disk and passes that file through a fixed chain of
 * tree visitors in translateCSP, each built from the results of earlier ones. The formatted code
 * goes to the Handel-C editor, and failures end in showErrorDialog. Progress, warnings and errors
 * go to the Messenger singleton bound to this frame, which is reset after each translation, and
 * InfoIFrames keeps frame bounds so that window resizes scale the internal frames.
 */
package evrivo.gui;

import evrivo.exception.AbstractDefinitionException;
import evrivo.exception.BusUseException;
import evrivo.exception.CouldNotInferTypeException;
import evrivo.exception.InconsistentChannelProjectionUseException;
import evrivo.exception.InvalidDirectiveException;
import evrivo.exception.KeywordException;
import evrivo.exception.NumberOfWritersException;
import evrivo.exception.ReaderAndWriterParallelBranchException;
import evrivo.exception.RepeatedConstantException;
import evrivo.exception.UndefinedArgumentSetTypeException;
import evrivo.exception.UndefinedArgumentTypeException;
import evrivo.exception.UndefinedChannelInOutException;
import evrivo.exception.UndefinedChannelTypeException;
import evrivo.exception.UndefinedEmbeddedFunctionEvaluationException;
import evrivo.exception.UndefinedEmbeddedFunctionTypeException;
import evrivo.exception.UndefinedEmptySetTypeException;
import evrivo.exception.UndefinedIntBitsException;
import evrivo.exception.UnsupportedConstructorException;
import evrivo.exception.UnsupportedEmbeddedFunctionException;
import evrivo.exception.WrongNumberOfArgumentsException;
import evrivo.messages.HandelC;
import evrivo.messages.Messenger;
import evrivo.messages.Warning;
import evrivo.util.BetterPreProcessing;
import evrivo.util.CodeFormatting;
import evrivo.util.Config;
import evrivo.util.ForcedInterleaveInsertion;
import evrivo.util.ForcedInterleavingProtocol;
import evrivo.util.ParserUtil;
import evrivo.util.RenameProcessesUtil;
import evrivo.util.SetUtil;
import evrivo.visitors.ChannelsVisitor;
import evrivo.visitors.CodeInsertionVisitor;
import evrivo.visitors.ConstantsAndFunctionsVisitor;
import evrivo.visitors.DatatypesVisitor;
import evrivo.visitors.DirectivesVisitor;
import evrivo.visitors.KeywordsVisitor;
import evrivo.visitors.MultiSyncVisitor;
import evrivo.visitors.ParallelismAnalyserVisitor;
import evrivo.visitors.ProcessesInfoVisitor;
import evrivo.visitors.ProcessesTranslatorVisitor;
import evrivo.visitors.RenamingVisitor;
import evrivo.visitors.RestrictionsVisitor;
import evrivo.visitors.TailRecursionVisitor;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultDesktopManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import lmf.formula.csp.analysis.ExtendedDepthFirstAdapter;
import lmf.formula.csp.lexer.LexerException;
import lmf.formula.csp.node.ACspBaseEventList;
import lmf.formula.csp.node.ACspEvent;
import lmf.formula.csp.node.ACspInterleaveProcess;
import lmf.formula.csp.node.ACspLinkedEventList;
import lmf.formula.csp.node.ACspProcessCallExpr;
import lmf.formula.csp.node.ACspProcessDefinition;
import lmf.formula.csp.node.ACspProductionsSet;
import lmf.formula.csp.node.ACspRenamingProcess;
import lmf.formula.csp.node.ACspSharingParallelProcess;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.PArguments;
import lmf.formula.csp.node.PEvent;
import lmf.formula.csp.node.PEventList;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.node.TComma;
import lmf.formula.csp.node.TName;
import lmf.formula.csp.parser.ParserException;
import lmf.formula.csp.semantic.CspAnalyserListener;
import lmf.formula.csp.semantic.exception.CspAnalyserException;
import lmf.formula.csp.util.CspNodeLocator;
import lmf.formula.csp.util.Location;

public class MainFrame extends JFrame implements CspAnalyserListener {

	/**
	 * Start directory of the open dialog, resolved against the working directory: examples under
	 * the current folder, joined with the platform separator.
	 */
	private String caminhoArquivos = "." + File.separator + "examples" + File.separator;
	private static final String fileSep = System.getProperty("file.separator");

	/**
	 * Filled by loadConfigurations; stays null if Config.getInstance throws, because that failure
	 * is only printed.
	 */
	private Config config;
	private String csp_files_dir;
	private Start start;
	/**
	 * Last exception handed to catchException through the CSP analyser listener callbacks.
	 */
	private CspAnalyserException error;

	/**
	 * Keys that save uses to pick an editor; they are also the titles given to the two
	 * EditorFrames.
	 */
	private static final String CSP = "CSP";
	private static final String HANDELC = "Handel-C";

	private static final long serialVersionUID = 1L;

	/**
	 * Icon folder, resolved against the working directory each time an ImageIcon is built from it.
	 */
	private String path = "images/";

	private JDesktopPane theDesktopPane;
	private DefaultDesktopManager defaultDesktopManager;

	private JMenuBar menu;
	private JMenu file;

	/**
	 * Undo, redo and translate start disabled and are switched together with their toolbar
	 * buttons.
	 */
	private JMenuItem openCSP, saveCSP, translate, saveHandelC, exit, undo, redo;
	private GridBagConstraints cons;
	private GridBagLayout gridBagLayout;

	private JButton openButtonCSP;

	private JButton saveButtonCSP;
	private JButton saveButtonHandelC;
	private JButton translateButton;

	private JButton image_undo = new JButton();
	private JButton image_redo = new JButton();

	private JToolBar imagensBar;

	private EditorFrame cspFrame;
	private EditorFrame handelCFrame;
	private MessagesFrame msgsFrame;

	/**
	 * Baseline bounds of the three internal frames and of the desktop; redimensionarJanelas scales
	 * from these and then overwrites them with the new bounds.
	 */
	private InfoIFrames infoTelas;

	/**
	 * True until the desktop has reported a non-zero size that can be recorded as the first
	 * baseline.
	 */
	private boolean first = true;

	/**
	 * The order of calls matters. The editors must exist before setInternalFrames adds them,
	 * startingGUI must give them their sizes, and only then can startingInfoTelas record non-zero
	 * bounds as the resize baseline.
	 */
	public MainFrame() {

		infoTelas = new InfoIFrames();

		this.cspFrame = new EditorFrame(this, CSP, true, ".csp");
		this.handelCFrame = new EditorFrame(this, HANDELC, false, ".hcc");
		this.msgsFrame = new MessagesFrame(this);

		this.gridBagLayout = new GridBagLayout();
		this.cons = new GridBagConstraints();

		this.theDesktopPane = new JDesktopPane();
		this.defaultDesktopManager = new DefaultDesktopManager();
		// Frame bounds are later set through this manager in redimensionarJanelas rather than on
		// the frames directly.
		this.theDesktopPane.setDesktopManager(this.defaultDesktopManager);

		setInternalFrames();

		startingGUI();

		// The windowClosing listener added in startingGUI calls exit, which ends the JVM itself
		// after the save prompts.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		startingInfoTelas();

		// Load configurations
		loadConfigurations();

		
	}

	/**
	 * Copies the size and position that setGUIBoundElements gave each internal frame into
	 * infoTelas as the first scaling baseline; the desktop size is recorded later, on the first
	 * usable resize event.
	 */
	private void startingInfoTelas() {
		infoTelas.setInfoCsp(this.cspFrame.getHeight(), this.cspFrame.getWidth(), this.cspFrame.getX(),
				this.cspFrame.getY());

		infoTelas.setInfoMsg(this.msgsFrame.getHeight(), this.msgsFrame.getWidth(), this.msgsFrame.getX(),
				this.msgsFrame.getY());

		infoTelas.setInfoHandelC(this.handelCFrame.getHeight(), this.handelCFrame.getWidth(), this.handelCFrame.getX(),
				this.handelCFrame.getY());
	}

	// Inner classe para chamar o translador
	private class TranslateThread extends Thread {
		/**
		 * The message list is scrolled to its last row only after translate has filled it.
		 */
		@Override
		public void run() {
			// One translation at a time, as they share the messenger and the frames.
			synchronized (TranslateThread.class) {
				translate();
				msgsFrame.scrollToLastRow();
			}
		}
	}

	/**
	 * These listener callbacks are empty except catchException, which keeps the reported exception
	 * in error.
	 */
	@Override
	public void started() {

	}
	
	@Override
	public void analysing(Node node) {

	}

	@Override
	public void analysed(Node node) {

	}

	@Override
	public void catchException(CspAnalyserException e) {

		this.error = e;
	}

	@Override
	public void warning(int line, int column, String message) {

	}

	@Override
	public void finished() {

	}

	/**
	 * Wraps Config.getInstance in LOADING_CONFIG start and finish messages; a failure is printed
	 * to standard error and the finish message is still sent.
	 */
	private void loadConfigurations() {

		Messenger.getInstance(this).start(Messenger.LOADING_CONFIG);

		try {

			config = Config.getInstance();

		}

		catch (Exception e) {
			e.printStackTrace();
		}

		Messenger.getInstance(this).finish(Messenger.LOADING_CONFIG);

	}

	/**
	 * Adds the three editors to the desktop pane; their bounds are set afterwards in
	 * setGUIBoundElements.
	 */
	private void setInternalFrames() {

		theDesktopPane.add(this.cspFrame);
		theDesktopPane.add(this.handelCFrame);
		theDesktopPane.add(this.msgsFrame);

		theDesktopPane.setVisible(true);

	}

	/**
	 * Switches to the Windows look and feel only when os.name starts with Windows; if it cannot be
	 * loaded the exception is swallowed and the current look stays.
	 */
	@SuppressWarnings("unused")
	private void setLookAndFeel() {
		if (isWindows()) {
			try {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch (ReflectiveOperationException | UnsupportedLookAndFeelException e) {
			}
		}
	}

	public MessagesFrame getMessageFrame() {
		return msgsFrame;
	}

	/**
	 * Tests the prefix of os.name, so "Windows 10" gives true and "Linux" gives false.
	 */
	private static boolean isWindows() {
		String osName = System.getProperty("os.name");
		if (osName.startsWith("Windows")) {
			return true;
		}
		return false;
	}

	/**
	 * Sizes the frame, builds the menu and toolbar with their listeners, lays out the toolbar and
	 * desktop, and leaves translation disabled until a CSP file is opened.
	 */
	private void startingGUI() {

		setLocation(0, 0);

		int width = this.getToolkit().getScreenSize().width;
		int height = this.getToolkit().getScreenSize().height;

		// Uses the full screen width and 580/600 of the height; multiplying before dividing keeps
		// integer precision, so a 1080 px tall screen gives 1044 px.
		setSize(width, (height * 580) / 600);
		setTitle("CSP2HANDELC");

		this.getContentPane().setLayout(this.gridBagLayout);

		// Only ancestorResized acts: each resize of an ancestor reaches redimensionarJanelas,
		// which rescales the internal frames.
		theDesktopPane.addHierarchyBoundsListener(new HierarchyBoundsListener() {
			public void ancestorMoved(HierarchyEvent e) {
			}

			public void ancestorResized(HierarchyEvent e) {
				redimensionarJanelas(e);
			}
		});

		this.addWindowListener(new WindowListener() {

			@Override
			public void windowActivated(WindowEvent arg0) {

			}

			@Override
			public void windowClosed(WindowEvent arg0) {

			}

			// Runs the save prompts before the default EXIT_ON_CLOSE takes effect, because exit
			// ends the JVM itself.
			@Override
			public void windowClosing(WindowEvent arg0) {

				exit();
			}

			@Override
			public void windowDeactivated(WindowEvent arg0) {

			}

			@Override
			public void windowDeiconified(WindowEvent arg0) {

			}

			@Override
			public void windowIconified(WindowEvent arg0) {

			}

			@Override
			public void windowOpened(WindowEvent arg0) {

			}

		});

		this.menu = new JMenuBar();
		this.file = new JMenu("File");

		this.openCSP = new JMenuItem("Open CSP");
		this.openCSP.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				openCSP();

			}
		});

		this.saveCSP = new JMenuItem("Save CSP");
		this.saveCSP.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				save(CSP);
			}
		});
		this.saveCSP.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));

		this.saveHandelC = new JMenuItem("Save Handel-C");
		this.saveHandelC.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				save(HANDELC);
			}
		});

		this.translate = new JMenuItem("Translate");
		this.translate.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The menu item runs translate on a new thread so the window keeps repainting; the
				// class lock inside TranslateThread lets only one such run proceed at a time.
				new MainFrame.TranslateThread().start();
			}

		});

		this.undo = new JMenuItem("Undo");
		this.undo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				desfazer();
			}
		});
		// Stays disabled until setUndoEnabled turns it on; shortcut Ctrl+Z.
		this.undo.setEnabled(false);
		this.undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));

		this.redo = new JMenuItem("Redo");
		this.redo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refazer();
			}
		});
		// Stays disabled until setRedoEnabled turns it on; shortcut Ctrl+Y.
		this.redo.setEnabled(false);
		this.redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK));

		this.translate.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_MASK));

		this.exit = new JMenuItem("Exit");

		this.exit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});

		// Menu order is open, save CSP, undo, redo, translate, save Handel-C and exit, with
		// separators between the groups.
		this.menu.add(this.file);
		this.file.add(this.openCSP);

		this.file.add(this.saveCSP);
		this.file.add(new JSeparator());

		this.file.add(this.undo);
		this.file.add(this.redo);
		this.file.add(new JSeparator());

		this.file.add(this.translate);
		this.file.add(new JSeparator());

		this.file.add(this.saveHandelC);
		this.file.add(new JSeparator());

		this.file.add(this.exit);

		this.setJMenuBar(this.menu);

		this.imagensBar = new JToolBar();
		this.imagensBar.setBackground(SystemColor.scrollbar);

		this.openButtonCSP = new JButton();
		// Each toolbar button is pinned to 30 by 27 pixels by giving it the same minimum,
		// preferred and maximum size.
		this.openButtonCSP.setIcon(new ImageIcon(this.path + "open.gif"));
		this.openButtonCSP.setMaximumSize(new Dimension(30, 27));
		this.openButtonCSP.setMinimumSize(new Dimension(30, 27));
		this.openButtonCSP.setPreferredSize(new Dimension(30, 27));
		this.openButtonCSP.setToolTipText("Open CSP");
		this.openButtonCSP.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				openCSP();
			}
		});

		this.saveButtonCSP = new JButton();
		this.saveButtonCSP.setIcon(new ImageIcon(this.path + "save.gif"));
		this.saveButtonCSP.setMaximumSize(new Dimension(30, 27));
		this.saveButtonCSP.setMinimumSize(new Dimension(30, 27));
		this.saveButtonCSP.setPreferredSize(new Dimension(30, 27));
		this.saveButtonCSP.setToolTipText("Save CSP");
		this.saveButtonCSP.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				save(CSP);
			}
		});

		this.saveButtonHandelC = new JButton();
		// Both save buttons use the same icon; only the tooltip and the label in front tell them
		// apart.
		this.saveButtonHandelC.setIcon(new ImageIcon(this.path + "save.gif"));
		this.saveButtonHandelC.setMaximumSize(new Dimension(30, 27));
		this.saveButtonHandelC.setMinimumSize(new Dimension(30, 27));
		this.saveButtonHandelC.setPreferredSize(new Dimension(30, 27));
		this.saveButtonHandelC.setToolTipText("Save Handel-C");
		this.saveButtonHandelC.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				save(HANDELC);
			}
		});

		this.translateButton = new JButton();
		this.translateButton.setIcon(new ImageIcon(this.path + "generate.gif"));
		this.translateButton.setMaximumSize(new Dimension(30, 27));
		this.translateButton.setMinimumSize(new Dimension(30, 27));
		this.translateButton.setPreferredSize(new Dimension(30, 27));
		this.translateButton.setToolTipText("Translate");
		this.translateButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Unlike the menu item, this runs translate directly on the event thread without
				// TranslateThread, only when the CSP editor holds text, and without scrolling the
				// message list afterwards.
				if (cspFrame.hasText()) {
					translate();
				}
			}
		});

		// Replaces the button created in the field initialiser; it starts disabled like the Undo
		// menu item.
		this.image_undo = new JButton();
		this.image_undo.setIcon(new ImageIcon(this.path + "undo.gif"));
		this.image_undo.setMaximumSize(new Dimension(30, 27));
		this.image_undo.setMinimumSize(new Dimension(30, 27));
		this.image_undo.setPreferredSize(new Dimension(30, 27));
		this.image_undo.setToolTipText("Undo");
		this.image_undo.setEnabled(false);
		this.image_undo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				desfazer();
			}
		});

		this.image_redo = new JButton();
		this.image_redo.setIcon(new ImageIcon(this.path + "redo.gif"));
		this.image_redo.setMaximumSize(new Dimension(30, 27));
		this.image_redo.setMinimumSize(new Dimension(30, 27));
		this.image_redo.setPreferredSize(new Dimension(30, 27));
		this.image_redo.setToolTipText("Redo");
		this.image_redo.setEnabled(false);
		this.image_redo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refazer();
			}
		});

		this.imagensBar.setBorder(null);

		// The buttons must exist before startImagensBar adds them, and the toolbar must be filled
		// before setGUIBoundElements places it.
		startImagensBar();

		setGUIBoundElements();

		// Translation stays off until openCSP leaves a file in the CSP editor.
		disableTranslate();

	}

	/**
	 * The first call only records the desktop size, once it is non-zero, because the pane may not
	 * be laid out yet. Later calls scale each frame's stored bounds by the new/old desktop ratios
	 * and then store the results as the next baseline. Example: a recorded desktop of 800x600
	 * resized to 1000x750 gives factors of 1.25, so a CSP frame stored at x=10 with width 400
	 * moves to x=12 (12.5 truncated by intValue) with width 500.
	 */
	private void redimensionarJanelas(HierarchyEvent e) {

		if (first) {
			if (this.theDesktopPane.getHeight() != 0 && this.theDesktopPane.getWidth() != 0) {
				infoTelas.setInfoDesktop(this.theDesktopPane.getHeight(), this.theDesktopPane.getWidth());
				this.first = false;
			}
		} else {
			// Resize events whose changed component is another ancestor are ignored.
			if (e.getChanged() == this) {

				// The zero check also keeps the stored desktop size non-zero, so the divisions on
				// the next resize never divide by zero.
				if (this.theDesktopPane.getHeight() != 0 && this.theDesktopPane.getWidth() != 0) {
					int newWidth = this.theDesktopPane.getWidth();
					int newHeight = this.theDesktopPane.getHeight();

					float fatorHeight, fatorWidth;
					fatorHeight = (float) newHeight / infoTelas.getDesktopHeight();
					fatorWidth = (float) newWidth / infoTelas.getDesktopWidth();

					Float desAlt = infoTelas.getCspHeight() * fatorHeight;
					Float desLar = infoTelas.getCspWidth() * fatorWidth;
					Float desY = infoTelas.getCspY() * fatorHeight;
					Float desX = infoTelas.getCspX() * fatorWidth;

					Float codAlt = infoTelas.getHandelCHeight() * fatorHeight;
					Float codLar = infoTelas.getHandelCWidth() * fatorWidth;
					Float codY = infoTelas.getHandelCY() * fatorHeight;
					Float codX = infoTelas.getHandelCX() * fatorWidth;

					Float obriAlt = infoTelas.getMsgHeight() * fatorHeight;
					Float obriLar = infoTelas.getMsgWidth() * fatorWidth;
					Float obriY = infoTelas.getMsgY() * fatorHeight;
					Float obriX = infoTelas.getMsgX() * fatorWidth;

					this.defaultDesktopManager.setBoundsForFrame(this.cspFrame, desX.intValue(), desY.intValue(),
							desLar.intValue(), desAlt.intValue());
					this.defaultDesktopManager.setBoundsForFrame(this.handelCFrame, codX.intValue(), codY.intValue(),
							codLar.intValue(), codAlt.intValue());
					this.defaultDesktopManager.setBoundsForFrame(this.msgsFrame, obriX.intValue(), obriY.intValue(),
							obriLar.intValue(), obriAlt.intValue());

					// Reading the bounds back after setBoundsForFrame stores what the frames
					// actually received, so later scaling starts from the current layout, not the
					// first one.
					infoTelas.AtualizarCsp(this.cspFrame);
					infoTelas.AtualizarHandelC(this.handelCFrame);
					infoTelas.AtualizarMsg(this.msgsFrame);
					infoTelas.AtualizarDesktop(this.theDesktopPane);

					// Iconified frames show a desktop icon whose position is scaled from its
					// current location, since infoTelas holds no icon positions.
					for (JInternalFrame f : this.theDesktopPane.getAllFrames()) {
						if (f.isIcon()) {
							JInternalFrame.JDesktopIcon icon = f.getDesktopIcon();

							Float iconX = icon.getX() * fatorWidth;
							Float iconY = icon.getY() * fatorHeight;

							icon.setLocation(iconX.intValue(), iconY.intValue());
						}
					}

				}

			}
		}

		// Repaints on every event, including those ignored above.
		repaint();

	}

	/**
	 * Undo and redo act only on the CSP editor, never on the Handel-C editor.
	 */
	protected void refazer() {
		this.cspFrame.refazer();
	}

	protected void desfazer() {
		this.cspFrame.desfazer();
	}

	/**
	 * Toolbar from left to right: the CSP label with open and save, the Handel-C label with its
	 * save, the Translate label with translate, then undo and redo.
	 */
	private void startImagensBar() {

		JLabel label1 = new JLabel("CSP:");
		label1.setFont(new Font("", Font.BOLD, 14));

		JLabel label2 = new JLabel("Handel-C:");
		label2.setFont(new Font("", Font.BOLD, 14));

		JLabel label3 = new JLabel("Translate:");
		label3.setFont(new Font("", Font.BOLD, 14));

		FlowLayout left = new FlowLayout();
		left.setAlignment(FlowLayout.LEFT);

		this.imagensBar.setLayout(left);
		this.imagensBar.add(label1);
		this.imagensBar.add(this.openButtonCSP);
		this.imagensBar.add(this.saveButtonCSP);
		this.imagensBar.add(label2);
		this.imagensBar.add(this.saveButtonHandelC);
		this.imagensBar.add(label3);
		this.imagensBar.add(this.translateButton);
		this.imagensBar.add(this.image_undo);
		this.imagensBar.add(this.image_redo);

	}

	/**
	 * Enables translation whenever the CSP editor holds a file afterwards, so a cancelled dialog
	 * after an earlier load still re-enables it and turns the icon red.
	 */
	private void openCSP() {
		openFile("Open CSP", this.cspFrame);

		if (this.cspFrame.getFile() != null) {
			enableTranslate();
		}
	}

	/**
	 * Frame sizes come from the screen size, not the desktop size. On a 1920x1080 screen the CSP
	 * editor is 883x594 at (10, 15), the Handel-C editor has the same size at x=953 (60 px to its
	 * right), and the message frame sits at y=619 (10 px below the CSP editor) with size 1862x270.
	 */
	private void setGUIBoundElements() {

		int width = this.getToolkit().getScreenSize().width;
		int height = this.getToolkit().getScreenSize().height;

		int shiftx = 10;
		int shifty = 15;

		// Top left of desktop pane

		this.cspFrame.setLocation(shiftx, shifty);
		// it takes 46% of width and 55% of height
		this.cspFrame.setSize((width * 46) / 100, (height * 55) / 100);

		int widthSeta = 60;
		int heightSeta = 30;

		// Right of the CSP frame
		this.handelCFrame.setLocation(this.cspFrame.getX() + this.cspFrame.getWidth() + widthSeta,
				this.cspFrame.getY());
		this.handelCFrame.setSize(this.cspFrame.getSize());

		this.msgsFrame.setLocation(this.cspFrame.getX(), this.cspFrame.getY() + this.cspFrame.getHeight() + 10);

		this.msgsFrame.setSize((width * 97) / 100, (height * 25) / 100);

		this.msgsFrame.setGUIElements();

		// The toolbar sits in row 0 spanning 2 rows with no vertical weight, so it keeps its
		// height. fill is set after setConstraints because that helper leaves it at whatever the
		// previous add used.
		setConstraints(0, 0, 2, 62, 1.0, 0);
		this.cons.fill = GridBagConstraints.HORIZONTAL;
		this.getContentPane().add(this.imagensBar, this.cons);

		// The desktop starts at row 3 and takes weighty 1.0, so it absorbs all extra height.
		// GridBagLayout copies the constraints when a component is added, so overwriting the
		// shared cons leaves the toolbar's copy unchanged.
		setConstraints(0, 3, 98, 62, 1.0, 1.0);
		this.cons.fill = GridBagConstraints.BOTH;
		this.getContentPane().add(this.theDesktopPane, this.cons);

	}

	/**
	 * Loads grid position, spans and weights into the shared cons; fill, anchor and insets keep
	 * whatever value they had before.
	 */
	private void setConstraints(int gridx, int gridy, int gridheight, int gridwidth, double weightx, double weighty) {
		this.cons.gridx = gridx;
		this.cons.gridy = gridy;
		this.cons.gridheight = gridheight;
		this.cons.gridwidth = gridwidth;
		this.cons.weightx = weightx;
		this.cons.weighty = weighty;

		this.gridBagLayout.setConstraints(this, this.cons);
	}

	/**
	 * Saves the CSP editor first, because translateCSP reads the file on disk, not the editor
	 * text. On success the Handel-C editor gets the code with no file attached, and the icon turns
	 * green after a 500 ms pause. On any caught exception the error is shown and the method
	 * returns, leaving the old Handel-C text and the icon as they were; the finally block resets
	 * the messenger on every path, including those returns.
	 */
	protected void translate() {

		save(CSP);
		msgsFrame.clear();

		try {
			String translation = translateCSP(this.cspFrame.getFile());
			this.handelCFrame.setText(translation, false);
			// The fresh translation is not bound to any file on disk.
			this.handelCFrame.setFile(null);
			translateButtonOK();
		}

		// Library exceptions
		catch (FileNotFoundException e) {
			// Each known failure goes to showKnownException and ends the run;
			// FileNotFoundException is listed before IOException because it is a subclass.
			showKnownException(e);
			return;
		}

		catch (IOException e) {
			showKnownException(e);
			return;
		} catch (ParserException e) {
			showKnownException(e);
			return;
		} catch (LexerException e) {
			showKnownException(e);
			return;
		}

		// Library exceptions
		catch (KeywordException e) {
			showKnownException(e);
			return;
		} catch (CspAnalyserException e) {
			showKnownException(e);
			return;
		} catch (UnsupportedConstructorException e) {
			showKnownException(e);
			return;
		} catch (UndefinedChannelInOutException e) {
			showKnownException(e);
			return;
		}

		// General purpose exceptions
		catch (UndefinedArgumentTypeException e) {
			showKnownException(e);
			return;
		} catch (UndefinedChannelTypeException e) {
			showKnownException(e);
			return;
		} catch (UndefinedIntBitsException e) {
			showKnownException(e);
			return;
		} catch (AbstractDefinitionException e) {
			showKnownException(e);
			return;
		} catch (InvalidDirectiveException e) {
			showKnownException(e);
			return;
		} catch (InconsistentChannelProjectionUseException e) {
			showKnownException(e);
			return;
		} catch (RepeatedConstantException e) {
			showKnownException(e);
			return;
		} catch (WrongNumberOfArgumentsException e) {
			showKnownException(e);
			return;
		} catch (NumberOfWritersException e) {
			showKnownException(e);
			return;
		} catch (ReaderAndWriterParallelBranchException e) {
			showKnownException(e);
			return;
		} catch (BusUseException e) {
			showKnownException(e);
			return;
		} catch (CouldNotInferTypeException e) {
			showKnownException(e);
			return;
		} catch (UndefinedArgumentSetTypeException e) {
			showKnownException(e);
			return;
		} catch (UndefinedEmbeddedFunctionTypeException e) {
			showKnownException(e);
			return;
		} catch (UndefinedEmbeddedFunctionEvaluationException e) {
			showKnownException(e);
			return;
		} catch (UndefinedEmptySetTypeException e) {
			showKnownException(e);
			return;
		} catch (UnsupportedEmbeddedFunctionException e) {
			showKnownException(e);
			return;
		}

		// Unexpected exceptions
		catch (RuntimeException e) {
			// Any other runtime failure is shown as unexpected through uerror; as the last catch
			// it only receives what the specific catches above did not take. Errors that are not
			// exceptions leave the method after the finally block.
			showUnknownException(e);
			return;
		}

		finally {
			Messenger.getInstance(this).reset();
		}
	}

	/**
	 * Asks about each editor that is edited and not yet saved, CSP first. A save that fails is
	 * reported through the messenger, and the exit continues anyway with status 0.
	 */
	protected void exit() {

		// Check for saving CSP
		if (this.cspFrame.getEdited()) {
			if (!this.cspFrame.getSaved()) {
				// Answering No or closing the dialog skips the save.
				int answer = JOptionPane.showConfirmDialog(null, Messenger.SAVE_CSP, Messenger.SAVE_CSP_TITLE,
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (answer == JOptionPane.YES_OPTION) {
					save(CSP);
				}
			}
		}

		// Check for saving Handel-C
		if (this.handelCFrame.getEdited()) {
			if (!this.handelCFrame.getSaved()) {
				int answer = JOptionPane.showConfirmDialog(null, Messenger.SAVE_HANDEL_C, Messenger.SAVE_HANDEL_C_TITLE,
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (answer == JOptionPane.YES_OPTION) {
					save(HANDELC);
				}
			}
		}
		System.exit(0);
	}

	/**
	 * Synchronized on the frame, so saves started from the menu, the toolbar and a translation
	 * thread never run saveFile together; a type other than CSP or HANDELC does nothing. An
	 * IOException goes to the messenger and is not rethrown, so translate still goes on to read
	 * whatever is in the file.
	 */
	protected synchronized void save(String type) {

		try {

			if (type.equals(CSP)) {
				this.cspFrame.saveFile();
			}

			else if (type.equals(HANDELC)) {
				this.handelCFrame.saveFile();
			}
		}

		catch (IOException i) {
			Messenger.getInstance().error(i.getMessage());
		}
	}

	/**
	 * Loads a chosen file into the given editor. The text is rebuilt line by line with a newline
	 * after each line, so CRLF becomes LF and any non-empty file ends in a newline; an empty file
	 * gives an empty string.
	 */
	protected void openFile(String title, EditorFrame frame) {
		File file;
		String sTmp;
		try {

			File currentDir = new File(caminhoArquivos);
			JFileChooser fileChooser = new JFileChooser(currentDir);
			// Disable multiple selection
			fileChooser.setMultiSelectionEnabled(false);

			// Open dialog
			fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

			// Set dialog title
			fileChooser.setDialogTitle(title);
			// Show dialog
			int choice = fileChooser.showOpenDialog(this);
			// Get selected file
			file = fileChooser.getSelectedFile();

			// The choice is checked as well as the file, so a cancel loads nothing.
			if (file != null && choice == JFileChooser.APPROVE_OPTION) {
				// read file
				sTmp = "";
				String sResult = "";
				try (BufferedReader bread = new BufferedReader(new FileReader(file))) {
					while ((sTmp = bread.readLine()) != null) {
						sResult += sTmp + "\n";
					}
				}
				frame.setText(sResult, true);
				// History is cleared after setText, so undo cannot go back to the text from before
				// the load.
				frame.clearUndoRedo();
				// A cancelled dialog or an unreadable file leaves the frame's file as it was.
				frame.setFile(file);
			}

		} catch (FileNotFoundException f) {
			// Both read failures are printed and sent to the messenger; the editor keeps its
			// previous text.
			f.printStackTrace();
			Messenger.getInstance(this).error(f.getMessage());
		} catch (IOException i) {
			i.printStackTrace();
			Messenger.getInstance(this).error(i.getMessage());
		}
	}

	/**
	 * Runs the translation pipeline and returns formatted Handel-C. Preprocessing produces extra
	 * source text that is parsed together with the file, and directives, constants and datatypes
	 * are read from that first tree. The file is then parsed again with a main process definition
	 * added, and every later visitor works on this second tree. Each visitor is built from objects
	 * filled by earlier steps, so their order cannot change; an exception from any step leaves the
	 * method and is handled in translate.
	 */
	private String translateCSP(File file)
			throws FileNotFoundException, IOException, ParserException, LexerException {

		boolean keepGoing = false;

		long startTime = System.currentTimeMillis();

		Messenger.getInstance(this).start(Messenger.PREPROCESSING);		
		BetterPreProcessing preProcessing = new BetterPreProcessing();
		String preProcessingInsert = preProcessing.execute(file);
		Messenger.getInstance(this).finish(Messenger.PREPROCESSING);
		
		Node start = ParserUtil.parser(file, preProcessingInsert);

		// // DIRECTIVES
		Messenger.getInstance(this).start(Messenger.LOADING_DIRECTIVES);
		DirectivesVisitor directives = new DirectivesVisitor();
		start.apply(directives);
		Messenger.getInstance(this).finish(Messenger.LOADING_DIRECTIVES);

		// // CONSTTANTS,FUNCTIONS AND EXPRESSION FUNCTIONS
		Messenger.getInstance(this).start(Messenger.LOADING_CONSTANTS_AND_FUNCTIONS);
		ConstantsAndFunctionsVisitor constants = new ConstantsAndFunctionsVisitor(directives);
		start.apply(constants);
		Messenger.getInstance(this).finish(Messenger.LOADING_CONSTANTS_AND_FUNCTIONS);

		// // DATATYPES
		Messenger.getInstance(this).start(Messenger.LOADING_DATATYPES);
		DatatypesVisitor types = new DatatypesVisitor(directives, constants);
		start.apply(types);
		Messenger.getInstance(this).finish(Messenger.LOADING_DATATYPES);

		// The added definition is HandelC.MAINP, then the assignment token, then the main process
		// name taken from the directives.
		String mainProc = HandelC.MAINP + HandelC.ASSIGNMENT + directives.getMain();

		start = ParserUtil.parser(file, preProcessingInsert + mainProc);
		
		// // CHANNELS
		Messenger.getInstance(this).start(Messenger.LOADING_CHANNELS_INFO);
		ChannelsVisitor channels = new ChannelsVisitor(directives, types, constants);
		start.apply(channels);
		Messenger.getInstance(this).finish(Messenger.LOADING_CHANNELS_INFO);

		// // PROCESSES
		Messenger.getInstance(this).start(Messenger.LOADING_PROCESSES_INFO);
		ProcessesInfoVisitor procInfo = new ProcessesInfoVisitor(directives, types, channels);
		start.apply(procInfo);
		Messenger.getInstance(this).finish(Messenger.LOADING_PROCESSES_INFO);

		// rename interleavings events(channels) to Handel-C
		Messenger.getInstance(this).start(Messenger.RENAMING_SUBSTITUTION);
		// Gets the forced interleaving found by preprocessing, together with the preprocessing
		// object itself, and is applied to the second tree.
		RenamingVisitor renaming = new RenamingVisitor(directives, constants, procInfo, channels,
				preProcessing.getForcedInterleaving(), preProcessing);
		start.apply(renaming);
		
		
		// // Parallel Processes Analyser (Sync and BufF)
		ParallelismAnalyserVisitor parallelismAnalyser = new ParallelismAnalyserVisitor(procInfo, directives, constants);
		// RenameProcessesUtil receives this analysis along with procInfo, preprocessing,
		// directives and constants.
		start.apply(parallelismAnalyser);		

		// Rename processes
		RenameProcessesUtil renameProcesses = new RenameProcessesUtil(parallelismAnalyser, null, procInfo,preProcessing, directives, constants);
		start.apply(renameProcesses);
		
		// finishing renaming
		// create a new procInfo after the _RN changes
		procInfo = new ProcessesInfoVisitor(directives, types, channels);
		start.apply(procInfo);
		// The RENAMING_SUBSTITUTION message spans channel renaming, the first parallelism
		// analysis, process renaming and the rebuild of procInfo.
		Messenger.getInstance(this).finish(Messenger.RENAMING_SUBSTITUTION);

		Messenger.getInstance(this).start(Messenger.ANALYSING_PARALLELISM);
		// Recreate parallelismAnalyser after renaming
		parallelismAnalyser = new ParallelismAnalyserVisitor(procInfo, directives, constants);
		start.apply(parallelismAnalyser);
		Messenger.getInstance(this).finish(Messenger.ANALYSING_PARALLELISM);

		// // CheckReamingWriter and parallel alphabet (RP)
		Messenger.getInstance(this).start(Messenger.CHECKING_PRIMARY_RESTRICTIONS);
		// Restrictions and every later visitor take the rebuilt procInfo and parallelismAnalyser,
		// so they see the renamed processes.
		RestrictionsVisitor restrictions = new RestrictionsVisitor(types, channels, procInfo, parallelismAnalyser,
				directives, constants);
		start.apply(restrictions);
		Messenger.getInstance(this).finish(Messenger.CHECKING_PRIMARY_RESTRICTIONS);

		// // TailReclusion and Infinite Loop
		Messenger.getInstance(this).start(Messenger.CHECKING_SECONDARY_RESTRICTIONS);
		TailRecursionVisitor recursion = new TailRecursionVisitor(procInfo);
		start.apply(recursion);
		Messenger.getInstance(this).finish(Messenger.CHECKING_SECONDARY_RESTRICTIONS);

		// // Multisynchronization
		Messenger.getInstance(this).start(Messenger.ANALYSING_MULT_SYNCHRONIZATION);
		// Multi-synchronisation is computed from types, channels and the rebuilt parallelism
		// analysis, and its result feeds the translator.
		MultiSyncVisitor multisync = new MultiSyncVisitor(types, channels, parallelismAnalyser);
		start.apply(multisync);
		Messenger.getInstance(this).finish(Messenger.ANALYSING_MULT_SYNCHRONIZATION);

		// // Keywords
		Messenger.getInstance(this).start(Messenger.SEARCHING_KEYWORDS);
		KeywordsVisitor keywords = new KeywordsVisitor();
		start.apply(keywords);
		Messenger.getInstance(this).finish(Messenger.SEARCHING_KEYWORDS);

		// // TRANSLATION
		Messenger.getInstance(this).start(Messenger.TRANSLATING_PROCESSES);
		String code = "";
		// The translator reads the results of the earlier analyses; its code and warnings are read
		// back only after apply returns.
		ProcessesTranslatorVisitor translator = new ProcessesTranslatorVisitor(procInfo, directives, types, recursion,
				channels, constants, multisync, parallelismAnalyser);
		start.apply(translator);
		Messenger.getInstance(this).finish(Messenger.TRANSLATING_PROCESSES);

		String finalCode = translator.getHcCode();

		Messenger.getInstance(this).start(Messenger.FORMATTING_OUTPUT);
		code = CodeFormatting.format(finalCode);
		Messenger.getInstance(this).finish(Messenger.FORMATTING_OUTPUT);

		// The duration covers preprocessing through formatting, in milliseconds; the TRANSLATION
		// start and finish messages are sent together afterwards, the finish carrying it.
		long endTime = System.currentTimeMillis();
		
		Messenger.getInstance().start(Messenger.TRANSLATION);
		long duration = endTime - startTime;		
				
		Messenger.getInstance().finish(Messenger.TRANSLATION,duration);

		// Warnings reach the messenger only after every step has succeeded; an exception in any
		// step drops them.
		List<Warning> warnings = translator.getWarnings();
		for (int i = 0; i < warnings.size(); i++) {
			Messenger.getInstance(this).warning(warnings.get(i));
		}
		
		return code;
	}
	
	//OLD metodo de traduzir
	private String translateCSP_OLD(File file)
			throws FileNotFoundException, IOException, ParserException, LexerException {

		boolean keepGoing = false;

		long startTime = System.currentTimeMillis();

		// Same overall shape as translateCSP, but with a single parse. A CodeInsertionVisitor
		// supplies a new start node and new directives, and the forced interleaving protocol's
		// preRenaming returns the tree that the later visitors use.
		Node start = ParserUtil.parser(file);

		// // DIRECTIVES
		Messenger.getInstance(this).start(Messenger.LOADING_DIRECTIVES);
		DirectivesVisitor directives = new DirectivesVisitor();
		start.apply(directives);
		Messenger.getInstance(this).finish(Messenger.LOADING_DIRECTIVES);

		Messenger.getInstance(this).start("INSERTION OF CODE");
		CodeInsertionVisitor codeInsertion = new CodeInsertionVisitor(directives);
		start.apply(codeInsertion);

		// From here the tree and the directives come from the insertion step; constants and
		// datatypes are read from this new tree.
		start = codeInsertion.getStartNode(file, directives);
		directives = codeInsertion.getNewDirectives();
		Messenger.getInstance(this).finish("INSERTION OF CODE");

		// // CONSTTANTS,FUNCTIONS AND EXPRESSION FUNCTIONS
		Messenger.getInstance(this).start(Messenger.LOADING_CONSTANTS_AND_FUNCTIONS);
		ConstantsAndFunctionsVisitor constants = new ConstantsAndFunctionsVisitor(directives);
		start.apply(constants);
		Messenger.getInstance(this).finish(Messenger.LOADING_CONSTANTS_AND_FUNCTIONS);

		// // DATATYPES
		Messenger.getInstance(this).start(Messenger.LOADING_DATATYPES);
		DatatypesVisitor types = new DatatypesVisitor(directives, constants);
		start.apply(types);
		Messenger.getInstance(this).finish(Messenger.LOADING_DATATYPES);

		Messenger.getInstance(this).start("REMOVING FORCED INTERLEAVE");
		// estou pegando o ponto inicial
		ForcedInterleavingProtocol forcedInterleavingProtocol = new ForcedInterleavingProtocol(file, directives,
				types, constants, codeInsertion);
		// Channels and every later step in this method run on mainStart, not on start.
		Node mainStart = forcedInterleavingProtocol.preRenaming();
		
		Messenger.getInstance(this).finish("REMOVING FORCED INTERLEAVE");

		Messenger.getInstance(this).start("RENAMING");
		Messenger.getInstance(this).finish("RENAMING");

		Messenger.getInstance(this).start(Messenger.LOADING_CHANNELS_INFO);
		ChannelsVisitor channels = new ChannelsVisitor(directives, types, constants);
		mainStart.apply(channels);
		Messenger.getInstance(this).finish(Messenger.LOADING_CHANNELS_INFO);

		// // PROCESSES
		Messenger.getInstance(this).start(Messenger.LOADING_PROCESSES_INFO);
		// This ProcessesInfoVisitor constructor also receives the insertion visitor.
		ProcessesInfoVisitor procInfo = new ProcessesInfoVisitor(directives, types, channels, codeInsertion);
		mainStart.apply(procInfo);
		Messenger.getInstance(this).finish(Messenger.LOADING_PROCESSES_INFO);

		Messenger.getInstance(this).start(Messenger.ANALYSING_PARALLELISM);
		ParallelismAnalyserVisitor parallelismAnalyser = new ParallelismAnalyserVisitor(procInfo, directives, constants);
		mainStart.apply(parallelismAnalyser);

		parallelismAnalyser = new ParallelismAnalyserVisitor(procInfo, directives, constants);
		mainStart.apply(parallelismAnalyser);
		Messenger.getInstance(this).finish(Messenger.ANALYSING_PARALLELISM);

		// // CheckReamingWriter and parallel alphabet (RP)
		Messenger.getInstance(this).start(Messenger.CHECKING_PRIMARY_RESTRICTIONS);
		RestrictionsVisitor restrictions = new RestrictionsVisitor(types, channels, procInfo, parallelismAnalyser,
				directives, constants);

		mainStart.apply(restrictions);
		Messenger.getInstance(this).finish(Messenger.CHECKING_PRIMARY_RESTRICTIONS);

		// // TailReclusion and Infinite Loop
		Messenger.getInstance(this).start(Messenger.CHECKING_SECONDARY_RESTRICTIONS);
		TailRecursionVisitor recursion = new TailRecursionVisitor(procInfo);
		mainStart.apply(recursion);
		Messenger.getInstance(this).finish(Messenger.CHECKING_SECONDARY_RESTRICTIONS);

		// // Multisynchronization
		Messenger.getInstance(this).start("ANALISYNG_MULT-SYNCHRONIZATION");
		MultiSyncVisitor multisync = new MultiSyncVisitor(types, channels, parallelismAnalyser);
		mainStart.apply(multisync);
		Messenger.getInstance(this).finish("ANALISYNG_MULT-SYNCHRONIZATION");

		// // Keywords
		Messenger.getInstance(this).start(Messenger.SEARCHING_KEYWORDS);
		KeywordsVisitor keywords = new KeywordsVisitor();
		mainStart.apply(keywords);
		Messenger.getInstance(this).finish(Messenger.SEARCHING_KEYWORDS);

		// // TRANSLATION
		Messenger.getInstance(this).start(Messenger.TRANSLATING_PROCESSES);
		String code = "";
		ProcessesTranslatorVisitor translator = new ProcessesTranslatorVisitor(procInfo, directives, types, recursion,
				channels, constants, multisync, parallelismAnalyser);
		mainStart.apply(translator);
		Messenger.getInstance(this).finish(Messenger.TRANSLATING_PROCESSES);

		String finalCode = translator.getHcCode();

		Messenger.getInstance(this).start(Messenger.FORMATTING_OUTPUT);
		code = CodeFormatting.format(finalCode);
		Messenger.getInstance(this).finish(Messenger.FORMATTING_OUTPUT);

		long endTime = System.currentTimeMillis();

		Messenger.getInstance().start(Messenger.TRANSLATION);
		long duration = endTime - startTime;
		Messenger.getInstance().finish(Messenger.TRANSLATION, duration);

		List<Warning> warnings = translator.getWarnings();
		for (int i = 0; i < warnings.size(); i++) {
			Messenger.getInstance(this).warning(warnings.get(i));
		}

		return code;
	}
	
	/**
	 * Walks process definitions and, within interleaving and sharing parallel compositions,
	 * renames calls to processes that the ForcedInterleaveInsertion marks, giving each call its
	 * branch id. It also rewrites the synchronisation set of each sharing parallel using the
	 * channel names that insertion maps to. The branches set carries the branch ids found below
	 * the current node up to the enclosing operator.
	 */
	public final class RenameProcesses extends ExtendedDepthFirstAdapter {

		/**
		 * Channel names collected from one synchronisation set; caseACspProductionsSet creates it
		 * for each set and the event list cases fill it.
		 */
		private List<String> eventList = null;
		/**
		 * True only while the sync expression of a sharing parallel is being visited; the event
		 * list cases add nothing when it is false.
		 */
		private boolean isRenamingSyncChannels = false;

		/**
		 * Names gathered by caseACspEvent2 for caseACspProductionsSet2; hasChangedRSC records
		 * whether any of them was renamed.
		 */
		private List<String> renamingSyncChannels;
		private boolean hasChangedRSC;
		private Set<Integer> branches = new HashSet<Integer>();
		/**
		 * Branch ids of the left and right operands of the sharing parallel whose sync set is
		 * being visited.
		 */
		private Set<Integer> leftBranches;
		private Set<Integer> rightBranches;
		
		private ParallelismAnalyserVisitor parallelismAnalyser;
		private ForcedInterleaveInsertion forcedInterleaveInsertion;
		private ProcessesInfoVisitor procInfo;

		public RenameProcesses(ParallelismAnalyserVisitor parallelismAnalyser,
				ForcedInterleaveInsertion forcedInterleaveInsertion, ProcessesInfoVisitor procInfo) {
			this.parallelismAnalyser = parallelismAnalyser;
			this.forcedInterleaveInsertion = forcedInterleaveInsertion;
			this.procInfo = procInfo;
		}

		/**
		 * Visits the definition that procInfo returns for this name instead of walking the
		 * children of the node passed in.
		 */
		@Override
		public void caseACspProcessDefinition(ACspProcessDefinition process) {

			String name = process.getName().toString().trim();
			// visit process definition

			this.procInfo.getProcDefinition(name).apply(this);

		}
		
		/**
		 * Stops the walk at renaming processes, so calls inside them are neither renamed nor
		 * counted in branches.
		 */
		@Override
		public void caseACspRenamingProcess(ACspRenamingProcess process) {
		}

		/**
		 * A branch id of -1 means the call belongs to no branch and is left alone. Otherwise the
		 * id joins branches and, if the process is marked, the call is swapped for one named with
		 * _RN plus the id at the same line and position, so P in branch 3 becomes P_RN3. The
		 * arguments are cloned to give the new call its own subtree, and they are not visited.
		 */
		@Override
		public void caseACspProcessCallExpr(ACspProcessCallExpr node) {

			int branchId = this.parallelismAnalyser.getAbsoluteNodeBranchId(node);

			if (branchId != -1) {
				String name = node.getName().getText().trim();
				this.branches.add(branchId);

				if (this.forcedInterleaveInsertion.isProcessToBeRenamed(name)) {
					if (node.getArguments() != null) {

						ACspProcessCallExpr renamedNode = new ACspProcessCallExpr(
								new TName(name + "_RN" + branchId, node.getName().getLine(), node.getName().getPos()),
								(PArguments) node.getArguments().clone());
						node.replaceBy(renamedNode);
					} else {
						ACspProcessCallExpr renamedNode = new ACspProcessCallExpr(
								new TName(name + "_RN" + branchId, node.getName().getLine(), node.getName().getPos()), null);
						node.replaceBy(renamedNode);
					}
				}
			}
		}

		/**
		 * Collects the branch ids under each operand separately and leaves their union in branches
		 * for the enclosing operator; clearing before each side keeps ids from outside this node
		 * out of both sets.
		 */
		@Override
		public void caseACspInterleaveProcess(ACspInterleaveProcess node) {

			Set<Integer> leftBranchesLocal = new HashSet<Integer>();
			Set<Integer> rightBranchesLocal = new HashSet<Integer>();

			this.branches.clear();

			node.getLeftProcess().apply(this);
			leftBranchesLocal.addAll(this.branches);

			this.branches.clear();

			node.getRightProcess().apply(this);
			rightBranchesLocal.addAll(this.branches);

			this.branches.clear();

			this.branches.addAll(rightBranchesLocal);
			this.branches.addAll(leftBranchesLocal);

		}

		/**
		 * Works like the interleave case, but once both sides are known it stores them in
		 * leftBranches and rightBranches and visits the sync expression with
		 * isRenamingSyncChannels set, so that set is rewritten using both sides' ids. The flag is
		 * cleared again before the union is put back.
		 */
		@Override
		public void caseACspSharingParallelProcess(ACspSharingParallelProcess node) {

			Set<Integer> leftBranchesLocal = new HashSet<Integer>();
			Set<Integer> rightBranchesLocal = new HashSet<Integer>();

			this.branches.clear();

			node.getLeftProcess().apply(this);
			leftBranchesLocal.addAll(this.branches);

			this.branches.clear();

			node.getRightProcess().apply(this);
			rightBranchesLocal.addAll(this.branches);

			this.leftBranches = leftBranchesLocal;
			this.rightBranches = rightBranchesLocal;
			this.isRenamingSyncChannels = true;

			node.getExpression().apply(this);
			this.isRenamingSyncChannels = false;

			this.branches.clear();

			this.branches.addAll(rightBranchesLocal);
			this.branches.addAll(leftBranchesLocal);
		}

		/**
		 * Handles the last item of an event list. The event is cast to ACspEvent, so any other
		 * event kind there throws ClassCastException. A channel with no renamed names keeps its
		 * own name; otherwise all of its renamed names replace it.
		 */
		@Override
		public void caseACspBaseEventList(ACspBaseEventList node) {
			if (this.isRenamingSyncChannels) {
				PEvent event = node.getEvent();
				String channelName = ((ACspEvent) event).getChannelName().toString().trim();

				List<String> renamed = this.forcedInterleaveInsertion.getRenamedChannels(channelName);

				if (renamed.isEmpty()) {
					this.eventList.add(channelName);
				} else {
					this.eventList.addAll(renamed);
				}
			}
		}

		/**
		 * Handles one item the same way as the base case, then moves on to the next item, even
		 * when the flag is off.
		 */
		@Override
		public void caseACspLinkedEventList(ACspLinkedEventList node) {
			if (this.isRenamingSyncChannels) {
				PEvent event = node.getEvent();
				String channelName = ((ACspEvent) event).getChannelName().toString().trim();

				List<String> renamed = this.forcedInterleaveInsertion.getRenamedChannels(channelName);

				if (!renamed.isEmpty()) {
					for (String chan : renamed) {
						this.eventList.add(chan);
					}
				} else {
					this.eventList.add(channelName);
				}
			}

			node.getNext().apply(this);
		}

		/**
		 * Rebuilds the set from the collected names. Each name is wrapped in a new event with
		 * empty lists and placed in front of the list built so far, so the order reverses: a, b, c
		 * comes out as c, b, a. With no names, events stays null and the set gets a null event
		 * list.
		 */
		@Override
		public void caseACspProductionsSet(ACspProductionsSet node) {

			if (this.isRenamingSyncChannels) {

				this.eventList = new Vector<String>();
				node.getEventList().apply(this);

				PEventList events = null;
				ACspEvent event;
				for (String chan : this.eventList) {
					if (events == null) {
						event = new ACspEvent(new TName(chan), new Vector(), new Vector());
						events = new ACspBaseEventList(event);
					} else {
						event = new ACspEvent(new TName(chan), new Vector(), new Vector());
						events = new ACspLinkedEventList(event, new TComma(), events);
					}
				}

				node.setEventList(events);

			}
		}

		/**
		 * Rebuilds the set from renamingSyncChannels, and only when hasChangedRSC is set, so a set
		 * with no renamed channel is left untouched. The order reverses as in
		 * caseACspProductionsSet; both inner branches build the same linked node.
		 */
		public void caseACspProductionsSet2(ACspProductionsSet node) {

			if (this.isRenamingSyncChannels) {

				this.renamingSyncChannels = new Vector<String>();
				this.hasChangedRSC = false;
				node.getEventList().apply(this);

				if (this.hasChangedRSC) {
					PEventList eventList = null;
					for (String chan : this.renamingSyncChannels) {
						if (eventList == null) {

							ACspEvent event = new ACspEvent();
							event.setChannelName(new TName(chan));
							eventList = new ACspBaseEventList(event);

						} else {
							if (eventList instanceof ACspBaseEventList) {
								ACspEvent event = new ACspEvent();
								event.setChannelName(new TName(chan));
								eventList = new ACspLinkedEventList(event, new TComma(), eventList);
							} else {
								if (eventList instanceof ACspLinkedEventList) {
									ACspEvent event = new ACspEvent();
									event.setChannelName(new TName(chan));
									eventList = new ACspLinkedEventList(event, new TComma(), eventList);
								}
							}
						}
					}
					node.setEventList(eventList);
				}
			}
		}

		/**
		 * Looks the channel up under CHAN_DECL, an underscore and its name, and renames it only if
		 * that key is in both the real sync table and the forced interleaving table of the
		 * parallelism analysis. Each group of branches that really synchronises on the channel is
		 * tested against the current sharing parallel: it must share a branch with the left side
		 * and one with the right side.
		 */
		public void caseACspEvent2(ACspEvent node) {
			if (this.isRenamingSyncChannels) {

				String name = node.getChannelName().getText().trim();

				String keyName = HandelC.CHAN_DECL + HandelC.UNDERSCORE + name;
				boolean channelChanged = false;
				if (this.parallelismAnalyser.getRealSyncLUT().keySet().contains(keyName)
						&& this.parallelismAnalyser.getForcedInterleavingLUT().keySet().contains(keyName)) {

					Set<Set<Integer>> realSync = this.parallelismAnalyser.getRealSyncLUT().get(keyName);

					for (Set<Integer> friends : realSync) {
						Set<Integer> left = new HashSet<Integer>();
						left.addAll(this.leftBranches);
						left.retainAll(friends);
						if (!left.isEmpty()) {
							Set<Integer> right = new HashSet<Integer>();
							right.addAll(this.rightBranches);
							right.retainAll(friends);

							if (!right.isEmpty()) {
								// The group's members in ascending order name it, so the group
								// {2, 5} turns channel c into c_2_5. A channel gets one name
								// for each group that has members on both the left and the right
								// side.
								this.renamingSyncChannels.add(name + HandelC.UNDERSCORE + SetUtil.branchesName(friends));
								channelChanged = true;
								hasChangedRSC = true;
							}
						}
					}
				}
				// A channel that matched no group keeps its name, added once.
				if (!channelChanged) {
					this.renamingSyncChannels.add(name);
				}
			}
		}
	}




	/**
	 * Pauses the calling thread for 500 ms, then shows the green icon; translate calls this after
	 * a successful run.
	 */
	protected void translateButtonOK() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		this.translateButton.setIcon(new ImageIcon(this.path + "generategreen.gif"));
	}

	/**
	 * Pauses for 100 ms, then shows the red icon; enableTranslate and keyPressed call this.
	 */
	protected void translateButtonNOK() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		this.translateButton.setIcon(new ImageIcon(this.path + "generatered.gif"));
	}

	/**
	 * Turns the translate icon red through translateButtonNOK, including its 100 ms pause.
	 */
	protected void keyPressed() {
		translateButtonNOK();
	}

	/**
	 * Known failures go to the messenger as error and unexpected ones as uerror; both then open
	 * the same dialog.
	 */
	public void showKnownException(Throwable e) {
		Messenger.getInstance(this).error(e.getMessage());
		showErrorDialog(e);
	}

	public void showUnknownException(Throwable e) {
		Messenger.getInstance(this).uerror(e.getMessage());
		showErrorDialog(e);
	}

	/**
	 * Builds the dialog text from the exception message plus, where available, the source
	 * position: a CspAnalyserException gives the location of its node, a ParserException gives its
	 * token's position, and other exceptions give -1. index points just past the first - or ] in
	 * the message, or is 0 when that character is absent, since indexOf returns -1.
	 */
	private void showErrorDialog(Throwable t) {

		t.printStackTrace();

		String message = t.getMessage();

		int lineOfError = -1;
		int columnOfError = -1;
		int index = 0;

		if (t instanceof CspAnalyserException) {
			Location l = CspNodeLocator.getLocation(((CspAnalyserException) t).getNode());
			lineOfError = l.getLine();
			columnOfError = l.getPos();
			index = message.indexOf("-") + 1;
		} else if (t instanceof ParserException) {
			lineOfError = ((ParserException) t).getToken().getLine();
			columnOfError = ((ParserException) t).getToken().getPos();
			index = message.indexOf("]") + 1;
		}

		int lineCount = this.cspFrame.getLineCount();
		if (lineCount < lineOfError) {
			if (index > 0) {
				message = message.substring(index);
			}
			message = Messenger.IN_MAIN + message;
		}

		if (lineOfError >= 0 || columnOfError >= 0) {
			message += " @ [";

			if (lineOfError != 0) {
				message += Messenger.LINE + lineOfError;
			}
			if (columnOfError != 0) {
				message += ", " + Messenger.COLUMN + columnOfError;
			}

			message += "]";
		}

		JOptionPane.showMessageDialog(null, Messenger.ERROR_MESSAGE + message, Messenger.ERROR_MESSAGE_TITLE,
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Menu item and toolbar button are switched together.
	 */
	private void disableTranslate() {
		this.translate.setEnabled(false);
		this.translateButton.setEnabled(false);
	}

	/**
	 * Also turns the icon red, so it stays red until the next successful translate.
	 */
	private void enableTranslate() {
		this.translate.setEnabled(true);
		this.translateButton.setEnabled(true);
		translateButtonNOK();

	}

	/**
	 * Building the window also loads the configuration before it is shown.
	 */
	public static void main(String[] args) {
		MainFrame mainFrame = new MainFrame();

		mainFrame.setVisible(true);
	}

	/**
	 * Keeps the Undo menu item and toolbar button in the same enabled state.
	 */
	public void setUndoEnabled(boolean b){
		this.undo.setEnabled(b);
		this.image_undo.setEnabled(b);

	}

	/**
	 * Keeps the Redo menu item and toolbar button in the same enabled state.
	 */
	public void setRedoEnabled(boolean b){
		this.redo.setEnabled(b);
		this.image_redo.setEnabled(b);
	}



	/**
	 * Stores a frame's current bounds as its new scaling baseline, so the next window resize
	 * starts from them.
	 */
	public void atualizarInfoCSPTela(JInternalFrame frame) {
		infoTelas.AtualizarCsp(frame);
	}
	
	/**
	 * Same as atualizarInfoCSPTela for the Handel-C editor's baseline.
	 */
	public void atualizarInfoHandelCTela(JInternalFrame frame) {
		infoTelas.AtualizarHandelC(frame);
	}
	
	/**
	 * Same as atualizarInfoCSPTela for the message frame's baseline.
	 */
	public void atualizarInfoMsgsTela(JInternalFrame frame) {
		infoTelas.AtualizarMsg(frame);
	}


}
