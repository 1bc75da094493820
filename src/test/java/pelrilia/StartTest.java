package pelrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A first start in an empty directory, of the first peer of a network (jobs 1, 2, 7 and 8). */
class StartTest {

	@BeforeAll
	static void firstStart() throws Exception {
		Program.prepare();
		// main waits on the username dialog, so it runs on its own thread while the test answers
		// it.
		new Thread(() -> Pelrilia.main(new String[0])).start();
		Program.answer("dana", "OK");
		Program.awaitWindow();
	}

	@Test
	void firstStartAsksTheUsernameAndKeepsKeysAndSettings() throws Exception {
		List<String> keys = Files.readAllLines(Path.of("keys.txt"));
		assertEquals("dana", keys.get(0));
		// The public key takes two lines of keys.txt, which joined with a space give the key back.
		assertEquals(Pelrilia.publicKey, keys.get(1) + " " + keys.get(2));
		List<String> settings = Files.readAllLines(Path.of("settings.txt"));
		assertEquals("dana", settings.get(0));
		assertEquals(String.valueOf(Pelrilia.serverPort), settings.get(1));
		assertEquals("Your username is: dana-" + Encryption.getSHA1(Pelrilia.publicKey), MainGUI.OurUserID.getText());
		Program.await("the listening port on the Settings tab", () -> MainGUI.listeningPort.getText().equals(String.valueOf(Pelrilia.serverPort)));
	}

	@Test
	void firstPeerAnnouncesItselfAndKeepsItsConnectionThread() {
		Program.await("its own announcement", () -> Pelrilia.myUserTable.usernames.contains("dana"));
		Program.await("its links", () -> Pelrilia.maintenanceThread.started);
		assertTrue(Pelrilia.connectionThread.isAlive());
	}

	@Test
	void maintenanceReannouncesAndCleansTheUserTable() {
		Program.await("the maintenance thread and the links", () -> Pelrilia.maintenanceThread.started && Pelrilia.myRoutingTable.users.contains("dana"));
		// A timestamp nine hours old, with an address used nowhere else, so the entry's removal
		// can be seen by that address alone.
		String nineHoursAgo = String.valueOf(System.currentTimeMillis() - 9 * 3600 * 1000);
		Pelrilia.myUserTable.addUser("dana", Pelrilia.publicKey, "127.0.0.2", "1", nineHoursAgo, "", new byte[0]);
		long round = System.currentTimeMillis();
		// Interrupting the maintenance thread cuts its wait short; a re-announcement is then
		// detected by a timestamp no older than this round.
		Pelrilia.maintenanceThread.interrupt();
		Program.await("the re-announcement", () -> {
			// Locks the table so the parallel name and timestamp lists are read at one index
			// together.
			synchronized (Pelrilia.myUserTable) {
				for (int i = 0; i < Pelrilia.myUserTable.usernames.size(); i++)
					if (Pelrilia.myUserTable.usernames.get(i).equals("dana") && Long.parseLong(Pelrilia.myUserTable.timestamps.get(i)) >= round)
						return true;
				return false;
			}
		});
		Program.await("the old entry to be cleaned", () -> !Pelrilia.myUserTable.serverIPs.contains("127.0.0.2"));
	}

	@Test
	void upnpMapsTheListeningPortOnTheGateway() throws Exception {
		String gatewayLog = System.getenv("UPNP_GATEWAY_LOG");
		assertNotNull(gatewayLog, "run inside stubs/lan.sh, which starts the stand-in gateway");
		Program.await("the port mapping", () -> Pelrilia.myUpnp != null && Pelrilia.myUpnp.success);
		assertEquals(System.getenv("EXTERNAL_ADDRESS"), Pelrilia.myUpnp.externalIPaddress);
		// Matches the line UpnpGateway prints for each mapping: protocol, external port, then
		// internal client and port.
		assertTrue(Files.readString(Path.of(gatewayLog)).contains("Port mapping TCP " + Pelrilia.serverPort + " -> "
				+ Pelrilia.myUpnp.internalIPaddress + ":" + Pelrilia.serverPort));
	}
}
