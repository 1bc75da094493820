/*
 * Probes one server in its own thread: it connects with a 10 s timeout, records the server's node
 * count from a COUNT reply, and may ask the server to test whether this node's port can be
 * reached. It reports back to ConnectionHandler through portsAccessable, failCount and cdl2,
 * counting the latch down once on both the normal and the exception path.
 */
package pelrilia;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class ConnectionHandlerNodeCount extends Thread {

	public String	serverIP;
	public Integer	serverPort;

	public ConnectionHandlerNodeCount(String ip,Integer port) {
		serverIP=ip;
		serverPort=port;
	}
	
	public void run() {
	
	 Socket connection=new Socket();  
	try {
		connection.connect(new InetSocketAddress(serverIP, serverPort),10000);
		MessageHandler mh=new MessageHandler(connection);
		mh.writeCommand("NODECOUNT");
		ArrayList<String> nodeCountReply=mh.readCommand();
		if ((nodeCountReply.get(0).equals("COUNT")) && (nodeCountReply.size()==2))
			Pelrilia.myServerTable.setNodeCount(serverIP,serverPort,Integer.valueOf(nodeCountReply.get(1)));      
		// Test whether this node's port is reachable from outside
		if ((Pelrilia.connectionThread.portsAccessable==false) & (Pelrilia.connectionThread.failCount<5)) {  
			System.out.println("Connection Test");
			mh.writeCommand("TEST",String.valueOf(Pelrilia.serverPort));
			mh.enableTimeout();
			ArrayList<String> canHost=mh.readCommand();
			if ((canHost.size()==1)&&(canHost.get(0).equals("YES"))) {
				System.out.println("Connection Test - Yes");
				Pelrilia.connectionThread.portsAccessable=true;
			}
			if ((canHost.size()==1) && (canHost.get(0).equals("NO"))) {
				System.out.println("Connection Test - No");
				synchronized (Pelrilia.connectionThread) { Pelrilia.connectionThread.failCount++; }
			}
		}
		Pelrilia.connectionThread.cdl2.countDown();
	} catch (Exception e) {
		System.out.println(serverIP + ":" + serverPort + " " + e);
		Pelrilia.connectionThread.cdl2.countDown();
	}
	try {
		connection.close();
	} catch (Exception e) {}
	}
}
