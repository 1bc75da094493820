package pelrilia;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The program as a user runs it: Pelrilia.main in this test's working directory (a folder under
 * target/, emptied first), and its window driven through its own buttons, fields and dialogs.
 */
class Program {

	/** Empties the working directory and writes what the program finds there before its start. */
	static void prepare(String... fileAndLines) throws Exception {
		for (File f : new File(".").getAbsoluteFile().listFiles())
			delete(f);
		for (int i = 0; i < fileAndLines.length; i += 2)
			Files.writeString(Path.of(fileAndLines[i]), fileAndLines[i + 1]);
	}

	static void delete(File f) {
		if (f.isDirectory())
			for (File child : f.listFiles())
				delete(child);
		f.delete();
	}

	/** settings.txt as Settings.save writes it: name, port, wall, private and group colours, three options */
	static String settings(String name, int port) {
		return name + "\r\n" + port + "\r\n0 255 255 \r\n255 200 0 \r\n0 255 0 \r\nfalse\r\nfalse\r\nfalse\r\n";
	}

	/** Starts the program with its settings (and nodes.txt naming a node, when node > 0) and other files. */
	static void start(String name, int port, int node, String... files) throws Exception {
		List<String> all = new ArrayList<String>(List.of("settings.txt", settings(name, port), "nodes.txt", node > 0 ? "127.0.0.1 " + node + "\r\n" : ""));
		all.addAll(List.of(files));
		prepare(all.toArray(new String[0]));
		Pelrilia.main(new String[0]);
		awaitWindow();
		await("its own announcement", () -> Pelrilia.myUserTable.usernames.contains(name));
	}

	static void awaitWindow() {
		await("the window and the listener", () -> MainGUI.frame != null && MainGUI.frame.isShowing()
				&& Pelrilia.serverThread.listening && !Pelrilia.publicKey.isEmpty()
				&& MainGUI.OurUserID.getText().endsWith(Encryption.getSHA1(Pelrilia.publicKey)));
	}

	static String id() {
		return Pelrilia.username + "-" + Encryption.getSHA1(Pelrilia.publicKey);
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(100);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/** A tab of the main window, by its title. */
	static Container tab(String title) {
		JTabbedPane tabs = find(MainGUI.frame, JTabbedPane.class).get(0);
		return (Container) tabs.getComponentAt(tabs.indexOfTab(title));
	}

	/** Clicks a button of a tab as a user does; the click runs on the event thread, and a dialog it opens is left open. */
	static void click(String tab, String text) throws Exception {
		for (AbstractButton b : find(tab(tab), AbstractButton.class))
			if (text.equals(b.getText())) {
				onEdt(() -> {});
				SwingUtilities.invokeLater(b::doClick);
				onEdt(() -> {});
				return;
			}
		fail("no button " + text + " on tab " + tab);
	}

	/** Types into the n-th text field placed directly on a tab. */
	static void type(String tab, int n, String text) throws Exception {
		List<JTextField> fields = new ArrayList<JTextField>();
		for (Component c : tab(tab).getComponents())
			if (c instanceof JTextField)
				fields.add((JTextField) c);
		onEdt(() -> fields.get(n).setText(text));
	}

	/** Selects an entry of a list and double-clicks it. */
	static void doubleClick(javax.swing.JList<?> list, Object entry) throws Exception {
		onEdt(() -> {
			list.setSelectedValue(entry, false);
			list.dispatchEvent(new java.awt.event.MouseEvent(list, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 2, false));
		});
	}

	/** Waits for a dialog, types the text into its field (if given) and presses its button. */
	static void answer(String text, String button) throws Exception {
		JDialog[] dialog = new JDialog[1];
		await("a dialog", () -> (dialog[0] = showingDialog()) != null);
		onEdt(() -> {
			if (text != null)
				find(dialog[0], JTextField.class).get(0).setText(text);
			for (AbstractButton b : find(dialog[0], AbstractButton.class))
				if (button.equals(b.getText()))
					b.doClick();
		});
		await("the dialog to close", () -> !dialog[0].isShowing());
		onEdt(() -> {}); // the handler that opened it goes on
	}

	static JDialog showingDialog() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return (JDialog) w;
		return null;
	}

	/** Every component of a type below a container, in the order they were added. */
	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** The texts of the labels shown in a message panel, top first. */
	static List<String> shown(JComponent panel) {
		List<String> texts = new ArrayList<String>();
		try {
			onEdt(() -> {
				for (Component c : panel.getComponents())
					texts.add(((javax.swing.JLabel) c).getText());
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return texts;
	}
}
