/*
 * Bukkit plugin that gets a GUID when it is enabled and then checks each login against the service
 * through AntiVPN. onEnable must run first: it takes GUID from the config or registers with the
 * service for one, sets a default kick message, saves the config and registers this object as the
 * listener. The login handler runs the network check off the main thread and schedules any kick
 * back onto it.
 */
package de.dravevel.antivpn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Bukkit extends JavaPlugin implements Listener {

	private String GUID = null;

	@Override
	public void onEnable() {
		if (getConfig().contains("GUID") && (!getConfig().getString("GUID").isEmpty())) {
			GUID = getConfig().getString("GUID");
		} else {
			// No GUID configured yet: register this server with the service to obtain one
			try {
				// The server version is sent as a query parameter on registration.
				URL url = new URL(System.getProperty("antivpn.api", "https://api.mcstats.net/v1/tools/")+"create/bukkit?version="+getServer().getVersion());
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
				if (system.get("status").toString().equals("200")) {
					GUID = response.get("GUID").toString();
					// This only changes the in-memory config; saveConfig below writes it to disk.
					getConfig().set("GUID", GUID);
				}
			} catch (IOException | ParseException e) {
				e.printStackTrace();
			}
		}
		if (!(getConfig().contains("kickMSG") && !getConfig().getString("kickMSG").isEmpty()))
			getConfig().set("kickMSG", "&cPlease turn your VPN / Proxy off!");
		
		// Saved in every case, so the new GUID and any default kick message persist.
		saveConfig();
		
		getServer().getConsoleSender().sendMessage("§7USING GUID: §6"+GUID);
		
		getServer().getPluginManager().registerEvents(this, this);
		
	}

	@Override
	public void onDisable() {
		
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	void on(PlayerLoginEvent e) {
		Player p = e.getPlayer();
		
		// Without a GUID, for example after failed registration, no check is made and every login
		// passes.
		if (GUID != null)
			getServer().getScheduler().runTaskAsynchronously(this, () -> {
			try {
				AntiVPN a = new AntiVPN(p.getUniqueId(), p.getName(), p.getAddress().getAddress().getHostAddress(), GUID);
				if (a.isProxy()) 
					getServer().getScheduler().runTask(this, () -> p.kickPlayer(ChatColor.translateAlternateColorCodes('&', getConfig().getString("kickMSG"))));
			} catch (IOException | ParseException e1) {
				e1.printStackTrace();
			}
		});
	}
}
