/*
 * Starts one program named max with a message history, a wall post stored body first and then its
 * header, and a matching colour file. It also announces the Remote peer rob, and the tests share
 * both. Each test writes in the compose area and presses the All or Wall tab's buttons, or lets a
 * Remote publish to the program. It then checks what the Remote received and what the message
 * panels show through Program.shown. The image tests go through the real file chooser, and an
 * embedded file is read back from img/.
 */
package pelrilia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Writing, sending and receiving messages (jobs 9 to 15). */
class MessageTest {
	/**
	 * rob is announced once in start, so every test can pick him in UserComboBox or publish as
	 * him.
	 */
	static Remote rob;

	@BeforeAll
	static void start() throws Exception {
		// the history a previous run left: a wall post, body first, then its header
		Program.start("max", 12400, 0, "messageList.txt", "<html>from before</html>\r\n<html><b>Wall Post: old-0A1B</b></html>\r\n",
				"messageListColor.txt", "255 255 255\r\n0 255 255\r\n");
		rob = new Remote("rob");
		rob.announce();
	}

	/**
	 * Returns the label texts of the main message panel, read on the event thread, top first.
	 */
	static List<String> all() throws Exception {
		return Program.shown(MainGUI.messagePanel);
	}

	/** Writes into the compose area, with a selection. */
	static void compose(String text, int selectionStart, int selectionEnd) throws Exception {
		// Both steps run in one event-thread task, so the selection applies to the text just set.
		Program.onEdt(() -> {
			MainGUI.UserInput.setText(text);
			MainGUI.UserInput.select(selectionStart, selectionEnd);
		});
	}

	static File wideImage() throws Exception {
		File image = new File("wide.png");
		ImageIO.write(new BufferedImage(800, 100, BufferedImage.TYPE_INT_RGB), "png", image);
		return image;
	}

	/** Embed Img: picks the file in the chooser, and waits for the button's handler to end. */
	static void choose(File image) throws Exception {
		Program.click("All", "Embed Img");
		Program.await("the file chooser", () -> Program.showingDialog() != null);
		// The chooser is the first JFileChooser found inside the open dialog.
		JFileChooser chooser = Program.find(Program.showingDialog(), JFileChooser.class).get(0);
		Program.onEdt(() -> {
			chooser.setSelectedFile(image.getAbsoluteFile());
			chooser.approveSelection();
		});
		// Queues an empty task behind the chooser's approval, so the handler can go on before the
		// caller looks at the compose area.
		Program.onEdt(() -> {});
	}

	/** Embed Img: picks the file in the chooser and returns the image file it made under img/. */
	static File embed(File image) throws Exception {
		choose(image);
		Program.await("the embedded image", () -> MainGUI.UserInput.getText().contains("file:img/"));
		// Captures the img/<digits>.png path from the tag that Embed Img inserted into the compose
		// text.
		Matcher m = Pattern.compile("<img src=file:(img/[0-9]+\\.png)>").matcher(MainGUI.UserInput.getText());
		assertTrue(m.find());
		return new File(m.group(1));
	}

	@Test
	void composeButtonsInsertTheirTagsAndThePreviewsShowTheFilteredHtml() throws Exception {
		// "<script>say</script>" is 20 characters long and a space follows it, so the selection
		// from 21 to 23 covers "hi" and B wraps only that.
		compose("<script>say</script> hi", 21, 23);
		Program.click("All", "B");
		assertEquals("<script>say</script> <b>hi</b>", MainGUI.UserInput.getText());
		// The expected preview escapes the "<" of the script tags as "&lt;" but leaves the <b>
		// tags as html.
		for (javax.swing.JLabel preview : new javax.swing.JLabel[] { MainGUI.InputPreview, MainGUI.InputPreview1, MainGUI.InputPreview2, MainGUI.InputPreview3 })
			assertEquals("<html>&lt;script>say&lt;/script> <b>hi</b></html>", preview.getText());
		compose("a link", 2, 6);
		Program.click("All", "Link");
		Program.answer("example.org", "OK");
		assertEquals("a <a href=http://example.org>link</a>", MainGUI.UserInput.getText());
		File embedded = embed(wideImage());
		assertEquals(680, ImageIO.read(embedded).getWidth(), "wide images are scaled into img/");
		compose("", 0, 0);
		// notes.png holds plain text, so it cannot be read as an image and no tag may be added.
		File notAnImage = new File("notes.png");
		Files.writeString(notAnImage.toPath(), "not an image");
		choose(notAnImage);
		assertEquals("", MainGUI.UserInput.getText(), "no tag for an image that was not written");
	}

	@Test
	void sendToUserEncryptsForTheChosenUserAndBothEndsShowIt() throws Exception {
		Program.onEdt(() -> {
			// rob is set as a default user with his key before he is picked in the combo box.
			Pelrilia.myFriendsList.setDefault("rob", rob.key);
			MainGUI.UserComboBox.setSelectedItem("rob");
			MainGUI.UserInput.setText("hello rob, ça va? €");
		});
		Program.click("All", "Send To User");
		rob.message("Private", "hello rob, ça va? €");
		assertTrue(all().contains("<html><b>Private Message To: " + rob.id() + "</b></html>"));

		rob.publish(null, "Private", "grüße max ✓");
		List<String> im = Program.shown(MainGUI.imMessagePanel);
		int header = im.indexOf("<html><b>Private Message From: " + rob.id() + "</b></html>");
		assertEquals("<html>grüße max ✓</html>", im.get(header + 1));
		rob.publish(null, "Private", "");
		// Index 1 is the body under the newest header, so a new message is placed at the top of
		// the panel.
		assertEquals("<html></html>", Program.shown(MainGUI.imMessagePanel).get(1), "an empty message is a message too");
	}

	@Test
	void messageToAnOfflineUserIsKeptUntilTheUserComesBackThenDeliveredAndForgotten() throws Exception {
		Remote sue = new Remote("sue");
		int offline;
		// The port is taken from a server socket that is closed at once, so sue's first
		// announcement names a port where nothing listens.
		try (ServerSocket nobody = new ServerSocket(0)) {
			offline = nobody.getLocalPort();
		}
		Remote.send(sue.announcement("127.0.0.1", offline));
		Program.await("sue in the user table", () -> Pelrilia.myUserTable.usernames.contains("sue"));
		// Sends straight through SendMessage rather than the window, so the failed delivery can be
		// checked in myMessageTable.
		new SendMessage().sendMsgEncrypt("sue", sue.key, Pelrilia.encrypt.convertByteArray(Pelrilia.pf.formPacket("Private", "while you were out")),
				Pelrilia.username, Pelrilia.publicKey, null);
		assertTrue(Pelrilia.myMessageTable.usernames.contains("sue"), "kept for later");

		// Announcing sue again at her real port is what leads to the kept message being delivered.
		Remote.send(sue.announcement("127.0.0.1", sue.port()));
		sue.message("Private", "while you were out");
		Program.await("the delivered copy to be removed", () -> !Pelrilia.myMessageTable.usernames.contains("sue"));
	}

	@Test
	void messageGoesToTheRecipientsFreshAddressNotToAStaleOne() throws Exception {
		Program.await("the program's own links", () -> Pelrilia.myRoutingTable.relayingTo.size() >= 2); // so that tia is no link partner
		Remote tia = new Remote("tia", "127.0.0.2");
		// 25 hours back: 25 * 60 * 60 * 1000 = 90,000,000 ms before now.
		long dayAndAHourAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
		Pelrilia.myUserTable.addUser("tia", tia.key, "127.0.0.1", String.valueOf(tia.port()), String.valueOf(dayAndAHourAgo), "", new byte[0]);
		Remote.send(tia.announcement("127.0.0.2", tia.port()));
		Program.await("tia's fresh entry", () -> java.util.Collections.frequency(Pelrilia.myUserTable.usernames, "tia") == 2);
		new SendMessage().sendMsgEncrypt("tia", tia.key, Pelrilia.encrypt.convertByteArray(Pelrilia.pf.formPacket("Private", "at your new address")),
				Pelrilia.username, Pelrilia.publicKey, null);
		tia.message("Private", "at your new address");
		// If the message had gone to the stale address, it would have been kept in myMessageTable
		// for later.
		assertFalse(Pelrilia.myMessageTable.usernames.contains("tia"), "delivered directly, not kept for later");
	}

	@Test
	void wallPostGoesToEveryFriendAndFriendsPostsAreShownOnTheWall() throws Exception {
		Remote wes = new Remote("wes");
		wes.announce();
		Program.onEdt(() -> {
			// wes is added as a friend by his id so that Publish To Wall reaches him.
			Pelrilia.myFriendsList.addFriend(wes.id());
			MainGUI.UserInput.setText("to my friends");
		});
		Program.click("All", "Publish To Wall");
		wes.message("Wall", "to my friends");
		assertTrue(all().contains("<html><b>Wall Post</b></html>"));
		// The Wall tab has a text area of its own, and its Publish To Wall button sends that
		// area's text, not the compose area's.
		javax.swing.JTextArea wallTabArea = Program.find(Program.tab("Wall"), javax.swing.JTextArea.class).get(0);
		Program.onEdt(() -> wallTabArea.setText("typed on the Wall tab"));
		Program.click("Wall", "Publish To Wall");
		wes.message("Wall", "typed on the Wall tab");

		wes.publish(null, "Wall", "from wes");
		List<String> wall = Program.shown(MainGUI.wallMessagePanel);
		assertEquals("<html>from wes</html>", wall.get(wall.indexOf("<html><b>Wall Post: " + wes.id() + "</b></html>") + 1));
	}

	@Test
	void embeddedImagesTravelEncryptedAfterThePacketAndAreShownFromImg() throws Exception {
		File small = new File("small.png");
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", small);
		compose("", 0, 0);
		File embedded = embed(small);
		Program.onEdt(() -> MainGUI.UserComboBox.setSelectedItem("rob"));
		Program.click("All", "Send To User");
		// The Remote's message call returns the received fields: Private, the text, Image, the
		// path, then further fields and lastly the bytes sent after the packet.
		ArrayList<String> sent = rob.message("Private", "<img src=file:" + embedded.getPath() + ">", "Image", embedded.getPath());
		int image = 2;
		// Field image + 3, index 5, is turned back into bytes as the key, and the last field is
		// decrypted with it. The result must equal the file on disk.
		assertArrayEquals(Files.readAllBytes(embedded.toPath()),
				rob.encryption.AESdecrypt(sent.get(sent.size() - 1), rob.encryption.convertString(sent.get(image + 3))));
		// img/gone.png does not exist, so the expected message carries only its text and no Image
		// fields.
		Program.onEdt(() -> MainGUI.UserInput.setText("gone <img src=file:img/gone.png>"));
		Program.click("All", "Send To User");
		rob.message("Private", "gone <img src=file:img/gone.png>");

		byte[] picture = Files.readAllBytes(embedded.toPath());
		byte[][] encrypted = rob.encryption.AESencrypt(picture);
		// rob sends the encrypted picture after the packet, and the fields name its path, its
		// encrypted length and its key.
		rob.publish(encrypted[0], "Private", "look <img src=file:img/cat.png>", "Image", "img/cat.png", String.valueOf(encrypted[0].length),
				rob.encryption.convertByteArray(encrypted[1]));
		String shown = all().stream().filter(t -> t.contains("look")).findFirst().get();
		// The received picture is saved under a numbered name in img/, not as cat.png, and the
		// shown text points at that file.
		Matcher m = Pattern.compile("<img src=file:(img/[0-9]+\\.png)>").matcher(shown);
		assertTrue(m.find(), shown);
		assertArrayEquals(picture, Files.readAllBytes(Path.of(m.group(1))));

		// 32 zero bytes make two identical 16-byte blocks, and the two halves of the result must
		// differ.
		byte[] twoEqualBlocks = Pelrilia.encrypt.AESencrypt(new byte[32])[0];
		assertFalse(java.util.Arrays.equals(twoEqualBlocks, 0, 16, twoEqualBlocks, 16, 32), "equal blocks are not encrypted alike");
	}

	@Test
	void shownMessagesAreKeptAndShownAgainAfterARestart() throws Exception {
		List<String> shown = all();
		// The history was saved body first, but the panel shows the header with the body right
		// after it.
		assertEquals("<html>from before</html>", shown.get(shown.indexOf("<html><b>Wall Post: old-0A1B</b></html>") + 1));

		rob.publish(null, "Private", "keep this");
		List<String> saved = Files.readAllLines(Path.of("messageList.txt"));
		assertTrue(saved.contains("<html>from before</html>"));
		assertTrue(saved.contains("<html>keep this</html>"));
		// messageList.txt and messageListColor.txt keep one line per shown label, so their line
		// counts stay equal.
		assertEquals(saved.size(), Files.readAllLines(Path.of("messageListColor.txt")).size());
	}

	@Test
	void ignoreListsFriendsOnlyAndHtmlFromNonFriendsApplyToIncomingMessages() throws Exception {
		Remote eve = new Remote("eve");
		eve.announce();

		// Each filter is switched on for one message and off again afterwards, because later tests
		// share the program.
		Program.onEdt(() -> Pelrilia.ignores.addIgnorePrivate("eve"));
		eve.publish(null, "Private", "ignored");
		Program.onEdt(() -> {
			Pelrilia.ignores.removeIgnorePrivate("eve");
			MainGUI.chckbxOnlyAcceptWall.setSelected(true);
		});
		eve.publish(null, "Wall", "not a friend");
		Program.onEdt(() -> MainGUI.chckbxDisableHtmlContent.setSelected(true));
		eve.publish(null, "Private", "<b>plain</b>");
		Program.onEdt(() -> {
			MainGUI.chckbxOnlyAcceptWall.setSelected(false);
			MainGUI.chckbxDisableHtmlContent.setSelected(false);
		});

		List<String> shown = all();
		assertFalse(shown.stream().anyMatch(t -> t.contains("ignored") || t.contains("not a friend")));
		// Without html, the label shows the raw tags padded by a space on each side, with no
		// <html> wrapper.
		assertTrue(shown.contains(" <b>plain</b> "), "shown as text, not html");
	}
}
