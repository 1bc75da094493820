/*
 * Runs on its own thread to find a UPnP gateway through weupnp, record this host's LAN address and
 * the gateway's external address, and map Pelrilia.serverPort over TCP to this host. The public
 * fields keep their empty defaults and success stays false when no gateway is found or any step
 * throws.
 */
package pelrilia;

import java.net.InetAddress;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;

public class Upnp extends Thread {
	public String internalIPaddress;
	public String externalIPaddress;
	public boolean success;
	
	public Upnp(){
		internalIPaddress = "";
		externalIPaddress = "";
		success = false;
	}
	
	public void run(){
		System.out.println("UPNP Thread");
		
		GatewayDiscover discover = new GatewayDiscover();

		try {
			discover.discover();
			GatewayDevice d = discover.getValidGateway();
			
			// No usable gateway: the thread ends with success false and both addresses empty.
			if(d == null){
				return;
			}

			InetAddress localAddress = d.getLocalAddress();
			System.out.println(localAddress.getHostAddress());
			
			this.internalIPaddress = localAddress.getHostAddress();
			
			String externalAddress = d.getExternalIPAddress();
			System.out.println(externalAddress);
			
			this.externalIPaddress = externalAddress;
			
			// The same port number is used externally and internally.
			d.addPortMapping(Pelrilia.serverPort, Pelrilia.serverPort, localAddress.getHostAddress(), "TCP", "test");
			
			success = true;
		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	
}
