package pelrilia;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class PacketFormatter {
	
	public  byte[] formPacket(String... in){
		//Get data memory requirements for packet
		int totalLength = 4;
		byte[][] items = new byte[in.length][]; //Each item travels as UTF-8
		for(int i = 0; i < in.length; i++){
			items[i] = in[i].getBytes(StandardCharsets.UTF_8);
			totalLength+=4;
			totalLength+= items[i].length;
		}
		
		byte[] buffer = new byte[totalLength];
		
		//Form a packet including the metadata for the packet to allow for a commands to be split into different items
		
		int currentPlace = 0;
		
		//Add the number of items to the packet
		byte[] argCount = intToByteArray(in.length);
		for(int i = 0;i<4;i++){buffer[currentPlace++] = argCount[i];}
		
		for(int i = 0; i < in.length; i++){
			byte[] stringSize = intToByteArray(items[i].length);
			for(int j = 0;j<4;j++){
				buffer[currentPlace++] = stringSize[j];
			}
			
			for(int j = 0; j < items[i].length; j++){
				buffer[currentPlace++] = items[i][j];
			}
		}
		return buffer;
	}
	

	
	
	
	//This command is the same but accepts a String ArrayList
	public  byte[] formPacket(ArrayList<String> in){
		String[] converted = new String[in.size()];
		for(int i = 0;i < in.size(); i++){
			converted[i] = in.get(i);
		}
		return formPacket(converted);
	}
	
	public  ArrayList<String> breakUp(String formattedMessage){
		ArrayList<String> currentCommand = new ArrayList<String>();
		
		
		
		
		
		try {
			
			

			
			byte[] argCountBuffer = new byte[4];
			byte[] sizeCountBuffer = new byte[4];
			byte[] contentBuffer = null;
			int state = 0; //Started with new packet
			int argPlace = 0; //Holds our place in reading the packet
			int sizePlace = 0; //Holds our place in the size for each packet
			int contentPlace = 0; //Holds our place in the content
			int argCount = 0; //Keeps track of how many commands we have
			int sizeCount = 0; //Holds how much memory each command needs
			int currentArg = 0; //Tracks the current command
			String content = "";
			
			int readPlace = 0; //Sets the position we are at in the formatted message
			
			while (true) {
				if (state == 3) {break;}
				
				 int incomingInt = formattedMessage.charAt(readPlace++);
				 if (incomingInt == -1)
		         {
					 System.out.println("Close connection");
					 break;
		         }
		         byte incomingByte = (byte) incomingInt;
		         
		         switch (state){
		         
		         //Collecting the number of arguments to read into array
		         case 0:
		        	 
		        	 argCountBuffer[argPlace++] = incomingByte;
		        	 
		        	 //if finished reading the command count
		        	 if (argPlace == 4){
		        		 argPlace = 0;
		        		 state = 1; //Move onto collecting the size of the next message
		        		 
		        		 
		        		 //Parse the incoming byte array
		        		 argCount = byteArrayToInt(argCountBuffer);
		        	 }
		        	 
		        	 break;
		         
		         case 1:
		        	 
		        	 sizeCountBuffer[sizePlace++] = incomingByte;
		        	 
		        	 //If the size of the next message is acquired
		        	 if (sizePlace == 4){
		        		 sizePlace = 0;
		        		 state = 2; //Collect the data
		        		 sizeCount = byteArrayToInt(sizeCountBuffer);
		        		 if (sizeCount < 0 || sizeCount > formattedMessage.length() - readPlace){
		        			 throw new IllegalArgumentException("Invalid item size: " + sizeCount);
		        		 }
		        		 contentBuffer = new byte[sizeCount]; //Create the data storage for this content
		        		 
		        		 if (sizeCount == 0){ //An empty item still counts
		        			 currentCommand.add("");
		        			 state = (++currentArg == argCount) ? 3 : 1;
		        		 }
		        		 
		        		 
		        	 }
		        	 
		        	 break;
		         
		         case 2:
		        	 
		        	 
		        	 
		        	 contentBuffer[contentPlace++] = incomingByte;
		        	 
		        	 //If content has been fully collected
		        	 if (contentPlace == sizeCount){
		        		 contentPlace = 0;
		        		 
		        		 if (++currentArg == argCount){
		        			 state = 3; //If this was the last message, end the read operation
		        		 }
		        		 else{
		        			 state = 1; //Else collect the next argument
		        		 }
		        		 
		        		 //Convert bytes into content
		        		 
		        		 content = new String(contentBuffer, StandardCharsets.UTF_8);
		        		 sizeCount = 0;
		        		 
		        		
		        		 currentCommand.add(content);
		        		 content = "";
		        		 
		        		 
		        	 }
		        	 
		        	 break;
		         }
		         
		         
			
			
			}
		       
		}
		
		
		
		catch (Exception e) {
			e.printStackTrace();
			currentCommand.clear();
		}
		
			return currentCommand;
		
		
	}
	
	public  ArrayList<ArrayList<String>> extractFromFile(FileInputStream inputFile){
		
		ArrayList<ArrayList<String>> commandList = new ArrayList<ArrayList<String>>();
		
		boolean reading = true;
		
		while (reading){
		
		ArrayList<String> currentCommand = new ArrayList<String>();
		
		try {
			
			

			
			byte[] argCountBuffer = new byte[4];
			byte[] sizeCountBuffer = new byte[4];
			byte[] contentBuffer = null;
			int state = 0; //Started with new packet
			int argPlace = 0; //Holds our place in reading the packet
			int sizePlace = 0; //Holds our place in the size for each packet
			int contentPlace = 0; //Holds our place in the content
			int argCount = 0; //Keeps track of how many commands we have
			int sizeCount = 0; //Holds how much memory each command needs
			int currentArg = 0; //Tracks the current command
			String content = "";
			
			while (true) {
				if (state == 3) {break;}
				
				 int incomingInt = inputFile.read();
				 if (incomingInt == -1)
		         {
					 System.out.println("Close file");
					 reading = false;
					 break;
		         }
		         byte incomingByte = (byte) incomingInt;
		         
		         switch (state){
		         
		         //Collecting the number of arguments to read into array
		         case 0:
		        	 
		        	 argCountBuffer[argPlace++] = incomingByte;
		        	 
		        	 //if finished reading the command count
		        	 if (argPlace == 4){
		        		 argPlace = 0;
		        		 state = 1; //Move onto collecting the size of the next message
		        		 
		        		 
		        		 //Parse the incoming byte array
		        		 argCount = byteArrayToInt(argCountBuffer);
		        	 }
		        	 
		        	 break;
		         
		         case 1:
		        	 
		        	 sizeCountBuffer[sizePlace++] = incomingByte;
		        	 
		        	 //If the size of the next message is acquired
		        	 if (sizePlace == 4){
		        		 sizePlace = 0;
		        		 state = 2; //Collect the data
		        		 sizeCount = byteArrayToInt(sizeCountBuffer);
		        		 System.out.println("Size: " + sizeCount);
		        		 if (sizeCount < 0 || sizeCount > inputFile.getChannel().size() - inputFile.getChannel().position()){
		        			 throw new IllegalArgumentException("Invalid item size: " + sizeCount);
		        		 }
		        		 contentBuffer = new byte[sizeCount]; //Create the data storage for this content
		        		 
		        		 if (sizeCount == 0){ //An empty item still counts
		        			 currentCommand.add("");
		        			 state = (++currentArg == argCount) ? 3 : 1;
		        		 }
		        		 
		        		 
		        	 }
		        	 
		        	 break;
		         
		         case 2:
		        	 
		        	 
		        	 
		        	 contentBuffer[contentPlace++] = incomingByte;
		        	 
		        	 //If content has been fully collected
		        	 if (contentPlace == sizeCount){
		        		 contentPlace = 0;
		        		 
		        		 if (++currentArg == argCount){
		        			 state = 3; //If this was the last message, end the read operation
		        		 }
		        		 else{
		        			 state = 1; //Else collect the next argument
		        		 }
		        		 
		        		 //Convert bytes into content
		        		 
		        		 content = new String(contentBuffer, StandardCharsets.UTF_8);
		        		 sizeCount = 0;
		        		 
		        		
		        		 currentCommand.add(content);
		        		 content = "";
		        		 
		        		 
		        	 }
		        	 
		        	 break;
		         }
		         
		         
			
			
			}
		       
		}
		
		
		
		catch (Exception e) {
			e.printStackTrace();
			currentCommand.clear();
			reading = false; //The rest of the file can't be read in step
		}
		
		if (reading){ //Not the end of the file, where no command was read
			commandList.add(currentCommand);
		}
		
	} //While reading
		
		
		return commandList;
		
		
	}

	//Convert char to byte
	public byte[] charToByteArray(char myChar){
		byte[] out = new byte[2];
		out[0] = (byte) (myChar >>> 8);
		out[1] = (byte) (myChar);
		return out;
	}
	
	//Convert two bytes to char
	public char byteArrayToChar(byte first,byte second){
		return (char)((first & 0xFF) << 8 | (second & 0xFF));
	}
	public  int byteArrayToInt(byte[] ba) 
	{
	    return   ba[3] << 24 
	           | (ba[2] & 0xFF) << 16 
	           | (ba[1] & 0xFF) << 8 
	           | (ba[0] & 0xFF);
	}
	public byte[] intToByteArray(int i){
		byte[] ba = new byte[4];
	    ba[3] = (byte) (i >> 24);
	    ba[2] = (byte) (i >> 16);
	    ba[1] = (byte) (i >> 8);
	    ba[0] = (byte) (i);
	    return ba;
	}
}
