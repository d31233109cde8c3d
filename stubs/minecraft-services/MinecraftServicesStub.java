// Stand-in for the hosts behind a Minecraft account, which cannot be reached here. All answer on one base URL:
//  - Microsoft identity platform   POST /token                          refresh_token grant (needs a client_id)
//  - Xbox Live user authentication POST /user/authenticate              RPS ticket "d=<Microsoft access token>"
//  - Xbox Live XSTS                POST /xsts/authorize                 for rp://api.minecraftservices.com/
//  - Minecraft services            POST /authentication/login_with_xbox "XBL3.0 x=<uhs>;<XSTS token>"
//                                  GET  /minecraft/profile              the profile with its skins and capes
//                                  POST /minecraft/profile/skins        multipart variant + file (a 64x64 or 64x32 PNG)
//                                  PUT  /minecraft/profile/capes/active {"capeId":...} (an owned cape); DELETE hides it
//  - Mojang API                    GET  /users/profiles/minecraft/<name> name -> id
//  - Session server                GET  /session/minecraft/profile/<id>  textures property (base64 JSON, SKIN/CAPE URLs)
//  - Texture host                  GET  /textures/<sha256>               the PNG
// Players: "Builder" (a Microsoft account; refresh token "builder-refresh-token"; owns the capes "Migrator" and
// "Vanilla"), "Steve" and "Alex" (skins only). Skins and capes are PNGs drawn on the fly; each profile keeps the skins
// uploaded to it, and the session server serves the active one. Every refresh issues a new refresh token (the old
// ones stay valid); Minecraft access tokens last a day, unknown ones get 401.
//
// Run (JDK only):  java stubs/minecraft-services/MinecraftServicesStub.java [port]   (default 8791, 0 = a free port)
// The first line printed is "Minecraft account hosts stand-in on http://127.0.0.1:<port>"; point Remotely at it with
//   -Dremotely.microsoft.clientId=any -Dremotely.microsoft.authUrl=<base> -Dremotely.xbox.userAuthUrl=<base>
//   -Dremotely.xbox.xstsUrl=<base> -Dremotely.minecraft.servicesUrl=<base> -Dremotely.mojang.apiUrl=<base>
//   -Dremotely.mojang.sessionUrl=<base>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MinecraftServicesStub {
    static final long MINECRAFT_TOKEN_SECONDS = 86_400;
    static String base;

    static final class Cape {
        final String id = UUID.randomUUID().toString();
        final String alias;
        final String hash;

        Cape(String alias, Color color) {
            this.alias = alias;
            this.hash = store(capePng(color));
        }
    }

    static final class Skin {
        final String id = UUID.randomUUID().toString();
        final String hash;
        final String variant;

        Skin(String hash, String variant) {
            this.hash = hash;
            this.variant = variant;
        }
    }

    static final class Player {
        final String id;
        final String name;
        final String userHash = Long.toHexString(Double.doubleToLongBits(Math.random()));
        final List<Skin> skins = new ArrayList<>();
        final List<Cape> capes = new ArrayList<>();
        Skin activeSkin;
        Cape activeCape;

        Player(String name, Color color) {
            // The id is a name-based UUID with its dashes removed, so each player has the same id
            // on every run, whereas real Mojang profile ids are not derived from the name.
            this.id = UUID.nameUUIDFromBytes(("stand-in:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            this.name = name;
            activeSkin = new Skin(store(skinPng(color)), "CLASSIC");
            skins.add(activeSkin);
        }
    }

    static final Map<String, Player> players = new LinkedHashMap<>();
    static final Map<String, byte[]> textures = new ConcurrentHashMap<>();
    static final Map<String, Player> refreshTokens = new ConcurrentHashMap<>();
    static final Map<String, Player> microsoftTokens = new ConcurrentHashMap<>();
    static final Map<String, Player> xboxTokens = new ConcurrentHashMap<>();
    static final Map<String, Player> xstsTokens = new ConcurrentHashMap<>();
    static final Map<String, Player> minecraftTokens = new ConcurrentHashMap<>();
    static final Map<String, Long> minecraftExpiry = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8791;
        Player builder = new Player("Builder", new Color(0x3C8527));
        builder.capes.add(new Cape("Migrator", new Color(0x5B3A8C)));
        builder.capes.add(new Cape("Vanilla", new Color(0xC8A24A)));
        refreshTokens.put("builder-refresh-token", builder);
        for (Player p : List.of(builder, new Player("Steve", new Color(0x2E9BC6)), new Player("Alex", new Color(0xD9782D)))) {
            players.put(p.name.toLowerCase(Locale.ROOT), p);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", MinecraftServicesStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Minecraft account hosts stand-in on " + base);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.equals("POST") && path.equals("/token")) token(ex, new String(body, StandardCharsets.UTF_8));
            else if (method.equals("POST") && path.equals("/user/authenticate")) xbox(ex, new String(body, StandardCharsets.UTF_8));
            else if (method.equals("POST") && path.equals("/xsts/authorize")) xsts(ex, new String(body, StandardCharsets.UTF_8));
            else if (method.equals("POST") && path.equals("/authentication/login_with_xbox")) login(ex, new String(body, StandardCharsets.UTF_8));
            else if (path.startsWith("/minecraft/profile")) profileRoute(ex, method, path, body);
            else if (method.equals("GET") && path.startsWith("/users/profiles/minecraft/")) nameLookup(ex, path.substring(26));
            else if (method.equals("GET") && path.startsWith("/session/minecraft/profile/")) session(ex, path.substring(27));
            else if (method.equals("GET") && path.startsWith("/textures/") && textures.containsKey(path.substring(10))) {
                send(ex, 200, "image/png", textures.get(path.substring(10)));
            } else json(ex, 404, "{\"error\":\"Not Found\",\"path\":\"" + path + "\"}");
        } catch (RuntimeException e) {
            json(ex, 500, "{\"error\":\"" + esc(String.valueOf(e)) + "\"}");
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- sign-in chain

    static void token(HttpExchange ex, String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        // Any non-blank client_id passes, unlike the Microsoft identity platform, which also
        // rejects client ids it has no app registered for.
        if (params.getOrDefault("client_id", "").isBlank()) {
            json(ex, 400, "{\"error\":\"invalid_request\",\"error_description\":\"AADSTS900144: The request body must contain the following parameter: 'client_id'.\"}");
            return;
        }
        Player player = refreshTokens.get(params.getOrDefault("refresh_token", ""));
        if (!"refresh_token".equals(params.get("grant_type")) || player == null) {
            json(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"AADSTS70000: The refresh token is invalid or expired.\"}");
            return;
        }
        // The Microsoft access token is stored with no expiry, so it keeps working after the
        // expires_in of 3600 seconds that the answer states, unlike a real Microsoft access token,
        // which stops being accepted once it expires.
        String access = issue("ms", microsoftTokens, player);
        String refresh = issue(player.name.toLowerCase(Locale.ROOT) + "-refresh", refreshTokens, player);
        // The scope in the answer is this fixed string, whatever scope the request asked for.
        json(ex, 200, "{\"token_type\":\"Bearer\",\"scope\":\"XboxLive.signin offline_access\",\"expires_in\":3600,"
                + "\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\"}");
    }

    static void xbox(HttpExchange ex, String body) throws IOException {
        // Only the RPS ticket is read, with or without its "d=" prefix. The request's other
        // properties, such as RelyingParty, are not checked as Xbox Live checks them.
        Player player = microsoftTokens.get(field(body, "RpsTicket").replaceFirst("^d=", ""));
        if (player == null) {
            json(ex, 401, "{}");
            return;
        }
        json(ex, 200, xboxAnswer(issue("xbl", xboxTokens, player), player));
    }

    static void xsts(HttpExchange ex, String body) throws IOException {
        Matcher m = Pattern.compile("\"UserTokens\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(body);
        Player player = m.find() ? xboxTokens.get(m.group(1)) : null;
        if (player == null || !"rp://api.minecraftservices.com/".equals(field(body, "RelyingParty"))) {
            json(ex, 401, "{\"Identity\":\"0\",\"XErr\":2148916233,\"Message\":\"\",\"Redirect\":\"\"}");
            return;
        }
        json(ex, 200, xboxAnswer(issue("xsts", xstsTokens, player), player));
    }

    static void login(HttpExchange ex, String body) throws IOException {
        Matcher m = Pattern.compile("^XBL3\\.0 x=([^;]+);(.+)$").matcher(field(body, "identityToken"));
        Player player = m.matches() ? xstsTokens.get(m.group(2)) : null;
        if (player == null || !player.userHash.equals(m.group(1))) {
            json(ex, 401, "{\"path\":\"/authentication/login_with_xbox\",\"errorMessage\":\"Invalid XSTS token\"}");
            return;
        }
        String token = issue("mc", minecraftTokens, player);
        minecraftExpiry.put(token, System.currentTimeMillis() + MINECRAFT_TOKEN_SECONDS * 1000);
        json(ex, 200, "{\"username\":\"" + UUID.randomUUID() + "\",\"roles\":[],\"access_token\":\"" + token
                + "\",\"token_type\":\"Bearer\",\"expires_in\":" + MINECRAFT_TOKEN_SECONDS + "}");
    }

    static String xboxAnswer(String token, Player player) {
        return "{\"IssueInstant\":\"2024-01-01T00:00:00Z\",\"NotAfter\":\"2099-01-01T00:00:00Z\",\"Token\":\"" + token
                + "\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"" + player.userHash + "\"}]}}";
    }

    // ---------------------------------------------------------------- Minecraft services

    static void profileRoute(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Player player = minecraftTokens.get(token);
        if (player == null || minecraftExpiry.getOrDefault(token, 0L) < System.currentTimeMillis()) {
            json(ex, 401, "{\"path\":\"" + path + "\",\"errorType\":\"UNAUTHORIZED\",\"error\":\"UNAUTHORIZED\",\"errorMessage\":\"\"}");
            return;
        }
        synchronized (player) {
            if (method.equals("GET") && path.equals("/minecraft/profile")) {
                json(ex, 200, profileJson(player));
            } else if (method.equals("POST") && path.equals("/minecraft/profile/skins")) {
                uploadSkin(ex, player, body);
            } else if (method.equals("PUT") && path.equals("/minecraft/profile/capes/active")) {
                String capeId = field(new String(body, StandardCharsets.UTF_8), "capeId");
                Cape cape = player.capes.stream().filter(c -> c.id.equals(capeId)).findFirst().orElse(null);
                if (cape == null) {
                    json(ex, 400, "{\"path\":\"" + path + "\",\"errorMessage\":\"profile does not own cape\"}");
                    return;
                }
                player.activeCape = cape;
                json(ex, 200, profileJson(player));
            } else if (method.equals("DELETE") && path.equals("/minecraft/profile/capes/active")) {
                player.activeCape = null;
                json(ex, 200, profileJson(player));
            } else {
                json(ex, 404, "{\"path\":\"" + path + "\",\"errorMessage\":\"Not Found\"}");
            }
        }
    }

    /**
     * Only the multipart upload is handled here. The Minecraft services also accept a JSON body
     * that gives the skin's URL. Such a body yields no parts here, so it gets the 400 answer.
     */
    static void uploadSkin(HttpExchange ex, Player player, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        Map<String, byte[]> parts = b < 0 ? Map.of() : multipart(body, type.substring(b + 9).replace("\"", ""));
        String variant = parts.containsKey("variant") ? new String(parts.get("variant"), StandardCharsets.UTF_8).trim() : "";
        byte[] png = parts.get("file");
        BufferedImage image = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
        if (!variant.equals("classic") && !variant.equals("slim") || image == null || image.getWidth() != 64
                || image.getHeight() != 64 && image.getHeight() != 32) {
            json(ex, 400, "{\"path\":\"/minecraft/profile/skins\",\"errorMessage\":\"Could not validate image data.\"}");
            return;
        }
        Skin skin = new Skin(store(png), variant.toUpperCase(Locale.ROOT));
        player.skins.add(skin);
        player.activeSkin = skin;
        json(ex, 200, profileJson(player));
    }

    /** The named parts of a multipart/form-data body. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            int end = next - 2; // the CRLF before the delimiter
            if (name.find() && end >= headersEnd + 4) {
                byte[] content = new byte[end - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String profileJson(Player p) {
        StringBuilder sb = new StringBuilder("{\"id\":\"" + p.id + "\",\"name\":\"" + p.name + "\",\"skins\":[");
        for (int i = 0; i < p.skins.size(); i++) {
            Skin s = p.skins.get(i);
            sb.append(i > 0 ? "," : "").append("{\"id\":\"").append(s.id).append("\",\"state\":\"")
                    .append(s == p.activeSkin ? "ACTIVE" : "INACTIVE").append("\",\"url\":\"").append(base).append("/textures/")
                    .append(s.hash).append("\",\"textureKey\":\"").append(s.hash).append("\",\"variant\":\"").append(s.variant).append("\"}");
        }
        sb.append("],\"capes\":[");
        for (int i = 0; i < p.capes.size(); i++) {
            Cape c = p.capes.get(i);
            sb.append(i > 0 ? "," : "").append("{\"id\":\"").append(c.id).append("\",\"state\":\"")
                    .append(c == p.activeCape ? "ACTIVE" : "INACTIVE").append("\",\"url\":\"").append(base).append("/textures/")
                    .append(c.hash).append("\",\"alias\":\"").append(c.alias).append("\"}");
        }
        return sb.append("]}").toString();
    }

    // ---------------------------------------------------------------- Mojang API and session server

    static void nameLookup(HttpExchange ex, String name) throws IOException {
        Player p = players.get(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT));
        if (p == null) json(ex, 404, "{\"path\":\"/users/profiles/minecraft/" + esc(name) + "\",\"errorMessage\":\"Couldn't find any profile with name " + esc(name) + "\"}");
        else json(ex, 200, "{\"id\":\"" + p.id + "\",\"name\":\"" + p.name + "\"}");
    }

    /**
     * Any query string, such as unsigned=false, is ignored, and the textures property never
     * carries a signature, unlike the session server, which signs it when asked.
     */
    static void session(HttpExchange ex, String id) throws IOException {
        Player p = players.values().stream().filter(x -> x.id.equals(id.replace("-", ""))).findFirst().orElse(null);
        if (p == null) {
            send(ex, 204, "application/json", new byte[0]);
            return;
        }
        String textureJson;
        synchronized (p) {
            textureJson = "{\"timestamp\":" + System.currentTimeMillis() + ",\"profileId\":\"" + p.id + "\",\"profileName\":\"" + p.name
                    + "\",\"textures\":{\"SKIN\":{\"url\":\"" + base + "/textures/" + p.activeSkin.hash + "\""
                    + (p.activeSkin.variant.equals("SLIM") ? ",\"metadata\":{\"model\":\"slim\"}" : "") + "}"
                    + (p.activeCape != null ? ",\"CAPE\":{\"url\":\"" + base + "/textures/" + p.activeCape.hash + "\"}" : "") + "}}";
        }
        String value = Base64.getEncoder().encodeToString(textureJson.getBytes(StandardCharsets.UTF_8));
        json(ex, 200, "{\"id\":\"" + p.id + "\",\"name\":\"" + p.name + "\",\"properties\":[{\"name\":\"textures\",\"value\":\"" + value + "\"}]}");
    }

    // ---------------------------------------------------------------- helpers

    static String issue(String prefix, Map<String, Player> tokens, Player player) {
        String token = prefix + "-" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, player);
        return token;
    }

    /** The string value of a JSON field anywhere in the text ("" when absent). */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    static String store(byte[] png) {
        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
            textures.put(hash, png);
            return hash;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 64x64 skin: head, body, arms and legs in shades of the colour. */
    static byte[] skinPng(Color color) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE0B48C));
        g.fillRect(0, 0, 32, 16);
        g.setColor(color);
        g.fillRect(16, 16, 24, 16);
        g.setColor(color.darker());
        g.fillRect(40, 16, 16, 16);
        g.fillRect(32, 48, 16, 16);
        g.setColor(new Color(0x2B2F77));
        g.fillRect(0, 16, 16, 16);
        g.fillRect(16, 48, 16, 16);
        g.dispose();
        return png(img);
    }

    static byte[] capePng(Color color) {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 22, 17);
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
