// Stand-in for the Bukkit server's API.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

public interface Player {

	UUID getUniqueId();

	String getName();

	InetSocketAddress getAddress();

	void kickPlayer(String message);
}
