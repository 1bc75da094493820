package pelrilia;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another peer of the network, played with the program's own classes: its own key pair in an
 * Encryption, its announcements formed by UserInfoSender, its commands read and written by
 * MessageHandler. It listens on a port of its own, answers as a node (LOGIN, GETSERVERS, NODECOUNT,
 * TEST) and as a recipient (ASK, CONFIRM), and keeps every command and decrypted message it gets.
 */
class Remote extends Thread {
	final String name;
	final Encryption encryption = new Encryption();
	final String key;
	final ServerSocket server;
	final List<ArrayList<String>> commands = new CopyOnWriteArrayList<ArrayList<String>>();
	final List<ArrayList<String>> messages = new CopyOnWriteArrayList<ArrayList<String>>();
	final List<Socket> links = new CopyOnWriteArrayList<Socket>();
	String reachable = "YES";

	Remote(String name) throws Exception {
		this(name, "0.0.0.0");
	}

	/** A peer that listens on one address of this machine only. */
	Remote(String name, String address) throws Exception {
		this.name = name;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Field myKey = Encryption.class.getDeclaredField("myKey");
		myKey.setAccessible(true);
		myKey.set(encryption, generator.genKeyPair());
		key = encryption.getPublicKey();
		server = new ServerSocket(0, 50, java.net.InetAddress.getByName(address));
		setDaemon(true);
		start();
	}

	int port() {
		return server.getLocalPort();
	}

	String id() {
		return name + "-" + Encryption.getSHA1(key);
	}

	public void run() {
		try {
			while (true) {
				Socket connection = server.accept();
				new Thread(() -> serve(connection)).start();
			}
		} catch (Exception e) {
		}
	}

	void serve(Socket connection) {
		MessageHandler mh = new MessageHandler(connection);
		for (ArrayList<String> command = mh.readCommand(); !command.isEmpty(); command = mh.readCommand()) {
			commands.add(command);
			switch (command.get(0)) {
			case "LOGIN":
				mh.writeCommand("ACCEPT", Pelrilia.serverVersionString, connection.getInetAddress().getHostAddress());
				break;
			case "GETSERVERS":
				mh.writeCommand("SERVERS", "127.0.0.1", String.valueOf(port()));
				break;
			case "NODECOUNT":
				mh.writeCommand("COUNT", "1");
				break;
			case "LINK":
				links.add(connection);
				break;
			case "TEST":
				mh.writeCommand(reachable);
				break;
			case "ASK":
				mh.writeCommand("MSGGRANT");
				break;
			case "PUBLISH":
				if (command.get(1).equals(name)) {
					ArrayList<String> message = Pelrilia.pf.breakUp(encryption.decrypt(command.get(3)));
					message.addAll(command.subList(7, command.size())); // the appended data
					messages.add(message);
				}
				break;
			case "CONFIRM":
				mh.writeCommand("CONFIRMIDEN", encryption.sign("Protocol Confirming Identity:" + command.get(1)));
				break;
			}
		}
	}

	/** This peer's announcement as UserInfoSender forms it, signed with this peer's key. */
	byte[] announcement(String ip, int port) {
		synchronized (Remote.class) {
			Encryption program = Pelrilia.encrypt;
			Pelrilia.encrypt = encryption;
			try {
				UserInfoSender sender = new UserInfoSender();
				sender.formatPacket(name, key, ip, String.valueOf(port));
				return Arrays.copyOf(sender.packet, sender.length);
			} finally {
				Pelrilia.encrypt = program;
			}
		}
	}

	/** Announces this peer, reachable on its own port, to the program's listener, and waits until the program holds it. */
	void announce() throws Exception {
		send(announcement("127.0.0.1", port()));
		Program.await(name + " in the user table", () -> Pelrilia.myUserTable.usernames.contains(name));
	}

	/** Writes bytes to the program's listener on a connection of their own. */
	static void send(byte[] bytes) throws Exception {
		try (Socket connection = new Socket("127.0.0.1", Pelrilia.serverPort)) {
			connection.getOutputStream().write(bytes);
			connection.getOutputStream().flush();
			Program.sleep(200);
		}
	}

	/** Links to the program as a joining peer does: LINK with this peer's name and key. */
	Socket link() throws Exception {
		long before = Pelrilia.myRoutingTable.users.stream().filter(name::equals).count();
		Socket link = new Socket("127.0.0.1", Pelrilia.serverPort);
		new MessageHandler(link).writeCommand("LINK", name, key);
		Program.await("the link", () -> Pelrilia.myRoutingTable.users.stream().filter(name::equals).count() > before);
		return link;
	}

	/** Sends the program a message of these packet items, encrypted and signed as SendMessage.sendMsgEncrypt does. */
	void publish(byte[] append, String... items) throws Exception {
		publish(Pelrilia.username, Pelrilia.publicKey, append, items);
	}

	/**
	 * Sends a user a message through the program's listener, encrypted and signed as
	 * SendMessage.sendMsgEncrypt does and delivered as SendMessage.sendMsg does (ASK, PUBLISH,
	 * CONFIRM); it returns once the program has taken the message.
	 */
	void publish(String user, String userKey, byte[] append, String... items) throws Exception {
		String message = encryption.encrypt(encryption.convertByteArray(Pelrilia.pf.formPacket(items)), userKey);
		String signature = encryption.sign(user + ":" + userKey + ":" + message + ":" + name + ":" + encryption.convertByteArray(append));
		try (Socket connection = new Socket("127.0.0.1", Pelrilia.serverPort)) {
			connection.setSoTimeout(10000);
			MessageHandler mh = new MessageHandler(connection);
			mh.writeCommand("ASK", Encryption.getSHA1(name + key + message), String.valueOf(message.length()));
			mh.readCommand();
			if (append == null)
				mh.writeCommand("PUBLISH", user, userKey, message, name, key, signature);
			else
				mh.writeCommand("PUBLISH", user, userKey, message, name, key, signature, encryption.convertByteArray(append));
			mh.writeCommand("CONFIRM", "0123456789");
			mh.readCommand();
		}
	}

	/** The first decrypted message that begins with these items, waiting for it. */
	ArrayList<String> message(String... items) {
		List<String> begin = Arrays.asList(items);
		java.util.function.Predicate<List<String>> begins = m -> m.size() >= items.length && m.subList(0, items.length).equals(begin);
		Program.await(begin + " at " + name, () -> messages.stream().anyMatch(begins));
		return messages.stream().filter(begins).findFirst().get();
	}

	/** The bytes a socket receives within a while. */
	static byte[] read(Socket socket, long millis) throws Exception {
		socket.setSoTimeout(100);
		InputStream in = socket.getInputStream();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				int b = in.read();
				if (b < 0)
					break;
				bytes.write(b);
			} catch (java.net.SocketTimeoutException e) {
			}
		}
		return bytes.toByteArray();
	}
}
