// Stand-in for the Bukkit server's API; config.yml is BungeeCord's YAML configuration.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.bukkit.Server;

public abstract class JavaPlugin {

	private Server server;
	private File file;
	private Configuration config;

	public final void init(Server server, File dataFolder) throws IOException {
		this.server = server;
		this.file = new File(dataFolder, "config.yml");
		// An absent file gives an empty configuration here; Bukkit would also take defaults from
		// the jar's config.yml.
		config = file.exists() ? ConfigurationProvider.getProvider(YamlConfiguration.class).load(file) : new Configuration();
	}

	public abstract void onEnable();

	public abstract void onDisable();

	public final Server getServer() {
		return server;
	}

	public Configuration getConfig() {
		return config;
	}

	public void saveConfig() {
		file.getParentFile().mkdirs();
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
