/*
 * Background thread that, every four hours, waits out any change in progress, then broadcasts the
 * user's name, public key and last address to the network and cleans the user table.
 */
package pelrilia;

public class Maintenance extends Thread{
	boolean started = false;
	String lastIP;
	String lastPort;
	boolean changing = false; 
	public void run() {
		started = true;
		while(true) {
			
			try {
				//wake up every four hours
				sleep(14400000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Polls the shared maintenance thread's flag once a second.
			while(Pelrilia.maintenanceThread.changing) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			//broadcast our user information to the network
			UserInfoSender sender = new UserInfoSender();
			sender.formatPacket(Pelrilia.username,Pelrilia.publicKey,lastIP,lastPort);
			// Copies only the first sender.length bytes of the packet for broadcasting.
			byte broadcastpacket[] = new byte[sender.length];
			for(int i = 0;i<broadcastpacket.length;i++) {
				broadcastpacket[i] = sender.packet[i];
			}
			Pelrilia.myRoutingTable.broadcast(broadcastpacket);
			//clean up the user table
			Pelrilia.myUserTable.clean();
		}
	}
}
