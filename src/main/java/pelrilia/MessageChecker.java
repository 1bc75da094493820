package pelrilia;

public class MessageChecker {
	public static String filterMessage(String input) {
		return filterMessage(input,false);
	}
	public static String filterMessage(String input,boolean unrestricted) {
		//function to parse users messages and build them back up or nullify certain html text
		String output = "";
		//tags that are allowed in every message
		String allowedTags[] = {"a href","a>","img src=file:","h1","h2","h3","h4","h5","h6","b>","big","br","caption","centre","cite","code","dd","dl","dt","em","font","hr","i>","map","ol","p>","s>","small","strike","strong","sub","table","tr","td","th","u>","ul"};
		
		//loop through each text looking for anything that sets the function into parsing styles or formatting state
		for(int i = 0;i<input.length();i++) {
			//get current char
			char myChar = input.charAt(i);
			//detect start of an ending or beginning  tag
			if(myChar == '<') {
				boolean allowed = false;
				for(int tagNo = 0;tagNo<allowedTags.length;tagNo++) {
					
					if(input.substring(i+1).startsWith(allowedTags[tagNo])||input.substring(i+1).startsWith('/'+allowedTags[tagNo])) {
						//if the tag is set above as allowed then set the allowed flag
						allowed = true;
					}
				}
				//unrestricted messages may use any tag except img
				if(unrestricted) {
					
					if(!input.substring(i+1).startsWith("img")) {
						allowed = true;
					} 
				}
				
				//allow http img tags whose address starts with a letter or digit
				if(input.substring(i+1).length()>15){
					
					if(input.substring(i+1).startsWith("img src=http://")) {
						
						if((input.charAt(i+1+15)>='a' &&input.charAt(i+1+15)<='z')||(input.charAt(i+1+15)>='A' &&input.charAt(i+1+15)<='Z')||(input.charAt(i+1+15)>='0' &&input.charAt(i+1+15)<='9')) {
							allowed = true;
						}
					}
					
				}
				if(input.substring(i+1).length()>16){
					
					if(input.substring(i+1).startsWith("img src=\"http://")) {
						if((input.charAt(i+1+16)>='a' &&input.charAt(i+1+16)<='z')||(input.charAt(i+1+16)>='A' &&input.charAt(i+1+16)<='Z')||(input.charAt(i+1+16)>='0' &&input.charAt(i+1+16)<='9')) {
							allowed = true;
						}
					}
					
				}
				
				if(allowed) {
					//if the tag was allowed just add a < to the output so it can be read in full
					output += '<';
				} else {
					//otherwise ignore it by converting it it's html version.
					output += "&lt;";
				}
				
			} else if (myChar == '=') {
				//escape = when it directly follows an e, ignoring spaces
				int backsearch = i-1;
				boolean searching = true;
				boolean detected = false;
				while(searching) {
					searching = false;
					if(backsearch>=0 && input.charAt(backsearch) == ' '){
						backsearch--;
						searching = true;
					}
					if(backsearch>=0 && input.charAt(backsearch) == 'e'){
						searching = false;
						detected = true;
					}
				}
				
				if(detected){
					output += "&#61;";
				}else{
					output += "=";
				}
			} else {
				output += myChar;
			}
		}
		output = output.replace("style=", "s=");
		
		return output;
	}
	
}
