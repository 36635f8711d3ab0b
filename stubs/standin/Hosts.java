// Stand-ins for the hosts, which can't be had here: a Bukkit server, and a BungeeCord proxy around the
// real PluginManager. Mockito supplies what nothing calls.
package standin;

import static org.mockito.Mockito.*;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Hosts {

	static final ExecutorService tasks = Executors.newCachedThreadPool();
	static final List<Runnable> ticks = new Vector<>();

	// Usage: Hosts bukkit <plug-in jar> <name@address>... or, beside plugins/, Hosts bungee <name@address>...
	public static void main(String[] args) throws Exception {
		Runnable disable = args[0].equals("bukkit") ? bukkit(args) : bungee(args);
		tasks.shutdown();
		tasks.awaitTermination(1, TimeUnit.MINUTES);
		ticks.forEach(Runnable::run);
		disable.run();
	}

	// Each enables the plug-in, logs the players in and answers how to disable it.
	static Runnable bukkit(String[] args) throws Exception {
		List<Object> listeners = new ArrayList<>();
		Server server = mock(Server.class, RETURNS_SELF);
		when(server.getVersion()).thenReturn("standin");
		doAnswer(call -> print("", call.getArgument(0))).when(server).sendMessage(any());
		doAnswer(call -> listeners.add(call.getArgument(0))).when(server).registerEvents(any(), any());
		doAnswer(call -> runAsync(call.getArgument(1))).when(server).runTaskAsynchronously(any(), any());
		// Bukkit runs such a task on the main thread at the next tick; here it is only queued, and
		// main runs the queue once, after the async tasks end.
		doAnswer(call -> ticks.add(call.getArgument(1))).when(server).runTask(any(), any());
		URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[1]).toURI().toURL()});
		Map<String, String> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main")).getConstructor().newInstance();
		plugin.init(server, new File("plugins", description.get("name")));
		plugin.onEnable();
		for (int i = 2; i < args.length; i++) {
			Player player = player(Player.class, args[i]);
			PlayerLoginEvent event = () -> player;
			// Bukkit calls only handlers whose parameter matches the event, in priority order;
			// here each @EventHandler method of every listener gets the login event.
			for (Object listener : listeners)
				for (Method method : listener.getClass().getDeclaredMethods())
					if (method.isAnnotationPresent(EventHandler.class)) {
						method.setAccessible(true);
						method.invoke(listener, event);
					}
		}
		return plugin::onDisable;
	}

	static Runnable bungee(String[] args) throws Exception {
		ProxyServer proxy = mock(ProxyServer.class, RETURNS_DEEP_STUBS);
		ProxyServer.setInstance(proxy);
		when(proxy.getVersion()).thenReturn("standin");
		when(proxy.getLogger()).thenReturn(Logger.getLogger("Proxy"));
		doAnswer(call -> print("", call.getRawArguments()[0])).when(proxy.getConsole()).sendMessage(any(BaseComponent[].class));
		doAnswer(call -> runAsync(call.getArgument(1))).when(proxy.getScheduler()).runAsync(any(), any());
		PluginManager plugins = new PluginManager(proxy);
		when(proxy.getPluginManager()).thenReturn(plugins);
		plugins.detectPlugins(new File("plugins"));
		plugins.loadPlugins();
		plugins.enablePlugins();
		for (int i = 1; i < args.length; i++)
			plugins.callEvent(new LoginEvent(player(PendingConnection.class, args[i]), (event, error) -> {}));
		return () -> plugins.getPlugins().forEach(Plugin::onDisable);
	}

	// A player or pending connection: its name, a fresh UUID, its address, and a kick that prints, marked async off Bukkit's main thread.
	static <T> T player(Class<T> type, String arg) {
		String[] player = arg.split("@");
		UUID id = UUID.randomUUID();
		return mock(type, call -> switch (call.getMethod().getName()) {
			case "getName" -> player[0];
			case "getUniqueId" -> id;
			case "getAddress" -> new InetSocketAddress(player[1], 0);
			case "kickPlayer", "disconnect" -> print(player[0] + (type == Player.class && !Thread.currentThread().getName().equals("main") ? " kicked async: " : " kicked: "), call.getRawArguments()[0]);
			default -> null;
		});
	}

	static Object runAsync(Runnable task) {
		tasks.execute(task);
		return null;
	}

	static Object print(String prefix, Object message) {
		System.out.println(prefix + (message instanceof String ? message : BaseComponent.toLegacyText((BaseComponent[]) message)));
		return null;
	}
}
