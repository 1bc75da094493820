package pelrilia;

import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;

public class RoutingTable {

	//Keeps track of which hosts we can broadcast to
	ArrayList<Socket> relayingToSocket = new ArrayList<Socket>();
	ArrayList<PrintStream> relayingTo = new ArrayList<PrintStream>();
	
	//Keeps track of which users are where
	ArrayList<String> users = new ArrayList<String>();
	ArrayList<String> publicKeys = new ArrayList<String>();
	
	//Keeps track of recently relayed messages
	
	ArrayList<String> doNotResend = new ArrayList<String>();
	ArrayList<Long> doNotResendTimes = new ArrayList<Long>();
	
	//Connection Info
	public String serverIPConnectedTo;
	public Integer serverPortConnectedTo;

	public synchronized void addLink(PrintStream relayTo,Socket relaySocket){
		addLink(relayTo, relaySocket,"","");
	}
	public synchronized void addLink(PrintStream relayTo,Socket relaySocket,String username,String publicKey){
		relayingTo.add(relayTo);
		relayingToSocket.add(relaySocket);
		users.add(username);
		publicKeys.add(publicKey);
	}
	
	public synchronized int getConnectionCount(){
		//Includes connection to main server
		return (1 + relayingTo.size());
	}
	
	
	//Broadcast a message to all hosts connected to
	public synchronized void broadcast(byte[] message){
		
		for(int i = 0;i < relayingTo.size();i++){
			try{
				relayingTo.get(i).write(message);
			}
			catch (Exception e){
				relayingTo.remove(i);
				relayingToSocket.remove(i);
				users.remove(i);
				publicKeys.remove(i);
				i--;
				
			}
		}
	}
	//broadcast to just one host
	
	public synchronized void sendToSocket(Socket mySocket,String user,String key,String msg,String fUser,String fKey,String signature,String append){
		
		MessageHandler mh = new MessageHandler(mySocket);
		
		if (append != null){
		mh.writeCommand("PUBLISH", user,key,msg,fUser,fKey,signature,append);
		}
		else{
		mh.writeCommand("PUBLISH", user,key,msg,fUser,fKey,signature);
		}
		
		
	}
	
	//Broadcast a message to all hosts connected to, with the exception of one
	public synchronized void broadcastExcept(byte[] message,Socket except){
		
		//Convert message to a sha1 string
		String sha1 = Encryption.getSHA1(message);
		
		
		// Remove outdated SHA1 codes (Older than 3 seconds)
		Date currentTime = new Date();
		for(int i = 0;i < doNotResendTimes.size();i++){
			if (currentTime.getTime() - 3000 > doNotResendTimes.get(i)){
				doNotResend.remove(i);
				doNotResendTimes.remove(i);
				i--;
			}
		}
		
		//If don't resend code, return
		if (doNotResend.contains(sha1)){
			return;
		}
		doNotResend.add(sha1);
		doNotResendTimes.add(currentTime.getTime());
		if (doNotResend.size() > 250){
			doNotResend.remove(0);
			doNotResendTimes.remove(0);
		}
		
		
		for(int i = 0;i < relayingTo.size();i++){
			try{
				if (except != relayingToSocket.get(i)){
					relayingTo.get(i).write(message);
				}
			}
			catch (Exception e){
				relayingTo.remove(i);
				relayingToSocket.remove(i);
				users.remove(i);
				publicKeys.remove(i);
				i--;
				
			}
		}
		
		
	}
	
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
}
