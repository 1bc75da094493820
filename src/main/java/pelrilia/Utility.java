/*
 * Static string helpers: two key conversions that return their input unchanged, and a check that a
 * string is a dotted IPv4 address or a hexadecimal colon-form IPv6 address.
 */
package pelrilia;

public class Utility
{
	public static String compressKey(String publicKey)
	{
		return publicKey;
	}
	
	public static String uncompressKey(String compressedPublicKey)
	{
		return compressedPublicKey;		
	}
	
	public static boolean isIPaddress(String ipaddress)
	{
		if (ipaddress.length() > 70)
			return false;
		else if (ipaddress.contains("."))
		{
			if (ipaddress.equals("0.0.0.0"))
				return false;
			
			// Only digits and dots may appear, and there must be exactly three dots.
			int dotCount = 0;
			for (int i=0; i<ipaddress.length(); i++)
			{
				if (ipaddress.charAt(i) == '.')
				{
					dotCount++;
					continue;
				}
				else if (ipaddress.charAt(i) < '0' || ipaddress.charAt(i) > '9')
				{
					return false;
				}
			}
			if (dotCount != 3)
			{
				return false;
			}
			
			// The limit of -1 keeps trailing empty parts, so "1.2.3." yields four parts and fails
			// on the empty last one. Because the parts are digits only, no value can be negative,
			// and "256" fails the bound of 255.
			String [] numbers = ipaddress.split("\\.", -1);
			for (int i=0; i<4; i++)
			{
				// empty or overlong parts are not valid octets
				if (numbers[i].isEmpty() || numbers[i].length() > 3)
				{
					return false;
				}
				if (Integer.valueOf(numbers[i])<0 || Integer.valueOf(numbers[i])>255)
				{
					return false;
				}
			}
			return true;
		}
		else if (ipaddress.contains(":"))
		{
			for (int i=0; i<ipaddress.length(); i++)
			{
				if (!((ipaddress.charAt(i) >= '0' && ipaddress.charAt(i) <= '9')
					||(ipaddress.charAt(i) >='a' && ipaddress.charAt(i)<='f')
					||(ipaddress.charAt(i) >='A' && ipaddress.charAt(i)<='F')
					|| ipaddress.charAt(i) == ':'))
				{
					return false;
				}
			}
			// one "::" at most, groups of one to four digits: eight of them, or fewer around the "::"
			String [] halves = ipaddress.split("::", -1);
			if (halves.length > 2)
			{
				return false;
			}
			int groups = 0;
			for (String half : halves)
			{
				for (String group : half.isEmpty() ? new String[0] : half.split(":", -1))
				{
					if (group.isEmpty() || group.length() > 4)
					{
						return false;
					}
					groups++;
				}
			}
			return halves.length == 2 ? groups < 8 : groups == 8;
		}
		else
			return false;
	}
}
