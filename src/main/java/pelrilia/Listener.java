package pelrilia;

import java.net.ServerSocket;

public class Listener extends Thread{
	public boolean listening = false; // Is it listening?
	ServerSocket serverSocket = null; // closed when the port changes
	
	
	// Start the Thread Listener
	public void run() {
		try {
			// Begin the listener on the proper port, keep attempting until success
			while(!listening) {
				try {
					serverSocket = new ServerSocket(Pelrilia.serverPort, 1024);
					listening = true;
	
		    	} catch(Exception e) {
			    	Pelrilia.serverPort++;
			    	e.printStackTrace();
		    	}
			}
			MainGUI.listeningPort.setText(String.valueOf(Pelrilia.serverPort));

			Pelrilia.myUpnp = new Upnp();
			Pelrilia.myUpnp.start();
			
			while(true) {
				// Listen for a connection
				ListenerHandler handleConnection = new ListenerHandler(serverSocket.accept());
				handleConnection.start();
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
}
