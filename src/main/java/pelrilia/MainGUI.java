/*
 * Builds and runs the program's single Swing window: a tabbed frame whose components sit in public
 * static fields, so other classes can fill its lists and read its settings controls. The All tab
 * builds HTML-formatted text in UserInput and mirrors it into four preview labels through
 * createPreview. On publish or send, it adds a header label and a body label to MessageList,
 * redraws messagePanel newest-first, and hands an encrypted packet to SendMessage on a new thread
 * for each recipient. Each embedded local image travels as AES-encrypted bytes appended after the
 * packet, with its length and key listed inside the packet. The other tabs pass friend, group,
 * ignore and settings actions on to the shared objects reached through Pelrilia.
 */
package pelrilia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Random;

import javafx.embed.swing.JFXPanel;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.coobird.thumbnailator.Thumbnails;

/**
 * The constructor builds the window but leaves it hidden; start builds it on the event thread and
 * shows it. Each construction reassigns every static component, while the static lists and list
 * models keep whatever they already hold.
 */
public class MainGUI {

	/**
	 * This is the main GUI for the entire program. It contains the message lists, user lists, group lists, etc.
	 * 
	 */
	
	
	public static JFrame frame;
	//Used to store the messages shown in the "All" tab
	public static ArrayList<JLabel> MessageList = new ArrayList<JLabel>();
	public static ArrayList<JLabel> WallMessageList = new ArrayList<JLabel>();
	public static ArrayList<JLabel> PrivateMessageList = new ArrayList<JLabel>();
	/**
	 * Holds the search text that the Search for User handler matches against each "name-sha1" line
	 * of the user table.
	 */
	private JTextField FilterList;
	/**
	 * Entries have the form "name-sha1". Add Friend uses the selected entry when there is one, and
	 * a double click passes it to setDefault.
	 */
	public static JList<String> UserList;
	/**
	 * Backs FriendList. This class never adds to it; Delete Friend only passes the selected value
	 * to myFriendsList.deleteFriend.
	 */
	public static DefaultListModel<String> FriendListModel = new DefaultListModel<String>();
	/**
	 * Raw JList, so its selected value is cast to String. Add Friend, Accept and the double-click
	 * handler all read it, and Add Friend splits it as "name-sha1".
	 */
	public static JList FriendRequests;
	/**
	 * Backs FriendRequests. Entries leave it on accept or on a double click, through
	 * removeElement, which drops the first equal string.
	 */
	public static DefaultListModel<String> FriendRequestsModel = new DefaultListModel<String>();
	public static JList<String> FriendList;
	/**
	 * Backs the Ignore Wall Posts list. A double click or the Unignore button passes the selected
	 * entry to removeIgnoreWall.
	 */
	public static DefaultListModel<String> IgnoreWallModel = new DefaultListModel<String>();
	/**
	 * Backs the Ignore Private Messages list and is changed through Pelrilia.ignores in the same way
	 * as IgnoreWallModel.
	 */
	public static DefaultListModel<String> IgnorePrivateModel = new DefaultListModel<String>();
	//Main message panel that contains all messages and is added as a scrollpane
	public static JPanel messagePanel = new JPanel();
	/**
	 * The text area whose contents are previewed and sent. The publish, send-to-user and
	 * send-to-group handlers all read it and then clear it.
	 */
	public static JTextArea UserInput;
	/**
	 * The preview on the All tab and the only preview with a click handler that opens the first
	 * link. All four preview labels get the same text from createPreview.
	 */
	public static JLabel InputPreview;
	public static JLabel InputPreview1;
	public static JLabel InputPreview2;
	public static JLabel InputPreview3;
	/**
	 * Editable recipient box on the All tab. Its selected item is passed to getPublicKey both for
	 * the header hash and for the send.
	 */
	public static JComboBox<String> UserComboBox;
	public static DefaultListModel<String> UserListModel = new DefaultListModel<String>();
	/**
	 * Shared by UserComboBox and the IM tab's combo, so both show the same item list and the same
	 * selected item.
	 */
	public static MutableComboBoxModel<String> fromModel;
	/**
	 * Each change event saves the settings at once; the same holds for chckbxOnlyAcceptPrivate and
	 * chckbxDisableHtmlContent.
	 */
	public static JCheckBox chckbxOnlyAcceptWall;
	public static JCheckBox chckbxOnlyAcceptPrivate;
	//Placeholder panels for HTML browser components; not added to the frame
	public static JPanel webbrowserHolder1 = new JPanel();
	public static JPanel webbrowserHolder2 = new JPanel();
	public static JPanel webbrowserHolder3 = new JPanel();
	public static JCheckBox chckbxDisableHtmlContent;
	/**
	 * Created with empty text; this class never sets it.
	 */
	public static JLabel OurUserID;
	private JTextField IgnoreUser;
	private JTextField newUsername;
	//Listening port stored here to be accessed by settings/main. Stores the current port number.
	public static JTextField listeningPort;
	private JTextField NewGroupName;
	/**
	 * Backs the Group List tab's list. Its selected string goes to selectGroup whenever the
	 * selection changes, and to deleteGroup.
	 */
	public static DefaultListModel<String> KnownGroupsModel = new DefaultListModel<String>();
	/**
	 * Backs the Group tab's send combo. The send handler splits each entry on "-" into group name,
	 * founder name and founder SHA-1, so entries must have exactly that form.
	 */
	public static MutableComboBoxModel<String> KnownGroupsModelCombo = new DefaultComboBoxModel<String>();
	public static JList<String> KnownGroups;
	/**
	 * Backs the editable newUser combo, whose selected or typed text feeds Add Admin and Add User.
	 */
	public static MutableComboBoxModel<String> newUserModel;
	public static JComboBox newUser;
	/**
	 * Created with the text "Group Founder:"; this class never changes it after that.
	 */
	public static JLabel GroupFounder;
	public static DefaultListModel<String> AdminListModel = new DefaultListModel<String>();
	public static DefaultListModel<String> GroupUserListModel = new DefaultListModel<String>();
	public static JList<String> AdminList;
	public static JList<String> GroupUserList;
	//Message panel of the IM tab
	public static JPanel imMessagePanel;
	//Message panel of the Wall tab
	public static JPanel wallMessagePanel;
	//Message panel of the Group tab
	public static JPanel groupMessagePanel;
	
	/**
	 * These four group buttons are public static so that other classes can reach them; this class
	 * only wires their listeners.
	 */
	public static JButton btnAddAdmin;
	public static JButton btnDelAdmin;
	public static JButton btnAddUser;
	public static JButton btnDelUser;


	/**
	 * Initialize the contents of the frame.
	 */
	private synchronized void initialize() {
		// Every tab uses a null layout with fixed bounds, so the frame has a fixed size and cannot
		// be resized to keep those bounds valid.
		frame = new JFrame();
		frame.setResizable(false);
		frame.setTitle("My Cool Social Network - Alpha");
		frame.setBounds(100, 100, 761, 819);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Tabs are added in this order: All, Wall, IM, Group, Friend List, Group List, Ignore
		// List, Settings.
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);

		// Friends and Requests
		// create friend list and children
		
		FriendList = new JList(FriendListModel);
		// Created before the listeners below so the handlers can refer to it. friendListScrollPane
		// is positioned later, in the Friend List tab.
		FriendRequests = new JList(FriendRequestsModel);
		JScrollPane friendListScrollPane = new JScrollPane(FriendList);

		// Shared by the Publish To Wall buttons on the All and Wall tabs. It shows the post
		// locally once, then sends a separate encrypted copy to every friend.
		ActionListener publishToWall = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The text is captured before the field is cleared; the send threads below use
				// this captured copy. Calling createPreview right after clearing empties all four
				// previews.
				String msg = UserInput.getText();
				UserInput.setText("");
				createPreview();
				JLabel newHeader = new JLabel("<html><b>Wall Post</b></html>");
				// The header color comes from the settings when the post is made, so later color
				// changes do not recolor posts already shown.
				newHeader.setBackground(Pelrilia.mySettings.getWallMessageColor());
				newHeader.setForeground(Color.black);
				newHeader.setOpaque(true);
				// filterMessage only affects the displayed copy; the packet built below starts
				// from the raw msg.
				JLabel newMessage = new JLabel("<html>"
						+ MessageChecker.filterMessage(msg) + "</html>");
				newMessage.setBackground(Color.white);
				newMessage.setOpaque(true);
				newMessage.setBorder(BorderFactory.createLineBorder(
						Color.white, 10));
				// Clicking a shown post opens its first link in the desktop browser. If the label
				// has no "<a href=", the substring call throws, the exception is swallowed, and
				// the click does nothing.
				newMessage.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent me) {
						JLabel ourLabel = (JLabel) me.getSource();
						try {
							String htmlCode = ourLabel.getText();
							// For a label text "<html>see <a href=URL>x</a></html>", the first cut
							// gives "<a href=URL>x</a></html>", the second gives "<a href=URL",
							// and dropping the 8-character "<a href=" leaves "URL".
							htmlCode = htmlCode.substring(
									htmlCode.indexOf("<a href="),
									htmlCode.length());
							htmlCode = htmlCode.substring(0,
									htmlCode.indexOf(">"));
							htmlCode = htmlCode.substring(8, htmlCode.length());
							URI ourURL = new URI(htmlCode);
							Desktop.getDesktop().browse(ourURL);
						} catch (Exception ex) {

						}
					}
				});
				if (newHeader != null) {
					// The body is added before its header. Because the panel is refilled from the
					// end of the list, each header then sits directly above its body.
					MessageList.add(newMessage);
					MessageList.add(newHeader);
					messagePanel.removeAll();
					// Refilling in reverse puts the newest entries on top. With MessageList [m1,
					// h1, m2, h2], the panel order becomes h2, m2, h1, m1.
					for (int i = MessageList.size() - 1; i > -1; i--) {
						messagePanel.add(MessageList.get(i));
					}
					frame.repaint();
					
					// friendsUsernames and friendsPublicKeys are read by the same index, so the
					// two lists must stay the same length and in the same order.
					for (int friendNo = 0; friendNo < Pelrilia.myFriendsList.friendsUsernames
							.size(); friendNo++) {
						String username = Pelrilia.myFriendsList.friendsUsernames
								.get(friendNo);
						String publicKey = Pelrilia.myFriendsList.friendsPublicKeys
								.get(friendNo);
						String toUser = username;
						// Sending runs off the event thread, one thread per friend. Threads start
						// in friend order, but nothing orders their completion.
						Thread messageSendThread = new Thread() {
							public void run() {
								SendMessage sendMsg = new SendMessage();
								String formatText = msg;
								int last = 0;
								String formatTextWithReturns = "";
								// Turns each newline into "<br>" for the packet. Since last is set
								// to the newline's index, the newline itself stays in the next
								// piece: "a\nb" becomes "a<br>\nb".
								for (int i = 0; i < formatText.length(); i++) {
									if (formatText.charAt(i) == '\n') {
										formatTextWithReturns += formatText
												.substring(last, i) + "<br>";
										last = i;
									}
								}
								formatTextWithReturns += formatText.substring(
										last, formatText.length());
								PacketFormatter pf = new PacketFormatter();
								String processing = formatTextWithReturns;
								ArrayList<String> formattedPacket = new ArrayList<String>();
								// The packet is a list of strings: kind "Wall", the formatted
								// text, then four entries for each embedded file.
								formattedPacket.add("Wall");
								formattedPacket.add(formatTextWithReturns);
								byte[] appendData = null;
								// processing is cut after each "file:" found, so every embedded
								// file is handled in order, from left to right, until none remain.
								while (processing.contains("file:")) {
									System.out.println(processing);
									processing = processing
											.substring(processing
													.indexOf("file:") + 5);
									System.out.println(processing);
									String fileName = processing;
									// The file name ends at the next ">" unless a space comes
									// first. For "img/42.png>" the space index is -1, so the
									// bracket at 10 is used and the name is "img/42.png".
									int space = fileName.indexOf(' ');
									int bracket = fileName.indexOf('>');
									if (space < bracket && space > 0) {
										bracket = space;
									}
									fileName = fileName.substring(0, bracket);
									System.out.println(fileName);
									File filePath = new File(fileName);
									byte[] imageData = null;
									try {
										imageData = Files.readAllBytes(filePath
												.toPath());
									} catch (IOException e) {
										e.printStackTrace();
										continue; // a file that can't be read is not sent
									}
									formattedPacket.add("Image");
									formattedPacket.add(fileName);
									System.out.println("Encrypting");
									System.out
											.println("Start message length is :"
													+ imageData.length);
									// AESencrypt returns two arrays: the first is used as the
									// encrypted file bytes and the second as the key.
									byte[][] encryptedData = Pelrilia.encrypt
											.AESencrypt(imageData);
									System.out.println("EKey:"
											+ RoutingTable
													.bytesToHex(encryptedData[1]));
									System.out
											.println("Message Data Length:"
													+ encryptedData[0].length);
									System.out
											.println("Sending Message Data Stream:"
													+ RoutingTable
															.bytesToHex(
																	encryptedData[0])
															.substring(0, 24));
									// appendData starts as null. When the message embeds no file
									// it stays null, and that null is what sendMsgEncrypt
									// receives.
									appendData = Encryption.appendBytes(
											appendData, encryptedData[0]);
									System.out.println(String
											.valueOf(encryptedData[0].length));
									// Each file adds four entries: "Image", its path, the
									// encrypted length and the key as a string. The recorded
									// lengths mark where each file's bytes end inside the
									// concatenated appendData.
									formattedPacket.add(String
											.valueOf(encryptedData[0].length));
									formattedPacket.add(Pelrilia.encrypt
											.convertByteArray(encryptedData[1]));
								}
								// formPacket turns the list into bytes, and convertByteArray makes
								// them a string that is passed to sendMsgEncrypt.
								String privateMessage = Pelrilia.encrypt
										.convertByteArray(pf
												.formPacket(formattedPacket));
								// The recipient's key is looked up by name inside the thread, at
								// send time, rather than taken from the parallel key list read
								// above.
								sendMsg.sendMsgEncrypt(
										toUser,
										Pelrilia.myFriendsList
												.getPublicKey(toUser),
										privateMessage, Pelrilia.username,
										Pelrilia.publicKey, appendData);
							}
						};
						// The message lists are rebuilt once for every friend, each time before
						// that friend's thread starts.
						Pelrilia.myMessageTable.createMessageLists();
						
						messageSendThread.start();
					}
				}
			}
		};

		// Shared by the Send To User buttons on the All and IM tabs. It sends one encrypted
		// private message to the name in UserComboBox.
		ActionListener sendToUser = new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String toUser = (String) UserComboBox.getSelectedItem();
				String msg = UserInput.getText();
				UserInput.setText("");
				createPreview();
				String sha1 = "";
				try {
					// The header names the recipient by username and the hex SHA-1 of their public
					// key taken as UTF-16 bytes. If hashing fails, sha1 stays empty and the header
					// ends in a bare "-".
					MessageDigest crypt = MessageDigest.getInstance("SHA-1");
					crypt.reset();
					crypt.update(Pelrilia.myFriendsList.getPublicKey(toUser)
							.getBytes("UTF-16"));
					sha1 = RoutingTable.bytesToHex(crypt.digest());
				} catch (Exception e) {
					Pelrilia.log.println("Can't perform SHA-1 hashing...");
				}
				JLabel newHeader = new JLabel("<html><b>Private Message To: "
						+ toUser + "-" + sha1 + "</b></html>");
				newHeader.setBackground(Pelrilia.mySettings
						.getPrivateMessageColor());
				newHeader.setForeground(Color.black);
				newHeader.setOpaque(true);
				JLabel newMessage = new JLabel("<html>"
						+ MessageChecker.filterMessage(msg) + "</html>");
				newMessage.setBackground(Color.white);
				newMessage.setOpaque(true);
				newMessage.setBorder(BorderFactory.createLineBorder(
						Color.white, 10));
				// Uses the same body-then-header order and the same newest-first redraw as the
				// wall handler.
				MessageList.add(newMessage);
				MessageList.add(newHeader);
				messagePanel.removeAll();
				for (int i = MessageList.size() - 1; i > -1; i--) {
					messagePanel.add(MessageList.get(i));
				}
				frame.repaint();
				// A single send thread; the packet and its embedded files are prepared inside it,
				// off the event thread.
				Thread messageSendThread = new Thread() {
					public void run() {
						SendMessage sendMsg = new SendMessage();
						String formatText = msg;
						int last = 0;
						String formatTextWithReturns = "";
						for (int i = 0; i < formatText.length(); i++) {
							if (formatText.charAt(i) == '\n') {
								formatTextWithReturns += formatText.substring(
										last, i) + "<br>";
								last = i;
							}
						}
						formatTextWithReturns += formatText.substring(last,
								formatText.length());
						PacketFormatter pf = new PacketFormatter();
						String processing = formatTextWithReturns;
						ArrayList<String> formattedPacket = new ArrayList<String>();
						// Same layout as a wall packet, except that the first entry is "Private".
						formattedPacket.add("Private");
						formattedPacket.add(formatTextWithReturns);

						byte[] appendData = null;
						while (processing.contains("file:")) {
							System.out.println(processing);
							processing = processing.substring(processing
									.indexOf("file:") + 5);
							System.out.println(processing);
							String fileName = processing;
							int space = fileName.indexOf(' ');
							int bracket = fileName.indexOf('>');
							if (space < bracket && space > 0) {
								bracket = space;
							}
							fileName = fileName.substring(0, bracket);
							System.out.println(fileName);
							File filePath = new File(fileName);
							byte[] imageData = null;
							try {
								imageData = Files.readAllBytes(filePath
										.toPath());
							} catch (IOException e) {
								e.printStackTrace();
								continue; // a file that can't be read is not sent
							}
							formattedPacket.add("Image");
							formattedPacket.add(fileName);
							System.out.println("Encrypting");
							System.out.println("Start message length is :"
									+ imageData.length);
							byte[][] encryptedData = Pelrilia.encrypt
									.AESencrypt(imageData);
							System.out.println("EKey:"
									+ RoutingTable
											.bytesToHex(encryptedData[1]));
							System.out.println("Message Data Length:"
									+ encryptedData[0].length);
							System.out
									.println("Sending Message Data Stream:"
											+ RoutingTable.bytesToHex(
													encryptedData[0])
													.substring(0, 24));
							appendData = Encryption.appendBytes(appendData,
									encryptedData[0]);
							System.out.println(String
									.valueOf(encryptedData[0].length));
							formattedPacket.add(String
									.valueOf(encryptedData[0].length));
							formattedPacket.add(Pelrilia.encrypt
									.convertByteArray(encryptedData[1]));
						}

						String privateMessage = Pelrilia.encrypt
								.convertByteArray(pf
										.formPacket(formattedPacket));
						sendMsg.sendMsgEncrypt(toUser,
								Pelrilia.myFriendsList.getPublicKey(toUser),
								privateMessage, Pelrilia.username,
								Pelrilia.publicKey, appendData);
					}
				};
				// Rebuilds the message lists before the send thread starts, so the rebuild does
				// not wait for the send.
				Pelrilia.myMessageTable.createMessageLists();
				
				messageSendThread.start();
			}
		};
		// Must exist before the All and IM recipient combos are built on it.
		fromModel = new DefaultComboBoxModel<String>();
		
		///"All" Panel
		///Wall+Private+Group
		JPanel panel_4 = new JPanel();
		tabbedPane.addTab("All", null, panel_4, null);
		panel_4.setLayout(null);
		JLabel lblPreview = new JLabel("Preview:");
		lblPreview.setBounds(6, 541, 61, 16);
		panel_4.add(lblPreview);
		
		// Stacks message labels top to bottom in the order they were added to messagePanel.
		BoxLayout hFall = new BoxLayout(messagePanel, BoxLayout.Y_AXIS);
		messagePanel.setLayout(hFall);
		JScrollPane scrollPane = new JScrollPane(messagePanel);
		scrollPane.setBounds(6, 6, 728, 535);
		// The scroll pane never shows a horizontal bar, so content only scrolls vertically.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel_4.add(scrollPane);
		InputPreview = new JLabel("");
		InputPreview.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JLabel ourLabel = (JLabel) e.getSource();
				try {
					String htmlCode = ourLabel.getText();
					htmlCode = htmlCode.substring(
							htmlCode.indexOf("<a href="), htmlCode.length());
					htmlCode = htmlCode.substring(0, htmlCode.indexOf(">"));
					htmlCode = htmlCode.substring(8, htmlCode.length());
					URI ourURL = new URI(htmlCode);
					Desktop.getDesktop().browse(ourURL);
				} catch (Exception ex) {

				}
			}
		});
		InputPreview.setBackground(Color.WHITE);
		InputPreview.setBounds(6, 550, 728, 65);
		
		panel_4.add(InputPreview);
		UserInput = new JTextArea();
		UserInput.setFont(new Font("DejaVu Sans", Font.PLAIN, 13));
		// Each key release rebuilds the previews from UserInput.
		UserInput.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent arg0) {
				createPreview();
			}
		});
		UserInput.setBounds(6, 659, 728, 65);
		
		panel_4.add(UserInput);
		JButton btnPublishToWall = new JButton("Publish To Wall");
		btnPublishToWall.addActionListener(publishToWall);
		btnPublishToWall.setBounds(6, 723, 366, 29);
		panel_4.add(btnPublishToWall);
		
		JButton btnSendToUser = new JButton("Send To User");
		btnSendToUser.addActionListener(sendToUser);
		btnSendToUser.setBounds(565, 723, 169, 29);
		panel_4.add(btnSendToUser);
		
		UserComboBox = new JComboBox(fromModel);
		UserComboBox.setEditable(true);
		UserComboBox.setBounds(377, 724, 187, 27);
		panel_4.add(UserComboBox);
		
		// Wraps the selected range in bold tags. With nothing selected, start equals end and an
		// empty "<b></b>" pair is inserted at the caret. The I, U, Big and Small buttons follow
		// the same pattern.
		JButton btnB = new JButton("B");
		btnB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int start = UserInput.getSelectionStart();
				int end = UserInput.getSelectionEnd();
				String userInput = UserInput.getText();
				userInput = userInput.substring(0, start) + "<b>" + userInput.substring(start, end) + "</b>" + userInput.substring(end);
				UserInput.setText(userInput);
				createPreview();
			}
		});
		btnB.setBounds(10, 626, 45, 29);
		panel_4.add(btnB);
		
		JButton btnNewButton = new JButton("I");
		btnNewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int start = UserInput.getSelectionStart();
				int end = UserInput.getSelectionEnd();
				String userInput = UserInput.getText();
				userInput = userInput.substring(0, start) + "<i>" + userInput.substring(start, end) + "</i>" + userInput.substring(end);
				UserInput.setText(userInput);
				createPreview();
			}
		});
		btnNewButton.setBounds(52, 626, 45, 29);
		panel_4.add(btnNewButton);
		
		JButton btnNewButton_1 = new JButton("U");
		btnNewButton_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int start = UserInput.getSelectionStart();
				int end = UserInput.getSelectionEnd();
				String userInput = UserInput.getText();
				userInput = userInput.substring(0, start) + "<u>" + userInput.substring(start, end) + "</u>" + userInput.substring(end);
				UserInput.setText(userInput);
				createPreview();
			}
		});
		btnNewButton_1.setBounds(97, 626, 45, 29);
		panel_4.add(btnNewButton_1);
		
		JButton btnNewButton_2 = new JButton("Img");
		btnNewButton_2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// showInputDialog returns null when the dialog is cancelled.
				String imageURL = JOptionPane.showInputDialog(frame, "", "Insert Image URL", JOptionPane.PLAIN_MESSAGE);
				// Dialog was cancelled
				if (imageURL == null) return;
				String userInput = UserInput.getText();
				int start = UserInput.getSelectionStart();
				int end = UserInput.getSelectionEnd();
				if (!imageURL.startsWith("http")) imageURL = "http://" + imageURL;
				// The image tag is placed before the selected text, which is kept unwrapped.
				userInput = userInput.substring(0, start) + "<img src="+imageURL+">" + userInput.substring(start, end) + userInput.substring(end);
				UserInput.setText(userInput);
				createPreview();
			}
			
		});
		
		btnNewButton_2.setBounds(177, 626, 68, 29);
		panel_4.add(btnNewButton_2);
		
		JButton btnNewButton_3 = new JButton("Embed Img");
		btnNewButton_3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				// The chooser is passed as its own parent component.
				if(fc.showOpenDialog(fc)==JFileChooser.APPROVE_OPTION) {
					File filePath = fc.getSelectedFile();
					// Builds a name under img/ from a random int. Negating makes most values
					// positive, but Integer.MIN_VALUE negates to itself and keeps its minus sign.
					Random r = new Random();
					int number = r.nextInt();
					if (number < 0) number = -number;
					String outfile = "img/"+String.valueOf(number);
					String type = "png";
					// The checks run in order, and each match appends its extension. "a.png.jpg"
					// therefore gives a name ending ".png.jpg" with type "jpg", and a path with
					// none of these extensions keeps type "png" and no extension.
					if (filePath.getPath().toLowerCase().contains(".png")) {
						outfile = outfile + ".png";
						type = "png";
					}
					if (filePath.getPath().toLowerCase().contains(".gif")) {
						outfile = outfile + ".gif";
						type = "gif";
					}
					if (filePath.getPath().toLowerCase().contains(".jpeg") || filePath.getPath().toLowerCase().contains(".jpg")) {
						outfile = outfile + ".jpg";
						type = "jpg";
					}
					try {
						BufferedImage image = ImageIO.read(new File(filePath.getPath())); 
						// Images narrower than 680 pixels are written out unchanged. Wider ones
						// are scaled by Thumbnails to fit within 680 by 680, keeping their aspect
						// ratio.
						if (image.getWidth() < 680) {
							ImageIO.write(image, type, new File(outfile));
						} else {
							Thumbnails.of(new File(filePath.getPath())).size(680, 680).toFile(new File(outfile));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						return; // no image was written, so no tag is inserted
					}
					String userInput = UserInput.getText();
					int start = UserInput.getSelectionStart();
					int end = UserInput.getSelectionEnd();
					// The "file:" prefix is what the send handlers search for to find local files,
					// read them and encrypt them.
					userInput = userInput.substring(0, start) + "<img src=file:"+outfile+">" + userInput.substring(start, end) + userInput.substring(end);
					UserInput.setText(userInput);
					createPreview();
				}
			}
		});
		btnNewButton_3.setBounds(248, 626, 109, 29);
		panel_4.add(btnNewButton_3);
		
		JButton btnNewButton_4 = new JButton("Link");
		btnNewButton_4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same prompt and "http" rule as the Img button, but the selection is wrapped in
				// an anchor tag instead.
				String linkURL = JOptionPane.showInputDialog(frame, "", "Insert URL", JOptionPane.PLAIN_MESSAGE);
				// Dialog was cancelled
				if (linkURL == null) return;
				String userInput = UserInput.getText();
				int start = UserInput.getSelectionStart();
				int end = UserInput.getSelectionEnd();
				if (!linkURL.startsWith("http")) linkURL = "http://" + linkURL;
				userInput = userInput.substring(0, start) + "<a href="+linkURL+">" + userInput.substring(start, end) + "</a>" + userInput.substring(end);
				UserInput.setText(userInput);
				createPreview();
			}
			
		});
		btnNewButton_4.setBounds(367, 626, 68, 29);
		panel_4.add(btnNewButton_4);
		
		JButton btnNewButton_5 = new JButton("Big");
		btnNewButton_5.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int start = UserInput.getSelectionStart();
				int end = UserInput.getSelectionEnd();
				String userInput = UserInput.getText();
				userInput = userInput.substring(0, start) + "<big>" + userInput.substring(start, end) + "</big>" + userInput.substring(end);
				UserInput.setText(userInput);
				createPreview();
			}
		});
		btnNewButton_5.setBounds(457, 626, 61, 29);
		panel_4.add(btnNewButton_5);
		
		JButton btnNewButton_6 = new JButton("Small");
		btnNewButton_6.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int start = UserInput.getSelectionStart();
				int end = UserInput.getSelectionEnd();
				String userInput = UserInput.getText();
				userInput = userInput.substring(0, start) + "<small>" + userInput.substring(start, end) + "</small>" + userInput.substring(end);
				UserInput.setText(userInput);
				createPreview();
			}
		});
		btnNewButton_6.setBounds(519, 626, 77, 29);
		panel_4.add(btnNewButton_6);
		
		JButton btnFontColor = new JButton("Select Font Color");
		btnFontColor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser starts on black and returns null when cancelled.
				Color newColor = JColorChooser.showDialog(frame, "Select Font Color", Color.black);
				// Dialog was cancelled
				if (newColor == null) return;
				// The chosen color is written as an rgb(r,g,b) value in a font tag that wraps the
				// selection.
				String fontColor = "<font color=rgb("+newColor.getRed()+","+newColor.getGreen()+","+newColor.getBlue()+")>";
				int start = UserInput.getSelectionStart();
				int end = UserInput.getSelectionEnd();
				String userInput = UserInput.getText();
				userInput = userInput.substring(0, start) + fontColor + userInput.substring(start, end) + "</font>" + userInput.substring(end);
				UserInput.setText(userInput);
				createPreview();
			}
		});
		btnFontColor.setBounds(598, 626, 136, 29);
		panel_4.add(btnFontColor);
		
		///Wall panel
		///
		///Only for Wall
		JPanel panel = new JPanel();
		tabbedPane.addTab("Wall", null, panel, null);
		panel.setLayout(null);
		// Holds the Wall tab's messages in a top-to-bottom stack inside its own scroll pane.
		wallMessagePanel = new JPanel();
		JScrollPane wallMessageScroll = new JScrollPane(wallMessagePanel);
		wallMessagePanel.setLayout(new BoxLayout(wallMessagePanel, BoxLayout.Y_AXIS));
		wallMessageScroll.setBounds(6, 6, 728, 525);
		wallMessageScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel.add(wallMessageScroll);
		InputPreview1 = new JLabel("");
		InputPreview1.setBounds(6, 547, 728, 65);
		panel.add(InputPreview1);
		
		JButton btnB_1 = new JButton("B");
		btnB_1.setBounds(10, 623, 45, 29);
		panel.add(btnB_1);
		
		JButton btnI = new JButton("I");
		btnI.setBounds(64, 623, 45, 29);
		panel.add(btnI);
		
		JButton btnU = new JButton("U");
		btnU.setBounds(119, 623, 45, 29);
		panel.add(btnU);
		
		JButton btnImg = new JButton("Img");
		btnImg.setBounds(174, 623, 68, 29);
		panel.add(btnImg);
		
		JButton btnEmbedImg = new JButton("Embed Img");
		btnEmbedImg.setBounds(270, 623, 101, 29);
		panel.add(btnEmbedImg);
		
		JButton btnLink = new JButton("Link");
		btnLink.setBounds(374, 623, 61, 29);
		panel.add(btnLink);
		
		JButton btnBig = new JButton("Big");
		btnBig.setBounds(434, 623, 80, 29);
		panel.add(btnBig);
		
		JButton btnSelectFontColor = new JButton("Select Font Color");
		btnSelectFontColor.setBounds(583, 623, 151, 29);
		panel.add(btnSelectFontColor);
		
		JButton btnSmall = new JButton("Small");
		btnSmall.setBounds(524, 623, 61, 29);
		panel.add(btnSmall);
		
		JLabel lblPreview_1 = new JLabel("Preview:");
		lblPreview_1.setBounds(6, 535, 61, 16);
		panel.add(lblPreview_1);
		
		JButton btnNewButton_8 = new JButton("Publish To Wall");
		// Shares the All tab's listener, so it publishes the current contents of UserInput, which
		// this tab's text area shares.
		btnNewButton_8.addActionListener(publishToWall);
		btnNewButton_8.setBounds(0, 734, 734, 29);
		panel.add(btnNewButton_8);
		
		JTextArea textArea = new JTextArea();
		textArea.setDocument(UserInput.getDocument()); // the compose area's text, as on the IM and Group tabs
		textArea.setBounds(6, 663, 728, 70);
		panel.add(textArea);
		// Key releases here call createPreview, which reads UserInput, whose text this area
		// shares.
		textArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent arg0) {
				createPreview();
			}
		});
		
		JPanel panel_5 = new JPanel();
		tabbedPane.addTab("IM", null, panel_5, null);
		panel_5.setLayout(null);
		
		// Holds the IM tab's messages in a top-to-bottom stack inside its own scroll pane.
		imMessagePanel = new JPanel();
		JScrollPane imMessageScroll = new JScrollPane(imMessagePanel);
		imMessagePanel.setLayout(new BoxLayout(imMessagePanel, BoxLayout.Y_AXIS));
		imMessageScroll.setBounds(6, 6, 728, 530);
		imMessageScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel_5.add(imMessageScroll);
		
		InputPreview2 = new JLabel("");
		InputPreview2.setBounds(6, 557, 728, 65);
		panel_5.add(InputPreview2);
		
		JButton btnB_1im = new JButton("B");
		btnB_1im.setBounds(10, 621, 45, 29);
		panel_5.add(btnB_1im);
		
		JButton btnIim = new JButton("I");
		btnIim.setBounds(56, 621, 45, 29);
		panel_5.add(btnIim);
		
		JButton btnUim = new JButton("U");
		btnUim.setBounds(111, 621, 45, 29);
		panel_5.add(btnUim);
		
		JButton btnImgim = new JButton("Img");
		btnImgim.setBounds(166, 621, 68, 29);
		panel_5.add(btnImgim);
		
		JButton btnEmbedImgim = new JButton("Embed Img");
		btnEmbedImgim.setBounds(244, 621, 101, 29);
		panel_5.add(btnEmbedImgim);
		
		JButton btnLinkim = new JButton("Link");
		btnLinkim.setBounds(355, 621, 61, 29);
		panel_5.add(btnLinkim);
		
		JButton btnBigim = new JButton("Big");
		btnBigim.setBounds(426, 621, 61, 29);
		panel_5.add(btnBigim);
		
		JButton btnSelectFontColorim = new JButton("Select Font Color");
		btnSelectFontColorim.setBounds(583, 621, 151, 29);
		panel_5.add(btnSelectFontColorim);
		
		JButton btnSmallim = new JButton("Small");
		btnSmallim.setBounds(497, 621, 61, 29);
		panel_5.add(btnSmallim);
		
		JLabel lblPreview_1im = new JLabel("Preview:");
		lblPreview_1im.setBounds(10, 548, 61, 16);
		panel_5.add(lblPreview_1im);
		
		JTextArea textAreaim = new JTextArea();
		textAreaim.setDocument(UserInput.getDocument());
		textAreaim.setBounds(6, 654, 728, 70);
		panel_5.add(textAreaim);
		
		// Built on fromModel, so a recipient chosen here is also the selected item of
		// UserComboBox, which sendToUser reads.
		JComboBox comboBox = new JComboBox(fromModel);
		comboBox.setEditable(true);
		comboBox.setBounds(6, 725, 481, 27);
		panel_5.add(comboBox);
		
		JButton btnNewButton_9 = new JButton("Send To User");
		btnNewButton_9.addActionListener(sendToUser);
		btnNewButton_9.setBounds(483, 724, 251, 29);
		panel_5.add(btnNewButton_9);
		
		JPanel panel_2 = new JPanel();
		tabbedPane.addTab("Group", null, panel_2, null);
		panel_2.setLayout(null);
		
		// Holds the Group tab's messages in a top-to-bottom stack inside its own scroll pane.
		groupMessagePanel = new JPanel();
		JScrollPane groupMessageScroll = new JScrollPane(groupMessagePanel);
		groupMessagePanel.setLayout(new BoxLayout(groupMessagePanel,
				BoxLayout.Y_AXIS));
		groupMessageScroll.setBounds(6, 6, 728, 530);
		groupMessageScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel_2.add(groupMessageScroll);
		
		InputPreview3 = new JLabel("");
		InputPreview3.setBounds(6, 464, 728, 65);
		panel_2.add(InputPreview3);
		
		JButton btnB_1group = new JButton("B");
		btnB_1group.setBounds(6, 624, 45, 29);
		panel_2.add(btnB_1group);
		
		JButton btnIgroup = new JButton("I");
		btnIgroup.setBounds(49, 624, 45, 29);
		panel_2.add(btnIgroup);
		
		JButton btnUgroup = new JButton("U");
		btnUgroup.setBounds(92, 624, 45, 29);
		panel_2.add(btnUgroup);
		
		JButton btnImggroup = new JButton("Img");
		btnImggroup.setBounds(147, 624, 68, 29);
		panel_2.add(btnImggroup);
		
		JButton btnEmbedImggroup = new JButton("Embed Img");
		btnEmbedImggroup.setBounds(220, 624, 101, 29);
		panel_2.add(btnEmbedImggroup);
		
		JButton btnLinkgroup = new JButton("Link");
		btnLinkgroup.setBounds(331, 624, 61, 29);
		panel_2.add(btnLinkgroup);
		
		JButton btnBiggroup = new JButton("Big");
		btnBiggroup.setBounds(402, 624, 61, 29);
		panel_2.add(btnBiggroup);
		
		JButton btnSelectFontColorgroup = new JButton("Select Font Color");
		btnSelectFontColorgroup.setBounds(583, 624, 151, 29);
		panel_2.add(btnSelectFontColorgroup);
		
		JButton btnSmallgroup = new JButton("Small");
		btnSmallgroup.setBounds(475, 624, 61, 29);
		panel_2.add(btnSmallgroup);
		
		JLabel lblPreview_1group = new JLabel("Preview:");
		lblPreview_1group.setBounds(6, 464, 61, 16);
		panel_2.add(lblPreview_1group);
		
		JTextArea textAreagroup = new JTextArea();
		textAreagroup.setDocument(UserInput.getDocument());
		textAreagroup.setBounds(6, 649, 728, 70);
		panel_2.add(textAreagroup);
		
		// Lists groups as "name-founder-sha1" strings from KnownGroupsModelCombo.
		JComboBox<String> groupSendCombo = new JComboBox<String>(KnownGroupsModelCombo);
		groupSendCombo.setBounds(6, 725, 481, 27);
		panel_2.add(groupSendCombo);
		
		JButton sendToGroupButton = new JButton("Send To Group");
		// Sends one encrypted copy of UserInput's text to every member of the chosen group. Each
		// packet is built on the event thread; only the sending runs on a new thread.
		sendToGroupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final String msg = UserInput.getText();
				// The input is cleared before the group lookup, so the text is gone even when no
				// group matches.
				String groupString = (String) groupSendCombo.getSelectedItem();
				UserInput.setText("");
				createPreview();
				Group selectedGroup = null;
				// All three parts must match. There is no break, so if several groups match, the
				// last one in groupList is used.
				for (int i = 0; i < Pelrilia.myGroups.groupList.size(); i++) {
					if (Pelrilia.myGroups.groupList.get(i).groupName
							.equals(groupString.split("-")[0])
							&& Pelrilia.myGroups.groupList.get(i).founderName
									.equals(groupString.split("-")[1])
							&& Pelrilia.myGroups.groupList.get(i).founderSHA1
									.equals(groupString.split("-")[2])) {
						selectedGroup = Pelrilia.myGroups.groupList.get(i);
					}

				}
				if (selectedGroup == null) {
					System.out.println("Group Not Found");
					return;
				}
				// getUsers and getKeys are read by the same index, so they must be parallel lists.
				ArrayList<String> groupUsers = selectedGroup.getUsers();
				ArrayList<String> groupKeys = selectedGroup.getKeys();
				for (int i = 0; i < groupUsers.size(); i++) {
					String username = groupUsers.get(i);
					String publicKey = groupKeys.get(i);

					// Final copies let the anonymous thread below capture this member's name and
					// key.
					final String toUser = username;
					final String toPublicKey = publicKey;

					final Group groupDetails = selectedGroup;
					String formatText = msg;
					int last = 0;
					String formatTextWithReturns = "";
					for (int j = 0; j < formatText.length(); j++) {
						if (formatText.charAt(j) == '\n') {
							formatTextWithReturns += formatText.substring(last,
									j) + "<br>";
							last = j;
						}
					}
					formatTextWithReturns += formatText.substring(last,
							formatText.length());
					PacketFormatter pf = new PacketFormatter();
					String processing = formatTextWithReturns;
					ArrayList<String> formattedPacket = new ArrayList<String>();
					// Group packets add the group identity as a second entry, in the same
					// "name-founder-sha1" form the combo uses, before the text.
					formattedPacket.add("Group");
					formattedPacket.add(groupDetails.groupName + "-"
							+ groupDetails.founderName + "-"
							+ groupDetails.founderSHA1);
					formattedPacket.add(formatTextWithReturns);

					byte[] appendData = null;
					// Embedded files are read and encrypted again for every member, since this
					// loop runs inside the loop over members.
					while (processing.contains("file:")) {
						System.out.println(processing);
						processing = processing.substring(processing
								.indexOf("file:") + 5);
						System.out.println(processing);
						String fileName = processing;
						int space = fileName.indexOf(' ');
						int bracket = fileName.indexOf('>');
						if (space < bracket && space > 0) {
							bracket = space;
						}
						fileName = fileName.substring(0, bracket);
						System.out.println(fileName);
						File filePath = new File(fileName);
						byte[] imageData = null;
						try {
							imageData = Files.readAllBytes(filePath.toPath());
						} catch (IOException ex) {
							ex.printStackTrace();
							continue; // a file that can't be read is not sent
						}
						formattedPacket.add("Image");
						formattedPacket.add(fileName);
						System.out.println("Encrypting");
						System.out.println("Start message length is :"
								+ imageData.length);
						byte[][] encryptedData = Pelrilia.encrypt
								.AESencrypt(imageData);
						System.out.println("EKey:"
								+ RoutingTable.bytesToHex(encryptedData[1]));
						System.out.println("Message Data Length:"
								+ encryptedData[0].length);
						System.out.println("Sending Message Data Stream:"
								+ RoutingTable.bytesToHex(
										encryptedData[0]).substring(0, 24));
						appendData = Encryption.appendBytes(appendData,
								encryptedData[0]);
						System.out.println(String
								.valueOf(encryptedData[0].length));
						formattedPacket.add(String
								.valueOf(encryptedData[0].length));
						formattedPacket.add(Pelrilia.encrypt
								.convertByteArray(encryptedData[1]));
					}

					final String privateMessage = Pelrilia.encrypt
							.convertByteArray(pf.formPacket(formattedPacket));
					// appendData is reassigned in the loop above, so a final copy is needed for
					// the thread to capture it.
					final byte[] appendDataFinal = appendData;
					Thread messageSendThread = new Thread() {
						public void run() {
							SendMessage sendMsg = new SendMessage();

							sendMsg.sendMsgEncrypt(toUser, toPublicKey,
									privateMessage, Pelrilia.username,
									Pelrilia.publicKey, appendDataFinal);
						}
					};
					Pelrilia.myMessageTable.createMessageLists();

					messageSendThread.start();
				}

			}
		});
		sendToGroupButton.setBounds(488, 724, 246, 29);
		panel_2.add(sendToGroupButton);
		textAreaim.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent arg0) {
				createPreview();
			}
		});
		textAreagroup.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent arg0) {
				createPreview();
			}
		});
		JPanel panel_1 = new JPanel();
		tabbedPane.addTab("Friend List", null, panel_1, null);
		panel_1.setLayout(null);
		JLabel lblFriends = new JLabel("Friend List:");
		lblFriends.setBounds(6, 6, 92, 16);
		panel_1.add(lblFriends);
		// The scroll pane was created earlier, around FriendList; here it only gets its bounds and
		// is added to this tab.
		friendListScrollPane.setBounds(6, 29, 728, 180);
		friendListScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel_1.add(friendListScrollPane);
		
		JButton btnAddFriend = new JButton("Add Friend");
		// Takes the user-list selection if there is one, otherwise the friend-request selection.
		// It then adds the entry as a friend and sends that user a FRIENDREQUEST packet.
		btnAddFriend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String selectedValue;
				if (UserList.getSelectedValue() != null) {
					selectedValue = UserList.getSelectedValue();
				} else {
					selectedValue = (String) FriendRequests.getSelectedValue();
				}
				// Does nothing when neither list has a selection.
				if (selectedValue == null) return;
				Pelrilia.myFriendsList.addFriend(selectedValue);
				// The entry is split on "-": the first part is the username, and both parts
				// together select the public key.
				final String username = selectedValue.split("-")[0];
				String publicKey = Pelrilia.myFriendsList.getPublicKey(
						selectedValue.split("-")[0], selectedValue.split("-")[1]);
				// The key is looked up on the event thread, and the thread only sends the packet
				// with no appended data.
				Thread messageSendThread = new Thread() {
					public void run() {
						SendMessage sendMsg = new SendMessage();
						PacketFormatter pf = new PacketFormatter();
						sendMsg.sendMsgEncrypt(username,
								publicKey,
								Pelrilia.encrypt.convertByteArray(pf
										.formPacket("FRIENDREQUEST")),
								Pelrilia.username, Pelrilia.publicKey, null);
					}
				};
				
				messageSendThread.start();
			}
		});
		btnAddFriend.setBounds(6, 211, 249, 29);
		panel_1.add(btnAddFriend);
		
		JButton btnDeleteFriend = new JButton("Delete Friend");
		btnDeleteFriend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Does nothing when no friend is selected.
				if (FriendList.getSelectedValue() != null) {
					Pelrilia.myFriendsList.deleteFriend(FriendList
							.getSelectedValue());
				}
			}
		});
		btnDeleteFriend.setBounds(250, 211, 243, 29);
		panel_1.add(btnDeleteFriend);
		UserList = new JList<String>(UserListModel);
		JScrollPane userListScrollPane = new JScrollPane(UserList);
		userListScrollPane.setBounds(6, 474, 728, 209);
		userListScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel_1.add(userListScrollPane);
		
		FilterList = new JTextField();
		FilterList.setBounds(4, 684, 365, 28);
		panel_1.add(FilterList);
		FilterList.setColumns(10);
		JButton FilterUserListButton = new JButton("Search for User");
		FilterUserListButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The list is cleared first, so only entries matching the new search remain.
				UserListModel.clear();
				String filterString = FilterList.getText();
				UserInfoSearchSender send = new UserInfoSearchSender();
				// Sends a search request to other nodes, then shows the local matches right away.
				send.sendSearchRequest(filterString);
				for (int i = 0; i < Pelrilia.myUserTable.usernames.size(); i++) {
					String line = Pelrilia.myUserTable.usernames.get(i) + "-"
							+ Pelrilia.myUserTable.sha1s.get(i);
					// Matching is a plain substring test on "name-sha1", so text from either part
					// matches. An empty filter matches every user.
					if (line.contains(filterString)) {
						UserListModel.addElement(Pelrilia.myUserTable.usernames
								.get(i)
								+ "-" + Pelrilia.myUserTable.sha1s.get(i));
					}
				}
				final String filterStr = filterString;
				// Refresh the list a few times while search results arrive
				Thread callbackAfterSearchResults = new Thread() {
					public void run() {
						for (int j = 0; j < 10; j++) {
							// the list is rebuilt on the event thread, which also paints it
							SwingUtilities.invokeLater(new Runnable() { public void run() {
								UserListModel.clear();
								for (int i = 0; i < Pelrilia.myUserTable.usernames
										.size(); i++) {
									String line = Pelrilia.myUserTable.usernames
											.get(i)
											+ "-" + Pelrilia.myUserTable.sha1s.get(i);
									if (line.contains(filterStr)) {
										UserListModel
												.addElement(Pelrilia.myUserTable.usernames
														.get(i)
														+ "-"
														+ Pelrilia.myUserTable.sha1s
																.get(i));
									}
								}
							}});
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							frame.repaint();
						}
					}
				};
				callbackAfterSearchResults.start();
			}
		});
		FilterUserListButton.setBounds(370, 685, 370, 29);
		panel_1.add(FilterUserListButton);
		
		OurUserID = new JLabel("");
		OurUserID.setBounds(6, 715, 728, 16);
		panel_1.add(OurUserID);
		JLabel lblFriendRequests = new JLabel("Friend Requests:");
		lblFriendRequests.setBounds(6, 243, 110, 16);
		panel_1.add(lblFriendRequests);
		UserList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click passes the "name-sha1" entry to setDefault.
				if (e.getClickCount() > 1) {
					String userhash = UserList.getSelectedValue();
					Pelrilia.myFriendsList.setDefault(userhash);
				}
			}
		});
		JScrollPane FriendRequestsScroll = new JScrollPane(FriendRequests);
		FriendRequestsScroll.setBounds(6, 268, 728, 172);
		panel_1.add(FriendRequestsScroll);
		
		JButton btnAcceptFriendRequest = new JButton("Accept Friend Request");
		btnAcceptFriendRequest.addActionListener(new ActionListener() {
			// Adds the selected requester as a friend, then removes that entry from the request
			// list.
			public void actionPerformed(ActionEvent e) {
				Pelrilia.myFriendsList.addFriend((String) FriendRequests
						.getSelectedValue());
				FriendRequestsModel.removeElement(FriendRequests
						.getSelectedValue());
			}
		});
		btnAcceptFriendRequest.setBounds(491, 211, 243, 29);
		panel_1.add(btnAcceptFriendRequest);
		
		JLabel lblNewLabel = new JLabel("User List:");
		lblNewLabel.setBounds(6, 446, 61, 16);
		panel_1.add(lblNewLabel);
		FriendRequests.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click removes the request without adding the user as a friend.
				if (e.getClickCount() > 1) {
					String userhash = (String) FriendRequests
							.getSelectedValue();
					FriendRequestsModel.removeElement(userhash);
				}
			}
		});
		newUserModel = new DefaultComboBoxModel<String>();

		JPanel panel_7 = new JPanel();
		tabbedPane.addTab("Group List", null, panel_7, null);
		panel_7.setLayout(null);
		JLabel lblSelectGroup = new JLabel("Select Group:");
		lblSelectGroup.setBounds(18, 20, 90, 16);
		panel_7.add(lblSelectGroup);
		
		KnownGroups = new JList<String>(KnownGroupsModel);
		// Selection events also fire while a click is still adjusting, so selectGroup may run more
		// than once per click, and it gets null when the selection is cleared.
		KnownGroups.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				Pelrilia.myGroups.selectGroup(KnownGroups.getSelectedValue());
			}
		});
		KnownGroups.setBounds(18, 44, 697, 158);
		panel_7.add(KnownGroups);
		
		NewGroupName = new JTextField();
		NewGroupName.setBounds(16, 213, 309, 28);
		panel_7.add(NewGroupName);
		NewGroupName.setColumns(10);
		JButton btnCreateGroup = new JButton("Create Group");
		btnCreateGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The group is created from the text field as it is; no check is made here.
				Pelrilia.myGroups.createGroup(NewGroupName.getText());
			}
		});
		btnCreateGroup.setBounds(337, 214, 191, 29);
		panel_7.add(btnCreateGroup);
		
		GroupFounder = new JLabel("Group Founder:");
		GroupFounder.setBounds(18, 253, 661, 16);
		panel_7.add(GroupFounder);
		
		AdminList = new JList<String>(AdminListModel);
		AdminList.setBounds(18, 312, 698, 96);
		panel_7.add(AdminList);
		JLabel lblAdmin = new JLabel("Administrators:");
		lblAdmin.setBounds(18, 284, 117, 16);
		panel_7.add(lblAdmin);
		JLabel lblUserList = new JLabel("User List:");
		lblUserList.setBounds(18, 420, 61, 16);
		panel_7.add(lblUserList);
		GroupUserList = new JList<String>(GroupUserListModel);
		GroupUserList.setBounds(18, 448, 697, 151);
		panel_7.add(GroupUserList);
		newUser = new JComboBox<String>(newUserModel);
		// Editable, so names can be typed as well as picked. getSelectedItem returns the typed
		// text once the edit is committed.
		newUser.setEditable(true);
		newUser.setBounds(18, 611, 422, 27);
		panel_7.add(newUser);
		
		btnAddAdmin = new JButton("Add Admin");
		btnAddAdmin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Pelrilia.myGroups.addAdmin((String) newUser.getSelectedItem());
			}
		});
		btnAddAdmin.setBounds(463, 612, 117, 29);
		panel_7.add(btnAddAdmin);
		
		btnAddUser = new JButton("Add User");
		btnAddUser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Pelrilia.myGroups.addUser((String) newUser.getSelectedItem());
			}
		});
		btnAddUser.setBounds(582, 612, 117, 29);
		panel_7.add(btnAddUser);
		
		btnDelUser = new JButton("Del User");
		btnDelUser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Passes null to delUser when no member is selected; the same holds for Del Admin
				// and Delete Group.
				Pelrilia.myGroups.delUser(GroupUserList.getSelectedValue());
			}
		});
		btnDelUser.setBounds(582, 645, 117, 29);
		panel_7.add(btnDelUser);
		
		btnDelAdmin = new JButton("Del Admin");
		btnDelAdmin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Pelrilia.myGroups.delAdmin(AdminList.getSelectedValue());
			}
		});
		btnDelAdmin.setBounds(463, 645, 117, 29);
		panel_7.add(btnDelAdmin);
		
		JButton btnDeleteGroup = new JButton("Delete Group");
		btnDeleteGroup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Pelrilia.myGroups.deleteGroup(KnownGroups.getSelectedValue());
			}
		});
		btnDeleteGroup.setBounds(540, 214, 175, 29);
		panel_7.add(btnDeleteGroup);

		JPanel panel_6 = new JPanel();
		tabbedPane.addTab("Ignore List", null, panel_6, null);
		panel_6.setLayout(null);
		JLabel lblIgnoreWallPosts = new JLabel("Ignore Wall Posts From:");
		lblIgnoreWallPosts.setBounds(6, 6, 157, 16);
		panel_6.add(lblIgnoreWallPosts);
		JList<String> IgnoreWall = new JList<String>(IgnoreWallModel);
		IgnoreWall.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click on an entry stops ignoring that user's wall posts.
				if (e.getClickCount() > 1) {
					Pelrilia.ignores.removeIgnoreWall(IgnoreWall
							.getSelectedValue());
				}
			}
		});
		JScrollPane ignoreWallScroll = new JScrollPane(IgnoreWall);
		ignoreWallScroll.setBounds(6, 34, 728, 158);
		panel_6.add(ignoreWallScroll);
		JLabel lblIgnorePrivateMessages = new JLabel("Ignore Private Messages From:");
		lblIgnorePrivateMessages.setBounds(6, 197, 202, 16);
		panel_6.add(lblIgnorePrivateMessages);
		JList<String> IgnorePrivateMsg = new JList<String>(IgnorePrivateModel);
		JScrollPane ignorePrivateMessageScroll = new JScrollPane(IgnorePrivateMsg);
		IgnorePrivateMsg.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					Pelrilia.ignores.removeIgnorePrivate(IgnorePrivateMsg
							.getSelectedValue());
				}
			}
		});
		ignorePrivateMessageScroll.setBounds(6, 216, 728, 148);
		panel_6.add(ignorePrivateMessageScroll);
		IgnoreUser = new JTextField();
		IgnoreUser.setBounds(63, 376, 275, 28);
		panel_6.add(IgnoreUser);
		IgnoreUser.setColumns(10);
		JButton btnIgnoreWallPosts = new JButton("Ignore Wall Posts");
		btnIgnoreWallPosts.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both ignore buttons take the user from the same text field, as typed.
				Pelrilia.ignores.addIgnoreWall(IgnoreUser.getText());
			}
		});
		btnIgnoreWallPosts.setBounds(562, 377, 172, 29);
		panel_6.add(btnIgnoreWallPosts);
		JButton btnIgnorePrivateMsg = new JButton("Ignore Private Messages");
		btnIgnorePrivateMsg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Pelrilia.ignores.addIgnorePrivate(IgnoreUser.getText());
			}
		});
		btnIgnorePrivateMsg.setBounds(350, 377, 180, 29);
		panel_6.add(btnIgnorePrivateMsg);
		chckbxOnlyAcceptWall = new JCheckBox("Only accept wall posts from friends");
		chckbxOnlyAcceptWall.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// ChangeListener also fires on rollover and press, so settings may be saved
				// several times for one click.
				Pelrilia.mySettings.save();
			}
		});
		chckbxOnlyAcceptWall.setBounds(19, 460, 269, 23);
		panel_6.add(chckbxOnlyAcceptWall);
		chckbxOnlyAcceptPrivate = new JCheckBox(
				"Only accept private messages from friends");
		chckbxOnlyAcceptPrivate.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Pelrilia.mySettings.save();
			}
		});
		chckbxOnlyAcceptPrivate.setBounds(19, 495, 345, 23);
		panel_6.add(chckbxOnlyAcceptPrivate);
		JLabel lblUser = new JLabel("User:");
		lblUser.setBounds(16, 382, 47, 16);
		panel_6.add(lblUser);
		JButton btnUnignorePrivateMessages = new JButton("Unignore Private Messages");
		btnUnignorePrivateMessages.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Pelrilia.ignores.removeIgnorePrivate(IgnorePrivateMsg
						.getSelectedValue());
			}
		});
		btnUnignorePrivateMessages.setBounds(350, 407, 202, 29);
		panel_6.add(btnUnignorePrivateMessages);
		JButton btnUnignoreWallPosts = new JButton("Unignore Wall Posts");
		btnUnignoreWallPosts.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Pelrilia.ignores.removeIgnoreWall(IgnoreWall.getSelectedValue());
			}
		});
		btnUnignoreWallPosts.setBounds(562, 407, 172, 29);
		panel_6.add(btnUnignoreWallPosts);

		JPanel panel_3 = new JPanel();
		tabbedPane.addTab("Settings", null, panel_3, null);
		panel_3.setLayout(null);
		chckbxDisableHtmlContent = new JCheckBox("Disable HTML Content from non friends");
		chckbxDisableHtmlContent.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Pelrilia.mySettings.save();
			}
		});
		chckbxDisableHtmlContent.setBounds(36, 33, 294, 23);
		panel_3.add(chckbxDisableHtmlContent);
		
		JButton btnClearAllMessages = new JButton("Clear all messages");
		btnClearAllMessages.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the Yes button clears: No and closing the dialog (CLOSED_OPTION) leave
				// everything as it is.
				int n = JOptionPane.showConfirmDialog(frame,
						"Are you sure you want to delete all messages?",
						"Clear All Messages", JOptionPane.YES_NO_OPTION);
				System.out.println(n);
				if (n != JOptionPane.YES_OPTION) {
					return;
				}
				Pelrilia.mySettings.clearAllMessages();
				// The message lists are rebuilt after the clear so the display reflects it.
				Pelrilia.myMessageTable.createMessageLists();
			}
		});
		btnClearAllMessages.setBounds(18, 632, 203, 29);
		panel_3.add(btnClearAllMessages);
		
		newUsername = new JTextField();
		newUsername.setBounds(16, 695, 294, 28);
		panel_3.add(newUsername);
		newUsername.setColumns(10);
		JButton btnChangeUsername = new JButton("Change Username");
		btnChangeUsername.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// "-" separates name and hash in "name-sha1" entries. A name containing it is cut
				// at the first "-", so "bob-x" becomes "bob", and the user is told why.
				if (!newUsername.getText().contains("-")) {
					Pelrilia.mySettings.changeUsername(newUsername.getText());
				} else {
					String username = newUsername.getText();
					username = username.split("-")[0];
					JOptionPane
							.showMessageDialog(
									frame,
									"- can't be in an username. For moving usernames between computers you need the keys.txt file.");
					Pelrilia.mySettings.changeUsername(username);
				}
			}
		});
		btnChangeUsername.setBounds(322, 696, 174, 29);
		panel_3.add(btnChangeUsername);
		JButton btnSetPrivateMessage = new JButton("Set Private Message Color");
		btnSetPrivateMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser starts on orange; its result, including null from a cancel, is
				// passed to setPrivateColor.
				Color newColor = JColorChooser.showDialog(frame,
						"Select Color", Color.orange);
				Pelrilia.mySettings.setPrivateColor(newColor);
			}
		});
		btnSetPrivateMessage.setBounds(36, 79, 232, 29);
		panel_3.add(btnSetPrivateMessage);
		
		JButton btnNewButton_7 = new JButton("Set Wall Message Color");
		btnNewButton_7.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Color newColor = JColorChooser.showDialog(frame,
						"Select Color", Color.cyan);
				Pelrilia.mySettings.setWallColor(newColor);
			}
		});
		btnNewButton_7.setBounds(281, 79, 232, 29);
		panel_3.add(btnNewButton_7);
		
		JButton btnSetDefaultColors = new JButton("Set Default Colors");
		btnSetDefaultColors.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Resets to the same orange and cyan that the color buttons offer as their
				// starting colors.
				Pelrilia.mySettings.setPrivateColor(Color.orange);
				Pelrilia.mySettings.setWallColor(Color.cyan);
			}
		});
		btnSetDefaultColors.setBounds(284, 120, 225, 29);
		panel_3.add(btnSetDefaultColors);
		
		// Filled and read through the settings object; Change Port reads it directly.
		listeningPort = new JTextField();
		listeningPort.setBounds(182, 548, 117, 28);
		panel_3.add(listeningPort);
		listeningPort.setColumns(10);
		
		JLabel lblNewLabel_1 = new JLabel("Listening Port Number:");
		lblNewLabel_1.setBounds(18, 554, 152, 16);
		panel_3.add(lblNewLabel_1);
		JButton btnChangePort = new JButton("Change Port");
		btnChangePort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Integer.valueOf throws on text that is not a number, so nothing below runs in
				// that case. Otherwise the old Listener's socket is closed, which ends it, a new
				// Listener thread is started and the settings are saved.
				Pelrilia.serverPort = Integer.valueOf(listeningPort.getText());
				try {
					Pelrilia.serverThread.serverSocket.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Pelrilia.serverThread = new Listener();
				Pelrilia.serverThread.start();
				Pelrilia.mySettings.save();
			}
		});
		btnChangePort.setBounds(322, 549, 117, 29);
		panel_3.add(btnChangePort);
		
		JButton btnSetGroupMessage = new JButton("Set Group Message Color");
		btnSetGroupMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser starts on green; its result goes to setGroupColor.
				Color newColor = JColorChooser.showDialog(frame,
						"Select Color", Color.green);
				Pelrilia.mySettings.setGroupColor(newColor);
			}
		});
		btnSetGroupMessage.setBounds(36, 120, 225, 29);
		panel_3.add(btnSetGroupMessage);
		// Runs only after every static component above has been assigned.
		Pelrilia.mySettings.load();

	}

	public synchronized void addBrowser(JFXPanel browser) {

	}
	
	public synchronized void addBrowserA(JFXPanel browser) {

	}
	
	public synchronized void addBrowserB(JFXPanel browser) {

	}
	
	public synchronized void addBrowserC(JFXPanel browser) {

	}

	/**
	 * Builds the preview from UserInput only, no matter which text area fired it. The text is
	 * passed through filterMessage and wrapped in html tags.
	 */
	public void createPreview() {
		String formatText = "<html>"
				+ MessageChecker.filterMessage(UserInput.getText()) + "</html>";
		int last = 0;
		String formatTextWithReturns = "";
		// Same newline rule as the send handlers: "a\nb" becomes "<html>a<br>\nb</html>".
		for (int i = 0; i < formatText.length(); i++) {
			if (formatText.charAt(i) == '\n') {
				formatTextWithReturns += formatText.substring(last, i)
						+ "<br>";
				last = i;
			}
		}
		formatTextWithReturns += formatText.substring(last,
				formatText.length());
		// All four tabs show the same preview text.
		InputPreview.setText(formatTextWithReturns);
		InputPreview1.setText(formatTextWithReturns);
		InputPreview2.setText(formatTextWithReturns);
		InputPreview3.setText(formatTextWithReturns);
	}

	/**
	 * Launch the application.
	 */
	public void start() {
		// The frame is built and shown on the event thread; an exception during construction is
		// printed and the window is not shown.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					new MainGUI();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MainGUI() {
		// Assigns every static component as it builds the window, so code that reads those fields
		// needs a MainGUI to have been constructed first.
		initialize();
	}
}
