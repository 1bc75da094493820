/*
 * Keeps three message colours in memory and persists them, with the username, server port and
 * three checkbox states, to settings.txt as eight CRLF-terminated lines. save writes that layout
 * and load reads it back in the same order. If load cannot read or parse every line, it asks for a
 * username, picks a random port and saves at once. Each colour setter calls save, so changing one
 * colour rewrites the whole file. clearAllMessages empties the shared message table and GUI list,
 * then overwrites the stored message files and image files with zero bytes; the image files are
 * then deleted.
 */
package pelrilia;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JOptionPane;

public class Settings {
	
	private Color privateMessageColor;
	private Color wallMessageColor;
	private Color groupMessageColor;
	
	/**
	 * Defaults used until load replaces them with the saved values.
	 */
	public Settings(){
		privateMessageColor = Color.orange;
		wallMessageColor = Color.cyan;
		groupMessageColor = Color.green;
	}
	
	public synchronized Color getPrivateMessageColor(){
		return privateMessageColor;
	}

	public synchronized Color getWallMessageColor(){
		return wallMessageColor;
	}
	
	public synchronized Color getGroupMessageColor(){
		return groupMessageColor;
	}
	
	/**
	 * The getters and setters share the object lock, but save itself is not synchronized, so
	 * changeUsername can run it concurrently.
	 */
	public synchronized void setPrivateColor(Color color){
		privateMessageColor = color;
		save();
	}
	
	public synchronized void setWallColor(Color color){
		wallMessageColor = color;
		save();
	}
	
	public synchronized void setGroupColor(Color color){
		groupMessageColor = color;
		save();
	}
	
	public void clearAllMessages(){
		
		Pelrilia.myMessageTable.usernames.clear();
		Pelrilia.myMessageTable.publicKey.clear();
		Pelrilia.myMessageTable.messages.clear();
		Pelrilia.myMessageTable.from.clear();
		Pelrilia.myMessageTable.fromPublicKey.clear();
		Pelrilia.myMessageTable.signatures.clear();
		Pelrilia.myMessageTable.appends.clear();
		Pelrilia.myMessageTable.ourMessages.clear();
		Pelrilia.myMessageTable.receivedTimes.clear();
		Pelrilia.myMessageTable.messageHash.clear();
		
		Pelrilia.myMessageTable.fileIDs.clear();
		Pelrilia.myMessageTable.fileContents.clear();
		
		MainGUI.MessageList.clear();
		
		
		MainGUI.messagePanel.removeAll();
		MainGUI.frame.repaint();
		
		File mFile = new File("messageList.txt");
		
		File mColorFile = new File("messageListColor.txt");
		
		try {
			// If either file is missing, readAllBytes throws before any write, so neither file is
			// zeroed.
			byte[] mList = Files.readAllBytes(mFile.toPath());
			byte[] mColorList = Files.readAllBytes(mColorFile.toPath());
			
			// Java zero-fills new arrays, so each file keeps its length while every byte becomes
			// 0.
			byte[] wipe = new byte[mList.length]; 
			byte[] wipeColor = new byte[mColorList.length]; 
			
			for(int i = 0; i < mList.length; i++){
			
				wipe[i] = 0;
			}
			
			for(int i = 0; i < mColorList.length; i++){
			
				wipeColor[i] = 0;
			}
			
			Files.write(mFile.toPath(), wipe);
			Files.write(mColorFile.toPath(), wipeColor);
		} catch (Exception e1) {
			System.out.println("Clear message fail");
			e1.printStackTrace();

		}  
		
		
		String imagePath = "img/";
		File imgDirectory = new File(imagePath);
		File[] imageFiles = imgDirectory.listFiles();

		// listFiles returns null when the image directory does not exist
		if(imageFiles != null){
			for(int i = 0; i < imageFiles.length; i++){
				// Only regular files are wiped and deleted; subdirectories of img/ are left alone.
				if(imageFiles[i].isFile()){
					try {
						byte[] mList = Files.readAllBytes(imageFiles[i].toPath());
						
						byte[] wipe = new byte[mList.length]; 
						
						for(int j = 0; j < mList.length; j++){
						
							wipe[j] = 0;
						}
						
						// An IOException on one image is logged and the loop carries on with the
						// next file.
						Files.write(imageFiles[i].toPath(), wipe);
						Files.delete(imageFiles[i].toPath());
					
					} catch (IOException e) {
						System.out.println("Failed to delete image file");
						e.printStackTrace();
					}
				
				} 
			}
		}
		
	}
	
	public void changeUsername(String newusername){
		Pelrilia.username = newusername;
		Pelrilia.encrypt.loadKeys();
		Pelrilia.connectionThread.stop = true;
		// The label is built after loadKeys, so it shows the SHA-1 of whatever Pelrilia.publicKey
		// holds at that point.
		MainGUI.OurUserID.setText("Your username is: " + Pelrilia.username + "-" + Encryption.getSHA1(Pelrilia.publicKey));
		save();
	}
	
	/**
	 * Line order is username, port, then wall, private and group colours as "R G B " with a
	 * trailing space (orange gives "255 200 0 "), then three true/false checkbox lines. load
	 * depends on exactly this order.
	 */
	public void save(){
		try {
			Writer settingsFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("settings.txt")));
			settingsFile.write(Pelrilia.username + "\r\n");
			settingsFile.write(Pelrilia.serverPort + "\r\n");
			settingsFile.write(wallMessageColor.getRed()+" "+wallMessageColor.getGreen()+" "+wallMessageColor.getBlue()+" "+"\r\n");
			settingsFile.write(privateMessageColor.getRed()+" "+privateMessageColor.getGreen()+" "+privateMessageColor.getBlue()+" "+"\r\n");
			settingsFile.write(groupMessageColor.getRed()+" "+groupMessageColor.getGreen()+" "+groupMessageColor.getBlue()+" "+"\r\n");
		
			if(MainGUI.chckbxOnlyAcceptWall.isSelected()){
				settingsFile.write("true\r\n");
			} else {
				settingsFile.write("false\r\n");
			}
			
			if(MainGUI.chckbxOnlyAcceptPrivate.isSelected()){
				settingsFile.write("true\r\n");
			} else {
				settingsFile.write("false\r\n");
			}
			
			if(MainGUI.chckbxDisableHtmlContent.isSelected()){
				settingsFile.write("true\r\n");
			} else {
				settingsFile.write("false\r\n");
			}
			
			
			settingsFile.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void load(){
		System.out.println("Loading settings");
		
		boolean loaded = false;
		try (BufferedReader br = new BufferedReader(new FileReader("settings.txt"))) {
			String usernameIn = br.readLine();

			Pelrilia.username = usernameIn;

			// A missing or non-numeric port line throws, which is caught below and leads to the
			// first-time path.
			Pelrilia.serverPort = Integer.valueOf(br.readLine());

			String wallColor = br.readLine();
			
			String privateColor = br.readLine();
			
			String groupColor = br.readLine();
			
			String wallOnly = br.readLine();
			
			String privateOnly = br.readLine();
			
			String disableHTML = br.readLine();
			
			br.close();
			
			
			// split drops the trailing empty string, so "255 200 0 " yields three parts; a null
			// line or a value outside 0-255 throws and is caught.
			String[] wallColorArray = wallColor.split(" ");
			wallMessageColor = new Color(Integer.valueOf(wallColorArray[0]), Integer.valueOf(wallColorArray[1]), Integer.valueOf(wallColorArray[2]));
			
			String[] privateColorArray = privateColor.split(" ");
			privateMessageColor = new Color(Integer.valueOf(privateColorArray[0]), Integer.valueOf(privateColorArray[1]), Integer.valueOf(privateColorArray[2]));

			String[] groupColorArray = groupColor.split(" ");
			groupMessageColor = new Color(Integer.valueOf(groupColorArray[0]), Integer.valueOf(groupColorArray[1]), Integer.valueOf(groupColorArray[2]));

			
			// Anything not starting with "true", including a missing value handled earlier,
			// unticks the box.
			if(wallOnly.startsWith("true")){
				MainGUI.chckbxOnlyAcceptWall.setSelected(true);
			} else {
				MainGUI.chckbxOnlyAcceptWall.setSelected(false);
			}
			
			if(privateOnly.startsWith("true")){
				MainGUI.chckbxOnlyAcceptPrivate.setSelected(true);
			} else {
				MainGUI.chckbxOnlyAcceptPrivate.setSelected(false);
			}
			

			if(disableHTML.startsWith("true")){
				MainGUI.chckbxDisableHtmlContent.setSelected(true);
			} else {
				MainGUI.chckbxDisableHtmlContent.setSelected(false);
			}
			
			// Set only after every line parsed; a partial failure keeps the earlier assignments
			// but still prompts and overwrites username and port.
			loaded = true;
			
 		} catch (Exception e) {
 			e.printStackTrace();
 			
 		}
 		
 		if(!loaded){
 			//first time load
			System.out.println("First time load");
 			Pelrilia.username = JOptionPane.showInputDialog(MainGUI.frame, "", "Insert your username", JOptionPane.PLAIN_MESSAGE);
 			Random r = new Random();

 			// Random port in the range 10500 to 10999 inclusive.
 			Pelrilia.serverPort = 10500 + r.nextInt(500);
 			save();
 		}
	}


}
