package pelrilia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class ServerTable {

	ArrayList<String> serverIP = new ArrayList<String>();
	ArrayList<Integer> serverPort = new ArrayList<Integer>();
	ArrayList<Date> lastSeen = new ArrayList<Date>();
	ArrayList<Integer> nodeCount = new ArrayList<Integer>(); //Last seen amount of connected nodes for this node
	
	int entrySize = 0;
	int mutexBlock = 0;

	//Add server entry to database (If does not exist)
	public synchronized void addServer(String IPaddress,int port){
		
		//Check if server exists in the table, if so don't duplicate
		boolean alreadyExists = false;
		int existing = 0;
		
		for(int i = 0; i < serverIP.size();i++){
			if (serverIP.get(i).equals(IPaddress) && serverPort.get(i) == port){
				alreadyExists = true;
				existing = i;
			}
		}
		
		if (alreadyExists == false){
		serverIP.add(IPaddress);
		serverPort.add(port);
		lastSeen.add(new Date());
		nodeCount.add(0);
		entrySize++;
		}
		//If we saw it before update the date
		else{
			lastSeen.set(existing, new Date());
		}
		//Save the node list to disk
		
		try {
		    Writer writer = new BufferedWriter(new OutputStreamWriter(
		          new FileOutputStream("nodes.txt"), "utf-8"));
		    
		 for (int i = 0; i < serverIP.size();i++){
			 writer.write(serverIP.get(i) + " " + serverPort.get(i) + "\r\n");

		 	}
		 writer.close();
		
		} catch (Exception e) {
			System.out.println("Node List Save Failed");
			System.out.println(e.getLocalizedMessage());
		} 
		
		
	}
	
	//Add all saved servers from the nodes.txt text file
	public void loadSaved(){
		
		try {
			 BufferedReader br = new BufferedReader(new FileReader("nodes.txt"));
			 
			 String line;
			 while ((line = br.readLine()) != null) {
				 
				 int linesplit = line.indexOf(" ");
				 Pelrilia.myServerTable.addServer(line.substring(0, linesplit), Integer.parseInt(line.substring(linesplit + 1, line.length())));
				 
			 }  
			 br.close();
		 
		 
		 
		
		} catch (Exception e) {
			System.out.println("Node List Load Failed");
			System.out.println(e.getLocalizedMessage());
		} 
	}
	
	//Update the nodeCount of a server
		public synchronized void setNodeCount(String ip,int port,int nodeNo){
			
			for(int i = 0; i < serverIP.size();i++){
				if (serverIP.get(i).equals(ip) && serverPort.get(i).equals(port)){
					nodeCount.set(i, nodeNo);
				}
			}
			
		}
	
	public synchronized ArrayList<String> getRandomServerList(){
		
		
		ArrayList<String> randomServerList = new ArrayList<String>();
		
		Random r = new Random();
		int select = 0;
		
		if(serverIP.size() == 0){
			return randomServerList;
		}
		
		for (int i = 0;i< 30;i++){
			select = r.nextInt(serverIP.size());
			
			if (!randomServerList.contains(serverIP.get(select))){
				randomServerList.add(serverIP.get(select));
				randomServerList.add(serverPort.get(select).toString());
			
			}
						
		}
		
		return randomServerList;
		
	}
	
	public Integer getEntries(){
		return serverIP.size();
	}
	// get the ip address of a server in the table
	public String getServerIP(int i){
		return serverIP.get(i);
	}
	//get the port of a server in the table
	public Integer getServerPort(int i){
		return serverPort.get(i);
	}
	
	//Select a random server to connect to (For load balancing)
	public Integer selectServer(){
		
			Random r = new Random();
			//Get total number of nodes
			
			//The total may overflow an int, so it is capped below
			int totalNodes = 0;
			
			for(int i = 0; i < getEntries(); i++){
				totalNodes += nodeCount.get(i);
			}
			
			if (totalNodes < 0){
				totalNodes = Integer.MAX_VALUE;
			}


		
		if (totalNodes == 0){
			return 0;
		}
		
		System.out.println(totalNodes);
		//Select random position 
		int select = r.nextInt(totalNodes);
		
		System.out.println("Total Nodes");
		System.out.println(totalNodes);
		//Select random position and find out where it lands
		long findPlace = 0;
		for(int i = 0; i < getEntries(); i++){
			findPlace += nodeCount.get(i);
			
			if (findPlace > select){
				System.out.println(i);
				return i;
			}
		}
	
		return 0;
	}
}
