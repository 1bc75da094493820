/*
 * Serves one accepted connection on its own thread: it reads commands through a MessageHandler,
 * treats the first element as the command name and acts only when the element count matches what
 * that command expects. Commands with an unknown name or the wrong count are skipped and the next
 * command is read. Replies go back over the same MessageHandler, while LINK hands the socket's
 * output stream to the routing table. The loop ends when readCommand returns an empty list.
 */
package pelrilia;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class ListenerHandler extends Thread {
	
	// Connection variable
	Socket connection;
	
	// Remote user info
	public String username;
	/**
	 * Set only by a LINK command; they stay null on connections that never link.
	 */
	public String publicKey;
	
	
	
	public ListenerHandler(Socket myConnection) {
		connection = myConnection;
	}

	
	// This will handle all of incoming features
	public void run() {
		Pelrilia.log.println("Incoming Connection");
		MessageHandler mh = new MessageHandler(connection);
		ArrayList<String> currentCommand;
		
		while(true) {
			currentCommand = mh.readCommand();
			
			// An empty command ends the loop and the thread.
			if(currentCommand.size() == 0) {
				break;
			}
			
			System.out.println(currentCommand.get(0));
			
			// LOGIN
			if(currentCommand.get(0).equals("LOGIN") && currentCommand.size() == 2) {
				Pelrilia.log.println("Login Request");
				Pelrilia.log.println(connection.getInetAddress().getHostAddress());
				Pelrilia.log.println(currentCommand.get(1));
	
				// Add server to table
				int loginPort = -1;
				try {
					loginPort = Integer.parseInt(currentCommand.get(1));
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
				// A port that is not a number, or outside 1 to 65535 such as 0 or 70000, is not
				// added, but ACCEPT is still sent with the peer's address as seen here.
				if(loginPort > 0 && loginPort <= 65535)
					Pelrilia.myServerTable.addServer(connection.getInetAddress().getHostAddress(), loginPort);
	
				// Respond
				mh.writeCommand("ACCEPT", Pelrilia.serverVersionString, connection.getInetAddress().getHostAddress());
			}
			
			// GETSERVERS
			if(currentCommand.get(0).equals("GETSERVERS") && currentCommand.size() == 1) {
				Pelrilia.log.println("Server List Request");
				// Two slots per server plus the header; with 3 servers the array has 7 slots and
				// the loop, running to 7 / 2 = 3, fills slots 1 to 6.
				String serverList[] = new String[Pelrilia.myServerTable.getEntries()*2+1];
	    		
				serverList[0] = "SERVERS";
				for(int i = 0; i < serverList.length / 2; i++) { // the entries counted above
	    			serverList[i*2 + 1] = Pelrilia.myServerTable.getServerIP(i);
	    			serverList[i*2 + 2] = Pelrilia.myServerTable.getServerPort(i).toString();
				}
	    		mh.writeCommand(serverList);
			}
			
			// Client is asking for the node count
			if(currentCommand.get(0).equals("NODECOUNT") && currentCommand.size() == 1) {
				mh.writeCommand("COUNT", String.valueOf(Pelrilia.myRoutingTable.getConnectionCount())); // Deliver a node count
			}
			
			// If the peer wants to be a publishing node
			if(currentCommand.get(0).equals("LINK") && currentCommand.size() == 3) {
				username = currentCommand.get(1);
				publicKey = currentCommand.get(2);
				try {
					// The routing table receives this socket and a stream on it, so the connection
					// keeps being used for publishing after this command.
					Pelrilia.myRoutingTable.addLink(new PrintStream(connection.getOutputStream()), connection, username, publicKey);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Pelrilia.log.println("Linked");
			}
					
			// A client has published a packet
			if(currentCommand.get(0).equals("PUBLISH") && currentCommand.size() >= 7) {
				System.out.println("Received PUBLISH of size " + currentCommand.size());
				// Add this to the incoming message list
				if(currentCommand.size() == 7)
					Pelrilia.myMessageTable.addMessage(currentCommand.get(1), currentCommand.get(2), currentCommand.get(3), currentCommand.get(4), currentCommand.get(5), currentCommand.get(6));

				// Seven elements give six message fields and eight give seven; larger commands
				// pass the guard but neither call runs.
				if(currentCommand.size() == 8)
					Pelrilia.myMessageTable.addMessage(currentCommand.get(1), currentCommand.get(2), currentCommand.get(3), currentCommand.get(4), currentCommand.get(5), currentCommand.get(6), currentCommand.get(7));
			}
	
			// Client is asking for a packet
			if(currentCommand.get(0).equals("ASK") && currentCommand.size() == 3) {
				
				// An empty hash is always granted; a hash already in the message table is denied
				// so the packet is not sent twice.
				if(currentCommand.get(1).length() > 0 && Pelrilia.myMessageTable.messageHash.contains(currentCommand.get(1))) {
					mh.writeCommand("MSGDENY");
				} else {
					mh.writeCommand("MSGGRANT");
				}
			}
			
			// Client is confirming their identity
			if(currentCommand.get(0).equals("CONFIRM") && currentCommand.size() == 2) {
				String confirmString = currentCommand.get(1);
				// Only a 10-character challenge is signed, with a fixed prefix; any other length
				// gets no reply.
				if(confirmString.length() == 10) {
					// Sign the confirmation
					String confirmIdentity = Pelrilia.encrypt.sign("Protocol Confirming Identity:" + confirmString);
					mh.writeCommand("CONFIRMIDEN", confirmIdentity);
				}
			}
			
			// Client is asking this peer to connect
			if(currentCommand.get(0).equals("TEST") && currentCommand.size() == 2) {
				Pelrilia.log.println("Connection Tester");
				Socket mySocket = new Socket();
				boolean canConnect = true;
				// Attempt connection
				try {
					Pelrilia.log.println(connection.getInetAddress().getHostAddress() + "," + currentCommand.get(1));
					// Connects back to the requester's own address on the given port with a one
					// second timeout; an unparsable port or a failed connection both answer NO.
					mySocket.connect(new InetSocketAddress(connection.getInetAddress().getHostAddress(), Integer.parseInt(currentCommand.get(1))), 1000);
				} catch(NumberFormatException e) {
					e.printStackTrace();
					canConnect = false;
				} catch (IOException e) {
					canConnect = false;
				}
	
				// Close socket
				try {
					mySocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Respond
				if(canConnect)
					mh.writeCommand("YES");
				else
					mh.writeCommand("NO");
				
			}
			
			
		}

	}
}
