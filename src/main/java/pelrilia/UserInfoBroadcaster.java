/*
 * Reads a signed user announcement from a socket, after its type byte has already been consumed,
 * and copies each byte into a 1024-byte buffer. Layout: relay count, username length, UTF-16
 * username, modulus length offset, modulus, exponent length, exponent, 4 IPv4 bytes, big-endian
 * port, 8-byte timestamp, signature length in 32-byte units, signature. fitsInPacket guards each
 * variable-length field before it is read. Announcements that verify are checked against a
 * 30-second window of hashes. New ones are registered in the user and server tables, and, while
 * the relay count allows, forwarded with a decremented count and the 127 type byte put back in
 * front.
 */
package pelrilia;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class UserInfoBroadcaster {
	/**
	 * Parallel lists: index i of sentMessages holds a packet hash, and index i of sentTimes the
	 * millisecond time it was recorded.
	 */
	ArrayList<String> sentMessages;
	ArrayList<Long> sentTimes;
	
	public UserInfoBroadcaster(){
		sentMessages = new ArrayList<String>();
		sentTimes = new ArrayList<Long>();
	}
	
	public synchronized void receivePacket(Socket connection){
		System.out.println("Received Packet!");
		byte[] packet = new byte[1024];
		try {
			int reading = 0;
			InputStream incomingDataStream;
			incomingDataStream = connection.getInputStream();
			
			// read returns -1 at end of stream, which becomes byte -1 and later fails the relay
			// and length checks.
			packet[reading++] = (byte)incomingDataStream.read();
			
			int relayCount = packet[0];
			System.out.println("Relay Count "+relayCount);
			
			//getting our username length
			packet[reading++] = (byte)incomingDataStream.read();
			int usernameLength = packet[1];
			// The length byte is signed, so values 128-255 arrive negative and are rejected here.
			if(!fitsInPacket(packet, reading, usernameLength, 1)){
				System.out.println("Invalid");
				return;
			}
			
			//getting our username
			
			byte[] usernameBA = new byte[usernameLength];
			for(int i = 0; i < usernameLength; i++){
				packet[reading] = (byte) incomingDataStream.read();
				usernameBA[i] = packet[reading];
				reading++;
			}
			
			String username = new String(usernameBA, "UTF-16");
			
			System.out.println("Username is : "+username);
			
			
			//getting the length of the first public key part
			packet[reading++] = (byte)incomingDataStream.read();
			
			// The modulus length is sent as an offset from 356: a 257-byte modulus is sent as byte
			// -99, and 356 + (-99) = 257. Offsets -128..127 give lengths 228..483.
			int pubMlength = 256 + 100 + packet[reading-1];
			
			System.out.println(pubMlength);
			if(!fitsInPacket(packet, reading, pubMlength, 1)){
				System.out.println("Invalid");
				return;
			}
			
			byte[] publicKeyM = new byte[pubMlength];
			for(int i = 0; i < pubMlength; i++){
				packet[reading] = (byte) incomingDataStream.read();
				publicKeyM[i] = packet[reading];
				reading++;
			}
			
			BigInteger pubM = new BigInteger(publicKeyM);
			
			System.out.println(pubM.toString());
			
			//getting the second public key part
			packet[reading++] = (byte)incomingDataStream.read();
			int pubElength = packet[reading-1];
			// the public key part is followed by address, port, timestamp and signature length
			if(!fitsInPacket(packet, reading, pubElength, 4 + 2 + Long.BYTES + 1)){
				System.out.println("Invalid");
				return;
			}
			byte[] publicKeyE = new byte[pubElength];
			for(int i = 0; i < pubElength; i++){
				packet[reading] = (byte) incomingDataStream.read();
				publicKeyE[i] = packet[reading];
				reading++;
			}
			
			
			
			BigInteger pubE = new BigInteger(publicKeyE);
			
			System.out.println(pubE.toString());
			
			//getting our ip address
			String ipaddress = "";
			for(int i = 0; i < 4; i++){
				packet[reading] = (byte) incomingDataStream.read();

				// Turns a signed byte into 0-255, e.g. -64 becomes 192.
				if(packet[reading] >= 0){
					ipaddress += String.valueOf(packet[reading])+".";
				} else {
					ipaddress += String.valueOf(256+packet[reading])+".";
				}
				
				
				reading++;
			}
			
			// Drops the trailing dot after the fourth octet.
			ipaddress = ipaddress.substring(0,ipaddress.length()-1);
			
			System.out.println(ipaddress);
			//getting our port
			packet[reading++] = (byte) incomingDataStream.read();
			packet[reading++] = (byte) incomingDataStream.read();
			int a = packet[reading-2];
			int b = packet[reading-1];
			
			if(a < 0){
				a = 256 + a;
			}
			
			if(b < 0){
				b = 256 + b;
			}
			
			
			// Big-endian: bytes 41 and 4 give 41*256 + 4 = 10500.
			Integer port = a*256 + b;
			
			System.out.println(port);
		
			
			//receiving our timestamp
			
			byte[] longNumber = new byte[Long.BYTES];
			for(int i = 0; i < Long.BYTES; i++){
				packet[reading] = (byte) incomingDataStream.read();
				longNumber[i] = packet[reading];
				reading++;
			}
			
			long timestamp = UserInfoSender.bytesToLong(longNumber);
			
			System.out.println("Broadcast timestamp: "+timestamp);
			
			// Marks the end of the signed region: the signature-length byte and the signature are
			// not covered.
			int packetLength = reading;
			
			//signature
			packet[reading++] = (byte) incomingDataStream.read();
			// Counted in 32-byte units, e.g. 8 means 256 bytes; negative or oversized values fail
			// the check below.
			int sigLength = packet[reading-1]*32;
			if(!fitsInPacket(packet, reading, sigLength, 0)){
				System.out.println("Invalid");
				return;
			}
			byte[] signature = new byte[sigLength];

			for(int i = 0; i < sigLength; i++){
				packet[reading++] = (byte) incomingDataStream.read();
				signature[i] = packet[reading-1];
			}
			packet = Arrays.copyOf(packet, reading); // keep exactly the announcement that was read
			System.out.println("Verify Length: "+packetLength);

			// Verification starts at index 1, so the relay count at index 0 can change between
			// hops without breaking the signature.
			boolean valid = Pelrilia.encrypt.verify(packet, 1, packetLength - 1, signature, pubM, pubE);
			if(valid){
				
				
				
				System.out.println("Valid");
				String publicKey = pubM.toString() + " " + pubE.toString();
				
				// Zeroing the relay count gives the same hash for one announcement however many
				// hops it has taken; the byte is restored before relaying.
				byte temp = packet[0];
				packet[0] = 0;
				
				String messageSHA1 = Encryption.getSHA1(packet);
				
				Date d;
				d = new Date();
				
				long messageTime = d.getTime();

				packet[0] = temp;
				
				boolean alreadySent = false;
				
				// Entries older than 30000 ms are removed while scanning. The scan stops at the
				// first match, so later stale entries wait for the next call.
				for(int i = 0; i < sentMessages.size(); i++){
					
					if(sentTimes.get(i) + 30000 > messageTime){
						
						if(messageSHA1.equals(sentMessages.get(i))){
							alreadySent = true;
							break;
						}
					} else {
						sentMessages.remove(i);
						sentTimes.remove(i);
						i--;
					}
				}
				
				// The hash is appended even for a repeat, so repeated announcements keep extending
				// their own suppression window.
				sentMessages.add(messageSHA1);
				sentTimes.add(messageTime);
				
				if(!alreadySent){
					System.out.println("Registering time stamp"+timestamp);
					Pelrilia.myUserTable.addUser(username, publicKey, ipaddress, String.valueOf(port), String.valueOf(timestamp), Encryption.bin2hex(signature), packet);
					Pelrilia.myServerTable.addServer(ipaddress, port);
					Pelrilia.myMessageTable.handleDelayedMessages(username, publicKey);
					
					// The sender starts at 3, so a copy arrives with 3, is forwarded with 2 and
					// then 1, and a copy holding 0 is not forwarded. The 127 prefix restores the
					// type byte consumed before this method.
					if(packet[0] > 0 && packet[0] <= 4){
						packet[0] -= 1;
						Pelrilia.myRoutingTable.broadcastExcept(Encryption.appendBytes(new byte[] {127}, packet), connection);
					}
				}
				
			} else {
				System.out.println("Invalid");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The long arithmetic avoids int overflow when checking that the field plus its fixed trailing
	 * bytes fit in the buffer.
	 */
	private static boolean fitsInPacket(byte[] packet, int reading, int length, int following){
		return length >= 0 && (long) reading + length + following <= packet.length;
	}

	public void fetchUsertable(Socket connection) {
		Pelrilia.myUserTable.fetchUsertable(connection);
	}
	
}
