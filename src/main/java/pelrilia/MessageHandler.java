package pelrilia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MessageHandler {
	//object containing functions to read and write commands with sockets
	Socket connection;
	PacketFormatter pf;
	InputStream incomingDataStream;
	InputStreamReader incomingDataReader;
	
	public MessageHandler(Socket myConnection) {
		connection = myConnection;
		pf = new PacketFormatter();
		try {
			incomingDataStream = connection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void enableTimeout() {
		//reads on this socket give up after one second
		try {
			connection.setSoTimeout(1000);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	//overall read function
	public ArrayList<String> readCommand() {
		System.out.println("Reading command");
		//initialize buffers and counters
		ArrayList<String> currentCommand = new ArrayList<String>();
	    try {
		    byte[] argCountBuffer = new byte[4];
		    byte[] sizeCountBuffer = new byte[4];
		    byte[] contentBuffer = null;
		    int state = 0;
		    int argPlace = 0;
		    int sizePlace = 0;
		    int contentPlace = 0;
		    int argCount = 0;
		    int sizeCount = 0;
		    int currentArg = 0;
		    String content = "";
		    
		    boolean start = true;
		    while(true) {
		    	//allows break out of while loop
		    	if(state == 3) {		    		
		    		break;
		    	}
		    	int incomingInt = incomingDataStream.read();
		    	//end stream
		    	if(incomingInt == -1) {
		    		System.out.println("Close connection");
		    		break;
		    	}	
		    	//if we are at the very first byte check for binary commands
		    	if(start && incomingInt==127) {
		    		Pelrilia.UserInfo.receivePacket(connection);
		    		currentCommand.add("BinaryCommand");
		    		break;
		    		
		    	}
		    	//if we are at the very first byte check for binary commands
		    	if(start && incomingInt==126) {
		    		Pelrilia.finder.receivePacket(connection);
		    		currentCommand.add("BinaryCommand");
		    		break;
		    		
		    	}
		    	//if we are at the very first byte check for binary commands
		    	if(start && incomingInt==125) {
		    		Pelrilia.UserInfo.fetchUsertable(connection);
		    		currentCommand.add("BinaryCommand");
		    		break;
		    		
		    	}
		    	//read a broadcast packet into a buffer and propagate it
		    	if(start && incomingInt>100 && incomingInt <125) {
		    		int packetSize = incomingDataStream.read();
		    		if(packetSize < 0) {
		    			packetSize+=256;
		    		}
		    		byte packet[] = new byte[packetSize+2]; //relayed whole: type, size and data
		    		int writing = 0;
		    		packet[writing++] = (byte)incomingInt;
		    		packet[writing++] = (byte)packetSize;
		    		for(int i = 0;i<packetSize;i++) {
		    			packet[writing++] = (byte)incomingDataStream.read();
		    		}
		    		Pelrilia.myRoutingTable.broadcastExcept(packet, connection);
		    		currentCommand.add("BinaryCommand");
		    		break;
		    		
		    	}
		    	
		    	start = false;
		    	byte incomingByte = (byte)incomingInt;
			    //decides what to do with the incoming byte based on which variable we are trying to fill up
			    switch(state) {
			    case 0:
			    	argCountBuffer[argPlace++] = incomingByte;
			    	if(argPlace == 4) {
			    		argPlace = 0;
			    		state = 1;
			    		argCount = pf.byteArrayToInt(argCountBuffer);
			    	}
			    	break;
			    case 1:
					sizeCountBuffer[sizePlace++] = incomingByte;
					if(sizePlace == 4) {
						sizePlace = 0;
						state = 2;
						sizeCount = pf.byteArrayToInt(sizeCountBuffer);
						if(sizeCount>52428800) {
			    			System.out.println("Message Claimed Size of 50mb+ discarding");
			    			return currentCommand;
			    		}
						//we load the byte to be read in into the contentbuffer array
						contentBuffer = new byte[sizeCount];
						//in the event of an empty comman skip state two where we would read in the contents, but still count it
						if(sizeCount == 0) {
							currentCommand.add("");
							state = (++currentArg == argCount) ? 3 : 1;
						}
						
					}
					break;
			    case 2:
			    	contentBuffer[contentPlace++] = incomingByte;
			    	//looks for completed contents and convert to a string before adding to the command array
			    	if(contentPlace==sizeCount) {
			    		contentPlace = 0;
			    		currentArg++;
			    		if(currentArg==argCount) {
			    			state = 3;
			    		}
			    		else {
			    			state = 1;
			    			
			    		}
			    		
			    		content = new String(contentBuffer, StandardCharsets.UTF_8);
			    		sizeCount = 0;
			    		currentCommand.add(content);
			    		content = "";
			    		
			    		
			    	}
			    	break;
			    }
		    }
		
		
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	currentCommand.clear();
	    }
		return currentCommand;
	}
	//basic command writer to allow easier formatting
	public void writeCommand(String... in) {
		try {
			connection.getOutputStream().write(pf.formPacket(in));
			connection.getOutputStream().flush();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	
}
