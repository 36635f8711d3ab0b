/*
 * Asks a remote check service, once in the constructor, whether a player's address is a VPN or
 * proxy, and keeps the answer for isProxy. The URL joins the base from the antivpn.api system
 * property (or the built-in default), the GUID, the player UUID and the URL-encoded name and
 * address.
 */
package de.dravevel.antivpn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AntiVPN {
	
	private boolean proxy = false;
	
	// Queries the check service; proxy stays false unless the service answers with status 200
	public AntiVPN(UUID uniqueId, String name, String hostAddress, String GUID) throws IOException, ParseException {
		URL url = new URL(System.getProperty("antivpn.api", "https://api.mcstats.net/v1/tools/")+GUID+"/vpncheck/"+uniqueId.toString()+"?playername="+URLEncoder.encode(name, "UTF-8")+"&address="+URLEncoder.encode(hostAddress, "UTF-8"));
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
		StringBuffer buffer = new StringBuffer();
		int read;
		// Reads 1024 characters at a time until end of stream, appending only the read count from
		// each chunk.
		char[] chars = new char[1024];
		while((read = reader.read(chars)) != -1)
		buffer.append(chars, 0, read);
		reader.close();
		JSONObject json = (JSONObject) new JSONParser().parse(buffer.toString());
		JSONObject response = (JSONObject)json.get("response");
		JSONObject system = (JSONObject)json.get("system");
		if (system.get("status").toString().equals("200")) {
			
			// The cast expects the response's proxy field to be a JSON boolean.
			this.proxy = (Boolean) response.get("proxy");
		}
	}
	
	public boolean isProxy() {
		return proxy;
	}
}
