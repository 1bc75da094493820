/*
 * Builds a Swing window with absolute positioning that shows a server log and a message log, plus
 * fields for a recipient, a message and our username. The two log models are static, so other code
 * can add lines to them without holding a window. start() builds and shows a separate GUI instance
 * on the event dispatch thread. The Connect button stores the username, loads keys and starts the
 * server and connection threads. The Send button encrypts and sends a private message from a
 * background thread.
 */
package pelrilia;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class GUI {

	private JFrame frame;

	/**
	 * Each initialize() replaces these models, so the statics point at the models of the last GUI
	 * constructed.
	 */
	public static DefaultListModel serverLog;
	public static DefaultListModel messageLog;

	/**
	 * Run the application.
	 */
	public void start() {
		// invokeLater queues the work on the event dispatch thread and returns at once; the frame
		// it shows belongs to the new GUI built inside, not to this one.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					GUI window = new GUI();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public GUI() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setBounds(100, 100, 929, 590);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout, each component's setBounds pixel rectangle decides where it sits and
		// how big it is.
		frame.getContentPane().setLayout(null);

		JLabel lblNewLabel = new JLabel("Server Log:");
		lblNewLabel.setBounds(25, 344, 90, 16);
		frame.getContentPane().add(lblNewLabel);

		serverLog = new DefaultListModel();

		JList ourServerLog = new JList(serverLog);

		JScrollPane serverLogScroll = new JScrollPane(ourServerLog);
		ourServerLog.setBounds(23, 372, 876, 173);
		// The scroll pane's bounds place this log; the list itself sits inside the pane's
		// viewport.
		serverLogScroll.setBounds(23, 372, 876, 173);

		frame.getContentPane().add(serverLogScroll);

		JLabel lblNewLabel_1 = new JLabel("Our Messages:");
		lblNewLabel_1.setBounds(25, 207, 101, 16);
		frame.getContentPane().add(lblNewLabel_1);

		messageLog = new DefaultListModel();

		JList ourMessages = new JList(messageLog);

		JScrollPane ourMessagesPane = new JScrollPane(ourMessages);
		ourMessagesPane.setBounds(25, 235, 876, 98);
		frame.getContentPane().add(ourMessagesPane);

		message = new JTextField();
		message.setBounds(196, 96, 533, 29);
		frame.getContentPane().add(message);
		message.setColumns(10);

		JButton sendMessage = new JButton("Send Message");
		sendMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// a private message to the typed user, sent off the event thread
				final String user = toUser.getText();
				// Both fields are read on the event thread before the worker starts, so the worker
				// sends exactly what was typed at click time.
				final String text = message.getText();
				new Thread() { public void run() {
					// The key comes from the default users first, then from the single user-table
					// entry with that name; otherwise getPublicKey returns the text "Failed". The
					// text is wrapped in a "Private" packet and turned into bytes before it is
					// sent with our username and key.
					new SendMessage().sendMsgEncrypt(user, Pelrilia.myFriendsList.getPublicKey(user), Pelrilia.encrypt.convertByteArray(Pelrilia.pf.formPacket("Private", text)), Pelrilia.username, Pelrilia.publicKey, null);
				}}.start();
			}
		});
		sendMessage.setBounds(740, 97, 117, 29);
		frame.getContentPane().add(sendMessage);

		toUser = new JTextField();
		toUser.setBounds(39, 96, 134, 28);
		frame.getContentPane().add(toUser);
		toUser.setColumns(10);

		JLabel lblNewLabel_2 = new JLabel("Username:");
		lblNewLabel_2.setBounds(39, 17, 82, 16);
		frame.getContentPane().add(lblNewLabel_2);

		ourUsername = new JTextField();
		ourUsername.setBounds(160, 11, 211, 28);
		frame.getContentPane().add(ourUsername);
		ourUsername.setColumns(10);

		JButton btnConnect = new JButton("Connect");
		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The username is set first, so the key loading and the threads started after it
				// see it.
				Pelrilia.username = ourUsername.getText();
				Pelrilia.encrypt.loadKeys();
				Pelrilia.serverThread.start();
				Pelrilia.connectionThread.start();
				// A Thread can be started only once, and a second start() throws
				// IllegalThreadStateException, so the button is disabled after the first click.
				btnConnect.setEnabled(false); // the threads start once
			}
		});
		btnConnect.setBounds(412, 12, 117, 29);
		frame.getContentPane().add(btnConnect);

	}
	private JTextField message;
	private JTextField toUser;
	private JTextField ourUsername;
}
