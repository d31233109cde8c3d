// Part of the Minecraft server stand-in (see Main): the server's commands, answered from its own state with the
// real server's messages, plus the stand-in's own join and leave (no game client can connect to it). Every way in
// (the console, RCON, the management protocol) runs them on the server thread through MinecraftServer.submit and
// gets the feedback through its Source.
package stubs.minecraft;

import java.util.Map;
import java.util.TreeMap;

final class Commands {
    /** Where a command's feedback goes: the console log, or the connection that sent the command. */
    interface Source {
        void reply(String message);
    }

    /** Runs a command with its arguments (blank when none); false when the arguments do not fit. */
    interface Handler {
        boolean run(String args, Source source);
    }

    private static final class Command {
        final String usage;
        final Handler handler;

        Command(String usage, Handler handler) {
            this.usage = usage;
            this.handler = handler;
        }
    }

    private final Map<String, Command> commands = new TreeMap<>();

    Commands(MinecraftServer server) {
        PlayerList players = server.players;
        register("help", "/help [<command>]", this::help);
        register("list", "/list", (args, source) -> {
            if (!args.isEmpty()) return false;
            StringBuilder names = new StringBuilder();
            for (PlayerList.Player player : players.online()) names.append(names.length() > 0 ? ", " : "").append(player.name);
            source.reply("There are " + players.online().size() + " of a max of " + players.maxPlayers + " players online: " + names);
            return true;
        });
        register("say", "/say <message>", (args, source) -> {
            if (args.isEmpty()) return false;
            ServerLog.info("[Server] " + args);
            return true;
        });
        register("op", "/op <targets>", (args, source) -> {
            if (!args.matches("\\S+")) return false;
            PlayerList.Profile profile = players.profile(null, args);
            source.reply(players.op(profile) ? "Made " + profile.name + " a server operator" : "Nothing changed. The player already is an operator");
            return true;
        });
        register("deop", "/deop <targets>", (args, source) -> {
            if (!args.matches("\\S+")) return false;
            PlayerList.Profile profile = players.profile(null, args);
            source.reply(players.deop(profile) ? "Made " + profile.name + " no longer a server operator" : "Nothing changed. The player is not an operator");
            return true;
        });
        register("ban", "/ban <targets> [<reason>]", (args, source) -> {
            if (args.isEmpty()) return false;
            String[] parts = args.split("\\s+", 2);
            PlayerList.Profile profile = players.profile(null, parts[0]);
            String reason = parts.length > 1 ? parts[1] : "Banned by an operator.";
            source.reply(players.ban(profile, reason, "Server", null) ? "Banned " + profile.name + ": " + reason : "Nothing changed. The player is already banned");
            return true;
        });
        register("pardon", "/pardon <targets>", (args, source) -> {
            if (!args.matches("\\S+")) return false;
            PlayerList.Profile profile = players.profile(null, args);
            source.reply(players.pardon(profile) ? "Unbanned " + profile.name : "Nothing changed. The player isn't banned");
            return true;
        });
        register("data", "/data get entity <target> [<path>]", (args, source) -> {
            String[] parts = args.split("\\s+");
            if (parts.length < 3 || parts.length > 4 || !parts[0].equals("get") || !parts[1].equals("entity")) return false;
            PlayerList.Player player = players.find(parts[2]);
            if (player == null) {
                source.reply("No entity was found");
                return true;
            }
            // SNBT as the real server prints it: doubles with a d, the UUID as an int array
            String pos = "[" + player.x + "d, " + player.y + "d, " + player.z + "d]";
            String dimension = Json.quote(player.dimension);
            int[] id = PlayerList.uuidInts(player.uuid);
            String uuid = "[I; " + id[0] + ", " + id[1] + ", " + id[2] + ", " + id[3] + "]";
            String path = parts.length > 3 ? parts[3] : "";
            String data = path.isEmpty() ? "{Dimension: " + dimension + ", Pos: " + pos + ", UUID: " + uuid + "}"
                    : path.equals("Pos") ? pos : path.equals("Dimension") ? dimension : path.equals("UUID") ? uuid : null;
            source.reply(data != null ? player.name + " has the following entity data: " + data : "Found no elements matching " + path);
            return true;
        });
        register("join", "/join <name> [<x> <y> <z>]  (stand-in: the player joins there, else where it left or at the world spawn)", (args, source) -> {
            String[] parts = args.split("\\s+");
            if (!parts[0].matches("\\w{1,16}") || parts.length != 1 && parts.length != 4) return false;
            double[] at = null;
            if (parts.length == 4) {
                try {
                    at = new double[]{Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3])};
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            if (players.find(parts[0]) != null) source.reply("The player is already online");
            else players.join(parts[0], at);
            return true;
        });
        register("leave", "/leave <name>  (stand-in: the player leaves)", (args, source) -> {
            if (!args.matches("\\S+")) return false;
            PlayerList.Player player = players.find(args);
            if (player == null) source.reply("No player was found");
            else players.disconnect(player, "Disconnected");
            return true;
        });
        register("kick", "/kick <targets> [<reason>]", (args, source) -> {
            if (args.isEmpty()) return false;
            String[] parts = args.split("\\s+", 2);
            PlayerList.Player player = players.find(parts[0]);
            if (player == null) {
                source.reply("No player was found");
                return true;
            }
            String reason = parts.length > 1 ? parts[1] : "Kicked by an operator";
            source.reply("Kicked " + player.name + ": " + reason);
            players.disconnect(player, reason);
            return true;
        });
        register("stop", "/stop", (args, source) -> {
            if (!args.isEmpty()) return false;
            source.reply("Stopping the server");
            server.halt();
            return true;
        });
    }

    void register(String name, String usage, Handler handler) {
        commands.put(name, new Command(usage, handler));
    }

    void execute(String input, Source source) {
        String line = input.trim();
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isEmpty()) return;
        int space = line.indexOf(' ');
        Command command = commands.get(space < 0 ? line : line.substring(0, space));
        if (command != null && command.handler.run(space < 0 ? "" : line.substring(space + 1).trim(), source)) return;
        source.reply("Unknown or incomplete command, see below for error");
        source.reply(line + "<--[HERE]");
    }

    private boolean help(String args, Source source) {
        if (args.isEmpty()) {
            for (Command command : commands.values()) source.reply(command.usage);
            return true;
        }
        Command command = commands.get(args);
        source.reply(command != null ? command.usage : "Unknown command or insufficient permissions");
        return true;
    }
}
