package pelrilia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class IgnoreList {
	ArrayList<String> ignoreListWall = new ArrayList<String>(); // Users whose wall posts are ignored
	ArrayList<String> ignoreListPrivate = new ArrayList<String>(); // Users whose private messages are ignored
	private boolean saveStop = false;

	
	public synchronized void addIgnoreWall(String username) {
		// Add user
		ignoreListWall.add(username);

		// Display ignore
		MainGUI.IgnoreWallModel.addElement(username);
		MainGUI.frame.repaint();
		
		// Save file
		save();
	}

	public synchronized void removeIgnoreWall(String username) {
		// Remove user
		ignoreListWall.remove(username);
		
		// Display ignore
		MainGUI.IgnoreWallModel.removeElement(username);
		MainGUI.frame.repaint();
		
		// Save file
		save();
	}
	
	public synchronized void removeIgnorePrivate(String username) {
		// Remove user
		ignoreListPrivate.remove(username);
		
		// Display ignore		
		MainGUI.IgnorePrivateModel.removeElement(username);
		MainGUI.frame.repaint();
		
		// Save file
		save();
	}

	public synchronized void addIgnorePrivate(String username) {
		// Add user
		ignoreListPrivate.add(username);
		
		// Display ignore
		MainGUI.IgnorePrivateModel.addElement(username);
		MainGUI.frame.repaint();

		// Save file
		save();
	}
	
	public synchronized boolean acceptWall(String username, String publicKey, String sha1) {
		// See if the user is in the list
		String joinedString = username + "-" + sha1;
	
		// Check if user is ignored
		for(int i = 0; i < ignoreListWall.size(); i++ ) {

			if(joinedString.startsWith(ignoreListWall.get(i))) {
				return false;
			}
		}
			
		// Check whitelist
		if(MainGUI.chckbxOnlyAcceptWall.isSelected()) {
			int indexOf = Pelrilia.myFriendsList.friendsPublicKeys.indexOf(publicKey);
			if(indexOf == -1) { return false; }
			if(!Pelrilia.myFriendsList.friendsUsernames.get(indexOf).equals(username)) { return false; }
		}
					
		return true;
	}
	
	public synchronized boolean acceptPrivate(String username, String publicKey, String sha1) {
		// See if the user is in the list
		String joinedString = username + "-" + sha1;
			
		// Check if user is ignored
		for(int i = 0; i < ignoreListPrivate.size(); i++ ) {
				
			if(joinedString.startsWith(ignoreListPrivate.get(i))) {
				return false;
			}
		}
			
		// Check whitelist
		if(MainGUI.chckbxOnlyAcceptPrivate.isSelected()) {
			int indexOf = Pelrilia.myFriendsList.friendsPublicKeys.indexOf(publicKey);
			if(indexOf == -1) { return false; }
			if(!Pelrilia.myFriendsList.friendsUsernames.get(indexOf).equals(username)) { return false; }
		}
						
		return true;
	}
	
	public void load() {
		saveStop = true;
		String line;
		
		// Load Ignore Wall File
		try {
			BufferedReader br = new BufferedReader(new FileReader("ignoreWallList.txt"));
			
			while ((line = br.readLine()) != null) {
			    addIgnoreWall(line);
			}
			br.close();
					
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Load Ignore Private File
		try {
			BufferedReader br = new BufferedReader(new FileReader("ignorePrivateList.txt"));
			
			while ((line = br.readLine()) != null) {
			    addIgnorePrivate(line);
			}
			br.close();
					
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveStop = false;
		save();
	}
	
	public void save() {
		if(saveStop) { return; }
		// Save Ignore Wall File
		try {
			Writer ignoreWallFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("ignoreWallList.txt")));

			for(int i = 0; i < ignoreListWall.size(); i++ ) {				
				ignoreWallFile.write(ignoreListWall.get(i) + "\r\n");
			}
					    
		    ignoreWallFile.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Save Ignore Private File
		try {
			Writer ignorePrivateFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("ignorePrivateList.txt")));

			for(int i = 0; i < ignoreListPrivate.size(); i++ ) {				
				ignorePrivateFile.write(ignoreListPrivate.get(i) + "\r\n");
			}
					    
		    ignorePrivateFile.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
