// Part of the Minecraft server stand-in (see Main): the server's commands, answered from its own state with the
// real server's messages. Every way in (the console now; other listeners later) runs them on the server thread
// through MinecraftServer.submit and gets the feedback through its Source.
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
            source.reply(players.op(args) ? "Made " + args + " a server operator" : "Nothing changed. The player already is an operator");
            return true;
        });
        register("deop", "/deop <targets>", (args, source) -> {
            if (!args.matches("\\S+")) return false;
            source.reply(players.deop(args) ? "Made " + args + " no longer a server operator" : "Nothing changed. The player is not an operator");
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
