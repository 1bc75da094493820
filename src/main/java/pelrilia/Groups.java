/*
 * Keeps the local list of chat groups (name, founder, admins, users and their public keys),
 * mirrors it into the main window's Swing list models, saves it to groupList.txt and exchanges
 * SETGROUPINFO packets with members. All methods are synchronized on the instance and share
 * groupList and selectedGroup. The admin and user edits and sendGroupInfoPacket act on
 * selectedGroup, which selectGroup sets from a list entry. List entries have the form
 * name-founder-hash and member entries name-hash, built by populateGroupList and setupGUILists and
 * split apart again on "-" by the other methods. An incoming packet replaces a group's admins and
 * users only when its sender is the founder or an admin in the local copy.
 */
package pelrilia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class Groups {
	/**
	 * Holds groups in insertion order; that order is the order of the GUI list and of the saved
	 * file.
	 */
	ArrayList<Group> groupList = new ArrayList<Group>();
	
	/**
	 * Set by selectGroup and deleteGroup; null means no group is shown in the admin and user
	 * panels.
	 */
	Group selectedGroup = null;
		
	/**
	 * The local user becomes founder, so selectGroup later enables the admin and user buttons for
	 * this group.
	 */
	public synchronized void createGroup(String groupName) {
		// Create a new group
        Group newGroup = new Group();
        newGroup.groupName = groupName;
        newGroup.founderName = Pelrilia.username;
        newGroup.founderPublicKey = Pelrilia.publicKey;
        newGroup.founderSHA1 = Encryption.getSHA1(Pelrilia.publicKey);
        
        // Add group
        groupList.add(newGroup);
        saveGroupList();
        
        // Selecting the last index works because populateGroupList adds groups in groupList order
        // and the new group was appended last.
        populateGroupList();
        
        // Set the new group selected
        MainGUI.KnownGroups.setSelectedIndex(MainGUI.KnownGroupsModel.getSize()-1);
		
	}
	
	public synchronized void deleteGroup(String listString) {
		// Expects the name-founder-hash entry from populateGroupList; all three parts must match,
		// so two groups differing in any part are treated as different.
		String groupName = listString.split("-")[0];
		String founderName = listString.split("-")[1];
		String sha1 = listString.split("-")[2];

		for(int i = 0; i < groupList.size(); i++) {
			if(groupList.get(i).groupName.equals(groupName) & groupList.get(i).founderName.equals(founderName) & groupList.get(i).founderSHA1.equals(sha1)) {
				selectedGroup = groupList.get(i);
				
				// Delete the group
				groupList.remove(i);
				
				// Steps back after a removal so the element that shifted into slot i is also
				// checked; with [A, B] and A removed at i = 0, i becomes -1 and the ++ brings it
				// back to 0, which is now B.
				i = i -1;
			}
		}
		saveGroupList();
		
		populateGroupList();
	}
	
	/**
	 * Rebuilds both the list model and the combo model from scratch, then restores the previous
	 * selection by its string; a group that no longer exists is simply not reselected.
	 */
	public synchronized void populateGroupList() {
		// Remember the currently selected group
		String selectedValue = MainGUI.KnownGroups.getSelectedValue();
		
		// Clear the Group List
        MainGUI.KnownGroupsModel.removeAllElements();
        
        while(MainGUI.KnownGroupsModelCombo.getSize() > 0) { MainGUI.KnownGroupsModelCombo.removeElementAt(0); }
        

        
        // Populate the Group List
        for(int i = 0; i < groupList.size(); i++ )
        {
        	// The hash is recomputed from the founder key here, while selectGroup and deleteGroup
        	// compare with the stored founderSHA1; both agree as long as founderSHA1 was derived
        	// from that key.
        	MainGUI.KnownGroupsModel.addElement(groupList.get(i).groupName + "-" + groupList.get(i).founderName + "-" + Encryption.getSHA1(groupList.get(i).founderPublicKey));

        	MainGUI.KnownGroupsModelCombo.addElement(groupList.get(i).groupName + "-" + groupList.get(i).founderName + "-" + Encryption.getSHA1(groupList.get(i).founderPublicKey));
        }
		
        // Show the currently selected group
		MainGUI.KnownGroups.setSelectedValue(selectedValue, true);
		MainGUI.frame.repaint();
	}
	
	public synchronized void selectGroup(String listString) {
		// A null entry (nothing selected) clears the selection and empties the member panels
		// without touching the buttons.
		if(listString == null) { selectedGroup = null; setupGUILists(); return; }
		String groupName = listString.split("-")[0];
		String founderName = listString.split("-")[1];
		String sha1 = listString.split("-")[2];

		Group myGroup = null;
		
		for(int i = 0; i < groupList.size(); i++) {
			if(groupList.get(i).groupName.equals(groupName) && groupList.get(i).founderName.equals(founderName) && groupList.get(i).founderSHA1.equals(sha1)) {
				myGroup = groupList.get(i);
				break;
			}
		}
		
		// My key is the founders
		boolean auth = false;
		// The local user counts as authorised only when both the name and the full public key
		// match the founder or an admin entry.
		if(myGroup.founderName.equals(Pelrilia.username) && myGroup.founderPublicKey.equals(Pelrilia.publicKey)) {
			auth = true;
		}
		
		// My key is in the admins.
		for(int i = 0; i < myGroup.admins.size(); i++) {
			if(myGroup.admins.get(i).equals(Pelrilia.username) && myGroup.adminsKeys.get(i).equals(Pelrilia.publicKey)) {
				auth = true;
			}
		}
		
		// Enable buttons based on auth
		MainGUI.btnAddAdmin.setEnabled(auth);
		MainGUI.btnDelAdmin.setEnabled(auth);
		MainGUI.btnAddUser.setEnabled(auth);
		MainGUI.btnDelUser.setEnabled(auth);
		
		// Set the group as currently selected
		selectedGroup = myGroup;
		
		setupGUILists();
	}

	public synchronized void addAdmin(String listString) {
		// The friend entry string is stored as the admin name; duplicates are detected by key, so
		// the same key is not added twice even under another name.
		String publicKey = Pelrilia.myFriendsList.getPublicKey(listString);
		// Refuse to add admin if already on list
		if(!selectedGroup.adminsKeys.contains(publicKey)) {

			selectedGroup.admins.add(listString);
			selectedGroup.adminsKeys.add(publicKey);
			
			setupGUILists();
		}
		
		// Send group packet
		sendGroupInfoPacket();
	}
	
	public synchronized void addUser(String listString) {
		String publicKey = Pelrilia.myFriendsList.getPublicKey(listString);
		// Refuse to add user if already on list
		if(!selectedGroup.usersKeys.contains(publicKey)) {

			selectedGroup.users.add(listString);
			selectedGroup.usersKeys.add(publicKey);
			
			setupGUILists();
		}
		
		// Send group packet
		sendGroupInfoPacket();
	}

	public synchronized void delAdmin(String listString) {
		// Expects the name-hash entry built by setupGUILists; the hash is compared against a fresh
		// SHA1 of each stored key.
		String name = listString.split("-")[0];
		String sha1 = listString.split("-")[1];

		for(int i = 0; i < selectedGroup.admins.size(); i++) {
			if(selectedGroup.admins.get(i).equals(name) & Encryption.getSHA1(selectedGroup.adminsKeys.get(i)).equals(sha1)) {
				
				// Store previous admin for future group communication
				selectedGroup.deletedUsers.add(selectedGroup.admins.get(i));
				// Keeping the removed key means sendGroupInfoPacket still sends the next
				// SETGROUPINFO to this former admin.
				selectedGroup.deletedKeys.add(selectedGroup.adminsKeys.get(i));
				
				// Delete the user
				System.out.println("Admin Key Removal");
				System.out.println(selectedGroup.admins.size());
				System.out.println(selectedGroup.adminsKeys.size());
				selectedGroup.admins.remove(i);
				selectedGroup.adminsKeys.remove(i);
				System.out.println(selectedGroup.admins.size());
				System.out.println(selectedGroup.adminsKeys.size());
			}
		}
		
		// Update the model lists on the GUI
		setupGUILists();
		
		// Send group packet
		sendGroupInfoPacket();
	}
	
	public synchronized void delUser(String listString) {
		String name = listString.split("-")[0];
		String sha1 = listString.split("-")[1];

		for(int i = 0; i < selectedGroup.users.size(); i++) {
			// Works like delAdmin on the user lists; removed users are also kept in the deleted
			// lists so the update still reaches them.
			if(selectedGroup.users.get(i).equals(name) & Encryption.getSHA1(selectedGroup.usersKeys.get(i)).equals(sha1)) {
				// Store previous user for future group communication
				selectedGroup.deletedUsers.add(selectedGroup.users.get(i));
				selectedGroup.deletedKeys.add(selectedGroup.usersKeys.get(i));
				
				// Delete the user
				selectedGroup.users.remove(i);
				selectedGroup.usersKeys.remove(i);
			}
		}
		
		// Update the model lists on the GUI
		setupGUILists();
		
		// Send group packet
		sendGroupInfoPacket();
	}

	/**
	 * Clears the panels first so that a null selection leaves them empty with the default founder
	 * label.
	 */
	public synchronized void setupGUILists() {
		// Empty models
		MainGUI.AdminListModel.removeAllElements();
		MainGUI.GroupUserListModel.removeAllElements();
		MainGUI.GroupFounder.setText("Group Founder:");
		
		// Verify group exists
		if(selectedGroup != null) {

			MainGUI.GroupFounder.setText("Founder is: " + selectedGroup.founderName + "-" + selectedGroup.founderSHA1);
			
			// Load admins
			for(int i = 0; i < selectedGroup.admins.size(); i++) {
				MainGUI.AdminListModel.addElement(selectedGroup.admins.get(i) + "-" + Encryption.getSHA1(selectedGroup.adminsKeys.get(i)));
			}
			
			// Load users
			for(int i = 0; i < selectedGroup.users.size(); i++) {
				MainGUI.GroupUserListModel.addElement(selectedGroup.users.get(i) + "-" + Encryption.getSHA1(selectedGroup.usersKeys.get(i)));
			}
		}
		
		MainGUI.frame.repaint();
	}
	
	/**
	 * Layout: SETGROUPINFO, group name, founder name, founder key, then name/key pairs of admins,
	 * the USERS marker, then name/key pairs of users; one admin and one user give 9 entries.
	 */
	public synchronized void sendGroupInfoPacket() {
		ArrayList<String> formattedPacket = new ArrayList<String>();
		
		// Build packet
		formattedPacket.add("SETGROUPINFO");
		formattedPacket.add(selectedGroup.groupName);
		formattedPacket.add(selectedGroup.founderName);
		formattedPacket.add(selectedGroup.founderPublicKey);
		
		// Add admins
		for(int i = 0; i < selectedGroup.admins.size(); i++) {
			formattedPacket.add(selectedGroup.admins.get(i));
			formattedPacket.add(selectedGroup.adminsKeys.get(i));
		}
		
		// Add users
		formattedPacket.add("USERS");
		for(int i = 0; i < selectedGroup.users.size(); i++) {
			formattedPacket.add(selectedGroup.users.get(i));
			formattedPacket.add(selectedGroup.usersKeys.get(i));
		}
		
		// Form the packet and convert it to a string
		String message = Pelrilia.encrypt.convertByteArray(Pelrilia.pf.formPacket(formattedPacket));
		
		// Unicast packet to all group members
		sendPacketThreaded(selectedGroup.founderName, selectedGroup.founderPublicKey, message);

		for(int i = 0; i < selectedGroup.admins.size(); i++) {
			sendPacketThreaded(selectedGroup.admins.get(i), selectedGroup.adminsKeys.get(i), message);
		}
		for(int i = 0; i < selectedGroup.users.size(); i++) {
			sendPacketThreaded(selectedGroup.users.get(i), selectedGroup.usersKeys.get(i), message);
		}
		
		// Send to previous users
		for(int i = 0; i < selectedGroup.deletedUsers.size(); i++) {
			sendPacketThreaded(selectedGroup.deletedUsers.get(i), selectedGroup.deletedKeys.get(i), message);
		}
	}
	
	/**
	 * The group is matched by name, founder name and full founder key; with several matches the
	 * last one in the list wins.
	 */
	public synchronized void receiveGroupInfoPacket(ArrayList<String> groupInfoPacket, String sender, String senderKey) {
		Group myGroup = null;
		for(int i = 0; i < groupList.size(); i++) {
			if(groupList.get(i).groupName.equals(groupInfoPacket.get(1)) && groupList.get(i).founderName.equals(groupInfoPacket.get(2)) && groupList.get(i).founderPublicKey.equals(groupInfoPacket.get(3))) {
				myGroup = groupList.get(i);
			}
		}
        System.out.println("Receiving Key:" + Encryption.getSHA1(groupInfoPacket.get(3)));
		
		// Group does not exist locally
		if(myGroup == null) {
			// Set basic info
			myGroup = new Group();
			myGroup.groupName = groupInfoPacket.get(1);
			myGroup.founderName = groupInfoPacket.get(2);
			myGroup.founderPublicKey = groupInfoPacket.get(3);
			myGroup.founderSHA1 = Encryption.getSHA1(myGroup.founderPublicKey);
		}
    
		
		// Sender is the founder
		boolean auth = false;
		// Checked against the local copy before it is replaced, so for a group not yet known,
		// whose admin list is empty, only the founder can create it here.
		if(myGroup.founderName.equals(sender) && myGroup.founderPublicKey.equals(senderKey)) {
			auth = true;
		}
		
		// Sender is in the admins.
		for(int i = 0; i < myGroup.admins.size(); i++) {
			if(myGroup.admins.get(i).equals(sender) && myGroup.adminsKeys.get(i).equals(senderKey)) {
				auth = true;
			}
		}
        
        if(auth) {
            // Interpret the packet and reset local group data
            System.out.println("Auth");
            if(!groupList.contains(myGroup)) {
            	groupList.add(myGroup); // a new group is only kept once its sender may set it
            }
            // Index 4 is the first entry after the header fields written by sendGroupInfoPacket.
            int reading = 4;
            myGroup.admins.clear();
            myGroup.adminsKeys.clear();
            myGroup.users.clear();
            myGroup.usersKeys.clear();
            
            System.out.println("Debug Listing");
    		for(int k = 0; k < groupInfoPacket.size(); k++) {
    			System.out.println(groupInfoPacket.get(k));
    		}
            System.out.println("Debug Listing Finished");
            
            
            // Propagate admins
            while(groupInfoPacket.get(reading).equals("USERS") == false && (reading + 1 < groupInfoPacket.size())) {
            	myGroup.admins.add(groupInfoPacket.get(reading));
            	myGroup.adminsKeys.add(groupInfoPacket.get(reading+1));
            	reading+=2;
            }
    
    		// Skips the USERS marker; in the example reading goes from 6 to 7, one user is read
    		// from 7 and 8, and reading reaches 9, ending the loop.
    		reading++;
    		
            // Propagate users
            while(reading + 1 < groupInfoPacket.size()) {
            	myGroup.users.add(groupInfoPacket.get(reading));
            	myGroup.usersKeys.add(groupInfoPacket.get(reading+1));
            	reading+=2;
            }
            
            // Save updated group
            saveGroupList();
            
            
        } else {
            System.out.println("Not permitted to change group");
        }

		// The GUI is refreshed whether or not the packet was accepted.
		populateGroupList();
		setupGUILists();
        
	}
	
	
	public synchronized void sendPacketThreaded(String user, String key, String message) {
		// The parameters are captured by the anonymous thread, so each send uses the values passed
		// to this call.
		Thread t = new Thread() { public void run() {
			SendMessage sendmsg = new SendMessage();
			sendmsg.sendMsgEncrypt(user, key, message, Pelrilia.username, Pelrilia.publicKey, null);
			}
		};
		
		t.start();
	}
	
	public synchronized void saveGroupList() {
	    try {
		    // Rewrites the whole file each time; only founder, admins and users are written, the
		    // deleted lists stay in memory.
		    Writer groupListFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("groupList.txt"), "utf-8"));
	    	
	    	for(int i = 0; i < groupList.size(); i++) {
	    		Group currentGroup = groupList.get(i);
	    		
		    	// Each group is a Group line followed by name, founder, key and hash lines, then
		    	// Admin and User markers each followed by a name line and a key line;
		    	// loadGroupList reads this same layout.
		    	groupListFile.write("Group");
		    	groupListFile.write("\r\n");
		    	groupListFile.write(currentGroup.groupName);
		    	groupListFile.write("\r\n");
				groupListFile.write(currentGroup.founderName);
				groupListFile.write("\r\n");
				groupListFile.write(currentGroup.founderPublicKey);
		    	groupListFile.write("\r\n");
		    	groupListFile.write(currentGroup.founderSHA1);
		    	groupListFile.write("\r\n");
		    	
		    	for(int j = 0; j < currentGroup.admins.size(); j++) {
			    	groupListFile.write("Admin");
			    	groupListFile.write("\r\n");
		    		groupListFile.write(currentGroup.admins.get(j));
			    	groupListFile.write("\r\n");
		    		groupListFile.write(currentGroup.adminsKeys.get(j));
			    	groupListFile.write("\r\n");
		    	}
		    	
		    	for(int j = 0; j < currentGroup.users.size(); j++) {
			    	groupListFile.write("User");
			    	groupListFile.write("\r\n");
		    		groupListFile.write(currentGroup.users.get(j));
			    	groupListFile.write("\r\n");
		    		groupListFile.write(currentGroup.usersKeys.get(j));
			    	groupListFile.write("\r\n");
		    	}
	    	
	    	}
		    groupListFile.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void loadGroupList() {
		// Entries are appended to groupList, so this is meant to run once, before other changes
		// are saved.
		try (BufferedReader br = new BufferedReader(new FileReader("groupList.txt", StandardCharsets.UTF_8))) {
			String line;
			Group createdGroup = null;
			
			// Read the file line by line
			while ((line = br.readLine()) != null) {
				if(line.equals("Group")) {
					createdGroup = new Group();
					
					createdGroup.groupName = br.readLine();
					createdGroup.founderName = br.readLine();
					createdGroup.founderPublicKey = br.readLine();
					createdGroup.founderSHA1 = br.readLine();
					
					groupList.add(createdGroup);
				}
			
				// Admin and User lines attach to the most recently read Group, relying on the
				// order written by saveGroupList.
				if(line.equals("Admin")) {
					createdGroup.admins.add(br.readLine());
					createdGroup.adminsKeys.add(br.readLine());
				}
				
				if(line.equals("User")) {
					createdGroup.users.add(br.readLine());
					createdGroup.usersKeys.add(br.readLine());
				}
			}
			
			// Wait for the GUI to exist
			while(MainGUI.KnownGroups == null) { Thread.sleep(100); }			
			populateGroupList();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
