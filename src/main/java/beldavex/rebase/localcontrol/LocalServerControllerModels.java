/*
 * Plain public-field data holders exchanged with the local server controller: discovery details,
 * requests to start, attach, send input or resize, and responses. BasicResponse carries success or
 * an error message and is extended by the status, controller-info and events replies.
 */
package beldavex.rebase.localcontrol;

import java.util.ArrayList;
import java.util.List;

public final class LocalServerControllerModels {

    private LocalServerControllerModels() {
    }

    /**
     * Where a running controller can be reached: two ports, a token and the controller's process
     * id.
     */
    public static class Discovery {
        public int port;
        public int streamPort;
        public String token;
        public long pid;
    }

    public static class BasicResponse {
        public boolean ok;
        public String error;

        /**
         * A success response leaves error null, while error() sets ok to false with the given
         * message.
         */
        public static BasicResponse ok() {
            BasicResponse response = new BasicResponse();
            response.ok = true;
            return response;
        }

        public static BasicResponse error(String error) {
            BasicResponse response = new BasicResponse();
            response.ok = false;
            response.error = error;
            return response;
        }
    }

    /**
     * Everything needed to launch one server, including crash-restart settings and the initial
     * terminal size in columns and rows.
     */
    public static class StartRequest {
        public String serverId;
        public String name;
        public String path;
        public String serverJarPath;
        public String startupScriptPath;
        public String javaExecutablePath;
        public String javaHomePath;
        public String lifecycleMode;
        public boolean restartOnCrash;
        public int restartDelaySeconds;
        public int restartMaxAttempts;
        public int columns;
        public int rows;
    }

    public static class ClientRequest {
        public String serverId;
        public String clientId;
    }

    public static class CommandRequest {
        public String serverId;
        public String command;
        /**
         * Input may be given as text or as raw bytes.
         */
        public byte[] bytes;
    }

    public static class ResizeRequest {
        public String serverId;
        public int columns;
        public int rows;
    }

    /**
     * Inherits ok and error, so one reply carries both the outcome and the server's status.
     */
    public static class StatusResponse extends BasicResponse {
        public String serverId;
        public String state;
        public String lifecycleMode;
        public boolean knownSession;
        public long pid;
        public long startTimeMs;
        public long uptimeMs;
        public int clients;
        public long nextSeq;
        public boolean restartOnCrash;
        public int restartAttempts;
        public int restartMaxAttempts;
        public String lastError;
    }

    public static class ControllerInfo extends BasicResponse {
        public int protocolVersion;
        public boolean autoRestart;
        public String controllerBuildId;
    }

    public static class LogEvent {
        public long seq;
        public String text;
    }

    /**
     * Extends StatusResponse, so a single reply carries status fields plus a batch of sequenced
     * log events.
     */
    public static class EventsResponse extends StatusResponse {
        /**
         * Initialised empty, so a freshly built response never has a null list.
         */
        public List<LogEvent> events = new ArrayList<>();
    }
}
