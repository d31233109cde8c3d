/*
 * Installs a versioned helper program on a remote Linux host over SSH and runs its subcommands.
 * ensureAgent works out the home directory and asks any installed copy for its version. If the
 * version differs, it picks a per-architecture binary or a shell script from the classpath,
 * uploads it under a temporary name, renames it into place, marks it executable and checks the
 * version again. Two static maps, shared by every instance, cache per host which agent version was
 * verified and where a relocated copy lives. Each run* method calls ensureAgent first, then builds
 * a single-quoted command from agentPath, so any relocation is picked up.
 */
package beldavex.rebase.util.agent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.schmizz.sshj.xfer.FileSystemFile;

import beldavex.rebase.util.RebaseLogger;
import beldavex.rebase.util.ssh.SSHManager;

/** Ensures the remote agent binary exists and is up-to-date; then runs common commands. */
public class RemoteAgentManager {
  /**
   * This must equal the trimmed output of the agent's version subcommand. Changing it also changes
   * every verifiedKey, so each host is checked again and re-uploaded.
   */
  public static final String AGENT_VERSION = "1.1.0";
  private static final String AGENT_NAME = "remotely-agent";
  /**
   * Holds keys of the form "hostId:version". This class only adds to it, so once a host is
   * verified, later calls in the same JVM skip all remote checks.
   */
  private static final Set<String> verifiedHosts = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Maps hostId to the path the agent was moved to after a permission failure. It is filled only
   * when the moved copy reports the expected version.
   */
  private static final Map<String, String> relocatedPaths = new ConcurrentHashMap<>();
  /**
   * Ensure agent is present and up-to-date on remote; returns true if ready to use.
   */
  public boolean ensureAgent(SSHManager ssh) {
    final String hostId = ssh.getRemoteHost().hostId;
    final String verifiedKey = hostId + ":" + AGENT_VERSION;
    if (verifiedHosts.contains(verifiedKey)) return true;
    try {
      if (!ssh.isConnected()) {
        RebaseLogger.log("Agent: SSH not connected, attempting to connect.");
        ssh.connect();
      }
      final String home = resolveHome(ssh);
      final String binDir = home.endsWith("/") ? home + ".remotely/bin" : home + "/.remotely/bin";
      final String agentPath = binDir + "/" + AGENT_NAME;

      // Always ensure remote bin dir
      RebaseLogger.log("Agent: Ensuring remote directory " + binDir);
      ssh.prepareRemoteDirectorySync(binDir);

      // Fast-path: check version quickly (2>/dev/null to avoid warnings interfering)
      final String currentVer = ssh.runRemoteCommandWithOutput("if [ -x " + shQuote(agentPath) + " ]; then " + shQuote(agentPath) + " version 2>/dev/null; else bash " + shQuote(agentPath) + " version 2>/dev/null; fi || echo \"\"");
      boolean uploadNeeded = (currentVer == null || currentVer.isBlank() || !currentVer.trim().equals(AGENT_VERSION));
      if (!uploadNeeded) { verifiedHosts.add(verifiedKey); return true; }

      // normalize turns raw uname output such as "x86_64" into "amd64" and "Linux" into "linux",
      // which are the only forms pickResourcePath accepts.
      final String arch = normalize(ssh.runRemoteCommandWithOutput("uname -m").trim());
      final String os = normalize(ssh.runRemoteCommandWithOutput("uname -s").trim());
      RebaseLogger.log(String.format("Agent: Detected remote OS: '%s', Arch: '%s'", os, arch));
      String resourcePath = pickResourcePath(os, arch);
      // A null path here means the OS is not Linux, because any Linux architecture at least maps
      // to the shell script.
      if (resourcePath == null) { RebaseLogger.log("Agent: No agent binary for this platform in classpath."); return false; }
      InputStream is = getClass().getResourceAsStream(resourcePath);
      // Without a binary for that architecture, the shell script agent serves any Linux host
      if (is == null) is = getClass().getResourceAsStream(resourcePath = "/agent/remotely-agent.sh");
      if (is == null) { RebaseLogger.log("Agent: Agent binary not found in classpath at " + resourcePath); return false; }
      byte[] bytes = is.readAllBytes();
      // Normalize line endings for shell scripts
      if (resourcePath.endsWith(".sh")) {
        String script = new String(bytes, StandardCharsets.UTF_8);
        script = script.replace("\r\n", "\n").replace("\r", "\n");
        bytes = script.getBytes(StandardCharsets.UTF_8);
      }

      // Write to local temp file, then SFTP upload to remote temp, then rename into place
      Path localTmp = Files.createTempFile("remotely-agent-", ".bin");
      Files.write(localTmp, bytes);
      // Uploading under a ".uploading" name keeps any existing agent whole until the rename below.
      String remoteTmp = agentPath + ".uploading";
      RebaseLogger.log("Agent: Uploading agent binary to " + remoteTmp + " via SFTP(local)");
      ssh.getSftpClient().put(new FileSystemFile(localTmp.toFile()), remoteTmp);
      try { Files.deleteIfExists(localTmp); } catch (Exception ignore) {}

      // Try rename via SFTP first; if fails, fallback to remote mv
      try {
        // If agentPath exists (occupied), rename it to old-<ts> via SFTP
        if (ssh.remoteFileExists(agentPath)) {
          // The old agent is moved aside with a millisecond-timestamp suffix. If that fails, the
          // next rename may throw and fall through to the mv branch.
          try { ssh.renameRemoteFile(agentPath, agentPath + ".old-" + System.currentTimeMillis()); } catch (Exception ignore) {}
        }
        ssh.renameRemoteFile(remoteTmp, agentPath);
      } catch (Exception e) {
        // Unlike the SFTP rename, mv replaces an existing target, so it also covers the case where
        // the old file could not be moved aside.
        String setupCmd = "mv " + shQuote(remoteTmp) + " " + shQuote(agentPath);
        RebaseLogger.log("Agent: SFTP rename failed, fallback to: " + setupCmd);
        ssh.runRemoteCommandWithOutput(setupCmd);
      }
      // Make the agent executable
      ssh.runRemoteCommandWithOutput("chmod +x " + shQuote(agentPath) + " 2>/dev/null || true");

      // Verify version with a few short retries to avoid races
      boolean ok = false; String verOut = null;
      // Four checks with sleeps of 250, 400, 550 and 700 ms, about 1.9 s in total. A "permission
      // denied" reply switches to relocation and ends the loop whatever that returns.
      for (int i = 0; i < 4; i++) {
        try { Thread.sleep(250 + i*150L); } catch (InterruptedException ignored) {}
        verOut = ssh.runRemoteCommandWithOutput(shQuote(agentPath) + " version 2>&1");
        if (verOut != null && verOut.trim().equals(AGENT_VERSION)) {
          ok = true; break;
        }
        if (verOut != null && verOut.toLowerCase().contains("permission denied")) {
          // Attempt to relocate to another executable location
          ok = relocateAndVerify(ssh, agentPath); break;
        }
      }
      // Nothing is cached on failure, so the next call repeats the whole check and upload.
      if (!ok) {
        RebaseLogger.log(String.format("Agent: Agent upload failed verification. Expected '%s', got '%s'.", AGENT_VERSION, verOut));
        return ok;
      }
      verifiedHosts.add(verifiedKey);
      return ok;
    } catch (Exception e) {
      RebaseLogger.log("ensureAgent failed: " + e.getMessage());
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Moves the agent to /usr/local/bin when the remote uid is 0, otherwise to ~/.local/bin. If the
   * rename fails it copies instead, which leaves the original in place.
   */
  private boolean relocateAndVerify(SSHManager ssh, String currentPath) {
    try {
      String uid = ssh.runRemoteCommandWithOutput("id -u").trim();
      boolean isRoot = "0".equals(uid);
      String home = resolveHome(ssh);
      String targetDir = isRoot ? "/usr/local/bin" : (home.endsWith("/") ? home + ".local/bin" : home + "/.local/bin");
      ssh.prepareRemoteDirectorySync(targetDir);
      String newPath = targetDir + "/" + AGENT_NAME;
      try {
        if (ssh.remoteFileExists(newPath)) {
          try { ssh.renameRemoteFile(newPath, newPath + ".old-" + System.currentTimeMillis()); } catch (Exception ignore) {}
        }
        ssh.renameRemoteFile(currentPath, newPath);
      } catch (Exception e) {
        String cmd = "cp " + shQuote(currentPath) + " " + shQuote(newPath);
        RebaseLogger.log("Agent: Relocating agent to exec path: " + cmd);
        ssh.runRemoteCommandWithOutput(cmd);
      }
      ssh.runRemoteCommandWithOutput("chmod +x " + shQuote(newPath) + " 2>/dev/null || true");
      String out = ssh.runRemoteCommandWithOutput(shQuote(newPath) + " version 2>&1");
      RebaseLogger.log("Agent: Relocated agent version output: '" + out + "'");
      boolean ok = out != null && out.trim().equals(AGENT_VERSION);
      // String.valueOf keeps this key in the same form that agentPath looks up, even when hostId
      // is not a String.
      if (ok) relocatedPaths.put(String.valueOf(ssh.getRemoteHost().hostId), newPath);
      return ok;
    } catch (Exception ex) {
      RebaseLogger.log("Agent: relocate failed: " + ex.getMessage());
      return false;
    }
  }

  /** Runs 'index' on remote and returns whether a non-empty output file was written. */
  public boolean runIndex(SSHManager ssh, String instancePath, String outPath) {
    // Success needs both a non-null command output and a non-empty output file; the agent's own
    // output text is not inspected.
    try {
      if (!ensureAgent(ssh)) return false;
      // Use absolute agent path to avoid PATH and $HOME quirks
      final String home = resolveHome(ssh);
      final String binDir = home.endsWith("/") ? home + ".remotely/bin" : home + "/.remotely/bin";
      final String agentPath = agentPath(ssh, binDir);
      String cmd = shQuote(agentPath) + " index --dir " + shQuote(instancePath) + " --out " + shQuote(outPath) + " --format json --with-meta --with-fp --with-icons";
      String out = ssh.runRemoteCommandWithOutput(cmd);
      if (out == null) return false;
      // [ -s file ] is true only when the file exists and its size is greater than zero.
      String statusCheckCmd = "[ -s " + shQuote(outPath) + " ] && echo OK || echo FAIL";
      String status = ssh.runRemoteCommandWithOutput(statusCheckCmd);
      return status != null && status.trim().equals("OK");
    } catch (Exception e) {
      RebaseLogger.log("runIndex failed: " + e.getMessage());
      return false;
    }
  }

  /** Runs 'fetch --manifest <path>' on remote. */
  public boolean runFetch(SSHManager ssh, String manifestPath) {
    try {
      if (!ensureAgent(ssh)) return false;
      final String home = resolveHome(ssh);
      final String binDir = home.endsWith("/") ? home + ".remotely/bin" : home + "/.remotely/bin";
      final String agentPath = agentPath(ssh, binDir);
      String cmd = shQuote(agentPath) + " fetch --manifest " + shQuote(manifestPath);
      RebaseLogger.log("Agent Fetch: Running command: " + cmd);
      String out = ssh.runRemoteCommandWithOutput(cmd);
      RebaseLogger.log("Agent Fetch: Command output: '" + out + "'");
      // Success is judged by a case-insensitive "done" anywhere in the output, so a message such
      // as "not done" would also count.
      return out != null && out.toLowerCase().contains("done");
    } catch (Exception e) {
      RebaseLogger.log("runFetch failed: " + e.getMessage());
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Works like runFetch, but success requires "complete" in the lowercased output.
   */
  public boolean runModpackInstall(SSHManager ssh, String specPath) {
    try {
      if (!ensureAgent(ssh)) return false;
      final String home = resolveHome(ssh);
      final String binDir = home.endsWith("/") ? home + ".remotely/bin" : home + "/.remotely/bin";
      final String agentPath = agentPath(ssh, binDir);
      String cmd = shQuote(agentPath) + " modpack-install --spec " + shQuote(specPath);
      RebaseLogger.log("Agent Modpack: Running command: " + cmd);
      String out = ssh.runRemoteCommandWithOutput(cmd);
      RebaseLogger.log("Agent Modpack: Command output: '" + out + "'");
      return out != null && out.toLowerCase().contains("complete");
    } catch (Exception e) {
      RebaseLogger.log("runModpackInstall failed: " + e.getMessage());
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Returns the agent's raw output. Failures return a string starting with "Error:", which callers
   * can only tell apart from real output by that prefix.
   */
  public String runExtractManifest(SSHManager ssh, String zipPath) {
    try {
      if (!ensureAgent(ssh)) return "Error: Failed to ensure remote agent is running.";
      final String home = resolveHome(ssh);
      final String binDir = home.endsWith("/") ? home + ".remotely/bin" : home + "/.remotely/bin";
      final String agentPath = agentPath(ssh, binDir);
      String cmd = shQuote(agentPath) + " extract-curseforge-manifest --manifest " + shQuote(zipPath);
      RebaseLogger.log("Agent Manifest: Running command: " + cmd);
      return ssh.runRemoteCommandWithOutput(cmd);
    } catch (Exception e) {
      RebaseLogger.log("runExtractManifest failed: " + e.getMessage());
      e.printStackTrace();
      return "Error: " + e.getMessage();
    }
  }

  /**
   * Uses the same return convention as runExtractManifest: raw agent output, or an "Error:"
   * string.
   */
  public String runCheckZipType(SSHManager ssh, String zipPath) {
    try {
      if (!ensureAgent(ssh)) return "Error: Failed to ensure remote agent is running.";
      final String home = resolveHome(ssh);
      final String binDir = home.endsWith("/") ? home + ".remotely/bin" : home + "/.remotely/bin";
      final String agentPath = agentPath(ssh, binDir);

      String cmd = shQuote(agentPath) + " check-zip-type --zip " + shQuote(zipPath);
      RebaseLogger.log("Agent CheckZipType: Running command: " + cmd);
      return ssh.runRemoteCommandWithOutput(cmd);
    } catch (Exception e) {
      RebaseLogger.log("runCheckZipType failed: " + e.getMessage());
      e.printStackTrace();
      return "Error: " + e.getMessage();
    }
  }

  // ---- Helpers ----
  public String agentPath(SSHManager ssh, String binDir) {
    // A recorded relocation wins over binDir, whatever binDir the caller passes.
    return relocatedPaths.getOrDefault(String.valueOf(ssh.getRemoteHost().hostId), binDir + "/" + AGENT_NAME);
  }

  /**
   * Tries the home directory stored on the remote host, then reconnects and reads it again, then
   * asks SFTP to canonicalize ".", and falls back to "/" if all of these fail.
   */
  private String resolveHome(SSHManager ssh) {
    String home = ssh.getRemoteHost().getHomeDirectory();
    if (home != null && !home.isBlank()) return home;
    // Try connecting then read again
    try {
      if (!ssh.isConnected()) ssh.connect();
      home = ssh.getRemoteHost().getHomeDirectory();
      if (home != null && !home.isBlank()) return home;
    } catch (Exception ignore) {}
    // Fallback: SFTP canonicalize
    try {
      home = ssh.getSftpClient().canonicalize(".");
      if (home == null || home.isBlank()) return "/";
      return home;
    } catch (Exception e) {
      return "/";
    }
  }

  /**
   * Non-Linux systems, including "darwin", get null, which makes ensureAgent give up.
   */
  private String pickResourcePath(String os, String arch) {
    if (!"linux".equals(os)) return null; // only linux agent
    if ("amd64".equals(arch)) return "/agent/remotely-agent-linux-amd64";
    if ("arm64".equals(arch)) return "/agent/remotely-agent-linux-arm64";
    // Fallback shell script for other architectures
    return "/agent/remotely-agent.sh";
  }

  /**
   * Matches by substring, so "GNU/Linux" also becomes "linux". Values that match none of the
   * checks are returned trimmed and lowercased.
   */
  private String normalize(String s) {
    if (s == null) return "";
    s = s.trim().toLowerCase();
    if (s.contains("linux")) return "linux";
    if (s.contains("darwin") || s.contains("mac")) return "darwin";
    if (s.contains("x86_64") || s.contains("amd64")) return "amd64";
    if (s.contains("aarch64") || s.contains("arm64")) return "arm64";
    return s;
  }

  /**
   * Produces a single POSIX shell word. For example, it's becomes 'it'\''s', and null becomes an
   * empty quoted string.
   */
  public String shQuote (String s) {
    if (s == null) return "''";
    // Replace each ' with '\'' and wrap in single quotes
    return "'" + s.replace("'", "'\\''") + "'";
  }

  public static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
