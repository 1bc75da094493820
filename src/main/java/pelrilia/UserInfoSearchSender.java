/*
 * Builds a search request: type 126, relay count 4, length of the search string in bytes, this
 * node's access point IPv4 and port, then the UTF-16 search string. The request is trimmed to its
 * written length and broadcast to every route.
 */
package pelrilia;

import java.io.UnsupportedEncodingException;

public class UserInfoSearchSender {

	
	public void sendSearchRequest(String searchString){
		System.out.println("Sending search request");
		byte sendRequest[] = new byte[1024];
		
		int writing = 0;
		
		sendRequest[writing++] = 126;
		
		sendRequest[writing++] = 4;
		
		// Placeholder; filled in once the encoded length is known.
		sendRequest[writing++] = 0;
		
		String[] ipaddress = Pelrilia.accessPoint.split("\\.");
		
		sendRequest[writing++] = (byte) Integer.valueOf(ipaddress[0]).intValue();
		sendRequest[writing++] = (byte) Integer.valueOf(ipaddress[1]).intValue();
		sendRequest[writing++] = (byte) Integer.valueOf(ipaddress[2]).intValue();
		sendRequest[writing++] = (byte) Integer.valueOf(ipaddress[3]).intValue();
		
		// Big-endian port, e.g. 10500 gives 41 and 4.
		sendRequest[writing++] = (byte) (Pelrilia.accessPointPort / 256);
		sendRequest[writing++] = (byte) (Pelrilia.accessPointPort % 256);
		
		try {
			// UTF-16 encoding adds a 2-byte byte-order mark plus 2 bytes per character, so "alice"
			// takes 12 bytes.
			byte[] searchStringUTF16 = searchString.getBytes("UTF-16");
			for(int i = 0; i < searchStringUTF16.length; i++){
				sendRequest[writing++] = searchStringUTF16[i];
			}
			
			sendRequest[2] = (byte) searchStringUTF16.length;
			
			System.out.println("Packet Size!: "+sendRequest[2]);
			
			
			// Copies only the written bytes so the broadcast carries no unused buffer tail.
			byte sendRequestResized[] = new byte[writing];
			for(int j = 0; j < writing; j++){
			sendRequestResized[j] = sendRequest[j];
			}
			
			System.out.println("Sending packet size "+writing);
			Pelrilia.myRoutingTable.broadcast(sendRequestResized);


		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			System.out.println("UTF16 - Encoding Failure - This is bad...");
			return;

		}
		
	}
}
