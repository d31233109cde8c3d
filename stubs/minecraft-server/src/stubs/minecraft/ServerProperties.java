// Part of the Minecraft server stand-in (see Main): server.properties as the real server keeps it. Missing keys
// get the real server's defaults and the file is written back (sorted, UTF-8), so an absent file is created. An empty
// management-server-secret gets a new random one of 40 letters and digits, as the real server makes.
package stubs.minecraft;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

final class ServerProperties {
    private static final String[] DEFAULTS = {
            "accepts-transfers", "false", "allow-flight", "false", "allow-nether", "true",
            "broadcast-console-to-ops", "true", "broadcast-rcon-to-ops", "true", "difficulty", "easy",
            "enable-command-block", "false", "enable-jmx-monitoring", "false", "enable-query", "false",
            "enable-rcon", "false", "enable-status", "true", "enforce-secure-profile", "true", "enforce-whitelist", "false",
            "entity-broadcast-range-percentage", "100", "force-gamemode", "false", "function-permission-level", "2",
            "gamemode", "survival", "generate-structures", "true", "generator-settings", "{}", "hardcore", "false",
            "hide-online-players", "false", "initial-disabled-packs", "", "initial-enabled-packs", "vanilla",
            "level-name", "world", "level-seed", "", "level-type", "minecraft:normal", "log-ips", "true",
            "management-server-allowed-origins", "", "management-server-enabled", "false",
            "management-server-host", "localhost", "management-server-port", "0", "management-server-secret", "",
            "management-server-tls-enabled", "true", "management-server-tls-keystore", "",
            "management-server-tls-keystore-password", "",
            "max-chained-neighbor-updates", "1000000", "max-players", "20", "max-tick-time", "60000",
            "max-world-size", "29999984", "motd", "A Minecraft Server", "network-compression-threshold", "256",
            "online-mode", "true", "op-permission-level", "4", "pause-when-empty-seconds", "60",
            "player-idle-timeout", "0", "prevent-proxy-connections", "false", "pvp", "true", "query.port", "25565",
            "rate-limit", "0", "rcon.password", "", "rcon.port", "25575", "region-file-compression", "deflate",
            "require-resource-pack", "false", "resource-pack", "", "resource-pack-id", "", "resource-pack-prompt", "",
            "resource-pack-sha1", "", "server-ip", "", "server-port", "25565", "simulation-distance", "10",
            "spawn-monsters", "true", "spawn-protection", "16", "sync-chunk-writes", "true",
            "text-filtering-config", "", "text-filtering-version", "0", "use-native-transport", "true",
            "view-distance", "10", "white-list", "false"};

    private final Properties values = new Properties();

    static ServerProperties load(Path file) throws IOException {
        ServerProperties properties = new ServerProperties();
        for (int i = 0; i < DEFAULTS.length; i += 2) properties.values.setProperty(DEFAULTS[i], DEFAULTS[i + 1]);
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.values.load(in);
            }
        }
        if (properties.get("management-server-secret").isEmpty()) {
            String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            SecureRandom random = new SecureRandom();
            StringBuilder secret = new StringBuilder();
            for (int i = 0; i < 40; i++) secret.append(letters.charAt(random.nextInt(letters.length())));
            properties.values.setProperty("management-server-secret", secret.toString());
        }
        properties.save(file);
        return properties;
    }

    String get(String key) {
        return values.getProperty(key, "").trim();
    }

    boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    int getInt(String key, int fallback) {
        try {
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void save(Path file) throws IOException {
        StringWriter text = new StringWriter();
        values.store(text, "Minecraft server properties");
        List<String> header = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (String line : text.toString().split("\\R")) (line.startsWith("#") ? header : entries).add(line);
        Collections.sort(entries);
        header.addAll(entries);
        Files.write(file, header, StandardCharsets.UTF_8);
    }
}
