/*
 * Holds a group's founder and its admins, users and deleted users as pairs of parallel name and
 * key lists. getUsers() merges the founder, admins and users into one name list and a matching key
 * list, drops repeated name-and-key pairs, and caches the keys. getKeys() returns that cache, so
 * it is null until getUsers() has run and reflects only the last call.
 */
package pelrilia;

import java.util.ArrayList;

public class Group {
	public String groupName;
	public String founderName;
	public String founderPublicKey;
	public String founderSHA1;
	
	/**
	 * Each list pairs with the key list below it by index; getUsers() reads adminsKeys.get(i) for
	 * every admin, so the key list must be at least as long.
	 */
	public ArrayList<String> admins = new ArrayList<String>();
	public ArrayList<String> adminsKeys = new ArrayList<String>();
	public ArrayList<String> users = new ArrayList<String>();
	public ArrayList<String> usersKeys = new ArrayList<String>();
	public ArrayList<String> deletedUsers = new ArrayList<String>();
	public ArrayList<String> deletedKeys = new ArrayList<String>();
	
	private ArrayList<String> lastGroupKeys;

	/**
	 * 
	 * @return an ArrayList<String> of the group user names
	 */
	public ArrayList<String> getUsers(){
		ArrayList<String> groupUsers = new ArrayList<String>();
		ArrayList<String> groupKeys = new ArrayList<String>();
		groupUsers.add(founderName);
		groupKeys.add(founderPublicKey);
		for(int i=0; i<admins.size(); i++){
			groupUsers.add(admins.get(i));
			groupKeys.add(adminsKeys.get(i));
		}
		for(int i=0; i<users.size(); i++){
			groupUsers.add(users.get(i));
			groupKeys.add(usersKeys.get(i));
		}
		
		for (int i=0; i<groupUsers.size(); i++){
			for (int j=0; j<groupUsers.size(); j++){
				// For founder A/k1, admin A/k1 and user B/k2, the match i=0, j=1 removes the
				// second A, and j-- makes B be checked next, giving [A, B]; the same name with a
				// different key is kept.
				if ((i!=j) && (groupUsers.get(i).equals(groupUsers.get(j))) && (groupKeys.get(i).equals(groupKeys.get(j)))){
					groupUsers.remove(j);
					groupKeys.remove(j);
					j--;
				}
			}
		}
		//removes duplicated entries
		
		lastGroupKeys = groupKeys;
		
		return groupUsers;
	}
	
	public ArrayList<String> getKeys(){
		return lastGroupKeys;
	}
}
