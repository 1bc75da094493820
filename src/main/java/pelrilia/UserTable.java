/*
 * Keeps a synchronized table of announced users in eight parallel lists that share one index per
 * entry, so each insert or removal must touch every list at the same position. addUser adds or
 * refreshes entries and posts a "name-hash" line to the Swing user list. getUserServer and
 * getUserPort answer lookups by name and key, skipping entries over 24 hours old. clean drops
 * stale duplicates, findUser searches by name or key hash, and fetchUsertable streams the stored
 * packets to a socket.
 */
package pelrilia;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.swing.SwingUtilities;

// A UserTable holds user entries: name, public key, server address, port,
// timestamp, signature, key hash and the raw announcement packet, kept in parallel lists

public class UserTable
{
	ArrayList<String> usernames;
	ArrayList<String> publicKeys;
	ArrayList<String> serverIPs;
	ArrayList<String> serverPorts;
	ArrayList<String> timestamps;
	ArrayList<String> signatures;
	/**
	 * Holds Encryption.getSHA1 of each entry's key, filled in by addUser and searched by findUser.
	 */
	ArrayList<String> sha1s;
	/**
	 * The stored announcement packets, returned by findUser and sent by fetchUsertable.
	 */
	ArrayList<byte []> userInformation;
	
	public UserTable()
	{
		usernames = new ArrayList<String>();
		publicKeys = new ArrayList<String>();
		serverIPs = new ArrayList<String>();
		serverPorts = new ArrayList<String>();
		timestamps = new ArrayList<String>();
		signatures = new ArrayList<String>();
		sha1s = new ArrayList<String>();
		userInformation = new ArrayList<byte []>();
	}
	
	// add a user into the user table
	// if the user already exists, we update the timestamp,
	// the signature and the packet
	public synchronized void addUser(String user, String key, String ip, String port, String timestamp, String signature, byte [] packet)
	{
		// if the user already exists, update the timestamp and signature
		for (int i=0; i < usernames.size(); i++)
		{
			// An entry is refreshed only when name, key, IP and port all match, so the same name
			// and key on another server gets its own entry, which clean may later remove.
			if (usernames.get(i).equals(user) && publicKeys.get(i).equals(key) && 
				serverIPs.get(i).equals(ip) && serverPorts.get(i).equals(port))
			{
				timestamps.set(i, timestamp);
				signatures.set(i, signature);
				userInformation.set(i, packet);
				return;
			}
		}
		
		// table is full: drop a random entry from the first half
		if (usernames.size() > 10000)
		{
			// The check runs before the add, so the table tops out at 10001 entries: at 10001 one
			// is removed, leaving 10000, and the add brings it back to 10001. The entry removed is
			// taken from indices 0 to 4999.
			Random r = new Random();
			int removeAt = r.nextInt(5000);
			usernames.remove(removeAt);
			publicKeys.remove(removeAt);
			serverIPs.remove(removeAt);
			serverPorts.remove(removeAt);
			timestamps.remove(removeAt);
			signatures.remove(removeAt);
			sha1s.remove(removeAt);
			userInformation.remove(removeAt);
		}
		
		// else add a new user
		usernames.add(user);
		publicKeys.add(key);
		serverIPs.add(ip);
		serverPorts.add(port);
		timestamps.add(timestamp);
		signatures.add(signature);
		userInformation.add(packet);
		
		// The hash is appended after the other lists, but all the lists still have equal length,
		// so it lands at the same index as its entry.
		String sha1 = Encryption.getSHA1(key);
		sha1s.add(sha1);

		System.out.println("USER TABLE:");
		for (int i=0; i < usernames.size(); i++)
		{
			System.out.println("Entry: " + usernames.get(i) + "," + publicKeys.get(i) 
			+ "," + serverIPs.get(i) + "," + serverPorts.get(i) + "," + timestamps.get(i));
		}
		// Uses the same "name-hash" form that findUser splits on "-".
		final String myMsg = user + "-" + sha1;
		final String guiUser = user;
		final String guiPublicKey = key;
		// Without a main GUI the entry is still stored, but nothing is shown.
		if (Pelrilia.myMainGUI == null)
			return;
		Runnable addMessage = new Runnable() { 
			public void run(){
				// Runs later on the Swing event thread. If the friends list's default entry for
				// this name has the same key, the line gets a "-Default" suffix and fixFromList is
				// called.
				int index = Pelrilia.myFriendsList.defaultUsernames.indexOf(guiUser);
				if (index < 0 || !Pelrilia.myFriendsList.defaultPublicKeys.get(index).equals(guiPublicKey))
					MainGUI.UserListModel.addElement(myMsg);
				else{
					MainGUI.UserListModel.addElement(myMsg + "-Default");
					Pelrilia.myFriendsList.fixFromList();
				}
		}};
		SwingUtilities.invokeLater(addMessage);
	}
	
	// given a user with key as publicKey, return the server IPs known for it
	public synchronized ArrayList<String> getUserServer(String user, String key)
	{
		ArrayList<String> userServers = new ArrayList<String>();
		Date d = new Date();
		long timeLong = d.getTime();
		
		for (int i=0; i<usernames.size(); i++)
		{
			if (usernames.get(i).equals(user) && publicKeys.get(i).equals(key))
			{
				// skip entries older than 24 hours, as getUserPort does
				if (Long.parseLong(timestamps.get(i)) + 24 * 60 * 60 * 1000 <= timeLong)
					continue;
				if (serverIPs.get(i).equals(Pelrilia.publicIPaddress))
				{
					userServers.add(serverIPs.get(i));
				}
				else
				{
					userServers.add(serverIPs.get(i));
				}
			}
		}
		return userServers;
	}
	public synchronized String getUserKey(String user)
	{
		// The user must be present. If not, indexOf gives -1 and get throws. With several entries
		// for the name, the first one's key is returned.
		return publicKeys.get(usernames.indexOf(user)); 
	}
	
	public synchronized ArrayList<String> getUserPort(String user, String key)
	{
		ArrayList<String> userServers = new ArrayList<String>();
		Date d = new Date();
		long timeLong = d.getTime();
		
		for (int i=0; i<usernames.size(); i++)
		{
			if (usernames.get(i).equals(user) && publicKeys.get(i).equals(key))
			{
				// skip entries older than 24 hours
				if (Long.parseLong(timestamps.get(i)) + 24 * 60 * 60 * 1000 <= timeLong)
					continue;
				if (serverIPs.get(i).equals(Pelrilia.publicIPaddress))
				{
					userServers.add(serverPorts.get(i));
				}
				else
				{
					userServers.add(serverPorts.get(i));
				}
			}
		}
		return userServers;
	}
	
	/**
	 * An entry is removed only when another entry shares its name and key and its own timestamp is
	 * more than 8 hours (28,800,000 ms) old. A lone entry is kept however old it is. Entries are
	 * marked in the first pass and removed in a second, so indices stay stable while pairs are
	 * compared.
	 */
	public synchronized void clean()
	{
		Date d = new Date();
		long timeLong = d.getTime();
		
		for (int i=0; i<usernames.size(); i++)
		{
			String currentUser = usernames.get(i);
			String currentKey = publicKeys.get(i);
			for (int j=0; j<usernames.size(); j++)
			{
				if (i != j && currentUser.equals(usernames.get(j)) 
					&& currentKey.equals(publicKeys.get(j)))
				{
					// if 8 hours have passed
					if (Long.parseLong(timestamps.get(i)) + 8 * 60 * 60 * 1000 < timeLong)
					{
						usernames.set(i,"!!@!@!!Remove me!!@@!!!");
					}
				}
			}
		}
		
		for (int i=0; i<usernames.size(); i++)
		{
			if (usernames.get(i).equals("!!@!@!!Remove me!!@@!!!"))
			{
				usernames.remove(i);
				publicKeys.remove(i);
				serverIPs.remove(i);
				serverPorts.remove(i);
				timestamps.remove(i);
				signatures.remove(i);
				sha1s.remove(i);
				userInformation.remove(i);
				// Steps back so the entry that shifted into index i is checked too.
				i--;
			}
		}
	}
	
	public synchronized ArrayList<byte []> findUser(String usernameString)
	{
		ArrayList<byte []> matches = new ArrayList<byte []>();
		String user;
		String key;
		
		// "alice-ab12" searches for name "alice" and hash "ab12". A string without "-" is used as
		// both terms.
		if (usernameString.contains("-"))
		{
			user = usernameString.split("-")[0];
			key = usernameString.split("-")[1];
		}
		else
		{
			user = usernameString;
			key = usernameString;
		}
		
		ArrayList<Integer> userFinds = new ArrayList<Integer>();
		ArrayList<Integer> keyFinds = new ArrayList<Integer>();

		for (int i=0; i<usernames.size(); i++)
		{
			if (usernames.get(i).contains(user))
			{
				userFinds.add(i);
			}
		}
		
		for (int i=0; i<sha1s.size(); i++)
		{
			if (sha1s.get(i).contains(key))
			{
				keyFinds.add(i);
			}
		}
		
		// no separator given: match the term against both names and key hashes
		if (user.equals(key))
		{
			for (int i=0; i<userFinds.size(); i++)
			{
				int j = userFinds.get(i);
				matches.add(userInformation.get(j));
			}
			for (int i=0; i<keyFinds.size(); i++)
			{
				int j = keyFinds.get(i);
				matches.add(userInformation.get(j));
			}
			return matches;
		}
		
		// name and key hash given: match entries found by both
		for (int i=0; i<userFinds.size(); i++)
		{
			for (int j=0; j<keyFinds.size(); j++)
			{
				if (userFinds.get(i).equals(keyFinds.get(j)))
				{
					int k = userFinds.get(i);
					matches.add(userInformation.get(k));
				}
			}
		}
		
		return matches;
	}
	
	public synchronized void fetchUsertable(Socket connection)
	{
		try{
		OutputStream out = connection.getOutputStream();
		// Sends the count as two bytes, high then low, because write(int) keeps only the low 8
		// bits. For example, 10001 is sent as 39 and 17. The cap in addUser keeps the count below
		// 65536.
		out.write(Pelrilia.myUserTable.userInformation.size() / 256);
		out.write(Pelrilia.myUserTable.userInformation.size() % 256);
		for (int i = 0; i < Pelrilia.myUserTable.userInformation.size(); i++)
		{
			// Packets are written back to back with no separator or length of their own.
			out.write(Pelrilia.myUserTable.userInformation.get(i));
		}
		}catch(IOException e){
		e.printStackTrace();}
	}
}
