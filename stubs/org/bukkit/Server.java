// Stand-in for the Bukkit server's API: one type for the server, its console, plug-in manager and scheduler.
package org.bukkit;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface Server {

	String getVersion();

	Server getConsoleSender();

	Server getPluginManager();

	Server getScheduler();

	void sendMessage(String message);

	void registerEvents(Listener listener, JavaPlugin plugin);

	void runTaskAsynchronously(JavaPlugin plugin, Runnable task);

	void runTask(JavaPlugin plugin, Runnable task);
}
