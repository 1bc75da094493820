package pelrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Groups: create, members and admins, delete, group posts (jobs 21 to 24). */
class GroupTest {
	static Remote gil;

	@BeforeAll
	static void start() throws Exception {
		Program.start("gwen", 12600, 0);
		gil = new Remote("gil");
		gil.announce();
		Program.onEdt(() -> Pelrilia.myFriendsList.setDefault("gil", gil.key));
	}

	/** Create Group, as the user does; the new group is selected. */
	static String create(String name) throws Exception {
		Program.type("Group List", 0, name);
		Program.click("Group List", "Create Group");
		return name + "-gwen-" + Encryption.getSHA1(Pelrilia.publicKey);
	}

	/** Picks a default user in the Group List tab's combo and presses a button. */
	static void member(String button) throws Exception {
		Program.onEdt(() -> MainGUI.newUser.setSelectedItem("gil"));
		Program.click("Group List", button);
	}

	/** Waits for the founder's own copy of the group info (it rebuilds the group lists) to be saved. */
	static void ownCopy(String group, String members) {
		String saved = group + "\r\ngwen\r\n" + Pelrilia.publicKey + "\r\n" + Encryption.getSHA1(Pelrilia.publicKey) + "\r\n" + members;
		Program.await("our own copy", () -> groupList().contains(saved + "Group\r\n") || groupList().endsWith(saved));
	}

	static String groupList() {
		try {
			return Files.readString(Path.of("groupList.txt"));
		} catch (java.io.IOException e) {
			return "";
		}
	}

	@Test
	void createdGroupIsSelectedSavedAndItsFounderMayAdministerIt() throws Exception {
		String club = create("club");
		assertEquals(club, MainGUI.KnownGroups.getSelectedValue());
		assertEquals("Founder is: " + Program.id(), MainGUI.GroupFounder.getText());
		assertTrue(MainGUI.btnAddUser.isEnabled() && MainGUI.btnAddAdmin.isEnabled());
		assertTrue(groupList().contains("club\r\ngwen\r\n"));
	}

	@Test
	void memberAndAdminChangesGoToEveryMember() throws Exception {
		create("band");
		member("Add User");
		gil.message("SETGROUPINFO", "band", "gwen", Pelrilia.publicKey, "USERS", "gil", gil.key);
		ownCopy("band", "User\r\ngil\r\n" + gil.key + "\r\n");
		member("Add Admin");
		gil.message("SETGROUPINFO", "band", "gwen", Pelrilia.publicKey, "gil", gil.key, "USERS", "gil", gil.key);
		ownCopy("band", "Admin\r\ngil\r\n" + gil.key + "\r\nUser\r\ngil\r\n" + gil.key + "\r\n");
		// what Del User does with the selected member (the lists are rebuilt by group info arriving on other threads)
		Program.onEdt(() -> Pelrilia.myGroups.delUser(gil.id()));
		Program.await("the group without gil as a user, at gil", () -> gil.messages.contains(List.of("SETGROUPINFO", "band", "gwen", Pelrilia.publicKey, "gil", gil.key, "USERS")));
		ownCopy("band", "Admin\r\ngil\r\n" + gil.key + "\r\n");

		// a group of gil's that has gwen as a member: her copy follows his changes
		gil.publish(null, "SETGROUPINFO", "choir", "gil", gil.key, "USERS", "gwen", Pelrilia.publicKey);
		String choir = "choir-gil-" + Encryption.getSHA1(gil.key);
		assertTrue(MainGUI.KnownGroupsModel.contains(choir));
		gil.publish(null, "SETGROUPINFO", "choir", "gil", gil.key, "gwen", Pelrilia.publicKey, "USERS");
		Group copy = Pelrilia.myGroups.groupList.stream().filter(g -> g.groupName.equals("choir")).findFirst().get();
		assertEquals(List.of("gwen"), copy.admins);
		assertTrue(copy.users.isEmpty());
		assertTrue(groupList().contains("choir\r\ngil\r\n"));

		// group info from a member who is neither founder nor admin sets up no group
		gil.publish(null, "SETGROUPINFO", "fake", "gwen", Pelrilia.publicKey, "USERS", "gil", gil.key);
		assertFalse(Pelrilia.myGroups.groupList.stream().anyMatch(g -> g.groupName.equals("fake")));
	}

	@Test
	void deletedGroupLeavesTheListsForGood() throws Exception {
		String temp = create("temp");
		Program.click("Group List", "Delete Group");
		assertFalse(MainGUI.KnownGroupsModel.contains(temp));
		Program.sleep(3000);
		assertFalse(MainGUI.KnownGroupsModel.contains(temp), "it came back");
		assertFalse(groupList().contains("temp"));
	}

	@Test
	void groupPostReachesEveryMember() throws Exception {
		String jam = create("jam");
		member("Add User");
		gil.message("SETGROUPINFO", "jam");
		ownCopy("jam", "User\r\ngil\r\n" + gil.key + "\r\n");
		Program.onEdt(() -> {
			MainGUI.KnownGroupsModelCombo.setSelectedItem(jam);
			MainGUI.UserInput.setText("jam session");
		});
		Program.click("Group", "Send To Group");
		gil.message("Group", jam, "jam session");
		Program.await("our own copy", () -> Program.shown(MainGUI.groupMessagePanel).contains("<html>jam session</html>"));

		gil.publish(null, "Group", jam, "count me in");
		List<String> group = Program.shown(MainGUI.groupMessagePanel);
		assertEquals("<html>count me in</html>", group.get(group.indexOf("<html><b>Group Post: " + gil.id() + "-" + jam + "</b></html>") + 1));
	}
}
