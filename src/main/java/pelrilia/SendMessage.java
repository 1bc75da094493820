package pelrilia;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;

public class SendMessage extends Thread{

	String tUsername;
	String tKey;
	String tMessage;
	String tFrom;
	String tFromKey;
	String tSignature;
	byte[] tAppend;
	
	public void run() {
		
		sendMsg(tUsername,tKey,tMessage,tFrom,tFromKey,tSignature,tAppend);
		
	}

	//Step one, take a plain text message, encrypt it with the recipient's public key,
	// sign it together with the from field, then send it
	public void sendMsgEncrypt(String username,String publicKey,String message,String from,String fromPublicKey,byte[] append){

		String encryptedMessage = Pelrilia.encrypt.encrypt(message, publicKey);
		System.out.println("SHA1 Message Signing:");
		System.out.println(username+ ":" + publicKey + ":" + encryptedMessage +":" + from +":" + Pelrilia.encrypt.convertByteArray(append));
		String signature = Pelrilia.encrypt.sign(username+ ":" + publicKey + ":" + encryptedMessage +":" + from +":" + Pelrilia.encrypt.convertByteArray(append));
		
		sendMsg(username,publicKey,encryptedMessage,from,fromPublicKey,signature,append);
	}
	
	// Step two, get all the servers this user is on, get their ip address, resolve their port.
	//And try to send the message to these users, first user to send it to successfully will stop the loop
	
	public void sendMsg(String username,String publicKey,String message,String from,String fromPublicKey,String signature,byte[] append){
		
		//First try to send the message directly
		ArrayList<String> ipaddress = Pelrilia.myUserTable.getUserServer(username, publicKey);
		ArrayList<String> port = Pelrilia.myUserTable.getUserPort(username, publicKey);
		
		String compressedPK = Utility.compressKey(publicKey);
		String fromCompressedPK = Utility.compressKey(fromPublicKey);
		String sha1 = Encryption.getSHA1(from + fromPublicKey + message);
		System.out.println("Sending Message");
		for(int i =0; i <ipaddress.size();i++){
			try(Socket connection = new Socket()){ // closed after each attempt
				
				System.out.println("Sending message to:");
				System.out.println(ipaddress.get(i));
				System.out.println(port.get(i));
				try{ 
				connection.connect(new InetSocketAddress(ipaddress.get(i), Integer.valueOf(port.get(i))), 1000);
				}
				catch (IOException f){ System.out.println(ipaddress.get(i) +":" + port.get(i)); f.printStackTrace();
				}
				MessageHandler mh = new MessageHandler(connection);
				
				int msgLength = message.length();
				mh.writeCommand("ASK",sha1,String.valueOf(msgLength));
				ArrayList<String> askReply = mh.readCommand();
				if(askReply.size() > 0 && askReply.get(0).equals("MSGGRANT")){
					
					if (append != null){ 
						mh.writeCommand("PUBLISH", username,compressedPK,message,from,fromCompressedPK,signature,Pelrilia.encrypt.convertByteArray(append));
					}
					else{
						mh.writeCommand("PUBLISH", username,compressedPK,message,from,fromCompressedPK,signature);
					}
					
				}
				
				if(askReply.size() > 0 && (askReply.get(0).equals("MSGGRANT") | askReply.get(0).equals("MSGDENY"))){	
					// Challenge the recipient to prove it holds the key
					SecureRandom r = new SecureRandom();
					byte[] rand = new byte[10];
					r.nextBytes(rand);
					String confirmString = Pelrilia.encrypt.convertByteArray(rand);
					
					mh.writeCommand("CONFIRM",confirmString);
					
					
					ArrayList<String> confirmReply = mh.readCommand();
					if(confirmReply.size() > 0 && confirmReply.get(0).equals("CONFIRMIDEN")){
						if(! Pelrilia.encrypt.verify("Protocol Confirming Identity:" + confirmString,confirmReply.get(1),publicKey)){
							Pelrilia.log.println("Bad confirm signature...");
							continue;
						}
						

						else{
							Pelrilia.log.println("Message Delivered Sucessfully!");
							Pelrilia.myMessageTable.removeMessage(username,compressedPK, message,from,fromCompressedPK);
							
							return;
						}
						
					}
					
				}	
			} catch (Exception e){
				
				
			}
		}//End of sending a message
		
		
		Pelrilia.log.println("Message will be delivered when user comes online");
		
		Pelrilia.myMessageTable.addMessage(username,compressedPK, message,from,fromCompressedPK,signature,Pelrilia.encrypt.convertByteArray(append));
		
		//Try and send it to four random servers
		
		ArrayList<String> servers = Pelrilia.myServerTable.getRandomServerList();
		
		int sentTo = 0;
		for(int n = 0; sentTo < 4 && n < servers.size(); n = n + 2){
		
			try{
				
				
				///Not sending to myself...
				if (servers.get(n + 0).equals(Pelrilia.publicIPaddress)){
					continue;
				}
					Socket connection = new Socket();
				
					try{ 
						connection.connect(new InetSocketAddress(servers.get(n + 0), Integer.valueOf(servers.get(n + 1))), 1000);
				
					}
					catch (IOException f){ 
						continue; //Server didn't connect try next one...
					}
					
					MessageHandler mh = new MessageHandler(connection);
					if(append != null){
					mh.writeCommand("PUBLISH", username,compressedPK,message,from,fromCompressedPK,signature,Pelrilia.encrypt.convertByteArray(append));
					}
					else {
						mh.writeCommand("PUBLISH", username,compressedPK,message,from,fromCompressedPK,signature);
					}
					connection.close();
					
					sentTo++; //Sent
	
				
				
				} catch (Exception e){
					//server didn't connect next one...
					
				}
			
				
				
			
		}
		
		

		
	}
	
	
}
