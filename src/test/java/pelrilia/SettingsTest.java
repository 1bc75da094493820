/*
 * Checks the Ignore List and Settings tabs against one running program, user sam on port 12700,
 * with a second peer, ann, announced to it. Each test drives the GUI through Program's click, type
 * and answer helpers. It then checks the models, the files the program writes (settings.txt, the
 * ignore lists, keys.txt, messageList.txt, img) and messages ann publishes. All tests share that
 * program, so a test that changes an option sets it back before it ends.
 */
package pelrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Ignore List and Settings tabs (jobs 25 to 30). */
class SettingsTest {
	static Remote ann;

	@BeforeAll
	static void start() throws Exception {
		// The file name and text given here are what the first test expects to find already loaded
		// into IgnoreWallModel as "pest".
		Program.start("sam", 12700, 0, "ignoreWallList.txt", "pest\r\n");
		ann = new Remote("ann");
		// announce returns only once ann is in the user table, so the later publish calls reach a
		// program that knows the sender.
		ann.announce();
	}

	static List<String> settings() throws Exception {
		return Files.readAllLines(Path.of("settings.txt"));
	}

	@Test
	void ignoreAndUnignoreByButtonAndDoubleClickAndTheListsAreKept() throws Exception {
		assertTrue(MainGUI.IgnoreWallModel.contains("pest"), "loaded from ignoreWallList.txt");
		Program.type("Ignore List", 0, "troll");
		Program.click("Ignore List", "Ignore Wall Posts");
		Program.click("Ignore List", "Ignore Private Messages");
		assertTrue(MainGUI.IgnoreWallModel.contains("troll") && MainGUI.IgnorePrivateModel.contains("troll"));
		assertTrue(Files.readString(Path.of("ignorePrivateList.txt")).contains("troll"));

		@SuppressWarnings("unchecked")
		List<JList<String>> lists = (List<JList<String>>) (List<?>) Program.find(Program.tab("Ignore List"), JList.class);
		// The double-click takes troll off the wall list, and the selection plus the button take
		// it off the private list; both removals are checked together below.
		Program.doubleClick(lists.get(0), "troll");
		Program.onEdt(() -> lists.get(1).setSelectedValue("troll", false));
		Program.click("Ignore List", "Unignore Private Messages");
		assertFalse(MainGUI.IgnoreWallModel.contains("troll") || MainGUI.IgnorePrivateModel.contains("troll"));
		// After removal the files are rewritten: the wall list is back to its seeded "pest" line
		// and the private list is empty.
		assertEquals("pest\r\n", Files.readString(Path.of("ignoreWallList.txt")));
		assertEquals("", Files.readString(Path.of("ignorePrivateList.txt")));
	}

	@Test
	void receivingOptionsAreSaved() throws Exception {
		Program.click("Ignore List", "Only accept wall posts from friends");
		Program.click("Ignore List", "Only accept private messages from friends");
		Program.click("Settings", "Disable HTML Content from non friends");
		assertEquals(List.of("true", "true", "true"), settings().subList(5, 8));
		// Turning only the private-message option off again changes only the middle line, to
		// false, which shows each checkbox has its own line.
		Program.click("Ignore List", "Only accept private messages from friends");
		assertEquals(List.of("true", "false", "true"), settings().subList(5, 8));
		// Puts the other two options back off for the tests that follow.
		Program.click("Ignore List", "Only accept wall posts from friends");
		Program.click("Settings", "Disable HTML Content from non friends");
	}

	@Test
	void messageColoursAreSavedAndUsedForNewHeaders() throws Exception {
		Program.click("Settings", "Set Private Message Color");
		Program.await("the colour chooser", () -> Program.showingDialog() != null);
		JColorChooser chooser = Program.find(Program.showingDialog(), JColorChooser.class).get(0);
		Program.onEdt(() -> chooser.setColor(new Color(1, 2, 3)));
		Program.answer(null, "OK");
		// A colour is saved as its red, green and blue values, each followed by a space: (1, 2, 3)
		// gives "1 2 3 ".
		assertEquals("1 2 3 ", settings().get(3));

		ann.publish(null, "Private", "in colour");
		JLabel header = MainGUI.MessageList.stream().filter(l -> l.getText().contains("Private Message From: ann")).findFirst().get();
		assertEquals(new Color(1, 2, 3), header.getBackground());

		Program.click("Settings", "Set Default Colors");
		// The defaults restore both colour lines, leaving "255 200 0 " for private messages.
		assertEquals(List.of("0 255 255 ", "255 200 0 "), settings().subList(2, 4));
	}

	@Test
	void changeUsernameLoadsOrMakesThatNamesKeysAndCutsANameAtItsDash() throws Exception {
		String samsKey = Pelrilia.publicKey;
		Program.type("Settings", 0, "sol");
		Program.click("Settings", "Change Username");
		assertNotEquals(samsKey, Pelrilia.publicKey);
		assertEquals("Your username is: sol-" + Encryption.getSHA1(Pelrilia.publicKey), MainGUI.OurUserID.getText());
		assertEquals("sol", settings().get(0));
		assertTrue(Files.readAllLines(Path.of("keys.txt")).contains("sol"));
		// The new name is also announced, so it shows up in the program's own user table.
		Program.await("sol announced", () -> Pelrilia.myUserTable.usernames.contains("sol"));

		Program.type("Settings", 0, "sam-x");
		Program.click("Settings", "Change Username");
		// A name with a dash brings up a dialog. After it closes, the name is cut at the dash,
		// "sam-x" to "sam", and sam's earlier key is in use again.
		Program.answer(null, "OK");
		assertEquals("sam", Pelrilia.username);
		assertEquals(samsKey, Pelrilia.publicKey);
	}

	@Test
	void changePortStartsAListenerOnTheNewPortAndSavesIt() throws Exception {
		Program.onEdt(() -> MainGUI.listeningPort.setText("12777"));
		Program.click("Settings", "Change Port");
		// Connecting before the new listener is up could be refused, so the test waits for its
		// listening flag first.
		Program.await("the new listener", () -> Pelrilia.serverThread.listening);
		// Succeeds only if something now accepts connections on 12777.
		new Socket("127.0.0.1", 12777).close();
		assertEquals("12777", settings().get(1));
	}

	@Test
	void clearAllMessagesEmptiesTheListsTheHistoryAndImgAfterYes() throws Exception {
		ann.publish(null, "Private", "to be cleared");
		Files.write(Path.of("img", "1.png"), new byte[] { 1, 2, 3 });
		Program.click("Settings", "Clear all messages");
		Program.answer(null, "No");
		assertFalse(MainGUI.MessageList.isEmpty());
		Program.click("Settings", "Clear all messages");
		Program.await("a dialog", () -> Program.showingDialog() != null);
		javax.swing.JDialog dialog = Program.showingDialog();
		Program.onEdt(() -> dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		Program.await("the dialog to close", () -> !dialog.isShowing());
		// An empty task on the event thread runs only after events already queued, so any handler
		// set off by closing the dialog has finished before the check.
		Program.onEdt(() -> {});
		assertFalse(MainGUI.MessageList.isEmpty(), "closing the dialog is no Yes");

		Program.click("Settings", "Clear all messages");
		Program.answer(null, "Yes");
		assertTrue(MainGUI.MessageList.isEmpty());
		assertTrue(Program.shown(MainGUI.messagePanel).isEmpty() && Program.shown(MainGUI.imMessagePanel).isEmpty());
		// Every byte of the history must be zero; an empty file also passes.
		for (byte b : Files.readAllBytes(Path.of("messageList.txt")))
			assertEquals(0, b);
		// The img folder must be empty, including the picture this test wrote into it.
		assertEquals(0, new File("img").listFiles().length);
	}
}
