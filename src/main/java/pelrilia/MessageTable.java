package pelrilia;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MessageTable {
	// Messages WE have received, usually encrypted ones that we can't read
	ArrayList<String> usernames = new ArrayList<String>();
	ArrayList<String> publicKey = new ArrayList<String>();
	ArrayList<String> messages = new ArrayList<String>();
	ArrayList<String> from = new ArrayList<String>();
	ArrayList<String> fromPublicKey = new ArrayList<String>();
	ArrayList<String> signatures = new ArrayList<String>();
	ArrayList<byte[]> appends = new ArrayList<byte[]>();

	// NOTE, THIS IS NOT A MESSAGE LIST!!!!!
	// Decrypted messages addressed to us
	ArrayList<String> ourMessages = new ArrayList<String>();

	// Message hashes for checking if we have received a message already
	ArrayList<Long> receivedTimes = new ArrayList<Long>();
	ArrayList<String> messageHash = new ArrayList<String>(); // The hash is the
																// SHA-1 of FROM
																// FROMPK and
																// THE MESSAGE

	ArrayList<String> fileIDs = new ArrayList<String>();
	ArrayList<String> fileContents = new ArrayList<String>();

	// Add a message to the list
	public synchronized void addMessage(String user, String key, String msg,
			String fromUser, String fKey, String signature) {
		addMessage( user,  key,  msg,
				 fromUser,  fKey,  signature, null);
	}

	// Add a message to the list
	public synchronized void addMessage(String user, String key, String msg,
			String fromUser, String fKey, String signature, String append) {

		System.out.println("ADD MESSAGE!");

		String uncompressedKey = Utility.uncompressKey(key);
		String uncompressedfKey = Utility.uncompressKey(fKey);

		// Check if message exists already, if it does, just return
		for (int i = 0; i < messages.size(); i++) {
			if (usernames.get(i).equals(user)
					&& (publicKey.get(i).equals(uncompressedKey))
					&& from.get(i).equals(fromUser)
					&& (fromPublicKey.get(i).equals(uncompressedfKey))) {
				if (compare(messages.get(i), msg)) {
					return;
				}
			}
		}

		// Now Check if the signature is valid, if not disregard
		String verifySig = "";
		if (append != null) {
			verifySig = user + ":" + uncompressedKey + ":" + msg + ":"
					+ fromUser + ":" + append;
		} else {
			verifySig = user + ":" + uncompressedKey + ":" + msg + ":"
					+ fromUser + ":";
		}
		boolean sigCheck = Pelrilia.encrypt.verify(verifySig, signature,
				uncompressedfKey);

		if (!sigCheck) {
			System.out.println("SIGNATURE CHECK FAILED");
			return;
		} else {
			System.out.println("PASSED CHECKS");
		}

		// Message did not exist already, so we store the segment
		System.out.println(user + "-" + key);
		usernames.add(user);
		publicKey.add(uncompressedKey);
		messages.add(msg);
		from.add(fromUser);
		fromPublicKey.add(uncompressedfKey);
		signatures.add(signature);
		if (append != null) {
			appends.add(Pelrilia.encrypt.convertString(append));
		} else {
			appends.add(null);
		}
		Date d = new Date();
		receivedTimes.add(d.getTime());

		// Confirmed it can be stored
		System.out.println("messages Stored :" + user + " " + uncompressedKey
				+ " " + fromUser + " " + uncompressedfKey + " " + signature);

		// Now check if its for this client, if it is, fish out the message
		if (user.equals(Pelrilia.username)) {

			// The message is for us!
			String decryptedMsg = Pelrilia.encrypt.decrypt(msg);
			System.out.println("The message is for us!");
			ourMessages.add(decryptedMsg);
			System.out.println(decryptedMsg);

			// Generate the hash
			String sha1 = "";
			try {
				MessageDigest crypt = MessageDigest.getInstance("SHA-1");
				crypt.reset();
				crypt.update(uncompressedfKey.getBytes("UTF-16"));
				sha1 = RoutingTable.bytesToHex(crypt.digest());
			} catch (Exception e) {
				Pelrilia.log.println("Can't perform SHA-1 hashing...");
			}

			// Check the message type by breaking it up
			PacketFormatter pf = new PacketFormatter();
			ArrayList<String> extractedMessages = pf.breakUp(decryptedMsg);

			// Create the new message objects
			JLabel newHeader = null;
			JLabel newMessage = null;

			Random r = new Random();
			ArrayList<String> originalFilenames = new ArrayList<String>();
			ArrayList<String> newFilenames = new ArrayList<String>();
			int appendStartRead = 0;
			int appendStopRead = 0;

			System.out.println("Message Size");
			System.out.println(extractedMessages.size());
			System.out.println(extractedMessages.get(0));

			// Now, the image fishing section
			for (int i = 0; i < extractedMessages.size(); i++) {
				// Friend request
				if (extractedMessages.get(i).equals("FRIENDREQUEST")) {
					MainGUI.FriendRequestsModel.addElement(fromUser + "-"
							+ Encryption.getSHA1(fKey));
				}

				// We have an image! Hooray!
				if (extractedMessages.get(i).equals("Image")) {
					if (MainGUI.chckbxDisableHtmlContent.isSelected()
							&& !Pelrilia.myFriendsList.isFriend(fromUser, fKey)) {
						
					} else {
						System.out.println("Size:"
								+ extractedMessages.get(i + 2));

						// Get the actual data
						appendStartRead = appendStopRead;
						appendStopRead = appendStartRead
								+ Integer.valueOf(extractedMessages.get(i + 2));
						System.out.println(appendStartRead);
						System.out.println(appendStopRead);

						byte[] imageDataBA = Pelrilia.encrypt.AESdecrypt(append
								.substring(appendStartRead, appendStopRead),
								Pelrilia.encrypt.convertString(extractedMessages
										.get(i + 3)));

						try {
							// We have the image data now, so save it as..
							// something.
							originalFilenames
									.add(extractedMessages.get(i + 1));
							int randomNumber = r.nextInt();

							if (randomNumber < 0)
								randomNumber = -randomNumber;

							// img/random
							String newFilename = "img/"
									+ String.valueOf(randomNumber);

							if (extractedMessages.get(i + 1).toLowerCase()
									.contains(".gif")) {
								newFilename += ".gif";
							}
							if (extractedMessages.get(i + 1).toLowerCase()
									.contains(".png")) {
								newFilename += ".png";
							}
							if (extractedMessages.get(i + 1).toLowerCase()
									.contains(".jpg")
									|| extractedMessages.get(i + 1)
											.toLowerCase().contains(".jpeg")) {
								newFilename += ".jpg";
							}

							newFilenames.add(newFilename);

							File file = new File(newFilename);

							System.out.println("Decoded file is length: "
									+ imageDataBA.length);
							Files.write(file.toPath(), imageDataBA);

							System.out.println("Image Data Written");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}

			}

			// we have a Private packet
			if (extractedMessages.size() > 0
					&& extractedMessages.get(0).equals("Private")) {
				if (extractedMessages.size() >= 2) {
					if (Pelrilia.ignores.acceptPrivate(fromUser, fKey, sha1)) {
						newHeader = new JLabel("<html><b>Private Message From: "
								+ escapeHtml(fromUser) + "-" + sha1 + "</b></html>");
						newHeader.setBackground(Pelrilia.mySettings
								.getPrivateMessageColor());
						newHeader.setForeground(Color.black);
						newHeader.setOpaque(true);

						String messageData = extractedMessages.get(1);

						// Point image references at the saved files
						for (int j = 0; j < originalFilenames.size(); j++) {
							messageData = messageData.replace(
									originalFilenames.get(j),
									newFilenames.get(j));
						}

						if (MainGUI.chckbxDisableHtmlContent.isSelected()
								&& !Pelrilia.myFriendsList
										.isFriend(fromUser, fKey)) {
							newMessage = new JLabel(
									" "
											+ MessageChecker
													.filterMessage(messageData)
											+ " ");
						} else {
							newMessage = new JLabel(
									"<html>"
											+ MessageChecker
													.filterMessage(messageData)
											+ "</html>");
						}

						newMessage.setBackground(Color.white);
						newMessage.setOpaque(true);
						newMessage.setBorder(BorderFactory.createLineBorder(
								Color.white, 10));
						// Opens the first link in the label with the default
						// web browser when clicked
						newMessage.addMouseListener(new MouseAdapter() {
							public void mouseClicked(MouseEvent me) {
								JLabel ourLabel = (JLabel) me.getSource();
								try {
									String htmlCode = ourLabel.getText();
									htmlCode = htmlCode.substring(htmlCode
											.indexOf("<a href=")); // get the
																	// first
																	// "<a href="
									htmlCode = htmlCode.substring(0, htmlCode
											.indexOf(">")); // get the first
															// ">"
									htmlCode = htmlCode.substring(8,
											htmlCode.length()); // get the
																// string
																// between them
									URI ourURL = new URI(htmlCode);
									Desktop.getDesktop().browse(ourURL);
								} catch (Exception e) {
								}
							}
						});

						createMessageLists();
					}
				}
			}

			//
			// Wall
			//

			// we have a Wall packet
			if (extractedMessages.size() > 0
					&& extractedMessages.get(0).equals("Wall")) {
				if (extractedMessages.size() >= 2) {
					if (Pelrilia.ignores.acceptWall(fromUser, fKey, sha1)) {
						newHeader = new JLabel("<html><b>Wall Post: "
								+ escapeHtml(fromUser) + "-" + sha1 + "</b></html>");
						newHeader.setBackground(Pelrilia.mySettings
								.getWallMessageColor());
						newHeader.setForeground(Color.black);
						newHeader.setOpaque(true);

						String messageData = extractedMessages.get(1);

						// Point image references at the saved files
						for (int j = 0; j < originalFilenames.size(); j++) {
							messageData = messageData.replace(
									originalFilenames.get(j),
									newFilenames.get(j));
						}

						if (MainGUI.chckbxDisableHtmlContent.isSelected()
								&& !Pelrilia.myFriendsList
										.isFriend(fromUser, fKey)) {
							newMessage = new JLabel(
									" "
											+ MessageChecker
													.filterMessage(messageData)
											+ " ");
						} else {
							newMessage = new JLabel(
									"<html>"
											+ MessageChecker
													.filterMessage(messageData)
											+ "</html>");
						}

						newMessage.setBackground(Color.white);
						newMessage.setOpaque(true);
						newMessage.setBorder(BorderFactory.createLineBorder(
								Color.white, 10));
						// Opens the first link in the label with the default
						// web browser when clicked
						newMessage.addMouseListener(new MouseAdapter() {
							public void mouseClicked(MouseEvent me) {
								JLabel ourLabel = (JLabel) me.getSource();
								try {
									String htmlCode = ourLabel.getText();
									htmlCode = htmlCode.substring(htmlCode
											.indexOf("<a href=")); // get the
																	// first
																	// "<a href="
									htmlCode = htmlCode.substring(0, htmlCode
											.indexOf(">")); // get the first
															// ">"
									htmlCode = htmlCode.substring(8,
											htmlCode.length()); // get the
																// string
																// between them
									URI ourURL = new URI(htmlCode);
									Desktop.getDesktop().browse(ourURL);
								} catch (Exception e) {
								}
							}
						});
					}
				}
			}

			// we have a Group packet
			if (extractedMessages.size() > 0
					&& extractedMessages.get(0).equals("Group")) {
				if (extractedMessages.size() >= 3) {
					newHeader = new JLabel(
							"<html><b>Group Post: "
									+ escapeHtml(fromUser)
									+ "-"
									+ sha1
									+ "-"
									+ escapeHtml(extractedMessages.get(1))
									+ "</b></html>");
					newHeader.setBackground(Pelrilia.mySettings
							.getGroupMessageColor());
					newHeader.setForeground(Color.black);
					newHeader.setOpaque(true);

					String messageData = extractedMessages.get(2);

					// Point image references at the saved files
					for (int j = 0; j < originalFilenames.size(); j++) {
						messageData = messageData.replace(
								originalFilenames.get(j), newFilenames.get(j));
					}

					if (MainGUI.chckbxDisableHtmlContent.isSelected()
							&& !Pelrilia.myFriendsList.isFriend(fromUser, fKey)) {
						newMessage = new JLabel(" "
								+ MessageChecker.filterMessage(messageData)
								+ " ");
					} else {
						newMessage = new JLabel("<html>"
								+ MessageChecker.filterMessage(messageData)
								+ "</html>");
					}

					newMessage.setBackground(Color.white);
					newMessage.setOpaque(true);
					newMessage.setBorder(BorderFactory.createLineBorder(
							Color.white, 10));
					// Opens the first link in the label with the default web
					// browser when clicked
					newMessage.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent me) {
							JLabel ourLabel = (JLabel) me.getSource();
							try {
								String htmlCode = ourLabel.getText();
								htmlCode = htmlCode.substring(htmlCode
										.indexOf("<a href=")); // get the first
																// "<a href="
								htmlCode = htmlCode.substring(0, htmlCode
										.indexOf(">")); // get the first ">"
								htmlCode = htmlCode.substring(8,
										htmlCode.length()); // get the string
															// between them
								URI ourURL = new URI(htmlCode);
								Desktop.getDesktop().browse(ourURL);
							} catch (Exception e) {
							}
						}
					});

					// still need to cycle the message and see if it's a
					// SETGROUPINFO, for adding members to a Group
					if (extractedMessages.size() > 0
							&& extractedMessages.get(0).equals("SETGROUPINFO")) {
						Pelrilia.myGroups.receiveGroupInfoPacket(
								extractedMessages, fromUser, fKey);
					}
				}
			}

			// we have a SETGROUPINFO packet
			if (extractedMessages.size() > 0
					&& extractedMessages.get(0).equals("SETGROUPINFO")) {
				Pelrilia.myGroups.receiveGroupInfoPacket(extractedMessages,
						fromUser, fKey);
			}

			// if a message was added we must...
			if (newHeader != null) {
				MainGUI.MessageList.add(newMessage);
				MainGUI.MessageList.add(newHeader);

				MainGUI.messagePanel.removeAll();
				for (int i = MainGUI.MessageList.size() - 1; i > -1; i--) {
					MainGUI.messagePanel.add(MainGUI.MessageList.get(i));
				}

				createMessageLists();
			}

		}

		// Check if the recipient is in the relaying table
		if (Pelrilia.myRoutingTable.users.contains(user)) {
			// Then loop through them to find them and generate a list of all
			// the sockets to write to
			for (int i = 0; i < Pelrilia.myRoutingTable.users.size(); i++) {
				if (Pelrilia.myRoutingTable.users.get(i).equals(user)
						& Pelrilia.myRoutingTable.publicKeys.get(i).equals(key)) {
					Pelrilia.myRoutingTable
							.sendToSocket(
									Pelrilia.myRoutingTable.relayingToSocket.get(i),
									user, key, msg, fromUser, fKey, signature,
									append);
				}
			}
		}

		// Generate hash
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update((fromUser + fKey + msg).getBytes("UTF-16"));
			sha1 = RoutingTable.bytesToHex(crypt.digest());
			messageHash.add(sha1);
		} catch (Exception e) {
			Pelrilia.log.println("Can't perform SHA-1 hashing...");
		}

		saveMessageList();

	}

	// Remove any messages with this information
	public synchronized void removeMessage(String user, String key,
			String message, String fromUsername, String fKey) {

		for (int i = 0; i < usernames.size(); i++) {
			if (usernames.get(i).equals(user) && publicKey.get(i).equals(key)
					&& messages.get(i).equals(message)
					&& from.get(i).equals(fromUsername)
					&& fromPublicKey.get(i).equals(fKey)) {
				usernames.remove(i);
				publicKey.remove(i);
				messages.remove(i);
				from.remove(i);
				fromPublicKey.remove(i);
				signatures.remove(i);
				appends.remove(i);
			}
		}

	}

	public void readMessageList() {
		try (BufferedReader br = new BufferedReader(
					new FileReader("messageList.txt", StandardCharsets.UTF_8));
			BufferedReader br2 = new BufferedReader(new FileReader(
					"messageListColor.txt", StandardCharsets.UTF_8))) {

			String line;
			boolean flip = true;

			// Loop through all of the saved messages..
			while ((line = br.readLine()) != null) {
				JLabel newMessage = new JLabel(line);
				String colorLine = br2.readLine();

				// If the color is valid
				if (colorLine.split(" ").length == 3) {
					// We have the line, now, construct the JLabel
					newMessage.setBackground(new Color(Integer
							.valueOf(colorLine.split(" ")[0]), Integer
							.valueOf(colorLine.split(" ")[1]), Integer
							.valueOf(colorLine.split(" ")[2])));
					newMessage.setOpaque(true);

					if (flip) {
						newMessage.setBorder(BorderFactory.createLineBorder(
								Color.white, 10));
						flip = false;
					} else {
						flip = true;
					}

					MainGUI.MessageList.add(newMessage);
				}
			}

			MainGUI.messagePanel.removeAll();
			for (int i = MainGUI.MessageList.size() - 1; i > -1; i--) {
				MainGUI.messagePanel.add(MainGUI.MessageList.get(i));
			}

			createMessageLists();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void saveMessageList() {
		try {

			Writer messageListFile = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream("messageList.txt"), "utf-8"));

			for (int i = 0; i < MainGUI.MessageList.size(); i++) {
				messageListFile.write(MainGUI.MessageList.get(i).getText() + "\r\n");
			}
			messageListFile.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			Writer messageListColorFile = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream("messageListColor.txt"), "utf-8"));

			for (int i = 0; i < MainGUI.MessageList.size(); i++) {
				messageListColorFile.write(MainGUI.MessageList.get(i).getBackground()
						.getRed()
						+ " "
						+ MainGUI.MessageList.get(i).getBackground().getGreen()
						+ " "
						+ MainGUI.MessageList.get(i).getBackground().getBlue()
						+ "\r\n");
			}
			messageListColorFile.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Use this to send all of the messages again to the new user...
	public synchronized void handleDelayedMessages(String user, String key) {
		// Now loop through and resend the stored messages for this user
		for (int i = 0; i < usernames.size(); i++) {
			if (usernames.get(i).equals(user) & publicKey.get(i).equals(key)) {
				SendMessage sm = new SendMessage();
				sm.tUsername = usernames.get(i);
				sm.tKey = publicKey.get(i);
				sm.tMessage = messages.get(i);
				sm.tFrom = from.get(i);
				sm.tFromKey = fromPublicKey.get(i);
				sm.tSignature = signatures.get(i);
				sm.tAppend = appends.get(i);

				// Begin sending
				sm.start();

			}
		}

	}

	private static String escapeHtml(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean compare(String a, String b) {
		if (b == null || a.length() != b.length())
			return false;
		for (int i = 0; i < a.length(); i++) {
			int ac = a.charAt(i);
			int bc = b.charAt(i);
			if (ac != bc)
				return false;
		}
		return true;
	}

	public void createMessageLists() {
		JPanel currentTarget = null;

		MainGUI.imMessagePanel.removeAll();
		MainGUI.wallMessagePanel.removeAll();
		MainGUI.groupMessagePanel.removeAll();

		// Copy everything in MessageList to the new panels
		for (int i = MainGUI.MessageList.size() - 1; i > -1; i--) {

			JLabel original = MainGUI.MessageList.get(i);
			JLabel copy1 = new JLabel(original.getText());
			copy1.setBackground(original.getBackground());
			copy1.setForeground(original.getForeground());
			if (i % 2 == 0) {
				copy1.setBorder(BorderFactory.createLineBorder(Color.white, 10));
			}
			copy1.setOpaque(true);
			// Opens the first link in the label with the default web browser
			// when clicked
			copy1.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					JLabel ourLabel = (JLabel) me.getSource();
					try {
						String htmlCode = ourLabel.getText();
						htmlCode = htmlCode.substring(htmlCode
								.indexOf("<a href=")); // get the first "<a
														// href="
						htmlCode = htmlCode.substring(0, htmlCode.indexOf(">")); // get
																				// the
																				// first
																				// ">"
						htmlCode = htmlCode.substring(8, htmlCode.length()); // get
																				// the
																				// string
																				// between
																				// them
						URI ourURL = new URI(htmlCode);
						Desktop.getDesktop().browse(ourURL);
					} catch (Exception e) {
					}
				}
			});

			// Headers (odd indices) decide which panel the following labels go to
			if (i % 2 == 1) {
				if (copy1.getText().startsWith("<html><b>Private Message")) {
					currentTarget = MainGUI.imMessagePanel;
				}
				if (copy1.getText().startsWith("<html><b>Wall Post")) {
					currentTarget = MainGUI.wallMessagePanel;
				}
				if (copy1.getText().startsWith("<html><b>Group")) {
					currentTarget = MainGUI.groupMessagePanel;
				}
			}

			if (currentTarget != null) {
				currentTarget.add(copy1);
			}
		}

		MainGUI.frame.repaint();
		

	}

}
