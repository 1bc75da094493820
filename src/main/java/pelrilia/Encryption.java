package pelrilia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
	// Encryption variables:
	private KeyPair myKey;

	/**
	 * Loads keys from disk
	 */
	public void loadKeys() {
		File f = new File("keys.txt");
		if(!f.exists())
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		try {
			BufferedReader br = new BufferedReader(new FileReader("keys.txt", StandardCharsets.UTF_8));
			String line;
			int state = 0; // 0 = looking for username, 1 = looking for
			// modulus, 2 = Looking for public exponent, 3
			// = looking for private modulus, 4 = looking
			// for private exponent, 5 = Finished
			BigInteger m = null;
			BigInteger e = null;
			BigInteger mp = null;
			BigInteger ep = null;
			while ((line = br.readLine()) != null && state != 5) {
				if (state == 4) {
					ep = new BigInteger(line);
					state = 5;
				}
				if (state == 3) {
					mp = new BigInteger(line);
					state = 4;
				}
				if (state == 2) {
					e = new BigInteger(line);
					state = 3;
				}
				if (state == 1) {
					m = new BigInteger(line);
					state = 2;
				}
				if (line.equals(Pelrilia.username)) {
					state = 1;
				}

				// flushes the next 4 lines if we have not found the username
				// yet.
				if (state == 0) {
					line = br.readLine();
					line = br.readLine();
					line = br.readLine();
					line = br.readLine();
				}
			}
			br.close();
			if (state == 5) {
				Pelrilia.log.println("Loaded Saved Key");
				// If we have a saved private key, create it here
				RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
				KeyFactory fact = KeyFactory.getInstance("RSA");
				PublicKey pubKey = fact.generatePublic(keySpec);

				RSAPrivateKeySpec keySpec2 = new RSAPrivateKeySpec(mp, ep);
				KeyFactory fact2 = KeyFactory.getInstance("RSA");
				PrivateKey privateKey = fact2.generatePrivate(keySpec2);

				myKey = new KeyPair(pubKey, privateKey);
				Pelrilia.publicKey = Pelrilia.encrypt.getPublicKey();
			} else {
				// otherwise, generate a new private key
				generateKeys();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		MainGUI.OurUserID.setText("Your username is: " + Pelrilia.username + "-"
				+ getSHA1(Pelrilia.publicKey));
	}

	/**
	 * Generates a pair of public/private keys
	 */
	public void generateKeys() {
		// Generates a random public and private key, saves it to file
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			myKey = kpg.genKeyPair();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			KeyFactory fact = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec pub = fact.getKeySpec(myKey.getPublic(),
					RSAPublicKeySpec.class);
			RSAPrivateKeySpec priv = fact.getKeySpec(myKey.getPrivate(),
					RSAPrivateKeySpec.class);

			// Stores the public and private key in the keys.txt file
			BufferedReader br = new BufferedReader(new FileReader("keys.txt", StandardCharsets.UTF_8));
			String line;
			String fileSoFar = "";
			while ((line = br.readLine()) != null) {
				fileSoFar += line + "\r\n";
			}

			br.close();
			Writer keyFile = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream("keys.txt"), "utf-8"));
			keyFile.write(fileSoFar);
			keyFile.write(Pelrilia.username + "\r\n"
					+ String.valueOf(pub.getModulus()) + "\r\n"
					+ String.valueOf(pub.getPublicExponent()) + "\r\n"
					+ String.valueOf(priv.getModulus()) + "\r\n"
					+ String.valueOf(priv.getPrivateExponent() + "\r\n"));
			keyFile.close();
			Pelrilia.publicKey = Pelrilia.encrypt.getPublicKey();

		} catch (Exception e) {
			System.out.println("Unable to save generated private and public key");
			System.out.println("Critical Error - Aborting!");
			System.exit(1);
			e.printStackTrace();
		}
	}

	/**
	 * Gets the public key
	 * @return
	 * 			"String modulus" "String public exponent"
	 */
	public String getPublicKey() {
		try {
			KeyFactory fact = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec pub = fact.getKeySpec(myKey.getPublic(),
					RSAPublicKeySpec.class);
			return "" + pub.getModulus().toString() + " "
					+ pub.getPublicExponent().toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Encrypts a given message into publicKey type with RSA
	 * @param message
	 * 			The message to be encrypted
	 * @param publicKey
	 * 			The public RSA key to encrypt with
	 * @return
	 * 			The encrypted string byte array converted to a string
	 */
	public String encrypt(String message, String publicKey) {
		// Splits the message into several pieces and encrypts each piece
		String encryptedMessage = "";
		int place = 0;
		int placeTo = 0;
		Random r = new Random();
		while (placeTo < message.length()) {
			int randomNumber = r.nextInt(10);
			placeTo = place + 110 + randomNumber;
			if (placeTo < message.length())
				encryptedMessage += encryptPart(
						message.substring(place, placeTo), publicKey);
			else
				// if we are getting the last part of the string
				encryptedMessage += encryptPart(message.substring(place),
						publicKey);
			place = placeTo;
		}
		return encryptedMessage;
	}

	/**
	 * Encrypts a message to the correct length and converts it to a string
	 * @param message
	 * 				The message to be encrypted
	 * @param publicKey
	 * 				The public RSA key to be encrypted with
	 * @return
	 * 				An encrypted part of the message
	 */
	public String encryptPart(String message, String publicKey) {
		String cipherText = "";

		BigInteger m = new BigInteger(publicKey.split(" ")[0]);
		BigInteger e = new BigInteger(publicKey.split(" ")[1]);
		try {

			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PublicKey pubKey;
			pubKey = fact.generatePublic(keySpec);

			// Encrypting the message:
			Cipher cipher;
			cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			cipherText = convertByteArray(cipher.doFinal(message
					.getBytes("UTF_16")));

		} catch (Exception f) {
			f.printStackTrace();
		}

		return cipherText;
	}

	/**
	 * Decrypts the given encrypted message into plaintext using our own private RSA key
	 * @param message
	 * 				The encrypted RSA cipher
	 * @return
	 * 				The plaintext decryption of the cipher 
	 */
	public String decrypt(String message) {
		// Splits the message into several pieces and decrypts each piece
		String decryptedMessage = "";

		byte[] wholeMsg = convertString(message);
		byte[] messagePart = new byte[256];

		// splits up the message and decrypts each piece
		for (int i = 0; i < wholeMsg.length / messagePart.length; ++i) {
			for (int j = 0; j < messagePart.length; ++j) {
				messagePart[j] = wholeMsg[i * messagePart.length + j];
			}
			if (i * messagePart.length + messagePart.length < message
					.length())
				decryptedMessage += decryptPart(messagePart);
			else
				decryptedMessage += decryptPart(messagePart);
		}
		return decryptedMessage;
	}

	/**
	 * Decrypts a piece of the given encrypted message into plaintext using our own private RSA key
	 * @param message
	 * 				The encrypted RSA cipher, truncated to the correct length (256 bytes)
	 * @return
	 * 				The plaintext decryption of the cipher 
	 */
	public String decryptPart(byte[] message) {
		try {
			Cipher decoder = Cipher.getInstance("RSA");

			decoder.init(Cipher.DECRYPT_MODE, myKey.getPrivate());
			byte[] decrypted = decoder.doFinal(message);
			return new String(decrypted, "UTF_16");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Used for signing the message with our private key
	 * @param packet
	 * 			An array of bytes (converted to a string) to be signed
	 * @return
	 * 			The signature, converted to a string
	 */
	public String sign(String packet) {

		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(myKey.getPrivate());
			byte[] cPacket = convertString(packet);
			signature.update(cPacket, 0, cPacket.length);
			byte[] realSig = signature.sign();
			return convertByteArray(realSig);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Used for signing the message with our private key
	 * @param packet
	 * 			An array of bytes to be signed
	 * @param offset
	 * 			The position in the packet where the signed data starts
	 * @param length
	 * 			The number of bytes to sign
	 * @return
	 * 			The signature, as a byte array
	 */
	public byte[] sign(byte[] packet, int offset, int length) {

		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			
			// initialize signer
			signature.initSign(myKey.getPrivate());
			
			// feed the packet to the signer
			signature.update(packet, offset, length);
			
			// return signature of packet
			byte[] realSig = signature.sign();
			return realSig;
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[1];
		}
	}

	/**
	 * Used to verify that the signature is the correct signature for the 
	 * message 
	 * 
	 * @param packet
	 *            - the byte array of the packet to verify
	 * @param offset
	 * 			  - the position in the packet where the signed data starts
	 * @param length
	 * 			  - the number of signed bytes
	 * @param sig
	 *            - the signature of the message
	 * @param m
	 *            - the modulus on the public RSA key to verify with
	 * @param e
	 *            - the public exponent on the public RSA key to verify with
	 * @return True if the signature matches, false otherwise
	 */
	public boolean verify(byte[] packet, int offset, int length, byte[] sig, BigInteger m, BigInteger e) {
		try {
			
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PublicKey pubKey;
			pubKey = fact.generatePublic(keySpec);
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(pubKey);
			signature.update(packet, offset, length);
			return signature.verify(sig);
		} catch (Exception f) {
			f.printStackTrace();
			return false;
		}
	}

	/**
	 * Verifies a packet's signature
	 * @param packet
	 * 				An array (converted to a string) to be verified
	 * @param sig
	 * 				A signature byte array (converted to a string)
	 * @param publicKey
	 * 				This key to verify with, in the format: "modulus" "publicExponent"
	 * @return
	 * 				True if the signature matches, false otherwise
	 */
	public boolean verify(String packet, String sig, String publicKey) {
		BigInteger m = new BigInteger(publicKey.split(" ")[0]);
		BigInteger e = new BigInteger(publicKey.split(" ")[1]);
		try {

			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PublicKey pubKey;
			pubKey = fact.generatePublic(keySpec);

			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(pubKey);
			signature.update(convertString(packet));
			return signature.verify(convertString(sig));
		} catch (Exception f) {
			f.printStackTrace();
			return false;
		}
	}

	/**
	 * AES encrypts the given bytes with a random key
	 * @param inputPlainText
	 * 				The bytes to be encrypted
	 * @return
	 * 				An array of byte arrays:
	 * 				 1 encryptedContent - The nonce and the encrypted text, as one byte array
	 * 				 2 key - The random key used to encrypt the text with
	 */
	public byte[][] AESencrypt(byte[] inputPlainText) {
		byte[][] message = new byte[2][];

		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(128);
			SecretKey secretKey = keyGen.generateKey();

			Key aesKey = new SecretKeySpec(secretKey.getEncoded(), "AES");
			// GCM with a random nonce, which goes in front of the encrypted content
			byte[] nonce = new byte[12];
			new SecureRandom().nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, nonce));
			byte[] encrypted = appendBytes(nonce, cipher.doFinal(inputPlainText));

			message[0] = encrypted;
			message[1] = secretKey.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return message;
	}

	/**
	 * AES decrypts the given content with the given key
	 * @param encryptedText
	 * 				The encrypted content, as a literal string
	 * @param aesKeyBytes
	 * 				The secret key that will be used to decrypt the content
	 * @return
	 * 				The decrypted content, as a byte array
	 */
	public byte[] AESdecrypt(String encryptedText, byte[] aesKeyBytes) {
		try {
			Key aesKey = new SecretKeySpec(aesKeyBytes, "AES");
			byte[] encrypted = convertString(encryptedText);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, encrypted, 0, 12));

			return cipher.doFinal(encrypted, 12, encrypted.length - 12);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Converts a byte array into a (literal) string
	 * @param ba
	 * 				The byte array
	 * @return
	 * 				The string representation
	 */
	public String convertByteArray(byte[] ba) {
		if (ba == null)
			return "";
		String output = new String();
		for (int i = 0; i < ba.length; ++i) {
			char newChar = (char) ba[i];
			output += newChar;
		}
		return output;
	}

	/**
	 * Converts a string literal to a byte array. Only works correctly
	 * 1 character per byte.
	 * @param str
	 * 				The string to be converted
	 * @return
	 * 				The byte array
	 */
	public byte[] convertString(String str) {
		byte[] output = new byte[str.length()];
		for (int i = 0; i < str.length(); ++i) {
			output[i] = (byte) str.charAt(i);
		}
		return output;
	}

	public static String bin2hex(byte[] ba) {
		String hexString = new String();
		for (int i = 0; i < ba.length; ++i) {
			int value = ba[i];
			if (ba[i] < 0)
				value += 256;
			int high = value / 16;
			int low = value % 16;
			switch (high) {
			case 0:
				hexString += '0';
				break;
			case 1:
				hexString += '1';
				break;
			case 2:
				hexString += '2';
				break;
			case 3:
				hexString += '3';
				break;
			case 4:
				hexString += '4';
				break;
			case 5:
				hexString += '5';
				break;
			case 6:
				hexString += '6';
				break;
			case 7:
				hexString += '7';
				break;
			case 8:
				hexString += '8';
				break;
			case 9:
				hexString += '9';
				break;
			case 10:
				hexString += 'a';
				break;
			case 11:
				hexString += 'b';
				break;
			case 12:
				hexString += 'c';
				break;
			case 13:
				hexString += 'd';
				break;
			case 14:
				hexString += 'e';
				break;
			case 15:
				hexString += 'f';
				break;
			default:
				hexString += '?';
			}
			switch (low) {
			case 0:
				hexString += '0';
				break;
			case 1:
				hexString += '1';
				break;
			case 2:
				hexString += '2';
				break;
			case 3:
				hexString += '3';
				break;
			case 4:
				hexString += '4';
				break;
			case 5:
				hexString += '5';
				break;
			case 6:
				hexString += '6';
				break;
			case 7:
				hexString += '7';
				break;
			case 8:
				hexString += '8';
				break;
			case 9:
				hexString += '9';
				break;
			case 10:
				hexString += 'a';
				break;
			case 11:
				hexString += 'b';
				break;
			case 12:
				hexString += 'c';
				break;
			case 13:
				hexString += 'd';
				break;
			case 14:
				hexString += 'e';
				break;
			case 15:
				hexString += 'f';
				break;
			default:
				hexString += '?';
			}
		}
		return hexString;
	}

	public static byte[] hex2bin(String hex) {
		byte[] ba = new byte[hex.length() / 2];
		for (int i = 0; i < ba.length; ++i) {
			int value = 0;
			switch (hex.charAt(i * 2)) {
			case '0':
				value += 0;
				break;
			case '1':
				value += 16;
				break;
			case '2':
				value += 32;
				break;
			case '3':
				value += 48;
				break;
			case '4':
				value += 64;
				break;
			case '5':
				value += 80;
				break;
			case '6':
				value += 96;
				break;
			case '7':
				value += 112;
				break;
			case '8':
				value += 128;
				break;
			case '9':
				value += 144;
				break;
			case 'a':
				value += 160;
				break;
			case 'b':
				value += 176;
				break;
			case 'c':
				value += 192;
				break;
			case 'd':
				value += 208;
				break;
			case 'e':
				value += 224;
				break;
			case 'f':
				value += 240;
				break;
			default:
				System.out.println("Hex2bin error on string:" + hex);
				break;
			}
			switch (hex.charAt(i * 2 + 1)) {
			case '0':
				value += 0;
				break;
			case '1':
				value += 1;
				break;
			case '2':
				value += 2;
				break;
			case '3':
				value += 3;
				break;
			case '4':
				value += 4;
				break;
			case '5':
				value += 5;
				break;
			case '6':
				value += 6;
				break;
			case '7':
				value += 7;
				break;
			case '8':
				value += 8;
				break;
			case '9':
				value += 9;
				break;
			case 'a':
				value += 10;
				break;
			case 'b':
				value += 11;
				break;
			case 'c':
				value += 12;
				break;
			case 'd':
				value += 13;
				break;
			case 'e':
				value += 14;
				break;
			case 'f':
				value += 15;
				break;
			default:
				System.out.println("Hex2bin error on string:" + hex);
				break;
			}
			ba[i] = (byte) value;
		}
		return ba;
	}

	/**
	 * Appends an array of bytes to the end of another
	 * @param a
	 * 				The background byte array
	 * @param b
	 * 				The byte array that will be added to the back on a
	 * @return
	 * 				The combined array
	 */
	public static byte[] appendBytes(byte[] a, byte[] b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		byte[] c = new byte[a.length + b.length];
		for (int i = 0; i < a.length; ++i)
			c[i] = a[i];
		for (int i = 0; i < b.length; ++i)
			c[a.length + i] = b[i];
		return c;
	}

	/**
	 * Returns the SHA1 hash of the given string. 
	 * @param message
	 * 					The string to be hashed.
	 * @return
	 * 					The SHA1 hash of the given string.
	 */
	public static String getSHA1(String message) {
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(message.getBytes("UTF-16"));
			sha1 = RoutingTable.bytesToHex(crypt.digest());
		} catch (Exception e) {
			Pelrilia.log.println("Can't perform SHA-1 hashing...");
		}
		return sha1;
	}

	/**
	 * Returns the SHA1 hash of the given byte array.
	 * @param message
	 * 					The byte array to be hashed.
	 * @return
	 * 					The SHA1 hash of the given array.
	 */
	public static String getSHA1(byte[] message) {
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(message);
			sha1 = RoutingTable.bytesToHex(crypt.digest());
		} catch (Exception e) {
			Pelrilia.log.println("Can't perform SHA-1 hashing...");
		}
		return sha1;
	}
}
