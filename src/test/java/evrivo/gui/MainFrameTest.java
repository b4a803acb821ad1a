package evrivo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evrivo.exception.AbstractDefinitionException;
import evrivo.exception.InvalidDirectiveException;
import evrivo.exception.KeywordException;
import evrivo.exception.NumberOfWritersException;
import evrivo.exception.ReaderAndWriterParallelBranchException;
import evrivo.exception.UndefinedChannelInOutException;
import evrivo.exception.UnsupportedConstructorException;
import evrivo.exception.UnsupportedEmbeddedFunctionException;
import evrivo.messages.HandelC;
import evrivo.exception.UnsupportedSubstitutionException;
import evrivo.messages.Messenger;
import lmf.formula.csp.parser.ParserException;
import evrivo.util.BetterPreProcessing;

/** The translator window, run as its main method builds it. It needs a display (Xvfb on CI). */
class MainFrameTest {
	static MainFrame frame;

	@TempDir
	static Path dir;

	@BeforeAll
	static void open() {
		frame = new MainFrame();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/** The rows of the Messages frame, once the rows posted to the event thread are in. */
	static List<String> messages() throws Exception {
		SwingUtilities.invokeAndWait(() -> {});
		DefaultTableModel rows = field(frame.getMessageFrame(), "msgList");
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getRowCount(); i++)
			texts.add((String) rows.getValueAt(i, 1));
		return texts;
	}

	/** Translate as the menu does, on the README's example, then Save Handel-C. */
	@Test
	void translatesTheExampleAndSavesTheHandelC() throws Exception {
		EditorFrame csp = field(frame, "cspFrame");
		csp.setText(Files.readString(Path.of("examples", "counter.csp")), true);
		csp.setFile(dir.resolve("counter.csp").toFile());
		frame.translate();

		EditorFrame handelC = field(frame, "handelCFrame");
		handelC.setFile(dir.resolve("counter").toFile());
		frame.save("Handel-C");
		String code = Files.readString(dir.resolve("counter.hcc"));
		for (String part : new String[] {"#define integer int 8", "chan integer input;", "chan integer output;",
				"inline void COUNTER(){", "integer n;", "input? n;", "output! n+1;", "void main(){\n\tCOUNTER();\n}"})
			assertTrue(code.contains(part), part);

		List<String> rows = messages();
		assertTrue(rows.get(rows.size() - 3).startsWith("Translating file OK"), rows.toString());
		assertTrue(rows.get(rows.size() - 2).contains("absence of input buses"));
		assertTrue(rows.get(rows.size() - 1).contains("absence of ouput buses"));
	}

	/** Undo and Redo step through the CSP editor's edits and keep their menu items in step. */
	@Test
	void undoesAndRedoesEdits() throws Exception {
		EditorFrame csp = field(frame, "cspFrame");
		JMenuItem undo = field(frame, "undo");
		JMenuItem redo = field(frame, "redo");
		csp.clearUndoRedo();
		csp.setText("", false);
		csp.clearUndoRedo();
		csp.setText("P = STOP", false);
		assertTrue(undo.isEnabled() && !redo.isEnabled());
		frame.desfazer();
		assertTrue(!csp.hasText() && !undo.isEnabled() && redo.isEnabled());
		frame.refazer();
		assertTrue(csp.hasText() && undo.isEnabled() && !redo.isEnabled());
	}

	/** Runs the translation that Translate runs, without the error dialog. */
	static String translate(String csp) throws Throwable {
		File file = dir.resolve("spec.csp").toFile();
		Files.writeString(file.toPath(), csp);
		Method translateCSP = MainFrame.class.getDeclaredMethod("translateCSP", File.class);
		translateCSP.setAccessible(true);
		try {
			return (String) translateCSP.invoke(frame, file);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			Messenger.getInstance(frame).reset();
		}
	}

	@Test
	void busDirectivesTurnChannelsIntoWires() throws Throwable {
		String code = translate("--!! mainp P\n--!! int_bits 4\n--!! bus inp\n--!! bus outp\nchannel inp, outp : Int\n"
				+ "P = inp?x -> outp!x -> P\n");
		assertTrue(code.contains("interface bus_in(integer bus_inp_value) InBus_inp()"), code);
		assertTrue(code.contains("out_bus_outp=in_bus_inp;"), code);
		assertTrue(messages().get(messages().size() - 1).startsWith("Translating file OK"));
	}

	/** The body of the process name in the Handel-C code. */
	static String process(String code, String name) {
		int start = code.indexOf("inline void " + name + "(){");
		return code.substring(start, code.indexOf("\n}", start));
	}

	/** Renaming rewrites clones of definitions and events, and needs no channel directive for c!v. */
	@Test
	void renamingLeavesTheRenamedProcessWhole() throws Throwable {
		String code = translate("--!! mainp SYS\n--!! int_bits 4\nchannel x, y : Int\nP = x!1 -> P\nQ = P [[ x <- y ]]\n"
				+ "R = y?v -> R\nSYS = Q [| {| y |} |] R\n");
		assertTrue(process(code, "P").contains("x! 1;"), code);
		assertTrue(process(code, "Q").contains("y! 1;"), code);

		code = translate("--!! mainp SYS\n--!! int_bits 4\n--!! channel o out within A\n--!! channel o out within B\n"
				+ "--!! channel o in within C\nchannel o : Int\nA = o!1 -> A\nB = o!2 -> B\nC = o?z -> C\n"
				+ "SYS = (A ||| B) [| {| o |} |] C\n");
		assertTrue(process(code, "A_RN_0").contains("o_SYNC_0_2! 1;"), code);
		assertTrue(process(code, "B_RN_1").contains("o_SYNC_1_2! 2;"), code);
		String reader = process(code, "C_RN_2");
		assertTrue(reader.contains("prialt{") && reader.contains("case o_SYNC_0_2? z") && reader.contains("case o_SYNC_1_2? z"), code);
	}

	/** Sync sets {0,3} and {1,2} have equal sums, yet each pair of branches gets a channel of its own. */
	@Test
	void syncSetsWithEqualSumsKeepTheirOwnChannels() throws Throwable {
		String code = translate("--!! mainp SYS\n--!! int_bits 4\n--!! channel o out within A\n--!! channel o out within B\n"
				+ "--!! channel o in within C\n--!! channel o in within D\nchannel o : Int\nA = o!1 -> A\nB = o!2 -> B\n"
				+ "C = o?z -> C\nD = o?z -> D\nSYS = (A ||| B) [| {| o |} |] (C ||| D)\n");
		assertTrue(process(code, "A_RN_0").contains("case o_SYNC_0_3! 1") && process(code, "D_RN_3").contains("case o_SYNC_0_3? z"), code);
		assertTrue(process(code, "B_RN_1").contains("case o_SYNC_1_2! 2") && process(code, "C_RN_2").contains("case o_SYNC_1_2? z"), code);
	}

	/** Translate's first step expands two processes that call each other once per call chain. */
	@Test
	void preprocessingEndsOnMutualRecursion() throws Exception {
		File file = dir.resolve("mutual.csp").toFile();
		Files.writeString(file.toPath(), "--!! mainp SYS\n--!! int_bits 4\n--!! channel o out within W\n--!! channel o in within R\n"
				+ "channel a, o : Int\nP = a!1 -> Q\nQ = a!2 -> P\nW = o!3 -> W\nR = o?z -> R\nSYS = (P [[ a <- o ]] ||| W) [| {| o |} |] R\n");
		assertTrue(new BetterPreProcessing().execute(file).contains("W_RN_1 = W [[o <- o_SYNC_1_2]]"));
	}

	@Test
	void rejectsWhatHandelCCannotExpress() {
		String header = "--!! mainp P\n--!! int_bits 4\nchannel wire : Int\n";
		assertEquals("Channel wire is being read from and written to by a parallel branch in the definition of mainp",
				assertThrows(ReaderAndWriterParallelBranchException.class,
						() -> translate(header + "P = wire?x -> wire!x -> P\n")).getMessage());
		assertEquals("There is a parallel composition on channel wire on which no branches are writers in the definition of mainp",
				assertThrows(NumberOfWritersException.class,
						() -> translate(header + "R = wire?x -> R\nP = R [| {| wire |} |] R\n")).getMessage());
		assertTrue(assertThrows(UnsupportedConstructorException.class,
				() -> translate(header + "nametype Small = {0..3}\nP = wire!1 -> P\n")).getMessage()
				.startsWith("Constructor \"nametype\" not supported by translator in the definition of Small"));
		assertThrows(KeywordException.class, () -> translate("--!! mainp P\nchannel chan\nP = chan -> P\n"));
		assertThrows(UndefinedChannelInOutException.class, () -> translate("--!! mainp P\nchannel tick\nP = tick -> P\n"));
		assertThrows(InvalidDirectiveException.class, () -> translate(header + "--!! int_bits many\nP = wire!1 -> P\n"));
		assertThrows(AbstractDefinitionException.class, () -> translate(header + "P = wire!true -> P\n"));
		assertThrows(UnsupportedEmbeddedFunctionException.class,
				() -> translate(header + "channel ok : Bool\nP = wire?x -> ok!member(x, {1}) -> P\n"));
	}

	/** A parenthesised right operand of a subtraction, and a disjunction under a conjunction, keep their grouping. */
	@Test
	void expressionsKeepTheirGrouping() throws Throwable {
		String code = translate("--!! mainp P\n--!! int_bits 6\nchannel inp, out : Int\n"
				+ "P = inp?a -> inp?b -> inp?c -> out!(a-(b+c)) -> ((a < b) and (b < c or c < a)) & out!1 -> P\n");
		assertTrue(process(code, "P").contains("out! a-(b+c);"), code);
		assertTrue(process(code, "P").contains("((a)<(b)) && ((b)<(c) || (c)<(a))"), code);
	}

	/** File > Open CSP as the user runs it: clicks the file in the dialog, then Open or Cancel. */
	static void openCSP(File file, boolean open) throws Exception {
		JMenuItem item = field(frame, "openCSP");
		FutureTask<Void> opening = new FutureTask<Void>(item::doClick, null);
		SwingUtilities.invokeLater(opening);
		JFileChooser chooser = null;
		for (int i = 0; chooser == null && i < 100; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window.isShowing() && window instanceof JDialog
						&& ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser)
					chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
		}
		JFileChooser dialog = chooser;
		SwingUtilities.invokeAndWait(() -> {
			dialog.setSelectedFile(file);
			if (open)
				dialog.approveSelection();
			else
				dialog.cancelSelection();
		});
		opening.get(10, TimeUnit.SECONDS);
	}

	/** A cancelled Open CSP keeps the open file, so Save CSP writes that file and not the one clicked. */
	@Test
	void cancelledOpenKeepsTheOpenFile() throws Exception {
		EditorFrame csp = field(frame, "cspFrame");
		File one = dir.resolve("one.csp").toFile();
		File two = dir.resolve("two.csp").toFile();
		Files.writeString(one.toPath(), "P = STOP\n");
		Files.writeString(two.toPath(), "Q = SKIP\n");
		openCSP(one, true);
		openCSP(two, false);
		assertEquals(one.getCanonicalPath(), csp.getTitle());
		frame.save("CSP");
		assertEquals("Q = SKIP\n", Files.readString(two.toPath()));
		assertEquals("P = STOP\n", Files.readString(one.toPath()));
	}

	/** Save CSP into a folder that is gone says so in Messages, and the editor stays unsaved. */
	@Test
	void failedSaveIsReported() throws Exception {
		EditorFrame csp = field(frame, "cspFrame");
		csp.setText("P = STOP\n", false);
		csp.setFile(dir.resolve("gone").resolve("spec.csp").toFile());
		frame.save("CSP");
		List<String> rows = messages();
		assertTrue(rows.get(rows.size() - 1).contains("spec.csp (No such file or directory)"), rows.toString());
		assertTrue(!csp.getSaved());
	}

	/** Branches are counted, and the translation ends, where a process calls another before it calls itself again. */
	@Test
	void countsTheBranchesOfProcessesThatRecurseThroughOthers() throws Throwable {
		String code = translate("--!! mainp SYS\n--!! int_bits 4\n--!! channel o out within A\n--!! channel o out within B\n"
				+ "--!! channel o in within C\nchannel o, d : Int\nA = (d!1 -> D) [] (o!1 -> A)\nD = d!2 -> D\nB = o!2 -> B\n"
				+ "C = o?z -> C\nSYS = (A ||| B) [| {| o |} |] C\n");
		assertTrue(process(code, "A_RN_0").contains("case o_SYNC_0_2! 1"), code);
		assertTrue(process(code, "SYS_RN_0").contains("B_RN_1();"), code);
		// Two processes that call each other.
		code = translate("--!! mainp P\n--!! int_bits 4\n--!! channel a out within P\n--!! channel b out within Q\n"
				+ "channel a, b : Int\nP = a!1 -> Q\nQ = b!1 -> P\n");
		assertTrue(code.contains("a! 1;\n\t\t\t\t\tPROGRAM_COUNTER = Q;") && code.contains("MUTUAL_REC(P);"), code);
	}

	/** The open files (on Linux) that lie in folder. */
	static long filesOpenIn(Path folder) throws Exception {
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).startsWith(folder.toRealPath());
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	/** Translating, or failing to parse, leaves none of the files it read open. */
	@Test
	void translatingLeavesNoFileOpen() throws Throwable {
		assumeTrue(Files.isDirectory(Path.of("/proc/self/fd")));
		long open = filesOpenIn(dir);
		translate("--!! mainp P\n--!! int_bits 4\nchannel wire : Int\nP = wire!1 -> P\n");
		assertThrows(ParserException.class, () -> translate("--!! mainp P\nP = (\n"));
		assertEquals(open, filesOpenIn(dir));
	}

	/** A guard that is a comparison is cast to boolean as a whole, as the condition of an if-process is. */
	@Test
	void guardIsCastAsAWhole() throws Throwable {
		String code = translate("--!! mainp P\n--!! int_bits 4\nchannel inp, outp : Int\n"
				+ "P = inp?x -> (x > 2 & outp!x -> P)\n");
		assertTrue(process(code, "P").contains("if((boolean)((x)>(2))){"), code);
	}

	/** Multi-sync prefixes index their own channel, and a choice event with no direction is named. */
	@Test
	void multiSyncPrefixesIndexTheirOwnChannel() throws Throwable {
		// A translation leaves its datatype and multi-sync names (lo, hi, B, ...) among the
		// translator's keywords, so they are taken out again for the other cases.
		Set<String> keywords = field(HandelC.getInstance(), "furtherToolKeywords");
		Set<String> before = new HashSet<String>(keywords);
		try {
			String code = translate("--!! mainp SYS\n--!! int_bits 2\ndatatype Idx = lo | hi\nchannel m : Idx.Int\n"
					+ "channel d : Int\nP = d!1 -> m.hi!2 -> P\nQ = m.hi?x -> Q\nR = m.hi?y -> R\nS = d?z -> S\n"
					+ "SYS = (P [| {| m |} |] (Q [| {| m |} |] R)) [| {| d |} |] S\n");
			for (String name : new String[] {"P", "Q", "R"}) {
				int at = code.indexOf("inline void " + name + "(BRANCH BRANCH_ID){");
				assertTrue(code.substring(at, code.indexOf("\n}", at)).contains("seqOfSync.to_sync = &to_m[hi][0];"), code);
			}

			assertEquals(new UndefinedChannelInOutException("tick", "Q").getMessage(),
					assertThrows(UndefinedChannelInOutException.class, () -> translate("--!! mainp SYS\n--!! int_bits 4\n"
							+ "channel c : Int\nchannel tick\nP = c!1 -> P\nQ = c?x -> Q [] tick -> Q\nR = c?y -> R\n"
							+ "SYS = P [| {| c |} |] (Q [| {| c |} |] R)\n")).getMessage());
		} finally {
			keywords.retainAll(before);
		}
	}

	/** A hiding inside a process keeps the channels that the process used before it. */
	@Test
	void hidingKeepsTheChannelsUsedBeforeIt() throws Throwable {
		String code = translate("--!! mainp SYS\n--!! int_bits 4\nchannel c, d : Int\nP = d!2 -> SKIP\nQ = d?y -> SKIP\n"
				+ "W = c!1 -> ((P [| {| d |} |] Q) \\ {| d |})\nR = c?x -> SKIP\nSYS = (W [| {| c |} |] R) \\ {| c |}\n");
		assertTrue(process(code, "W").contains("c! 1;"), code);
	}

	/** A guard holds for every initial event under it, so a false guard blocks all of them. */
	@Test
	void aGuardBlocksEveryBranchUnderIt() throws Throwable {
		String code = process(translate("--!! mainp P\n--!! int_bits 4\nchannel x, a, b, c : Int\n"
				+ "P = x?v -> ((v > 0 & (a!1 -> P [] b!2 -> P)) [] c!3 -> P)\n"), "P");
		String guardFalse = code.substring(code.indexOf("if("), code.indexOf("else"));
		assertTrue(guardFalse.contains("case c! 3") && !guardFalse.contains("b! 2"), code);
	}

	/** A datatype that uses a set function as a type and a datatype declared after it. */
	@Test
	void datatypeWithASetFunctionTypeBeforeTheTypeItUses() throws Throwable {
		String code = translate("--!! mainp P\n--!! int_bits 4\ndatatype A = x.union({0}, {1}) | y.B\n"
				+ "datatype B = p | q\nchannel c : A\nP = c!y.p -> P\n");
		assertTrue(code.contains("chan A c;") && process(code, "P").contains("c! A_y_LUT[p];"), code);
	}

	/** A self-call is judged by where it stands, whatever composition is nested before it. */
	@Test
	void rejectsRecursionThatNestedCompositionsHide() throws Throwable {
		String header = "--!! mainp P\n--!! int_bits 4\nchannel a, b : Int\nQA = a!1 -> SKIP\nQB = b!1 -> SKIP\n";
		assertTrue(translate(header + "P = (QA ; QB) ; P\n").contains("inline void P(){"));
		assertEquals("Constructor \"non tail-recursive definition\" not supported by translator in the definition of P",
				assertThrows(UnsupportedConstructorException.class,
						() -> translate(header + "P = (QA ; P) ; b!2 -> SKIP\n")).getMessage());
		assertEquals("Constructor \"tail recursion in parallel compositions\" not supported by translator in the definition of P",
				assertThrows(UnsupportedConstructorException.class,
						() -> translate(header + "P = ((QA ||| QB) ; P) ||| SKIP\n")).getMessage());
	}

	/** Restrictions reach the operands of ; and |~|, and a hidden channel needs a composition inside its hiding. */
	@Test
	void checksOperandsOfSequencesChoicesAndHiding() {
		String header = "--!! mainp P\n--!! int_bits 4\nchannel a, b, c : Int\n";
		String timeout = "Constructor \"untimed timeout\" not supported by translator in the definition of P";
		assertEquals(timeout, assertThrows(UnsupportedConstructorException.class,
				() -> translate(header + "P = (a!1 -> SKIP [> b!1 -> SKIP) ; P\n")).getMessage());
		assertEquals(timeout, assertThrows(UnsupportedConstructorException.class,
				() -> translate(header + "P = (a!1 -> SKIP [> b!1 -> SKIP) |~| P\n")).getMessage());
		assertTrue(assertThrows(UnsupportedConstructorException.class,
				() -> translate(header + "HC = c!1 -> HC\nHA = a!1 -> HA\nP = (HC \\ {| c |}) ||| HA\n")).getMessage()
				.startsWith("Constructor \"hiding channel c which is not in parallel with any other process\""));
	}

	@Test
	void renamingRejectsAProjectedOldEvent() {
		assertEquals("Channel projections are not allowed in the renaming construction from Q",
				assertThrows(UnsupportedSubstitutionException.class, () -> translate("--!! mainp SYS\n--!! int_bits 4\n"
						+ "channel x, y : Int\nP = x!1 -> P\nQ = P [[ x.1 <- y ]]\nR = y?v -> R\nSYS = Q [| {| y |} |] R\n"))
						.getMessage());
	}
}
