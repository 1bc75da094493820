/*
 * Handles a search request whose type byte was already consumed. It reads relay count, search
 * length, requester IPv4 and port, and the UTF-16 search string, and rebuilds the request into
 * packet with type 126 and the relay count reduced by one. A request whose rebuilt bytes hash to
 * one seen in the last 30 seconds is dropped. Otherwise it is relayed while the count allows,
 * matched against the user table, and any matches are sent back over a new socket to the
 * requester.
 */
package pelrilia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

public class UserInfoSearch {
	ArrayList<String> recentSearchRequests;
	ArrayList<Long> recentSearchRequestsTime;
	
	public UserInfoSearch(){
		recentSearchRequests = new ArrayList<String>();
		recentSearchRequestsTime = new ArrayList<Long>();
	}

	public synchronized void receivePacket(Socket connection){
		System.out.println("Received Search Request");
		try {
			int reading = 0;
			
			InputStream incomingDataStream = connection.getInputStream();
			// read gives 0-255, or -1 at end of stream.
			int relayCount = incomingDataStream.read();
			
			//getting the size of our packet
			
			int size = incomingDataStream.read();
			// Only end of stream makes this negative, which turns -1 into 255.
			if (size < 0){
				size = 256 + size;
			}

			// 9 fixed bytes: type, relay count, size, 4 IP bytes and 2 port bytes.
			byte packet[] = new byte[9+size];

						
			
			byte searchString[] = new byte[size];
			
			packet[reading++] = 126;

			// The decremented count is part of the hashed bytes, so the same request arriving with
			// different counts is not treated as a duplicate.
			packet[reading++] = (byte) (relayCount - 1);
			
			packet[reading++] = (byte) size;


			//getting our ip address
			String ipaddress = "";
			for(int i = 0; i < 4; i++){
				packet[reading] = (byte) incomingDataStream.read();

				if(packet[reading] >= 0){
					ipaddress += String.valueOf(packet[reading])+".";
				} else {
					ipaddress += String.valueOf(256+packet[reading])+".";
				}
				
				
				reading++;
			}
			
			ipaddress = ipaddress.substring(0,ipaddress.length()-1);
			
			System.out.println(ipaddress);
			//getting our port
			packet[reading++] = (byte) incomingDataStream.read();
			packet[reading++] = (byte) incomingDataStream.read();
			// Masking with 0xFF treats both bytes as unsigned, e.g. 41 and 4 give 10500.
			Integer port = 256*(packet[reading-2] & 0xFF) + (packet[reading-1] & 0xFF);
			
			System.out.println(port);
			
	                
			
			for(int i = 0; i < size; i++){
				searchString[i] = (byte) incomingDataStream.read();
				packet[reading++] = searchString[i];	
			}

			Date d;
			d = new Date();

			long currentTime = d.getTime();
			
			for(int i = 0; i < recentSearchRequestsTime.size(); i++){
				if(recentSearchRequestsTime.get(i) + 30000 < currentTime){
					recentSearchRequests.remove(i);
					recentSearchRequestsTime.remove(i);
					i--;
				}
			}
			
			// A duplicate returns before being recorded again, so its window is not extended.
			if(recentSearchRequests.contains(Encryption.getSHA1(packet))){
				return;
			}
			
			String searchStringStr = new String(searchString, "UTF-16");
			System.out.println("Searching For:");
			System.out.println(searchStringStr);
			
			// Counts decoded characters; the UTF-16 byte-order mark is consumed by the decoder and
			// not counted. Short terms return without their hash being recorded.
			if(searchStringStr.length() <= 3){
				System.out.println("Search Term Too Small");
				return;
			}
            
			ArrayList<byte[]> foundDetails = Pelrilia.myUserTable.findUser(searchStringStr);
			
			// The sender starts at 4, so the first receiver holds 3 and relays; relaying stops
			// once the decremented count reaches 0.
			if(packet[1] > 0 && packet[1] < 4){
				Pelrilia.myRoutingTable.broadcastExcept(packet, connection);
			}
			
			System.out.println("Findings");
			for(int i = 0; i < foundDetails.size(); i++){
				System.out.println(foundDetails.get(i));
			}

            if(foundDetails.size() > 0){
            	System.out.println("Sending reply to "+ipaddress);
            	try (Socket replySocket = new Socket(ipaddress, port)) {
            	
            		OutputStream out = replySocket.getOutputStream();

            		for(int i = 0; i < foundDetails.size(); i++){
            			out.write(127);
            			//set our value of the relay as 0
            			foundDetails.get(i)[0] = 0;
            			out.write(foundDetails.get(i));
            		}

            		out.flush();
            		replySocket.close();
            	}
            	
            }
            
            
            // Recorded only after the reply; an IOException from the reply socket skips this, so a
            // later identical request is processed again.
            recentSearchRequests.add(Encryption.getSHA1(packet));
            recentSearchRequestsTime.add(d.getTime());
            System.out.println("Received packet size "+reading);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
