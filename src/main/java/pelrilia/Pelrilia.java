/*
 * Holds the process-wide state as static fields that the other threads read and change directly.
 * main builds the tables, settings and threads, loads saved data and keys, and then checks that
 * the public key survives compressKey and uncompressKey unchanged. It finally starts the listener
 * and connection threads.
 */
package pelrilia;

public class Pelrilia {
	// Data structures
	public static ServerTable 			myServerTable;
	public static UserTable 			myUserTable;
	public static MessageTable 			myMessageTable;
	public static RoutingTable 			myRoutingTable;
	public static String 				serverVersionString="0.1";
	
	public static String 				publicIPaddress="";
	public static String				accessPoint="";
	public static int 					accessPointPort=12345;
	public static Logger				log=new Logger();
	public static FriendsList			myFriendsList;
	public static MainGUI				myMainGUI;
	public static String 				username="";
	public static String 				publicKey="";
	/**
	 * This port is sent in LOGIN and TEST commands and used for the loopback self-registration.
	 */
	public static Integer				serverPort=10500;
	public static ConnectionHandler 	connectionThread;
	public static Listener 				serverThread;
	public static Maintenance			maintenanceThread;
	public static Upnp					myUpnp;
	public static Encryption			encrypt;
	public static IgnoreList			ignores;
	public static Settings				mySettings;
	public static Groups				myGroups;
	public static PacketFormatter		pf=new PacketFormatter();
	public static UserInfoBroadcaster	UserInfo= new UserInfoBroadcaster();
	public static UserInfoSearch		finder=new UserInfoSearch();
 
	public static void main(String[] args) {
		encrypt=new Encryption();
		System.out.println("PelriLia Startup");
		// Any failure to create the directory, or finding it already present, is ignored because
		// the return value of mkdir is not checked.
		new java.io.File("img").mkdir(); // embedded and received images are written here
		mySettings=new Settings();
		myMainGUI=new MainGUI();
		myMainGUI.start();
		myServerTable	=new ServerTable();
		myUserTable		=new UserTable();
		myMessageTable	=new MessageTable();
		myRoutingTable	=new RoutingTable();
		ignores			=new IgnoreList();
		ignores.load();
		myGroups		=new Groups();
		myGroups.loadGroupList(); 
		maintenanceThread=new Maintenance();
		myServerTable.loadSaved();
		serverThread	=new Listener();
		connectionThread=new ConnectionHandler();
		myFriendsList	=new FriendsList();
		myFriendsList.load();
		encrypt.loadKeys();
		
		String compressed=Utility.compressKey(publicKey);
		String uncompressed=Utility.uncompressKey(compressed);
		// The process exits with status 1 if compressing and then uncompressing the public key
		// does not give back the same string.
		if (!uncompressed.equals(publicKey)) {
			System.out.println("Compression Mismatch");
			System.exit(1);
		}

		// Start up other threads

		serverThread.start();
		// The connection thread idles until the listener reports listening, so the order in which
		// these two threads start does not matter.
		connectionThread.start();
		myMessageTable.readMessageList();	 	
	}
}
