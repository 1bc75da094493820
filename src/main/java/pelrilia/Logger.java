/*
 * Writes messages to standard output; the list and array overloads join their elements with " , "
 * into one line, and every overload ends in a single print call.
 */
package pelrilia;

import java.util.ArrayList;

public class Logger {

	public void print(String message) {
		System.out.print(message);
		
	}
	public void println(String message) {
		
		print(message+"\n");
		
	}
	public void println(ArrayList<String> currentCommand) {
		String arrayMessage = "";
		for(int i=0;i<currentCommand.size();i++) {
			arrayMessage += currentCommand.get(i);
			// There is no separator after the last element, so an empty list prints just a
			// newline.
			if(i!=currentCommand.size()-1) {
				arrayMessage+= " , ";
			}
		}
		println(arrayMessage);
	}
	public void println(String[] currentCommand) {
		String arrayMessage = "";
		for(int i=0;i<currentCommand.length;i++) {
			arrayMessage += currentCommand[i];
			if(i!=currentCommand.length-1) {
				arrayMessage+= " , ";
			}
		}
		println(arrayMessage);
	}
}
