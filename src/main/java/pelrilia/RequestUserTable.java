/*
 * Requests a peer's full user table by writing a single request byte, reads a two-byte entry
 * count, then calls Pelrilia.UserInfo.receivePacket once per entry on the same socket.
 */
package pelrilia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RequestUserTable {


	public  void getAllUserInformation(Socket connection) {

		try{ 
		// Request the entire user table
		System.out.println("Fetching user table");
		OutputStream out = connection.getOutputStream();
		out.write(125); 
		out.flush();
		// Read the number of entries to accept

		InputStream in = connection.getInputStream();

		// High byte comes first: bytes 1 and 4 give 1*256+4 = 260 entries.
		int packetCount = in.read() * 256 + in.read();

		for (int i = 0; i < packetCount; i++) {
			Pelrilia.UserInfo.receivePacket(connection);
		}
		System.out.println("User table fetched with " +  packetCount +" entries");
		}

		catch (IOException e) {
			e.printStackTrace();
		}


	}
}
