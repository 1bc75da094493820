/*
 * Stand-in for a home router's UPnP gateway (an Internet Gateway Device), for running and testing the
 * program's Upnp thread on a machine with no router. It is not part of the program.
 *
 * It answers the SSDP search on 239.255.255.250:1900 with the location of its device description,
 * serves that description (a WANIPConnection service and its control URL), and answers the SOAP
 * actions of Upnp's path: GetStatusInfo, GetExternalIPAddress and AddPortMapping. It keeps the port
 * mappings it is given and prints each one.
 *
 * Run: java stubs/UpnpGateway.java LOCAL_ADDRESS EXTERNAL_ADDRESS
 *   LOCAL_ADDRESS    the router's own address on the LAN (an address of one of this machine's interfaces)
 *   EXTERNAL_ADDRESS the address it reports as its external one
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpnpGateway {
	static final String WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1";
	static final String WAN_CIF = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";

	static String externalAddress;
	// "PROTOCOL EXTERNAL_PORT" -> "INTERNAL_CLIENT:INTERNAL_PORT DESCRIPTION"
	static final Map<String, String> mappings = new TreeMap<String, String>();

	public static void main(String[] args) throws Exception {
		InetAddress local = InetAddress.getByName(args[0]);
		externalAddress = args[1];

		HttpServer http = HttpServer.create(new InetSocketAddress(local, 0), 0);
		http.createContext("/description.xml", UpnpGateway::description);
		http.createContext("/control", UpnpGateway::control);
		http.start();
		String location = "http://" + local.getHostAddress() + ":" + http.getAddress().getPort() + "/description.xml";

		MulticastSocket ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900), NetworkInterface.getByInetAddress(local));
		System.out.println("UPnP gateway " + location + ", external address " + externalAddress);

		byte[] buffer = new byte[2048];
		while (true) {
			DatagramPacket request = new DatagramPacket(buffer, buffer.length);
			ssdp.receive(request);
			String search = new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII);
			String target = header(search, "ST");
			if (!search.startsWith("M-SEARCH") || target == null
					|| !(target.endsWith(":InternetGatewayDevice:1") || target.equals(WAN_IP)))
				continue;
			byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nST: " + target + "\r\nUSN: uuid:stand-in-gateway::" + target
					+ "\r\nEXT:\r\nSERVER: stand-in UPnP/1.0\r\nLOCATION: " + location + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
			ssdp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
		}
	}

	/**
	 * Only a line whose part before the first colon is the name passes; a line starting with a
	 * colon is skipped.
	 */
	static String header(String message, String name) {
		for (String line : message.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
				return line.substring(colon + 1).trim();
		}
		return null;
	}

	static void description(HttpExchange exchange) throws IOException {
		// The SCPD and event URLs listed here are not served by this stub, so asking for them
		// gives 404, unlike a gateway, which serves its service descriptions.
		respond(exchange, 200, "<?xml version=\"1.0\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType><friendlyName>Stand-in gateway</friendlyName>"
				+ "<serviceList><service><serviceType>" + WAN_CIF + "</serviceType><serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId>"
				+ "<controlURL>/control</controlURL><eventSubURL>/events</eventSubURL><SCPDURL>/cif.xml</SCPDURL></service>"
				+ "<service><serviceType>" + WAN_IP + "</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
				+ "<controlURL>/control</controlURL><eventSubURL>/events</eventSubURL><SCPDURL>/ip.xml</SCPDURL></service>"
				+ "</serviceList></device></root>");
	}

	static void control(HttpExchange exchange) throws IOException {
		String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
		String action = soapAction == null ? "" : soapAction.replace("\"", "").replaceFirst(".*#", "");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String result;
		switch (action) {
		case "GetStatusInfo":
			// Fixed answers: always Connected with an uptime of 1, whatever is asked.
			result = "<NewConnectionStatus>Connected</NewConnectionStatus><NewLastConnectionError>ERROR_NONE</NewLastConnectionError><NewUptime>1</NewUptime>";
			break;
		case "GetExternalIPAddress":
			result = "<NewExternalIPAddress>" + externalAddress + "</NewExternalIPAddress>";
			break;
		case "AddPortMapping":
			String mapping = argument(body, "NewProtocol") + " " + argument(body, "NewExternalPort");
			String target = argument(body, "NewInternalClient") + ":" + argument(body, "NewInternalPort") + " " + argument(body, "NewPortMappingDescription");
			synchronized (mappings) {
				// Every mapping is accepted and replaces any earlier one with the same protocol
				// and external port, where a router can refuse a conflicting mapping.
				mappings.put(mapping, target);
			}
			System.out.println("Port mapping " + mapping + " -> " + target);
			result = "";
			break;
		default:
			// Any other action, such as one that deletes or lists mappings, gets a fault here,
			// where a gateway would carry it out.
			respond(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
					+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode><errorDescription>Invalid Action</errorDescription>"
					+ "</UPnPError></detail></s:Fault>"));
			return;
		}
		respond(exchange, 200, envelope("<u:" + action + "Response xmlns:u=\"" + WAN_IP + "\">" + result + "</u:" + action + "Response>"));
	}

	static String argument(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		return m.find() ? m.group(1) : "";
	}

	static String envelope(String content) {
		return "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<s:Body>" + content + "</s:Body></s:Envelope>";
	}

	static void respond(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
