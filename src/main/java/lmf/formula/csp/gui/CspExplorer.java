/*
 * Shows a CSPm specification in a Swing window: an outline tree on the left, the source text and a
 * message pane on the right, and a status line below. The File menu drives it. Open loads a chosen
 * file into the text pane, parses it, runs the contextual analyser with this frame as listener and
 * rebuilds the outline from the syntax tree. Save writes the pane back, and New and Close reset
 * the window. The file field is the state the actions share: Open and Save set it, Close clears
 * it, and Save asks for a path only while it is null.
 */
package lmf.formula.csp.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PushbackReader;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import lmf.formula.csp.lexer.Lexer;
import lmf.formula.csp.node.Node;
import lmf.formula.csp.node.Start;
import lmf.formula.csp.parser.Parser;
import lmf.formula.csp.semantic.CspAnalyserListener;
import lmf.formula.csp.semantic.CspContextualAnalyser;
import lmf.formula.csp.semantic.exception.CspAnalyserException;

public final class CspExplorer extends JFrame 
  implements CspAnalyserListener
{
  private AbstractAction newAction;
  private AbstractAction openAction;
  private AbstractAction saveAction;
  private AbstractAction closeAction;
  
  private JTextPane jTextPaneCspM;
  private CspJTree  jTreeOutline;
  /**
   * Receives the analyser's exception text through catchException, and is emptied before each
   * analysis and on close.
   */
  private JTextPane jTextPaneMessages;
  private JLabel    statusLabel;
  /** The file shown in the CSPm pane, or null when none was opened or saved. */
  private File      file;
  
  /**
   * Builds all components before choosing the close operation; closing the window ends the whole
   * program, not just this frame.
   */
  public CspExplorer()
  {
    super("CSP Explorer");
    initialize();
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }
  
  private void initialize()
  {
    createMenu();
    
    JPanel jPanelOutline = new JPanel(new BorderLayout());
    
    JToolBar jToolbarOutline = new JToolBar("Outline");
    JTabbedPane jTabOutline = new JTabbedPane();
    jTreeOutline = new CspJTree();
    jTreeOutline.addTreeSelectionListener(new TreeSelectionListener()
        {
          public void valueChanged(TreeSelectionEvent e)
          {
            DefaultMutableTreeNode node = 
              (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
            boolean isNode = node.getUserObject() instanceof Node;
          }
        });
    
    jTabOutline.addTab("Outline",new JScrollPane(jTreeOutline));
    jToolbarOutline.add(jTabOutline);
    jPanelOutline.add(jToolbarOutline);
   
    
    JPanel jPanelEditor = new JPanel(new BorderLayout());
    jTextPaneCspM = new JTextPane();
    jPanelEditor.add("Center",new JScrollPane(jTextPaneCspM));
    
    JToolBar jToolbarCSPm = new JToolBar("CSPm");
    JTabbedPane tabPane = new JTabbedPane();
    tabPane.addTab("CSPm",jPanelEditor);
    jToolbarCSPm.add(tabPane);
    
    JToolBar jToolbarMessages = new JToolBar("Messages");
    JTabbedPane tabPaneMessages = new JTabbedPane();
    jTextPaneMessages = new JTextPane();
    tabPaneMessages.addTab("Messages",jTextPaneMessages);
    jToolbarMessages.add(tabPaneMessages);     
    
    JPanel jPanelCenter = new JPanel(new BorderLayout());
    
    jPanelCenter.add("Center",jToolbarCSPm);
    jPanelCenter.add("South",jToolbarMessages);
    
    statusLabel = new JLabel(" CSP Explorer");
    
    JSplitPane jSplitPane = new JSplitPane();
    jSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    // Starts the outline 200 pixels wide; the one-touch arrows let the user collapse either side.
    jSplitPane.setDividerLocation(200);
    jSplitPane.setOneTouchExpandable(true);
    jSplitPane.setLeftComponent(jPanelOutline);
    jSplitPane.setRightComponent(jPanelCenter);
    
    Container c = getContentPane();
    c.setLayout(new BorderLayout());
    c.add("Center",jSplitPane);
    c.add("South",statusLabel);
  }
  
  private void createMenu()
  {
    JMenuBar mb = new JMenuBar();
    JMenu fileMenu = new JMenu("File");
 
    // New and Close run the same reset, so New gives an empty document with no save target.
    newAction = new AbstractAction("New")
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        close();
      }
    };     
    fileMenu.add(newAction);
 
    
    openAction = new AbstractAction("Open")
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        open();
      }
    };
    fileMenu.add(openAction);
    
    saveAction = new AbstractAction("Save")
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        save();
      }
    };
    fileMenu.add(saveAction);
    
    closeAction = new AbstractAction("Close")
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        close();
      }
    };
    fileMenu.add(closeAction);
    
    mb.add(fileMenu);
    setJMenuBar(mb);
  }
  
  private void open()
  {
    JFileChooser fileDialog = new JFileChooser();
    fileDialog.setCurrentDirectory(new File(
        "Z:/files/workspace/developer/projects/sample/examples"));
    
    int option = fileDialog.showOpenDialog(this);
    
    // A cancelled dialog leaves the text, the outline and the file untouched.
    if(option == JFileChooser.APPROVE_OPTION)
    {
      // The file is recorded before reading, so it stays the save target even when reading or
      // parsing fails below.
      file = fileDialog.getSelectedFile();
      
      // Both readers are closed when the try ends, whether it succeeds or fails.
      try (BufferedReader reader = 
             new BufferedReader(new FileReader(file));
           PushbackReader source = new PushbackReader(new FileReader(file),1000))
      {
        StringBuffer buffer = new StringBuffer();
        
        // Rebuilds the text one line at a time and ends each line with a plain newline, so CRLF
        // endings show as LF and a last line without a newline gains one.
        String line = reader.readLine();
        while(line != null)
        {
          buffer.append(line + "\n");
          line = reader.readLine();
        }
        
        jTextPaneCspM.setText(buffer.toString());
        // Old messages are cleared first, so the pane shows only what this analysis reports.
        jTextPaneMessages.setText("");
        
        // The lexer reads its own stream of the same file, with up to 1000 characters of pushback,
        // not the text pane, so what is parsed is the file on disk.
        Lexer lexer = new Lexer(source);
        Parser parser = new Parser(lexer);
        Start tree = parser.parse();
        
        // The analyser gets this frame as its listener, so any started, catchException or finished
        // calls it makes land in the status label and message pane.
        CspContextualAnalyser analyser = new CspContextualAnalyser(this);
        analyser.setDebugging(true);
        tree.apply(analyser);
        
        // The renderer is set before the generator swaps in the new model, so the new rows are
        // drawn with the CSP colours and labels.
        jTreeOutline.setCellRenderer(new CspJTreeCellRenderer());
        tree.apply(new CspTreeGenerator(jTreeOutline));
      }
      catch(Exception e)
      {
        // A failure in reading, parsing, analysing or building the outline replaces the outline
        // with an Error root holding the message as its one child, and shows the message on the
        // status line.
        e.printStackTrace();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Error");
        root.add(new DefaultMutableTreeNode(e.getMessage()));
        DefaultTreeModel model = new DefaultTreeModel(root);
        jTreeOutline.setModel(model);
        statusLabel.setText(e.getMessage());
      }
      
      jTreeOutline.expandAll();
      jTreeOutline.updateUI();
    }
  }
  
  /**
   * Writes the CSPm pane to the opened file. Without one, a save dialog asks for it; cancelling
   * writes nothing.
   */
  private void save()
  {
    if(file == null)
    {
      JFileChooser fileDialog = new JFileChooser();
      if(fileDialog.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
        return;
      file = fileDialog.getSelectedFile();
    }
    try
    {
      // Replaces the whole content of the file with the pane's text.
      FileWriter writer = new FileWriter(file);
      writer.write(jTextPaneCspM.getText());
      writer.close();
      statusLabel.setText(" " + file.getPath());
    }
    catch(Exception e)
    {
      e.printStackTrace();
      statusLabel.setText(e.getMessage());
    }
  }
  
  /**
   * Clears the document, the outline and the messages. The next save asks for a file.
   */
  private void close()
  {
    file = null;
    jTextPaneCspM.setText("");
    jTextPaneMessages.setText("");
    // A model with a null root shows an empty outline.
    jTreeOutline.setModel(new DefaultTreeModel(null));
    statusLabel.setText(" CSP Explorer");
  }
  
  /**
   * The status line tracks the analyser: this text on start, replaced by Done! when it finishes.
   */
  @Override
  public void started()
  {
    statusLabel.setText("Type checking...");
  }

  @Override
  public void analysing(Node node) {}

  @Override
  public void analysed(Node node) {}

  /**
   * Each reported exception replaces the pane's text, so only the latest message stays visible.
   */
  @Override
  public void catchException(CspAnalyserException e)
  {
    jTextPaneMessages.setText(e.getMessage());
  }

  /**
   * Warnings are dropped; only exceptions reach the message pane.
   */
  @Override
  public void warning(int line, int column, String message) {}

  @Override
  public void finished()
  {
    statusLabel.setText("Done!");
  }
  
  public static void main(String[] args)
  {
    CspExplorer frame = new CspExplorer();
    frame.setBounds(0,0,600,400);
    frame.setVisible(true);
  }

  
}
