/*
 * Runs one program named pia and plays the peers linked to it with Remote objects. A test opens
 * links with link(), sends packets to pia with Remote.send and reads what pia forwards with
 * Remote.read. indexOf then finds the expected packet inside the bytes read, since other traffic
 * can come before it. search builds search packets byte by byte, so the tests can compare the
 * relay count that pia lowers. For messages, the test reads the link as a command stream with
 * MessageHandler.
 */
package pelrilia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a peer passes on to the peers linked to it: announcements, searches, messages (jobs 4, 5 and 6). */
class RelayTest {

	@BeforeAll
	static void start() throws Exception {
		Program.start("pia", 12300, 0);
	}

	/** Where a packet stands in the bytes, -1 if it doesn't. */
	static int indexOf(byte[] bytes, byte[] packet) {
		// A window is tried only where the whole packet fits, so a packet longer than the bytes
		// gives -1.
		for (int i = 0; i + packet.length <= bytes.length; i++)
			if (java.util.Arrays.equals(bytes, i, i + packet.length, packet, 0, packet.length))
				return i;
		return -1;
	}

	/** A search packet as UserInfoSearchSender forms it, with its reply address and relay count. */
	static byte[] search(String term, String replyIP, int replyPort, int relayCount) throws Exception {
		// Java's "UTF-16" writes a byte order mark first, so "vera" takes 2 + 8 = 10 bytes. The
		// length is kept in one byte.
		byte[] text = term.getBytes("UTF-16");
		byte[] packet = new byte[9 + text.length];
		// The head holds a type byte, the relay count, the text length, four address bytes, then
		// the port high byte and low byte. For example, 12300 gives 48 and 12, since 48 * 256 + 12
		// = 12300.
		byte[] head = { 126, (byte) relayCount, (byte) text.length, 0, 0, 0, 0, (byte) (replyPort / 256), (byte) (replyPort % 256) };
		String[] ip = replyIP.split("\\.");
		for (int i = 0; i < 4; i++)
			head[3 + i] = (byte) Integer.parseInt(ip[i]);
		System.arraycopy(head, 0, packet, 0, 9);
		System.arraycopy(text, 0, packet, 9, text.length);
		return packet;
	}

	@Test
	void relayedAnnouncementIsReadAsAnAnnouncementByTheNextPeer() throws Exception {
		Socket next = new Remote("ned").link();
		Remote cora = new Remote("cora");
		byte[] announcement = cora.announcement("127.0.0.1", cora.port());
		Remote.send(announcement);
		Program.await("cora in the User List", () -> MainGUI.UserListModel.contains(cora.id()));

		byte[] relayed = announcement.clone();
		// The relayed copy differs only in byte 1, the relay count, which is one lower.
		relayed[1]--;
		byte[] received = Remote.read(next, 2000);
		int at = indexOf(received, relayed);
		assertTrue(at >= 0, "the relayed announcement, type byte first");
		// After the packet comes either the end of the read or a non-zero byte, so no zero padding
		// follows it.
		assertTrue(at + relayed.length == received.length || received[at + relayed.length] != 0, "no padding after it");
	}

	@Test
	void broadcastPacketIsRelayedWholeDownTheLinks() throws Exception {
		Socket next = new Remote("ned").link();
		// Byte 1 is the size 3, matching the three data bytes.
		byte[] packet = { 110, 3, 'a', 'b', 'c' };
		Remote.send(packet);
		assertTrue(indexOf(Remote.read(next, 2000), packet) >= 0, "type, size and data");
	}

	@Test
	void searchForUserGoesOutOverTheLinksAndShowsTheAnswer() throws Exception {
		Remote ned = new Remote("ned"), vera = new Remote("vera");
		Socket link = ned.link();
		// The search carries pia's access point as its reply address, so the test waits until one
		// is known.
		Program.await("an access point", () -> !Pelrilia.accessPoint.isEmpty());
		Program.type("Friend List", 0, "vera");
		Program.click("Friend List", "Search for User");
		byte[] request = search("vera", Pelrilia.accessPoint, Pelrilia.accessPointPort, 4);
		byte[] received = Remote.read(link, 2000);
		assertTrue(indexOf(received, request) >= 0, "the search, with our access point to answer to");

		// ned holds vera and answers as UserInfoSearch does: her announcement, relay count 0
		byte[] answer = vera.announcement("127.0.0.1", vera.port());
		// A relay count of 0 marks the announcement as the answer to the search.
		answer[1] = 0;
		try (Socket reply = new Socket(Pelrilia.accessPoint, Pelrilia.accessPointPort)) {
			reply.getOutputStream().write(answer);
		}
		Program.await("vera in the User List", () -> MainGUI.UserListModel.contains(vera.id()));
	}

	@Test
	void searchForNameAndHashIsAnsweredAndRelayedOn() throws Exception {
		Remote ned = new Remote("ned"), tess = new Remote("tess");
		Socket from = ned.link(), on = ned.link();
		byte[] announcement = tess.announcement("127.0.0.1", tess.port());
		Remote.send(announcement);
		Program.await("tess in the user table", () -> Pelrilia.myUserTable.usernames.contains("tess"));

		try (ServerSocket replies = new ServerSocket(0)) {
			// The prefix "tess-" is 5 characters long, so substring(5, 9) gives the first four
			// characters of tess's hash.
			from.getOutputStream().write(search("tess-" + tess.id().substring(5, 9), "127.0.0.1", replies.getLocalPort(), 4));
			// pia sends the search on with a relay count of 3, one lower than the 4 it received.
			byte[] relayed = search("tess-" + tess.id().substring(5, 9), "127.0.0.1", replies.getLocalPort(), 3);
			assertTrue(indexOf(Remote.read(on, 2000), relayed) >= 0, "the search relayed on, relay count 3");

			announcement[1] = 0;
			replies.setSoTimeout(5000);
			assertArrayEquals(announcement, Remote.read(replies.accept(), 1000), "tess's announcement, relay count 0");
		}
	}

	@Test
	void messageForAPeerLinkedHereIsRelayedDownItsLink() throws Exception {
		Remote dave = new Remote("dave"), bob = new Remote("bob");
		Socket link = dave.link();
		// dave is announced at pia's own server port, so a message for him must go down dave's
		// link.
		Remote.send(dave.announcement("127.0.0.1", Pelrilia.serverPort));
		Program.await("dave in the user table", () -> Pelrilia.myUserTable.usernames.contains("dave"));

		bob.publish("dave", dave.key, null, "Private", "through the access point");
		MessageHandler fromLink = new MessageHandler(link);
		ArrayList<String> command;
		// Skips other commands on the link until a PUBLISH command arrives or readCommand returns
		// an empty list.
		do {
			command = fromLink.readCommand();
		} while (!command.isEmpty() && !command.get(0).equals("PUBLISH"));
		// Field 1 is the recipient, field 3 the body encrypted for dave's key and field 4 the
		// sender.
		assertEquals("dave", command.get(1));
		assertEquals("bob", command.get(4));
		assertEquals("through the access point", Pelrilia.pf.breakUp(dave.encryption.decrypt(command.get(3))).get(1));
	}
}
