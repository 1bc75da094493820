/*
 * Drives one running program named fay through its Friend List tab and lists. The program starts
 * with friends.txt and defaultusers.txt each holding an entry for olga. Each test announces Remote
 * peers, selects them in a list and clicks or double-clicks. It then checks the list models, the
 * combo models and the saved files. Every test shares the one program, so entries left by one test
 * stay for the next.
 */
package pelrilia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Friends, friend requests and default users (jobs 17 to 20). */
class FriendTest {

	@BeforeAll
	static void start() throws Exception {
		// Each saved line is a name followed by that user's key, as the checks of "cal " + cal.key
		// show, so olga's key here is "11 3".
		Program.start("fay", 12500, 0, "friends.txt", "olga 11 3\r\n", "defaultusers.txt", "olga 11 3\r\n");
	}

	/**
	 * Returns only once the peer's id is in the User List model, so a test can select it right
	 * away.
	 */
	static Remote online(String name) throws Exception {
		Remote remote = new Remote(name);
		remote.announce();
		// Program.await polls every 100 ms and fails after 30 seconds.
		Program.await(name + " in the User List", () -> MainGUI.UserListModel.contains(remote.id()));
		return remote;
	}

	/**
	 * The tests check with contains, because the same files gather entries from every test in the
	 * run.
	 */
	static String saved(String file) throws Exception {
		return Files.readString(Path.of(file));
	}

	@Test
	void addFriendBefriendsMakesADefaultUserAndSendsAFriendRequest() throws Exception {
		Remote cal = online("cal");
		// Program.click runs the button's handler behind this selection on the event thread and
		// returns after it, so Add Friend acts on cal.
		Program.onEdt(() -> MainGUI.UserList.setSelectedValue(cal.id(), false));
		Program.click("Friend List", "Add Friend");
		Program.onEdt(() -> MainGUI.UserList.clearSelection());
		// The request has to arrive at cal before the list, combo and file checks follow.
		cal.message("FRIENDREQUEST");
		assertTrue(MainGUI.FriendListModel.contains(cal.id()));
		assertTrue(((javax.swing.DefaultComboBoxModel<String>) MainGUI.fromModel).getIndexOf("cal") >= 0);
		assertTrue(saved("friends.txt").contains("cal " + cal.key));
		assertTrue(saved("defaultusers.txt").contains("cal " + cal.key));
	}

	@Test
	void friendRequestShowsItsSenderAcceptBefriendsAndADoubleClickDismisses() throws Exception {
		Remote dee = online("dee"), eli = online("eli");
		// A null first argument sends no extra bytes after the packet.
		dee.publish(null, "FRIENDREQUEST");
		eli.publish(null, "FRIENDREQUEST");
		assertTrue(MainGUI.FriendRequestsModel.contains(dee.id()));
		assertTrue(MainGUI.FriendRequestsModel.contains(eli.id()));

		Program.onEdt(() -> MainGUI.FriendRequests.setSelectedValue(dee.id(), false));
		Program.click("Friend List", "Accept Friend Request");
		assertTrue(MainGUI.FriendListModel.contains(dee.id()));
		assertFalse(MainGUI.FriendRequestsModel.contains(dee.id()));

		// The double click is a MOUSE_CLICKED event with a click count of 2, dispatched on the
		// event thread.
		Program.doubleClick(MainGUI.FriendRequests, eli.id());
		assertFalse(MainGUI.FriendRequestsModel.contains(eli.id()));
		// Dismissing a request removes it without befriending its sender.
		assertFalse(MainGUI.FriendListModel.contains(eli.id()));
	}

	@Test
	void savedFriendsAndDefaultUsersAreLoadedAndDeleteFriendForgetsOne() throws Exception {
		// olga's list entry is her name, a hyphen and the getSHA1 value of her saved key "11 3".
		String olga = "olga-" + Encryption.getSHA1("11 3");
		assertTrue(MainGUI.FriendListModel.contains(olga));
		assertTrue(((javax.swing.DefaultComboBoxModel<String>) MainGUI.fromModel).getIndexOf("olga") >= 0);

		Program.onEdt(() -> MainGUI.FriendList.setSelectedValue(olga, false));
		Program.click("Friend List", "Delete Friend");
		assertFalse(MainGUI.FriendListModel.contains(olga));
		// Deleting rewrites friends.txt without her line.
		assertFalse(saved("friends.txt").contains("olga"));
	}

	@Test
	void doubleClickInTheUserListMakesADefaultUser() throws Exception {
		Remote gus = online("gus");
		Program.doubleClick(MainGUI.UserList, gus.id());
		// A double click in the User List adds a second entry, the same id with "-Default"
		// appended.
		assertTrue(MainGUI.UserListModel.contains(gus.id() + "-Default"));
		assertTrue(((javax.swing.DefaultComboBoxModel<String>) MainGUI.newUserModel).getIndexOf("gus") >= 0);
		assertTrue(saved("defaultusers.txt").contains("gus " + gus.key));
	}
}
