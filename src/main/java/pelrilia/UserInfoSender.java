/*
 * Builds the signed user announcement read by UserInfoBroadcaster: type 127, relay count 3, UTF-16
 * username, modulus with a length offset, exponent, IPv4, port, current timestamp and signature.
 * formatPacket leaves the bytes in packet and their count in length, with length 0 if formatting
 * failed. The two send methods format then write those fields, one with a supplied address and one
 * with this node's public address and server port. The static helpers convert the timestamp to and
 * from 8 big-endian bytes.
 */
package pelrilia;

import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;

public class UserInfoSender extends Thread{

	/**
	 * Shared between formatPacket and the send methods; all three are synchronized, so a format
	 * and its write are not interleaved with another call.
	 */
	byte packet[];
	int length;

	public UserInfoSender() {

	}

	public synchronized void sendUserDetailsProxy(Socket myConnectedSocket,
			String ipaddress, Integer port) {

		// formatting our packet stored in packet
		this.formatPacket(Pelrilia.username, Pelrilia.publicKey, ipaddress, String.valueOf(port));
		// then send
		try {
			// length stays 0 when formatPacket returned early or threw, and then nothing is sent.
			if (length != 0) {
				myConnectedSocket.getOutputStream().write(this.packet, 0, this.length);
				myConnectedSocket.getOutputStream().flush();

			} else {
				System.out.println("Packet Formatting Error");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public synchronized void sendUserDetails(Socket myConnectedSocket) {
		// formatting our packet stored in packet
		this.formatPacket(Pelrilia.username, Pelrilia.publicKey, Pelrilia.publicIPaddress, String.valueOf(Pelrilia.serverPort));
		// then send
		try {

			if (length != 0) {
				myConnectedSocket.getOutputStream().write(this.packet, 0, this.length);
				myConnectedSocket.getOutputStream().flush();

			} else {
				System.out.println("Packet Formatting Error");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public synchronized void formatPacket(String username, String publicKey, String ip,
			String port) {
		// lets format our packet
		this.length = 0;

		try {

			int writing = 0;
			this.packet = new byte[1024];

			// packet type
			packet[writing++] = 127;

			// relay count
			packet[writing++] = 3;

			// length of username
			byte[] usernameBA = username.getBytes("UTF-16");

			// Byte count of the UTF-16 username including its byte-order mark, not its character
			// count.
			packet[writing++] = (byte) usernameBA.length;

			for (int i = 0; i < usernameBA.length; i++) {
				packet[writing++] = usernameBA[i];
			}

			// publickey
			BigInteger modulus = new BigInteger(publicKey.split(" ")[0]);
			BigInteger exponent = new BigInteger(publicKey.split(" ")[1]);
			byte[] pkey1 = modulus.toByteArray();
			byte[] pkey2 = exponent.toByteArray();

			// Sent as an offset from 356 so that moduli of 228 to 483 bytes fit in one signed
			// byte.
			int pkey1length = pkey1.length - 256 - 100;
			int pkey2length = pkey2.length;

			packet[writing++] = (byte) pkey1length;
			for (int i = 0; i < pkey1.length; i++) {
				packet[writing++] = pkey1[i];
			}

			packet[writing++] = (byte) pkey2length;
			for (int i = 0; i < pkey2.length; i++) {
				packet[writing++] = pkey2[i];
			}

			// ip address
			if (ip.contains(".")) {
				String[] ipaddress = ip.split("\\.");

				if (!(ipaddress.length == 4)) {
					System.out.println(ip + " is not an ip address");
					// Returns with length still 0, so the callers send nothing.
					return;
				}

				for (int i = 0; i < 4; i++) {
					packet[writing++] = (byte) Integer.valueOf(ipaddress[i]).intValue();
				}

				packet[writing++] = (byte) (Integer.valueOf(port) / 256);
				packet[writing++] = (byte) (Integer.valueOf(port) % 256);

				Date d;
				d = new Date();

				long currentTime = d.getTime();

				System.out.println("Send Time Stamp: " + currentTime);

				byte[] timeStampBA = longToBytes(currentTime);

				for (int i = 0; i < timeStampBA.length; i++) {
					packet[writing++] = timeStampBA[i];
				}

				// signature
				byte signature[] = Pelrilia.encrypt.sign(packet, 2, writing - 2);
				System.out.println("Creating signature");

				for (int i = 2; i < writing - 2; i++) {
					System.out.print(packet[i]);
				}
				System.out.println("");
				System.out.println(Encryption.bin2hex(signature));

				// signature length
				packet[writing++] = (byte) (signature.length / 32);

				for (int i = 0; i < signature.length; i++) {
					packet[writing++] = signature[i];
				}

				this.length = writing;

			} else {
				// not set up for ipv6
				System.out.println("IPv6");
				System.out.println("IP:" + ip);
			}
		} catch (Exception e) {
			System.out.println("Failed to send user information");
			e.printStackTrace();
		}

	}

	/**
	 * Big-endian, as ByteBuffer uses that order by default.
	 */
	public static byte[] longToBytes(long x) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.putLong(x);
		return buffer.array();
	}

	public static long bytesToLong(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		// Expects exactly 8 bytes; flip rewinds the buffer so getLong reads from the start.
		buffer.put(bytes);
		buffer.flip();// need flip
		return buffer.getLong();
	}

}
