package pelrilia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A peer whose nodes.txt names another peer joins the network through it (jobs 3 and 6). */
class JoinTest {
	static Remote node;

	@BeforeAll
	static void join() throws Exception {
		node = new Remote("nora");
		Program.start("joe", 12100, node.port());
		Program.await("two links", () -> node.links.size() == 2);
	}

	@Test
	void joiningPeerLogsInFetchesTheUserTableAndLinksTwice() throws Exception {
		assertTrue(node.commands.contains(new ArrayList<String>(Arrays.asList("LOGIN", "12100"))));
		assertTrue(node.commands.contains(new ArrayList<String>(Arrays.asList("GETSERVERS"))));
		assertTrue(node.commands.contains(new ArrayList<String>(Arrays.asList("NODECOUNT"))));
		assertTrue(node.commands.contains(new ArrayList<String>(Arrays.asList("LINK", "joe", Pelrilia.publicKey))));

		// the user table was fetched to its end before the links: the joining peer reads from both
		Remote cora = new Remote("cora"), dora = new Remote("dora");
		node.links.get(0).getOutputStream().write(cora.announcement("127.0.0.1", cora.port()));
		node.links.get(1).getOutputStream().write(dora.announcement("127.0.0.1", dora.port()));
		Program.await("both announcements", () -> MainGUI.UserListModel.contains(cora.id()) && MainGUI.UserListModel.contains(dora.id()));
		synchronized (Pelrilia.UserInfo) { // the last announcement is handled to its end: nodes.txt keeps the peers the join taught
			assertTrue(java.nio.file.Files.readAllLines(java.nio.file.Path.of("nodes.txt")).contains("127.0.0.1 " + cora.port()));
		}
	}

	@Test
	void reachabilityTestNamesOurOwnListeningPort() {
		assertTrue(node.commands.contains(new ArrayList<String>(Arrays.asList("TEST", "12100"))));
		assertTrue(Pelrilia.connectionThread.portsAccessable);
	}
}
