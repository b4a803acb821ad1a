package evrivo.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Read-only table of messages, each with a type icon and its text.
 */
public class MessagesFrame extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	private String[] colunas;

	private JTable table;

	private DefaultTableModel msgList;

	private String path = "images/";
	
	private JScrollPane roll;
	
	private MainFrame parent;

	public MessagesFrame(MainFrame parent) {
		super("Messages", true, false, true, true);
		this.setTitle("Messages");
		this.parent = parent;

		colunas = new String[2];
		colunas[0] = "Type";
		colunas[1] = "Message";

		Object[][] data = null;

		msgList = new DefaultTableModel(data, colunas) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// setando sempre false, significa que nenhuma celula será
				// editável.
				return false;
			}
		};

		// cria o objeto 'table' da classe JTable que recebera os dados acima.
		table = new JTable(msgList) {
			// Column 0 reports ImageIcon so the table draws the icon instead of its text.
			public Class getColumnClass(int column) {
				// Pega a classe da coluna específica.
				if (column == 0) {
					// Verefica na primera coluna e retorna que o tipo será
					// ImageIcon.
					return ImageIcon.class;
				} else {
					// retorna String para as demais colunas.
					return String.class;
				}
			}
		};

		// Seta o tamanho padrão para ser de acordo com o conteúdo da mesma e
		// evitar o uso lateral da barra de rolagem lateral.
		table.setPreferredScrollableViewportSize(table.getPreferredSize());
		table.setBackground(Color.white);
		table.setForeground(Color.black);

		// SINGLE_SELECTION --> Permite somente seleção significa que você não
		// poderá selecionar mais de uma
		// celula simultaneamente.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		table.setFont(new Font("", Font.PLAIN, 12));
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);

		table.setRowHeight(25);
		// Instancia o componente table com barra de rolagem.
		roll = new JScrollPane(table);
		// setando a localização bem como o tamano do componente.

		roll.setLocation(0, 0);
		// Uses the frame size at construction time, before any resize.
		roll.setSize(this.getWidth(), this.getHeight());
		
		this.addHierarchyBoundsListener(new HierarchyBoundsListener() {
			public void ancestorMoved(HierarchyEvent e) {
				
			}

			public void ancestorResized(HierarchyEvent e) {
				atualizarInfoTela();
			}
		});
		
		// adionando no painel o comonente roll.
		this.add(roll);

		this.setVisible(true);

	}

	protected void atualizarInfoTela(){
		parent.atualizarInfoMsgsTela(this);
	}
	
	public void setGUIElements() {

		TableColumn coluna1 = table.getColumnModel().getColumn(0);
		TableColumn coluna2 = table.getColumnModel().getColumn(1);

		coluna1.setPreferredWidth(40);
		// The text column takes the rest of the frame width, e.g. 500 wide gives 460.
		coluna2.setPreferredWidth(this.getWidth() - 40);
	}

	/**
	 * Passed to invokeLater, so run() executes on the event thread; it is never started as a
	 * thread.
	 */
	private class AddRowThread extends Thread {

		private TypeMsg type;
		private String txt;

		public AddRowThread(TypeMsg type, String txt) {
			this.type = type;
			this.txt = txt;
		}

		public void run() {
			// A type outside the three adds no row but still scrolls.
			if (type.equals(TypeMsg.ERROR)) {
				msgList.addRow(new Object[] { new ImageIcon(path + "error.gif"), txt });
			} else if (type.equals(TypeMsg.WARNING)) {
				msgList.addRow(new Object[] { new ImageIcon(path + "warning.gif"), txt });
			} else if (type.equals(TypeMsg.INFO)) {
				msgList.addRow(new Object[] { new ImageIcon(path + "info.gif"), txt });
			}

			scrollToLastRow();
		}
	}

	private class AppendRowThread extends Thread {
		private String txt;

		public AppendRowThread(String txt) {
			this.txt = txt;
		}

		public void run() {
			// Requires at least one row; an empty table gives row index -1.
			int lastRow = msgList.getRowCount() - 1;

			// Continuation text is joined to the last row with one space.
			String newMessage = msgList.getValueAt(lastRow, 1) + " " + txt;

			msgList.setValueAt(newMessage, lastRow, 1);
			scrollToLastRow();
		}
	}

	/**
	 * Adds new message lines to the messages list
	 * 
	 * @param type
	 *            Type of the message
	 * @param txt
	 *            Message text
	 */
	public void addRow(TypeMsg type, String txt) {
		SwingUtilities.invokeLater(new AddRowThread(type, txt));
	}

	/**
	 * Adds text to the last row of the list (for multiple lines msgs)
	 * 
	 * @param txt
	 *            Text to be added
	 */
	public void appendRow(String txt) {
		SwingUtilities.invokeLater(new AppendRowThread(txt));
	}

	public void scrollToLastRow() {
		// Posted again so scrolling happens after the new row has been laid out.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				roll.getVerticalScrollBar().setValue(roll.getVerticalScrollBar().getMaximum());

			}
		});
	}

	/**
	 * Removes rows on the caller's thread, unlike addRow and appendRow.
	 */
	public void clear() {
		while (msgList.getRowCount() > 0)
			msgList.removeRow(0);
	}
}
