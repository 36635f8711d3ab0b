/*
 * BungeeCord counterpart of the Bukkit plugin, which handles plugins/AntiVPN/config.yml itself
 * through the YAML ConfigurationProvider. onEnable loads that file, registers with the service for
 * a GUID when none is stored, adds a default kick message and saves the file. It then registers
 * the listener. Both the GUID field and config are filled in onEnable and read later by the login
 * handler, which runs AntiVPN in an async task and disconnects the pending connection when the
 * service reports a proxy.
 */
package de.dravevel.antivpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Bungee extends Plugin implements Listener {
	
	private String GUID = null;
	private Configuration config;

	@Override
	public void onEnable() {
		// The path is relative, so it resolves against the proxy's working directory; mkdir
		// creates only this last directory.
		File plugindir = new File("plugins/AntiVPN/");
		if (!plugindir.exists())
			plugindir.mkdir();
		try {
			File file = new File("plugins/AntiVPN/", "config.yml");
			// Registration happens when config.yml is missing or holds no GUID, as in the Bukkit half.
			if (!file.exists() || ConfigurationProvider.getProvider(YamlConfiguration.class).load(file).getString("GUID").isEmpty()) {
				// Created empty when missing so the provider loads an empty configuration to fill in.
				file.createNewFile();
				
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
				
				// No GUID yet: register this proxy with the service to obtain a GUID
				try {
					URL url = new URL(System.getProperty("antivpn.api", "https://api.mcstats.net/v1/tools/")+"create/bungee?version="+getProxy().getVersion());
					BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
					StringBuffer buffer = new StringBuffer();
					int read;
					char[] chars = new char[1024];
					while((read = reader.read(chars)) != -1)
					buffer.append(chars, 0, read);
					reader.close();
					JSONObject json = (JSONObject) new JSONParser().parse(buffer.toString());
					JSONObject response = (JSONObject)json.get("response");
					JSONObject system = (JSONObject)json.get("system");
					// On a non-200 status the GUID stays null and the next start registers again.
					if (system.get("status").toString().equals("200")) {
						GUID = response.get("GUID").toString();
						
						config.set("GUID", GUID);
					}
				} catch (IOException | ParseException e) {
					e.printStackTrace();
				}
			} else {
				// Existing GUID: the file is loaded and the stored value is used as is.
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
				GUID = config.getString("GUID");
			}
			
			// This runs after both branches, so a newly created file also gets the default kick
			// message.
			if (!(config.contains("kickMSG") && !config.getString("kickMSG").isEmpty()))
				config.set("kickMSG", "&cPlease turn your VPN / Proxy off!");
			
			// Saved in either branch, writing back the new GUID and any default kick message.
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Prints null here when no GUID could be obtained.
		getProxy().getConsole().sendMessage(TextComponent.fromLegacyText("§7USING GUID: §6"+GUID));
		
		getProxy().getPluginManager().registerListener(this, this);
		
	}

	@Override
	public void onDisable() {

	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void on(LoginEvent e) {
		PendingConnection con = e.getConnection();
		
		// A null GUID turns checking off, and the login goes ahead unchecked.
		if (GUID != null)
			getProxy().getScheduler().runAsync(this, () -> {
			try {
				AntiVPN a = new AntiVPN(con.getUniqueId(), con.getName(), con.getAddress().getAddress().getHostAddress(), GUID);
				// Unlike the Bukkit half, the disconnect is called directly from the async task,
				// with & colour codes in kickMSG translated to legacy text.
				if (a.isProxy())
					con.disconnect(TextComponent.fromLegacyText(ChatColor.translateAlternateColorCodes('&', config.getString("kickMSG"))));
			} catch (IOException | ParseException e1) {
				e1.printStackTrace();
			}
		});
	}
}
