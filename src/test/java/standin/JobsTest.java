package standin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import de.dravevel.antivpn.AntiVPN;

// Each half runs from the built jar under its host's stand-in, in a folder under target/.
class JobsTest {

	/**
	 * The Bukkit value carries the jar path that Hosts.bukkit reads as its second argument, while
	 * bungee finds plugins/ from the working folder; start splits these on spaces.
	 */
	static final String BUKKIT = "bukkit plugins/AntiVPN.jar", BUNGEE = "bungee";

	CheckService service = new CheckService(0, List.of("127.0.0.2"));
	final Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target/hosts")), "");
	final Path config = dir.resolve("plugins/AntiVPN/config.yml");

	JobsTest() throws Exception {
		Files.copy(Path.of("target/AntiVPN.jar"), Files.createDirectories(dir.resolve("plugins")).resolve("AntiVPN.jar"));
		// This is read by AntiVPN objects made in this JVM, as in the lookup test; child hosts get
		// the same URL from start.
		System.setProperty("antivpn.api", api());
	}

	String api() {
		return "http://127.0.0.1:" + service.server.getAddress().getPort() + "/";
	}

	// Runs a host as the README does and answers what it printed.
	String start(String args) throws Exception {
		// The classpath is relative to dir, which lies two levels below target/
		// (target/hosts/<temp>), so it reaches target/test-classes and target/dependency.
		String command = "java -Dfile.encoding=UTF-8 -Dantivpn.api=" + api() + " -cp ../../test-classes:../../dependency/* standin.Hosts " + args;
		// readAllBytes waits for the stream to close, so start returns only once the host process
		// has ended.
		return new String(new ProcessBuilder(command.split(" ")).directory(dir.toFile()).redirectErrorStream(true).start().getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	void lookupIsTrueOnlyForAFlaggedAddressUnderAKnownGUID() throws Exception {
		UUID id = UUID.randomUUID();
		service.guids.add("known");
		assertTrue(new AntiVPN(id, "vpn", "127.0.0.2", "known").isProxy());
		assertFalse(new AntiVPN(id, "home", "127.0.0.3", "known").isProxy());
		assertFalse(new AntiVPN(id, "vpn", "127.0.0.2", "unknown").isProxy());
	}

	@ParameterizedTest
	@ValueSource(strings = {BUKKIT, BUNGEE})
	void startRegistersOnceAndKeepsAnEditedKickMessage(String host) throws Exception {
		String output = start(host);
		// Only one create request was made, so the set holds one GUID and joining it gives that
		// GUID.
		String guid = String.join("", service.guids);
		assertTrue(output.contains("USING GUID: §6" + guid) && Files.readString(config).contains("GUID: " + guid), output);
		assertTrue(Files.readString(config).contains("kickMSG: '&cPlease turn your VPN / Proxy off!'"));
		// Turning &c into &e lets the second start show whether an edited kick message survives.
		Files.writeString(config, Files.readString(config).replace("&c", "&e"));
		assertTrue(start(host).contains("USING GUID: §6" + guid));
		assertTrue(Files.readString(config).contains("kickMSG: '&ePlease"));
	}

	@ParameterizedTest
	@ValueSource(strings = {BUKKIT, BUNGEE})
	void loginKicksAFlaggedPlayerOnly(String host) throws Exception {
		String output = start(host + " vpn@127.0.0.2 home@127.0.0.3");
		assertTrue(output.contains("vpn kicked: §cPlease turn your VPN / Proxy off!"), output);
		assertFalse(output.contains("home kicked") || output.contains("Exception"), output);
	}

	@ParameterizedTest
	@ValueSource(strings = {BUKKIT, BUNGEE})
	void aFailedRegistrationChecksNoLoginAndIsTriedAgain(String host) throws Exception {
		// With the service stopped, registration fails, so the GUID prints as null and no lookup
		// is made.
		service.server.stop(0);
		String output = start(host + " vpn@127.0.0.2");
		assertTrue(output.contains("USING GUID: §6null") && !output.contains("vpn kicked"), output);
		// The new service listens on a new port; start calls api() again, so the next host reaches
		// it.
		service = new CheckService(0, List.of());
		start(host);
		assertTrue(Files.readString(config).contains("GUID: " + String.join("", service.guids)));
	}
}
