package pelrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A peer whose port the network can't reach joins in indirect access mode (job 6). */
class IndirectTest {
	static Remote node;

	@BeforeAll
	static void join() throws Exception {
		node = new Remote("nina");
		node.reachable = "NO";
		Program.start("ivy", 12200, node.port());
		Program.await("two links", () -> node.links.size() == 2);
	}

	@Test
	void unreachablePeerAnnouncesThePeerItLinkedToAsItsAccessPoint() {
		assertFalse(Pelrilia.connectionThread.portsAccessable);
		assertEquals(node.port(), (int) Pelrilia.accessPointPort);
		assertEquals(String.valueOf(node.port()), Pelrilia.maintenanceThread.lastPort);
		// the announcement it sent down the links, as the node reads it, names the node's address and port
		Program.await("the announcement through the access point", () -> {
			synchronized (Pelrilia.myUserTable) {
				for (int i = 0; i < Pelrilia.myUserTable.usernames.size(); i++)
					if (Pelrilia.myUserTable.usernames.get(i).equals("ivy") && Pelrilia.myUserTable.serverPorts.get(i).equals(String.valueOf(node.port())))
						return true;
				return false;
			}
		});
	}
}
