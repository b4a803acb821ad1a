/*
 * Checks CSP Explorer's File menu with no dialog. The private file field is set by reflection in
 * place of Open. Save and Close are then clicked through the menu, and their effects on the disk
 * file, the editor text, that field and the outline tree are asserted.
 */
package lmf.formula.csp.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenu;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The File menu of CSP Explorer. It needs a display (Xvfb on CI). */
class CspExplorerTest {

	/**
	 * Returns the Field rather than its value, so a test can both set and read it on an explorer.
	 */
	static Field field(String name) throws Exception {
		Field field = CspExplorer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Clicks every item of the first menu whose text matches exactly. With no match nothing
	 * happens, and the later assertions fail instead.
	 */
	static void click(CspExplorer explorer, String item) {
		JMenu file = explorer.getJMenuBar().getMenu(0);
		for (int i = 0; i < file.getItemCount(); i++)
			if (file.getItem(i).getText().equals(item))
				file.getItem(i).doClick();
	}

	@Test
	void savesTheOpenedFileAndClosesIt(@TempDir Path dir) throws Exception {
		CspExplorer explorer = new CspExplorer();
		File opened = dir.resolve("spec.csp").toFile();
		field("file").set(explorer, opened);
		JTextPane cspm = (JTextPane) field("jTextPaneCspM").get(explorer);
		cspm.setText("channel a\nP = a -> P\n");

		click(explorer, "Save");
		assertEquals("channel a\nP = a -> P\n", Files.readString(opened.toPath()));

		click(explorer, "Close");
		assertEquals("", cspm.getText());
		assertNull(field("file").get(explorer));
		assertNull(((CspJTree) field("jTreeOutline").get(explorer)).getModel().getRoot());
		explorer.dispose();
	}
}
