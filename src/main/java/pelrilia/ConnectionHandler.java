/*
 * Joins this node to the server overlay in repeated passes once the local listener is listening,
 * working through shared static state on Pelrilia. Each pass contacts every known server in
 * parallel to log in, learn the public address and gather more servers. It then starts node-count
 * and reachability probes that report back through failCount, portsAccessable and cdl2. After
 * waiting for the public key and registering with its own listener, it links to two servers,
 * either directly or through them as a proxy. It then waits until the pass is told to stop before
 * starting the next one.
 */
package pelrilia;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs as a single long-lived thread; the fields below are public because probe threads and other
 * code read or set them through Pelrilia.connectionThread.
 */
public class ConnectionHandler extends Thread {
	Socket[]				connection= new Socket[2];
	public boolean			stop=false;
	public boolean			publicIPknown=false;
	public boolean			portsAccessable=false;
	public String 			publicIP="";
	public String 			lanIP="";		
	public Integer			failCount;
	public CountDownLatch	cdl2;
	
	
	public void run() {
		while(true) {
			//check Listener Thread running
			if (Pelrilia.serverThread.listening) {
				Socket connectionDetails=new Socket(); // For Connection id and address setting
				Pelrilia.publicIPaddress=connectionDetails.getLocalAddress().getHostAddress();
				
				while(true) {    // Main Stage Loop
					// Set Public IP Detection disabled
					this.publicIPknown=false;
					this.portsAccessable=false;

					// Get Server List
					ArrayList<String> serverList=Pelrilia.myServerTable.getRandomServerList();
					// Server lists are flat, alternating IP then port, so six entries give three
					// servers, three threads and a latch count of three; every thread path counts
					// down once.
					CountDownLatch cdl=new CountDownLatch(serverList.size()/2);
					
					// Stage 1 of connection for each entry of ServerList
					for(int i=0;i<serverList.size();i+=2) {
						String serverIP=serverList.get(i);
						Integer serverPort=Integer.parseInt(serverList.get(i+1));
						// Each anonymous thread captures its own serverIP and serverPort from this
						// iteration, so parallel logins do not share loop variables.
						Thread newThread=new Thread() { 
							public void run() {
								Socket connection=new Socket();
								try {
									System.out.println("Start Thread");
									System.out.println(serverIP);
									System.out.println(serverPort);
									connection.connect(new InetSocketAddress(serverIP, serverPort),1000);
									// Until an ACCEPT reply supplies the outside address, the LAN
									// address of this socket's local end is used as the public
									// one.
									if (publicIPknown==false) {
										Pelrilia.connectionThread.lanIP=connection.getLocalAddress().getHostAddress();
										Pelrilia.connectionThread.publicIP=Pelrilia.connectionThread.lanIP;
										Pelrilia.publicIPaddress=Pelrilia.connectionThread.publicIP;
									}
									if (!connection.isConnected()) {
										cdl.countDown();
										System.out.println("Host down");
										return;
									}
									MessageHandler mh=new MessageHandler(connection);
									mh.writeCommand("LOGIN",String.valueOf(Pelrilia.serverPort));
									ArrayList<String> acceptPacket=mh.readCommand();
									// Use Accept packet to get IP if not known.
									if ((Pelrilia.connectionThread.publicIPknown==false)&& (acceptPacket.get(0).equals("ACCEPT"))) {
										Pelrilia.connectionThread.publicIPknown=true;
										Pelrilia.connectionThread.publicIP=acceptPacket.get(2);
										Pelrilia.publicIPaddress=Pelrilia.connectionThread.publicIP;
									}
									mh.writeCommand("GETSERVERS");
									acceptPacket=mh.readCommand();
									if (acceptPacket.get(0).equals("SERVERS")) {
										// A SERVERS reply is the tag followed by IP and port
										// pairs: size 5 gives (5-1)/2 = 2 pairs at indexes 1–2 and
										// 3–4, and a trailing odd entry is ignored.
										for(int j=0;j<(acceptPacket.size()-1)/2;j++) // Each pair contains ip and port
											Pelrilia.myServerTable.addServer(acceptPacket.get(1+j*2), Integer.parseInt(acceptPacket.get(2+j*2)));
									}
									connection.close();
									cdl.countDown();
								}
								catch (Exception e1) {
									System.out.println(serverIP + ":" + serverPort + " " + e1);
									try {
										connection.close();
									} catch (IOException e2) {}
									cdl.countDown();
								}
							}	
						};
						newThread.start();
					}
					try {
						// Waits at most 1500 ms; slow threads keep running, and servers they add
						// afterwards may be missing from the stage 2 list.
						cdl.await(1500, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e2) 
					{
						e2.printStackTrace();
					}
        
					// Connection Stage 2 Get nodecount login servers
					
					serverList=Pelrilia.myServerTable.getRandomServerList();
					System.out.println("Stage 2");
					System.out.println(Pelrilia.publicIPaddress);
					System.out.println("Server List");
					for(int i=0;i<serverList.size();i++)
						System.out.println(serverList.get(i));
					// cdl2 and failCount are reset before any probe starts because
					// ConnectionHandlerNodeCount reads and updates them through
					// Pelrilia.connectionThread.
					cdl2=new CountDownLatch(serverList.size()/2);
					failCount=0;
					for(int i=0;i<serverList.size();i+=2) {
						String serverIP=serverList.get(i);
						Integer serverPort=Integer.parseInt(serverList.get(i+1));
						Thread nodeFetch=new ConnectionHandlerNodeCount(serverIP,serverPort);
						nodeFetch.start();
					}
					try {
						// Proceeds after 3000 ms even if some probes are still waiting on their 10
						// s connect, so portsAccessable reflects only the replies received by
						// then.
						cdl2.await(3000, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e2) 	{
						e2.printStackTrace();
					}

					// Connection Stage 3. Wait for keys and register self.
					while(Pelrilia.publicKey.equals("")) { // Wait for key generation
						try {
							// Polls every 10 ms until Pelrilia.publicKey becomes non-empty; the
							// LINK command below sends that key in compressed form.
							sleep(10);
						} 
						catch (InterruptedException e) {}
					}
					
					// Add Self in server
					System.out.println("Self add");
					System.out.println(Pelrilia.username);
					System.out.println(Pelrilia.publicIPaddress);
					System.out.println(String.valueOf(Pelrilia.serverPort));
					System.out.println(lanIP);
					System.out.println(Pelrilia.publicIPaddress);
					UserInfoSender uis=new UserInfoSender();
					try {
						// Registers this user with its own listener over loopback on serverPort.
						uis.sendUserDetails(new Socket("127.0.0.1",Pelrilia.serverPort));
					} catch (UnknownHostException e2) {
						e2.printStackTrace();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					
					// Stage 3 Connection to pair of servers
					try {	
						// Fresh sockets are made for every pass so that the wait at the end of the
						// pass watches this pass's links.
						connection[0] =new Socket();
						connection[1] =new Socket();
					int serverSelectA=Pelrilia.myServerTable.selectServer();
					int serverSelectB=Pelrilia.myServerTable.selectServer();
					// Up to five rounds reselect any choice whose IP and port equal this node's
					// own address; after that, one extra draw is made if both choices have the
					// same index.
					for(int i=0;i<5;i++) {
						if ((Pelrilia.publicIPaddress.equals(Pelrilia.myServerTable.getServerIP(serverSelectA))) && (Pelrilia.serverPort.equals(Pelrilia.myServerTable.getServerPort(serverSelectA))))
							serverSelectA=Pelrilia.myServerTable.selectServer();
						if ((Pelrilia.publicIPaddress.equals(Pelrilia.myServerTable.getServerIP(serverSelectB))) && (Pelrilia.serverPort.equals(Pelrilia.myServerTable.getServerPort(serverSelectB))))
							serverSelectB=Pelrilia.myServerTable.selectServer(); 
					}
					if (serverSelectB==serverSelectA)
						serverSelectB=Pelrilia.myServerTable.selectServer();
						connection[0].connect(new InetSocketAddress(Pelrilia.myServerTable.getServerIP(serverSelectA), Pelrilia.myServerTable.getServerPort(serverSelectA)), 1000);	
						connection[1].connect(new InetSocketAddress(Pelrilia.myServerTable.getServerIP(serverSelectB), Pelrilia.myServerTable.getServerPort(serverSelectB)), 1000);	
						
						Pelrilia.log.println("Logging in");
						MessageHandler  mha=new MessageHandler(connection[0]);
						MessageHandler  mhb=new MessageHandler(connection[1]);

						// Add Access Point
						Pelrilia.maintenanceThread.lastIP=Pelrilia.publicIPaddress;
						Pelrilia.accessPoint=Pelrilia.publicIPaddress;
						Pelrilia.accessPointPort=Pelrilia.serverPort;
						Pelrilia.maintenanceThread.lastPort=""+Pelrilia.serverPort;

						// With no probe answering YES, this node registers through server A, which
						// becomes its access point, instead of registering itself as reachable.
						if (!this.portsAccessable){
							Pelrilia.log.println("Indirect access mode");
							UserInfoSender sendinfo=new UserInfoSender();
							sendinfo.sendUserDetailsProxy(connection[0],Pelrilia.myServerTable.getServerIP(serverSelectA), Pelrilia.myServerTable.getServerPort(serverSelectA));
							sendinfo.sendUserDetailsProxy(connection[1],Pelrilia.myServerTable.getServerIP(serverSelectB), Pelrilia.myServerTable.getServerPort(serverSelectB));

							Pelrilia.accessPoint=Pelrilia.myServerTable.getServerIP(serverSelectA);
							Pelrilia.accessPointPort=Pelrilia.myServerTable.getServerPort(serverSelectA);
							// Sleeps in one-second steps while the maintenance thread's changing
							// flag is set; the flag is then held while lastIP and lastPort are
							// updated.
							while(Pelrilia.maintenanceThread.changing)
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							Pelrilia.maintenanceThread.changing=true;
							Pelrilia.maintenanceThread.lastIP=Pelrilia.myServerTable.getServerIP(serverSelectA);
							Pelrilia.maintenanceThread.lastPort=""+Pelrilia.myServerTable.getServerPort(serverSelectA);
							Pelrilia.maintenanceThread.changing=false;
							
							// The started check keeps the maintenance thread from being started
							// again on later passes.
							if(!Pelrilia.maintenanceThread.started) 
								Pelrilia.maintenanceThread.start();
						} 
						else {
            
							//Register self try to add to both servers 
	    					UserInfoSender sendinfo=new UserInfoSender();
	    					sendinfo.sendUserDetails(connection[0]);
	    					sendinfo.sendUserDetails(connection[1]);
							if (!Pelrilia.maintenanceThread.started) 
								Pelrilia.maintenanceThread.start();
						}  //End of Else
						
						Pelrilia.log.println("Username tables request");
						RequestUserTable rut1 =new RequestUserTable();
						RequestUserTable rut2 =new RequestUserTable();
						rut1.getAllUserInformation(connection[0]);
						rut2.getAllUserInformation(connection[1]);

						// Runs only after both user tables have been requested.
						Pelrilia.myUserTable.clean();
        
						// Stage 4 :: Manage Links
						mha.writeCommand("LINK",Pelrilia.username,Utility.compressKey(Pelrilia.publicKey));
						mhb.writeCommand("LINK",Pelrilia.username,Utility.compressKey(Pelrilia.publicKey));
						// The routing links write to the same two sockets that the listener
						// threads started below read from.
						Pelrilia.myRoutingTable.addLink(new PrintStream(connection[0].getOutputStream()),connection[0]);
						Pelrilia.myRoutingTable.addLink(new PrintStream(connection[1].getOutputStream()),connection[1]);

						// Start Listener
						ListenerHandler handleConnectionA=new ListenerHandler(connection[0]);
						handleConnectionA.start();        
						ListenerHandler handleConnectionB=new ListenerHandler(connection[1]);
						handleConnectionB.start();

					}  // End of Try
					catch (Exception ne) {
						// Linking failed: drop what was opened, and start again instead of waiting on it
						ne.printStackTrace();
						try {
							connection[0].close();
							connection[1].close();
						} catch (IOException e) {}
						stop=true;
					}
					try {
						sleep(1000);
					} catch (InterruptedException e) {} // Relax
					// wait till connections are closed.
					while ((connection[0].isConnected() || connection[1].isConnected()) && stop==false) {
						try {
							sleep(5000);
						} catch (InterruptedException e) {}
					}
					stop=false;
				}  // End of While(True) Main Stage Loop
			}  // End of If (Listening)
      
			// Until the listener reports listening, the outer loop checks again every 10 ms.
			try {
				sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
} // End of Class
