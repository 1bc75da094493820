package pelrilia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

public class FriendsList {
	/**
	 * lists of friends names, public keys, and default user friends names and public keys
	 */
	ArrayList<String> friendsUsernames;
	ArrayList<String> friendsPublicKeys;
	ArrayList<String> defaultUsernames;
	ArrayList<String> defaultPublicKeys;
	
	/**
	 * loads the friends list and default users from their file
	 */
	public void load(){
		/**
		 * initializes the array lists
		 */
		friendsUsernames = new ArrayList<String>();
		friendsPublicKeys = new ArrayList<String>();
		defaultUsernames = new ArrayList<String>();
		defaultPublicKeys = new ArrayList<String>();
		/**
		 * tries to load the entire file
		 */
		try{ 
			   // Open the file
			   BufferedReader br = new BufferedReader(new FileReader("friends.txt", StandardCharsets.UTF_8));
			   String line;

			   // loop through each line
			   while( (line=br.readLine()) != null){
			      //Split the line into username and public key
			      int linesplit = line.indexOf(" ");
				  String usernameHash = line.substring(0, linesplit);
					String sha1 = "";
					try{
				    	MessageDigest crypt = MessageDigest.getInstance("SHA-1");
				    	crypt.reset();
				    	crypt.update(line.substring(linesplit+1, line.length()).getBytes("UTF-16"));
				    	sha1 = RoutingTable.bytesToHex(crypt.digest());
				    }catch(Exception e){
				    	Pelrilia.log.println("Can't perform SHA-1 hashing...");
				    }
					usernameHash = usernameHash + "-" + sha1;
				  addFriend(line.substring(0, linesplit), line.substring(linesplit+1, line.length()), usernameHash);
			   }    
			   br.close();
		} catch (Exception e)
		{e.printStackTrace();}
		
		try
		{
			// Open the default users file
			BufferedReader br = new BufferedReader(new FileReader("defaultusers.txt", StandardCharsets.UTF_8));
			String line;

			// loop through each line
			while( (line=br.readLine()) != null){
			      //Split the line into username and public key
			      int linesplit = line.indexOf(" ");
				  setDefault(line.substring(0, linesplit), line.substring(linesplit+1, line.length()));
			   }    
			br.close();
		} catch (Exception e)
		{e.printStackTrace();}
		
		fixFromList();
	}
	
	/**
	 * saves the friends list to file
	 */
	public void saveFriendList(){
		try {
			Writer friendsFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("friends.txt"), "utf-8"));
			for(int i=0; i<friendsUsernames.size(); i++){
				friendsFile.write(friendsUsernames.get(i) + " " + friendsPublicKeys.get(i) + "\r\n");
			}
			friendsFile.close();
		} catch (Exception e) {System.out.println("Unable to save friends list");}
		try {
			Writer defaultUsersFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("defaultusers.txt"), "utf-8"));
			for(int i=0; i<defaultUsernames.size(); i++){
				defaultUsersFile.write(defaultUsernames.get(i) + " " + defaultPublicKeys.get(i) + "\r\n");
			}
			defaultUsersFile.close();
		} catch (Exception e) {System.out.println("Unable to save default user choices");}
	}
	
	/**
	 * adds a friend that is in the users table to the global and GUI friends lists
	 * @param usernamehash the username "-" sha1 hash of the friend to add
	 */
	public void addFriend(String usernamehash){
		String username = usernamehash.split("-")[0];
		String sha1 = usernamehash.split("-")[1];
		
		String publicKey = getPublicKey(username, sha1);
		if (publicKey != "Failed"){
			addFriend(username, publicKey, usernamehash);
			saveFriendList();
		} else System.out.println("Add Friend Error");
		saveFriendList();
	}
	
	/**
	 * adds a friend to the global and GUI lists with the passed arguments
	 * @param username the friend to add's username
	 * @param publicKey the friend to add's public key
	 * @param usernamehash the "username-sha1hash" concatenated string for the user
	 */
	public void addFriend(String username, String publicKey, String usernamehash){
		//deletes them from the gui and global list if they're already in there with that username
		int removeAt = friendsUsernames.indexOf(username);
		if (removeAt >= 0){
			friendsUsernames.remove(removeAt);
			friendsPublicKeys.remove(removeAt);
		}
		for(int i=0; i<MainGUI.FriendListModel.size(); i++){
			if (MainGUI.FriendListModel.get(i).startsWith(username+"-")) {
				MainGUI.FriendListModel.remove(i);
				i=MainGUI.FriendListModel.size();
			}
		}
		
		//adds them to the lists
		friendsUsernames.add(username);
		friendsPublicKeys.add(publicKey);

		// Generate SHA-1 and add a string of username-SHA1 to the GUI list
		String sha1 = "";
		try{
	    	MessageDigest crypt = MessageDigest.getInstance("SHA-1");
	    	crypt.reset();
	    	crypt.update(publicKey.getBytes("UTF-16"));
	    	sha1 = RoutingTable.bytesToHex(crypt.digest());
	    }catch(Exception e){
	    	Pelrilia.log.println("Can't perform SHA-1 hashing...");
	    }

		MainGUI.FriendListModel.addElement(username + "-" + sha1);
		
		setDefault(username, publicKey);
	}
	
	/**
	 * deletes a friend that is on the friends list
	 * @param usernamehash the username "-" sha1 hash of the friend to delete
	 */
	public void deleteFriend(String usernamehash){
		String username = usernamehash.split("-")[0];
		String sha1 = usernamehash.split("-")[1];
		
		getPublicKey(username, sha1);
		
		int removeAt = friendsUsernames.indexOf(username);
		if (removeAt >= 0){
			friendsUsernames.remove(removeAt);
			friendsPublicKeys.remove(removeAt);
		}
		for(int i=0; i<MainGUI.FriendListModel.size(); i++){
			if (MainGUI.FriendListModel.get(i).equals(usernamehash)) {
				MainGUI.FriendListModel.remove(i);
				i=MainGUI.FriendListModel.size();
			}
		}
		
		saveFriendList();
		fixFromList();
	}
	
	/**
	 * sets a default user by their username and public key
	 * @param username
	 * @param publicKey
	 */
	public void setDefault(String username, String publicKey){
		//checks to see if there's already a default user for that username
		int removeAt = defaultUsernames.indexOf(username);
		if (removeAt >= 0) { //if there is, remove them from the gui if they're there, and the global
			int guiRemoveAt = MainGUI.UserListModel.indexOf(defaultUsernames.get(removeAt) + "-" + Encryption.getSHA1(defaultPublicKeys.get(removeAt)) + "-Default");
			if (guiRemoveAt >= 0) MainGUI.UserListModel.set(guiRemoveAt, defaultUsernames.get(removeAt) + "-" + Encryption.getSHA1(defaultPublicKeys.get(removeAt)));
			defaultUsernames.remove(removeAt);
			defaultPublicKeys.remove(removeAt);
		}
		//continues with adding
		defaultUsernames.add(username);
		defaultPublicKeys.add(publicKey);
	
		//now add to the GUI Users list
		int entry = MainGUI.UserListModel.indexOf(username + "-" + Encryption.getSHA1(publicKey)); //looks in the UsersListModel for that entry, and adds the Default after it if it finds it
		if (entry >= 0) MainGUI.UserListModel.set(entry, username + "-" + Encryption.getSHA1(publicKey) + "-Default");
		
		fixFromList();
	}
	
	/**
	 * sets a default user by their username and SHA
	 * @param usernamehash the username "-" sha1 hash of the user
	 */
	public void setDefault(String usernamehash){
		String username = usernamehash.split("-")[0];
		String sha1 = usernamehash.split("-")[1];
		
		String publicKey = getPublicKey(username, sha1);
		if (publicKey != "Failed"){
			setDefault(username, publicKey);
			saveFriendList();
		} else System.out.println("Add Default User Error");
		saveFriendList();
		
	}
	
	/**
	 * returns true or false if the key and public key pair match a friend on the friend list
	 * @param username
	 * @param publicKey
	 * @return true if the username and public key match a friend on the list
	 */
	public boolean isFriend(String username, String publicKey){
		int indexOf = friendsUsernames.indexOf(username);
		if (indexOf == -1) return false;
		if(friendsPublicKeys.get(indexOf).equals(publicKey)){
			return true;
		}
		return false;
	}
	
	/**
	 * gets a public key matching that username for encryption
	 * @param username the name of the user for which to get the public key
	 * @return a public key string or "Failed" if there was a failure
	 */
	public String getPublicKey(String username){
		if (defaultUsernames.contains(username)) return defaultPublicKeys.get(defaultUsernames.indexOf(username));
		int count = 0;
		int userAt = 0;
		for(int i=0; i<Pelrilia.myUserTable.usernames.size(); i++){
			if (Pelrilia.myUserTable.usernames.get(i).equals(username)){
				userAt = i;
				count++;
			}
		}
		if (count==1) return Pelrilia.myUserTable.publicKeys.get(userAt);
		else return "Failed";
	}
	
	/**
	 * gets a public key matching that username for encryption
	 * @param username the name of the user for which to get the public key
	 * @param sha1hash the sha1 hash of the public key for verification
	 * @return a public key string or "Failed" if there was a failure
	 */
	public String getPublicKey(String username, String sha1hash){
		int count = 0;
		int at = 0;
		System.out.println(username);
		for(int i=0; i<Pelrilia.myUserTable.usernames.size(); i++){
			if (Pelrilia.myUserTable.usernames.get(i).equals(username)){
				String publicKey = Pelrilia.myUserTable.publicKeys.get(i);
				String sha1 = "";
				try{
			    	MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			    	crypt.reset();
			    	crypt.update(publicKey.getBytes("UTF-16"));
			    	sha1 = RoutingTable.bytesToHex(crypt.digest());
			    }catch(Exception e){
			    	Pelrilia.log.println("Can't perform SHA-1 hashing...");
			    }
				
				if (sha1hash.startsWith(sha1)){
					count++;
					at = i;
				}
			}
		}
		if (count == 0) return "Failed";
		return Pelrilia.myUserTable.publicKeys.get(at);
	}
	
	/**
	 * fixes the two "FROM" and "New User" lists after adding default users
	 */
	public void fixFromList(){
		while (MainGUI.fromModel.getSize()>0) MainGUI.fromModel.removeElementAt(0);
		for (int i=0; i<defaultUsernames.size(); i++) MainGUI.fromModel.addElement(defaultUsernames.get(i));
		
		while (MainGUI.newUserModel.getSize()>0) MainGUI.newUserModel.removeElementAt(0);
		for (int i=0; i<defaultUsernames.size(); i++) MainGUI.newUserModel.addElement(defaultUsernames.get(i));
	}
}
