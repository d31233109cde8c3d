package beldavex.rebase.ui.screens.editor.lsp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.lsp4j.ApplyWorkspaceEditParams;
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionContext;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionParams;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeActionTriggerKind;
import org.eclipse.lsp4j.Command;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.CompletionList;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.HoverParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.InsertReplaceEdit;
import org.eclipse.lsp4j.InsertTextFormat;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ShowDocumentParams;
import org.eclipse.lsp4j.ShowDocumentResult;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentItem;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEdit;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

import beldavex.rebase.Rebase;
import beldavex.rebase.ui.screens.editor.completion.CompletionContext;
import beldavex.rebase.ui.screens.editor.completion.CompletionItem;
import beldavex.rebase.util.Executors;

public class LspSession implements AutoCloseable {

    private static final long CHANGE_DEBOUNCE_MS = 150;
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().contains("win");

    private final Path workspaceRoot;
    private final String language;
    private final Supplier<LspResolvedServer> managedServerSupplier;
    private final Object lifecycleLock = new Object();
    private final Map<String, DocumentState> documents = new ConcurrentHashMap<>();
    private final Map<String, List<LspDiagnosticEntry>> diagnosticsByUri = new ConcurrentHashMap<>();
    private final Map<String, List<Diagnostic>> rawDiagnosticsByUri = new ConcurrentHashMap<>();
    private final Map<String, CopyOnWriteArrayList<Consumer<List<LspDiagnosticEntry>>>> diagnosticListeners = new ConcurrentHashMap<>();

    private volatile CompletableFuture<Void> startFuture;
    private volatile State state = State.IDLE;
    private volatile String serverName = "";
    private volatile String statusDetail = "";
    private volatile boolean disposed;

    private volatile Process process;
    private volatile Launcher<LanguageServer> launcher;
    private volatile Future<?> listeningTask;
    private volatile LanguageServer server;
    private volatile TextDocumentService textDocumentService;
    private volatile WorkspaceService workspaceService;
    private volatile ClientBridge clientBridge;

    public LspSession(Path configDir, Path workspaceRoot, String language) {
        this(configDir, workspaceRoot, language, () -> null);
    }

    public LspSession(Path configDir, Path workspaceRoot, String language, Supplier<LspResolvedServer> managedServerSupplier) {
        this.workspaceRoot = workspaceRoot.toAbsolutePath().normalize();
        this.language = language;
        this.managedServerSupplier = managedServerSupplier == null ? () -> null : managedServerSupplier;
    }

    public void setClientBridge(ClientBridge clientBridge) {
        this.clientBridge = clientBridge;
    }

    public CompletableFuture<Void> openDocument(Path file, String text, String editorLanguage) {
        if (disposed || file == null) {
            return CompletableFuture.completedFuture(null);
        }
        String uri = toUri(file);
        DocumentState state = documents.compute(uri, (ignored, existing) -> {
            String resolvedLanguage = resolveLanguageId(file, editorLanguage);
            if (existing == null) {
                return new DocumentState(file.toAbsolutePath().normalize(), uri, resolvedLanguage, text == null ? "" : text);
            }
            existing.path = file.toAbsolutePath().normalize();
            existing.languageId = resolvedLanguage;
            existing.text = text == null ? "" : text;
            return existing;
        });
        return ensureStarted().thenRunAsync(() -> {
            if (disposed || this.state != State.READY || textDocumentService == null || documents.get(uri) != state) {
                return;
            }
            if (state.open) {
                syncDocumentNow(state, state.text);
                return;
            }
            state.open = true;
            state.version = 1;
            TextDocumentItem item = new TextDocumentItem(uri, state.languageId, state.version, state.text);
            textDocumentService.didOpen(new DidOpenTextDocumentParams(item));
        }, Executors.get());
    }

    public void scheduleDidChange(Path file, String text) {
        if (disposed || file == null) {
            return;
        }
        String uri = toUri(file);
        DocumentState state = documents.get(uri);
        if (state == null) {
            openDocument(file, text, language);
            return;
        }
        state.text = text == null ? "" : text;
        // Only the most recent change within the debounce window is sent.
        long changeToken = ++state.changeToken;
        ensureStarted();
        CompletableFuture.runAsync(() -> {
            DocumentState current = documents.get(uri);
            if (disposed || current == null || current != state || current.changeToken != changeToken
                    || !current.open || this.state != State.READY || textDocumentService == null) {
                return;
            }
            syncDocumentNow(current, current.text);
        }, CompletableFuture.delayedExecutor(CHANGE_DEBOUNCE_MS, TimeUnit.MILLISECONDS, Executors.get()));
    }

    public void closeDocument(Path file) {
        if (file == null) {
            return;
        }
        String uri = toUri(file);
        DocumentState state = documents.remove(uri);
        diagnosticsByUri.remove(uri);
        rawDiagnosticsByUri.remove(uri);
        notifyDiagnostics(uri, List.of());
        if (disposed || state == null || !state.open || this.state != State.READY || textDocumentService == null) {
            return;
        }
        textDocumentService.didClose(new DidCloseTextDocumentParams(new TextDocumentIdentifier(uri)));
    }

    public CompletableFuture<List<CompletionItem>> complete(CompletionContext context) {
        if (disposed || context == null || context.filePath() == null) {
            return CompletableFuture.completedFuture(List.of());
        }
        return openDocument(context.filePath(), context.editor().getText(), context.language())
                .thenCompose(ignored -> ensureStarted())
                .thenCompose(ignored -> {
                    if (disposed || this.state != State.READY || textDocumentService == null) {
                        return CompletableFuture.completedFuture(List.of());
                    }
                    String uri = toUri(context.filePath());
                    DocumentState state = documents.get(uri);
                    if (state == null) {
                        return CompletableFuture.completedFuture(List.of());
                    }
                    syncDocumentNow(state, context.editor().getText());
                    CompletionParams params = new CompletionParams();
                    params.setTextDocument(new TextDocumentIdentifier(uri));
                    params.setPosition(new Position(context.cursorLine(), context.cursorCol()));
                    return textDocumentService.completion(params)
                            .handle((result, error) -> {
                                if (error != null) {
                                    statusDetail = messageOf(error);
                                    return List.<CompletionItem>of();
                                }
                                // Servers such as typescript-language-server leave filtering by the typed word to the client
                                String prefix = context.prefix() == null ? "" : context.prefix().toLowerCase(java.util.Locale.ROOT);
                                return mapCompletionItems(result).stream().filter(item -> item.getLabel().toLowerCase(java.util.Locale.ROOT).startsWith(prefix)).toList();
                            });
                });
    }

    public CompletableFuture<HoverInfo> hover(Path file, String text, String editorLanguage, int line, int character) {
        return prepareDocument(file, text, editorLanguage)
                .thenCompose(state -> {
                    if (state == null || textDocumentService == null) {
                        return CompletableFuture.completedFuture(null);
                    }
                    HoverParams params = new HoverParams(new TextDocumentIdentifier(state.uri), new Position(line, character));
                    return textDocumentService.hover(params)
                            .handle((result, error) -> {
                                if (error != null) {
                                    statusDetail = messageOf(error);
                                    return null;
                                }
                                return mapHover(result);
                            });
                });
    }

    public CompletableFuture<List<DefinitionTarget>> definitions(Path file, String text, String editorLanguage, int line, int character) {
        return prepareDocument(file, text, editorLanguage)
                .thenCompose(state -> {
                    if (state == null || textDocumentService == null) {
                        return CompletableFuture.completedFuture(List.of());
                    }
                    DefinitionParams params = new DefinitionParams(new TextDocumentIdentifier(state.uri), new Position(line, character));
                    return textDocumentService.definition(params)
                            .handle((result, error) -> {
                                if (error != null) {
                                    statusDetail = messageOf(error);
                                    return List.<DefinitionTarget>of();
                                }
                                return mapDefinitionTargets(result);
                            });
                });
    }

    public CompletableFuture<List<CodeActionItem>> codeActions(Path file, String text, String editorLanguage, int startLine, int startColumn, int endLine, int endColumn, boolean quickFixesOnly) {
        return prepareDocument(file, text, editorLanguage)
                .thenCompose(state -> {
                    if (state == null || textDocumentService == null) {
                        return CompletableFuture.completedFuture(List.of());
                    }
                    Range range = new Range(new Position(startLine, startColumn), new Position(endLine, endColumn));
                    List<Diagnostic> diagnostics = selectDiagnostics(state.uri, range);
                    return requestCodeActions(state.uri, range, diagnostics, quickFixesOnly)
                            .thenCompose(actions -> {
                                if (!quickFixesOnly || !actions.isEmpty() || diagnostics.isEmpty()) {
                                    return CompletableFuture.completedFuture(actions);
                                }
                                return requestDiagnosticQuickFixes(state.uri, diagnostics, 0)
                                        .thenApply(fallbackActions -> mergeCodeActions(actions, fallbackActions));
                            });
                });
    }

    public CompletableFuture<ActionExecutionResult> executeCodeAction(Path file, String text, String editorLanguage, CodeActionItem item) {
        if (item == null) {
            return CompletableFuture.completedFuture(new ActionExecutionResult(false, "Action unavailable"));
        }
        if (item.isDisabled()) {
            return CompletableFuture.completedFuture(new ActionExecutionResult(false, item.disabledReason()));
        }
        return prepareDocument(file, text, editorLanguage)
                .thenCompose(state -> {
                    if (state == null) {
                        return CompletableFuture.completedFuture(new ActionExecutionResult(false, "LSP unavailable"));
                    }
                    return resolveCodeAction(item).thenCompose(this::applyResolvedAction);
                });
    }

    public AutoCloseable addDiagnosticsListener(Path file, Consumer<List<LspDiagnosticEntry>> listener) {
        if (file == null || listener == null) {
            return () -> {};
        }
        String uri = toUri(file);
        CopyOnWriteArrayList<Consumer<List<LspDiagnosticEntry>>> listeners = diagnosticListeners.computeIfAbsent(uri, ignored -> new CopyOnWriteArrayList<>());
        listeners.add(listener);
        listener.accept(getDiagnostics(file));
        return () -> {
            CopyOnWriteArrayList<Consumer<List<LspDiagnosticEntry>>> existing = diagnosticListeners.get(uri);
            if (existing == null) {
                return;
            }
            existing.remove(listener);
            if (existing.isEmpty()) {
                diagnosticListeners.remove(uri, existing);
            }
        };
    }

    public List<LspDiagnosticEntry> getDiagnostics(Path file) {
        if (file == null) {
            return List.of();
        }
        return diagnosticsByUri.getOrDefault(toUri(file), List.of());
    }

    public String getStatusLabel() {
        return switch (state) {
            case DETECTING -> "LSP: Detecting";
            case STARTING -> "LSP: Starting";
            case READY -> "LSP: " + (serverName.isBlank() ? language : serverName);
            case UNAVAILABLE -> "LSP: None";
            case FAILED -> "LSP: Error";
            case DISPOSED -> "LSP: Off";
            case IDLE -> "LSP: Idle";
        };
    }

    public String getStatusDetail() {
        return statusDetail;
    }

    public boolean isReady() {
        return state == State.READY;
    }

    private CompletableFuture<DocumentState> prepareDocument(Path file, String text, String editorLanguage) {
        if (disposed || file == null) {
            return CompletableFuture.completedFuture(null);
        }
        return openDocument(file, text, editorLanguage)
                .thenCompose(ignored -> ensureStarted())
                .thenApply(ignored -> {
                    if (disposed || this.state != State.READY || textDocumentService == null) {
                        return null;
                    }
                    String uri = toUri(file);
                    DocumentState state = documents.get(uri);
                    if (state == null) {
                        return null;
                    }
                    syncDocumentNow(state, text == null ? state.text : text);
                    return state;
                });
    }

    private CompletableFuture<Void> ensureStarted() {
        if (disposed) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> current = startFuture;
        if (current != null) {
            return current;
        }
        synchronized (lifecycleLock) {
            if (startFuture != null) {
                return startFuture;
            }
            startFuture = CompletableFuture.runAsync(this::startBlocking, Executors.get()).exceptionally(error -> {
                fail(error);
                return null;
            });
            return startFuture;
        }
    }

    private void startBlocking() {
        setState(State.DETECTING, "");
        ResolvedServer resolved = detectServer();
        if (resolved == null) {
            setState(State.UNAVAILABLE, "No matching server found");
            return;
        }
        serverName = resolved.displayName();
        setState(State.STARTING, String.join(" ", resolved.command()));
        try {
            ProcessBuilder builder = new ProcessBuilder(resolved.command());
            if (resolved.workingDirectory() != null && Files.isDirectory(resolved.workingDirectory())) {
                builder.directory(resolved.workingDirectory().toFile());
            }
            if (resolved.environment() != null && !resolved.environment().isEmpty()) {
                builder.environment().putAll(resolved.environment());
            }
            process = builder.start();
            if (disposed) {
                destroyProcess();
                return;
            }
            pumpStderr(process);

            launcher = LSPLauncher.createClientLauncher(new SessionLanguageClient(), process.getInputStream(), process.getOutputStream());
            listeningTask = launcher.startListening();
            server = launcher.getRemoteProxy();

            InitializeParams params = new InitializeParams();
            params.setProcessId((int) ProcessHandle.current().pid());
            params.setRootUri(toUri(workspaceRoot));
            params.setWorkspaceFolders(List.of(new WorkspaceFolder(
                    toUri(workspaceRoot),
                    workspaceRoot.getFileName() != null ? workspaceRoot.getFileName().toString() : workspaceRoot.toString()
            )));
            params.setCapabilities(buildClientCapabilities());
            params.setInitializationOptions(resolved.initializationOptions());

            InitializeResult initializeResult = server.initialize(params).get(20, TimeUnit.SECONDS);
            server.initialized(new InitializedParams());
            textDocumentService = server.getTextDocumentService();
            workspaceService = server.getWorkspaceService();
            statusDetail = initializeResult != null && initializeResult.getServerInfo() != null
                    && initializeResult.getServerInfo().getName() != null
                    ? initializeResult.getServerInfo().getName()
                    : resolved.displayName();
            setState(State.READY, statusDetail);

            process.onExit().thenRun(() -> {
                if (!disposed && state == State.READY) {
                    setState(State.FAILED, "Server exited");
                }
            });
        } catch (Exception error) {
            fail(error);
        }
    }

    private void syncDocumentNow(DocumentState state, String text) {
        if (disposed || state == null || !state.open || this.state != State.READY || textDocumentService == null) {
            return;
        }
        state.text = text == null ? "" : text;
        state.changeToken++;
        state.version++;
        VersionedTextDocumentIdentifier identifier = new VersionedTextDocumentIdentifier(state.uri, state.version);
        TextDocumentContentChangeEvent change = new TextDocumentContentChangeEvent(state.text);
        textDocumentService.didChange(new DidChangeTextDocumentParams(identifier, List.of(change)));
    }

    private ResolvedServer detectServer() {
        LspResolvedServer managed = managedServerSupplier.get();
        if (managed != null && !managed.command().isEmpty()) {
            return new ResolvedServer(managed.id(), managed.displayName(), managed.languageId(), managed.command(), managed.workingDirectory(), managed.initializationOptions(), managed.environment());
        }
        List<Candidate> candidates = candidatesFor(language);
        for (Candidate candidate : candidates) {
            for (List<String> rawCommand : candidate.commands()) {
                List<String> command = resolveCommand(rawCommand);
                if (command != null) {
                    return new ResolvedServer(candidate.id(), candidate.displayName(), candidate.languageId(), command, workspaceRoot, candidate.initializationOptions(), Map.of());
                }
            }
        }
        return null;
    }

    private List<Candidate> candidatesFor(String language) {
        return switch (language) {
            case "kotlin" -> List.of(new Candidate("kotlin-language-server", "kotlinLsp", "kotlin", binaryCommands("kotlin-language-server"), Map.of()));
            case "javascript" -> List.of(new Candidate("typescript-language-server", "tsLsp", "javascript", nodeCommands("typescript-language-server", "--stdio"), Map.of()));
            case "typescript" -> List.of(new Candidate("typescript-language-server", "tsLsp", "typescript", nodeCommands("typescript-language-server", "--stdio"), Map.of()));
            case "json" -> List.of(new Candidate("vscode-json-language-server", "jsonLsp", "json", nodeCommands("vscode-json-language-server", "--stdio"), Map.of()));
            case "yaml" -> List.of(new Candidate("yaml-language-server", "yamlLsp", "yaml", nodeCommands("yaml-language-server", "--stdio"), Map.of()));
            case "toml" -> List.of(new Candidate("taplo", "taplo", "toml", binaryCommands("taplo", "lsp", "stdio"), Map.of()));
            case "xml" -> List.of(new Candidate("lemminx", "lemminx", "xml", binaryCommands("lemminx"), Map.of()));
            case "markdown" -> List.of(new Candidate("marksman", "marksman", "markdown", binaryCommands("marksman", "server"), Map.of()));
            case "html" -> List.of(new Candidate("vscode-html-language-server", "htmlLsp", "html", nodeCommands("vscode-html-language-server", "--stdio"), Map.of()));
            case "css" -> List.of(new Candidate("vscode-css-language-server", "cssLsp", "css", nodeCommands("vscode-css-language-server", "--stdio"), Map.of()));
            case "shell" -> List.of(new Candidate("bash-language-server", "bashLsp", "shellscript", nodeCommands("bash-language-server", "start"), Map.of()));
            case "python" -> List.of(
                    new Candidate("basedpyright-langserver", "basedpyright", "python", pythonCommands("basedpyright-langserver", "--stdio"), Map.of()),
                    new Candidate("pyright-langserver", "pyright", "python", nodeCommands("pyright-langserver", "--stdio"), Map.of()),
                    new Candidate("pylsp", "pylsp", "python", pythonCommands("pylsp"), Map.of()),
                    new Candidate("jedi-language-server", "jediLsp", "python", pythonCommands("jedi-language-server"), Map.of())
            );
            default -> List.of();
        };
    }

    private List<List<String>> nodeCommands(String executable, String... args) {
        List<List<String>> out = new ArrayList<>();
        out.add(relativeCommand(WINDOWS ? "node_modules/.bin/" + executable + ".cmd" : "node_modules/.bin/" + executable, args));
        out.add(command(executable, args));
        return out;
    }

    private List<List<String>> pythonCommands(String executable, String... args) {
        List<List<String>> out = new ArrayList<>();
        if (WINDOWS) {
            out.add(relativeCommand(".venv/Scripts/" + executable + ".exe", args));
            out.add(relativeCommand("venv/Scripts/" + executable + ".exe", args));
            out.add(relativeCommand(".venv/Scripts/" + executable, args));
            out.add(relativeCommand("venv/Scripts/" + executable, args));
        } else {
            out.add(relativeCommand(".venv/bin/" + executable, args));
            out.add(relativeCommand("venv/bin/" + executable, args));
        }
        out.add(command(executable, args));
        return out;
    }

    private List<List<String>> binaryCommands(String executable, String... args) {
        List<List<String>> out = new ArrayList<>();
        out.add(command(executable, args));
        return out;
    }

    private List<String> command(String executable, String... args) {
        List<String> parts = new ArrayList<>();
        parts.add(executable);
        parts.addAll(List.of(args));
        return parts;
    }

    private List<String> relativeCommand(String executable, String... args) {
        return command(executable, args);
    }

    private List<String> resolveCommand(List<String> rawCommand) {
        if (rawCommand.isEmpty()) {
            return null;
        }
        String executable = resolveExecutable(rawCommand.getFirst());
        if (executable == null) {
            return null;
        }
        List<String> resolved = new ArrayList<>(rawCommand.size() + 2);
        if (WINDOWS && (executable.endsWith(".cmd") || executable.endsWith(".bat"))) {
            resolved.add("cmd.exe");
            resolved.add("/c");
        }
        resolved.add(executable);
        resolved.addAll(rawCommand.subList(1, rawCommand.size()));
        return resolved;
    }

    private String resolveExecutable(String executable) {
        Path raw = Path.of(executable);
        if (raw.isAbsolute()) {
            return Files.exists(raw) ? raw.toString() : null;
        }
        if (executable.contains("/") || executable.contains("\\") || executable.startsWith(".")) {
            // A server inside the workspace is the project's own program: it runs only when the settings allow workspace servers
            if (!workspaceServersEnabled()) {
                return null;
            }
            Path resolved = workspaceRoot.resolve(executable).normalize();
            return Files.exists(resolved) ? resolved.toString() : null;
        }
        String path = System.getenv("PATH");
        if (path == null || path.isBlank()) {
            return null;
        }
        String[] extensions = WINDOWS ? Objects.toString(System.getenv("PATHEXT"), ".EXE;.CMD;.BAT;.COM").split(";") : new String[] { "" };
        boolean hasExtension = executable.contains(".");
        for (String element : path.split(File.pathSeparator)) {
            if (element == null || element.isBlank()) {
                continue;
            }
            Path directory = Path.of(element);
            if (!Files.isDirectory(directory)) {
                continue;
            }
            if (WINDOWS && !hasExtension) {
                for (String extension : extensions) {
                    Path candidate = directory.resolve(executable + extension.toLowerCase()).normalize();
                    if (Files.exists(candidate)) {
                        return candidate.toString();
                    }
                    candidate = directory.resolve(executable + extension.toUpperCase()).normalize();
                    if (Files.exists(candidate)) {
                        return candidate.toString();
                    }
                }
            }
            Path candidate = directory.resolve(executable).normalize();
            if (Files.exists(candidate)) {
                return candidate.toString();
            }
        }
        return null;
    }

    private static boolean workspaceServersEnabled() {
        try {
            return Rebase.get().getConfigManager().isLspWorkspaceServersEnabled();
        } catch (Exception ignored) {
            return false;
        }
    }

    private ClientCapabilities buildClientCapabilities() {
        CompletionItemCapabilities completionItemCapabilities = new CompletionItemCapabilities();
        completionItemCapabilities.setSnippetSupport(true);
        completionItemCapabilities.setDocumentationFormat(List.of("markdown", "plaintext"));

        CompletionCapabilities completionCapabilities = new CompletionCapabilities();
        completionCapabilities.setCompletionItem(completionItemCapabilities);

        HoverCapabilities hoverCapabilities = new org.eclipse.lsp4j.HoverCapabilities(List.of("markdown", "plaintext"), false);
        DefinitionCapabilities definitionCapabilities = new DefinitionCapabilities(false, true);
        CodeActionCapabilities codeActionCapabilities = new CodeActionCapabilities();
        codeActionCapabilities.setCodeActionLiteralSupport(new CodeActionLiteralSupportCapabilities(
                new CodeActionKindCapabilities(List.of(
                        "quickfix",
                        "refactor",
                        "refactor.extract",
                        "refactor.inline",
                        "refactor.rewrite",
                        "source",
                        "source.organizeImports",
                        "source.fixAll"
                ))
        ));
        codeActionCapabilities.setIsPreferredSupport(true);
        codeActionCapabilities.setDisabledSupport(true);
        codeActionCapabilities.setDataSupport(true);
        codeActionCapabilities.setResolveSupport(new CodeActionResolveSupportCapabilities(List.of("edit", "command")));
        codeActionCapabilities.setHonorsChangeAnnotations(true);

        TextDocumentClientCapabilities textDocumentCapabilities = new TextDocumentClientCapabilities();
        textDocumentCapabilities.setCompletion(completionCapabilities);
        textDocumentCapabilities.setHover(hoverCapabilities);
        textDocumentCapabilities.setDefinition(definitionCapabilities);
        textDocumentCapabilities.setCodeAction(codeActionCapabilities);
        textDocumentCapabilities.setPublishDiagnostics(new org.eclipse.lsp4j.PublishDiagnosticsCapabilities()); // typescript-language-server publishes only to clients that declare it

        WorkspaceEditCapabilities workspaceEditCapabilities = new WorkspaceEditCapabilities();
        workspaceEditCapabilities.setDocumentChanges(true);
        workspaceEditCapabilities.setResourceOperations(List.of(
                "create",
                "rename",
                "delete"
        ));
        workspaceEditCapabilities.setNormalizesLineEndings(true);

        WorkspaceClientCapabilities workspaceCapabilities = new WorkspaceClientCapabilities();
        workspaceCapabilities.setApplyEdit(true);
        workspaceCapabilities.setWorkspaceEdit(workspaceEditCapabilities);
        workspaceCapabilities.setWorkspaceFolders(true);

        ClientCapabilities capabilities = new ClientCapabilities();
        capabilities.setTextDocument(textDocumentCapabilities);
        capabilities.setWorkspace(workspaceCapabilities);
        return capabilities;
    }

    private List<CompletionItem> mapCompletionItems(Either<List<org.eclipse.lsp4j.CompletionItem>, CompletionList> result) {
        if (result == null) {
            return List.of();
        }
        List<org.eclipse.lsp4j.CompletionItem> values;
        if (result.isLeft()) {
            values = result.getLeft();
        } else {
            values = result.getRight() == null ? List.of() : result.getRight().getItems();
        }
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        List<CompletionItem> out = new ArrayList<>(values.size());
        int basePriority = 200 + values.size();
        for (int index = 0; index < values.size(); index++) {
            org.eclipse.lsp4j.CompletionItem item = values.get(index);
            String label = item.getLabel();
            String insertText = item.getInsertText();
            int replaceStartLine = 0;
            int replaceStartColumn = 0;
            int replaceEndLine = 0;
            int replaceEndColumn = 0;
            boolean hasRange = false;
            Either<TextEdit, InsertReplaceEdit> textEdit = item.getTextEdit();
            if (textEdit != null) {
                if (textEdit.isLeft() && textEdit.getLeft() != null) {
                    TextEdit edit = textEdit.getLeft();
                    insertText = edit.getNewText();
                    if (edit.getRange() != null) {
                        Range range = edit.getRange();
                        replaceStartLine = range.getStart().getLine();
                        replaceStartColumn = range.getStart().getCharacter();
                        replaceEndLine = range.getEnd().getLine();
                        replaceEndColumn = range.getEnd().getCharacter();
                        hasRange = true;
                    }
                } else if (textEdit.isRight() && textEdit.getRight() != null) {
                    InsertReplaceEdit edit = textEdit.getRight();
                    insertText = edit.getNewText();
                    Range range = edit.getReplace() != null ? edit.getReplace() : edit.getInsert();
                    if (range != null) {
                        replaceStartLine = range.getStart().getLine();
                        replaceStartColumn = range.getStart().getCharacter();
                        replaceEndLine = range.getEnd().getLine();
                        replaceEndColumn = range.getEnd().getCharacter();
                        hasRange = true;
                    }
                }
            }
            if (insertText == null || insertText.isBlank()) {
                insertText = label;
            }
            String detail = item.getDetail();
            if ((detail == null || detail.isBlank()) && item.getKind() != null) {
                detail = item.getKind().name();
            }
            boolean snippet = item.getInsertTextFormat() == InsertTextFormat.Snippet;
            CompletionItem.Kind kind = mapKind(item.getKind());
            int priority = basePriority - index;
            out.add(hasRange
                    ? new CompletionItem(label, insertText, detail, kind, priority, snippet, replaceStartLine, replaceStartColumn, replaceEndLine, replaceEndColumn)
                    : new CompletionItem(label, insertText, detail, kind, priority, snippet));
        }
        return out;
    }

    private CompletionItem.Kind mapKind(CompletionItemKind kind) {
        if (kind == null) {
            return CompletionItem.Kind.OTHER;
        }
        return switch (kind) {
            case Method, Function, Constructor -> CompletionItem.Kind.FUNCTION;
            case Class, Interface, Module, Struct -> CompletionItem.Kind.CLASS;
            case Variable, Field, Property, EnumMember, Constant -> CompletionItem.Kind.VARIABLE;
            case File, Folder -> CompletionItem.Kind.FILE;
            case Keyword -> CompletionItem.Kind.KEYWORD;
            case Snippet -> CompletionItem.Kind.SNIPPET;
            default -> CompletionItem.Kind.OTHER;
        };
    }

    private void pumpStderr(Process currentProcess) {
        CompletableFuture.runAsync(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(currentProcess.getErrorStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank()) {
                        statusDetail = line.trim();
                    }
                }
            } catch (IOException ignored) {
            }
        }, Executors.get());
    }

    private void publishDiagnostics(String uri, List<Diagnostic> diagnostics) {
        List<Diagnostic> rawValues = diagnostics == null ? List.of() : List.copyOf(diagnostics);
        rawDiagnosticsByUri.put(uri, rawValues);
        List<LspDiagnosticEntry> values = new ArrayList<>();
        if (rawValues != null) {
            for (Diagnostic diagnostic : rawValues) {
                Range range = diagnostic.getRange();
                Position start = range == null || range.getStart() == null ? new Position(0, 0) : range.getStart();
                Position end = range == null || range.getEnd() == null ? start : range.getEnd();
                int severity = diagnostic.getSeverity() == null ? 3 : diagnostic.getSeverity().getValue();
                values.add(new LspDiagnosticEntry(
                        start.getLine(),
                        start.getCharacter(),
                        end.getLine(),
                        end.getCharacter(),
                        severity,
                        diagnostic.getMessage(),
                        diagnostic.getSource(),
                        diagnostic.getCode() == null ? "" : diagnostic.getCode().toString()
                ));
            }
        }
        diagnosticsByUri.put(uri, List.copyOf(values));
        notifyDiagnostics(uri, values);
    }

    private void notifyDiagnostics(String uri, List<LspDiagnosticEntry> diagnostics) {
        List<LspDiagnosticEntry> safeValues = List.copyOf(diagnostics);
        CopyOnWriteArrayList<Consumer<List<LspDiagnosticEntry>>> listeners = diagnosticListeners.get(uri);
        if (listeners == null) {
            return;
        }
        for (Consumer<List<LspDiagnosticEntry>> listener : listeners) {
            listener.accept(safeValues);
        }
    }

    private void setState(State newState, String detail) {
        synchronized (lifecycleLock) {
            if (disposed && newState != State.DISPOSED) {
                return;
            }
            state = newState;
            if (detail != null && !detail.isBlank()) {
                statusDetail = detail;
            }
        }
    }

    private void fail(Throwable error) {
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        if (cause instanceof TimeoutException) {
            setState(State.FAILED, "Timed out");
        } else {
            setState(State.FAILED, messageOf(cause));
        }
        destroyProcess();
    }

    private String messageOf(Throwable error) {
        if (error == null) {
            return "Unknown error";
        }
        String message = error.getMessage();
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }

    private String toUri(Path path) {
        return path.toAbsolutePath().normalize().toUri().toString();
    }

    private HoverInfo mapHover(Hover hover) {
        if (hover == null || hover.getContents() == null) {
            return null;
        }
        Either<List<Either<String, org.eclipse.lsp4j.MarkedString>>, org.eclipse.lsp4j.MarkupContent> contents = hover.getContents();
        if (contents.isRight()) {
            org.eclipse.lsp4j.MarkupContent markup = contents.getRight();
            if (markup == null || markup.getValue() == null || markup.getValue().isBlank()) {
                return null;
            }
            return new HoverInfo(markup.getValue(), "markdown".equals(markup.getKind()), hover.getRange());
        }
        List<Either<String, org.eclipse.lsp4j.MarkedString>> parts = contents.getLeft();
        if (parts == null || parts.isEmpty()) {
            return null;
        }
        StringBuilder content = new StringBuilder();
        for (Either<String, org.eclipse.lsp4j.MarkedString> part : parts) {
            if (content.length() > 0) {
                content.append("\n\n");
            }
            if (part.isLeft()) {
                content.append(part.getLeft());
                continue;
            }
            org.eclipse.lsp4j.MarkedString marked = part.getRight();
            if (marked != null) {
                content.append("```");
                if (marked.getLanguage() != null && !marked.getLanguage().isBlank()) {
                    content.append(marked.getLanguage());
                }
                content.append("\n").append(marked.getValue() == null ? "" : marked.getValue()).append("\n```");
            }
        }
        String value = content.toString().trim();
        return value.isBlank() ? null : new HoverInfo(value, true, hover.getRange());
    }

    private List<DefinitionTarget> mapDefinitionTargets(Either<List<? extends org.eclipse.lsp4j.Location>, List<? extends org.eclipse.lsp4j.LocationLink>> result) {
        if (result == null) {
            return List.of();
        }
        List<DefinitionTarget> targets = new ArrayList<>();
        if (result.isLeft()) {
            List<? extends org.eclipse.lsp4j.Location> locations = result.getLeft();
            if (locations != null) {
                for (org.eclipse.lsp4j.Location location : locations) {
                    DefinitionTarget target = mapLocation(location);
                    if (target != null) {
                        targets.add(target);
                    }
                }
            }
        } else {
            List<? extends org.eclipse.lsp4j.LocationLink> links = result.getRight();
            if (links != null) {
                for (org.eclipse.lsp4j.LocationLink link : links) {
                    DefinitionTarget target = mapLocationLink(link);
                    if (target != null) {
                        targets.add(target);
                    }
                }
            }
        }
        targets.sort(Comparator.comparing(DefinitionTarget::path)
                .thenComparingInt(target -> target.range().getStart().getLine()));
        return targets;
    }

    private DefinitionTarget mapLocation(org.eclipse.lsp4j.Location location) {
        if (location == null || location.getUri() == null || location.getRange() == null) {
            return null;
        }
        Path targetPath = uriToPath(location.getUri());
        return targetPath == null
                ? null
                : new DefinitionTarget(targetPath, location.getRange(), location.getRange(), location.getUri());
    }

    private DefinitionTarget mapLocationLink(org.eclipse.lsp4j.LocationLink link) {
        if (link == null || link.getTargetUri() == null || link.getTargetRange() == null) {
            return null;
        }
        Path targetPath = uriToPath(link.getTargetUri());
        Range selectionRange = link.getTargetSelectionRange() != null ? link.getTargetSelectionRange() : link.getTargetRange();
        return targetPath == null
                ? null
                : new DefinitionTarget(targetPath, link.getTargetRange(), selectionRange, link.getTargetUri());
    }

    private List<CodeActionItem> mapCodeActions(List<Either<Command, CodeAction>> result) {
        if (result == null || result.isEmpty()) {
            return List.of();
        }
        List<CodeActionItem> items = new ArrayList<>();
        for (Either<Command, CodeAction> entry : result) {
            if (entry == null) {
                continue;
            }
            if (entry.isLeft()) {
                Command command = entry.getLeft();
                if (command != null && command.getTitle() != null && !command.getTitle().isBlank()) {
                    items.add(new CodeActionItem(command.getTitle(), "quickfix", false, "", List.of(), null, command));
                }
                continue;
            }
            CodeAction action = entry.getRight();
            if (action == null || action.getTitle() == null || action.getTitle().isBlank()) {
                continue;
            }
            String disabledReason = action.getDisabled() == null ? "" : action.getDisabled().getReason();
            List<LspDiagnosticEntry> actionDiagnostics = mapDiagnosticEntries(action.getDiagnostics());
            items.add(new CodeActionItem(
                    action.getTitle(),
                    action.getKind(),
                    Boolean.TRUE.equals(action.getIsPreferred()),
                    disabledReason,
                    actionDiagnostics,
                    action,
                    action.getCommand()
            ));
        }
        items.sort(Comparator.comparing(CodeActionItem::isDisabled)
                .thenComparing(item -> !item.preferred())
                .thenComparing(item -> !item.isQuickFix())
                .thenComparing(CodeActionItem::title, String.CASE_INSENSITIVE_ORDER));
        return items;
    }

    private CompletableFuture<List<CodeActionItem>> requestCodeActions(String uri, Range range, List<Diagnostic> diagnostics, boolean quickFixesOnly) {
        if (textDocumentService == null || uri == null || range == null) {
            return CompletableFuture.completedFuture(List.of());
        }
        CodeActionContext context = new CodeActionContext(diagnostics == null ? List.of() : diagnostics);
        context.setTriggerKind(CodeActionTriggerKind.Invoked);
        if (quickFixesOnly) {
            context.setOnly(List.of("quickfix"));
        }
        CodeActionParams params = new CodeActionParams(new TextDocumentIdentifier(uri), range, context);
        return textDocumentService.codeAction(params)
                .handle((result, error) -> {
                    if (error != null) {
                        statusDetail = messageOf(error);
                        return List.of();
                    }
                    return mapCodeActions(result);
                });
    }

    private CompletableFuture<List<CodeActionItem>> requestDiagnosticQuickFixes(String uri, List<Diagnostic> diagnostics, int index) {
        if (diagnostics == null || index >= diagnostics.size()) {
            return CompletableFuture.completedFuture(List.of());
        }
        Diagnostic diagnostic = diagnostics.get(index);
        if (diagnostic == null || diagnostic.getRange() == null) {
            return requestDiagnosticQuickFixes(uri, diagnostics, index + 1);
        }
        return requestCodeActions(uri, diagnostic.getRange(), List.of(diagnostic), true)
                .thenCompose(actions -> {
                    if (!actions.isEmpty()) {
                        return CompletableFuture.completedFuture(actions);
                    }
                    return requestDiagnosticQuickFixes(uri, diagnostics, index + 1);
                });
    }

    private List<CodeActionItem> mergeCodeActions(List<CodeActionItem> primary, List<CodeActionItem> secondary) {
        if ((primary == null || primary.isEmpty()) && (secondary == null || secondary.isEmpty())) {
            return List.of();
        }
        LinkedHashMap<String, CodeActionItem> merged = new LinkedHashMap<>();
        addMergedActions(merged, primary);
        addMergedActions(merged, secondary);
        List<CodeActionItem> items = new ArrayList<>(merged.values());
        items.sort(Comparator.comparing(CodeActionItem::isDisabled)
                .thenComparing(item -> !item.preferred())
                .thenComparing(item -> !item.isQuickFix())
                .thenComparing(CodeActionItem::title, String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(items);
    }

    private void addMergedActions(Map<String, CodeActionItem> target, List<CodeActionItem> items) {
        if (items == null) {
            return;
        }
        for (CodeActionItem item : items) {
            if (item == null || item.title() == null || item.title().isBlank()) {
                continue;
            }
            String key = item.title() + "\u0000" + Objects.toString(item.kind(), "") + "\u0000" + Objects.toString(item.disabledReason(), "");
            target.putIfAbsent(key, item);
        }
    }

    private CompletableFuture<CodeActionItem> resolveCodeAction(CodeActionItem item) {
        if (item == null || item.codeAction() == null || textDocumentService == null) {
            return CompletableFuture.completedFuture(item);
        }
        CodeAction action = item.codeAction();
        if (action.getEdit() != null || action.getCommand() != null || action.getData() == null) {
            return CompletableFuture.completedFuture(item);
        }
        return textDocumentService.resolveCodeAction(action)
                .handle((resolved, error) -> {
                    if (error != null || resolved == null) {
                        if (error != null) {
                            statusDetail = messageOf(error);
                        }
                        return item;
                    }
                    String disabledReason = resolved.getDisabled() == null ? item.disabledReason() : resolved.getDisabled().getReason();
                    List<LspDiagnosticEntry> resolvedDiagnostics = mapDiagnosticEntries(resolved.getDiagnostics());
                    return new CodeActionItem(
                            resolved.getTitle(),
                            resolved.getKind(),
                            Boolean.TRUE.equals(resolved.getIsPreferred()),
                            disabledReason,
                            resolvedDiagnostics.isEmpty() ? item.diagnostics() : resolvedDiagnostics,
                            resolved,
                            resolved.getCommand()
                    );
                });
    }

    private CompletableFuture<ActionExecutionResult> applyResolvedAction(CodeActionItem item) {
        if (item == null) {
            return CompletableFuture.completedFuture(new ActionExecutionResult(false, "Action unavailable"));
        }
        WorkspaceEdit edit = item.codeAction() == null ? null : item.codeAction().getEdit();
        if (edit != null) {
            ClientBridge bridge = clientBridge;
            if (bridge == null) {
                return CompletableFuture.completedFuture(new ActionExecutionResult(false, "Edit bridge unavailable"));
            }
            return bridge.applyWorkspaceEdit(edit, item.title())
                    .thenCompose(response -> {
                        if (response == null || !response.isApplied()) {
                            String failure = response == null || response.getFailureReason() == null || response.getFailureReason().isBlank()
                                    ? "Edit rejected"
                                    : response.getFailureReason();
                            return CompletableFuture.completedFuture(new ActionExecutionResult(false, failure));
                        }
                        return executeCommandIfNeeded(item);
                    });
        }
        return executeCommandIfNeeded(item);
    }

    private CompletableFuture<ActionExecutionResult> executeCommandIfNeeded(CodeActionItem item) {
        Command command = item.command();
        if (command == null) {
            return CompletableFuture.completedFuture(new ActionExecutionResult(true, item.title()));
        }
        if (workspaceService == null) {
            return CompletableFuture.completedFuture(new ActionExecutionResult(false, "Workspace command unavailable"));
        }
        ExecuteCommandParams params = new ExecuteCommandParams(command.getCommand(), command.getArguments());
        return workspaceService.executeCommand(params)
                .handle((ignored, error) -> {
                    if (error != null) {
                        statusDetail = messageOf(error);
                        return new ActionExecutionResult(false, messageOf(error));
                    }
                    return new ActionExecutionResult(true, item.title());
                });
    }

    private List<Diagnostic> selectDiagnostics(String uri, Range range) {
        List<Diagnostic> all = rawDiagnosticsByUri.getOrDefault(uri, List.of());
        if (all.isEmpty() || range == null) {
            return all;
        }
        List<Diagnostic> intersecting = new ArrayList<>();
        for (Diagnostic diagnostic : all) {
            if (diagnostic == null || diagnostic.getRange() == null) {
                continue;
            }
            if (rangesOverlap(diagnostic.getRange(), range)) {
                intersecting.add(diagnostic);
            }
        }
        if (!intersecting.isEmpty()) {
            return intersecting;
        }
        Position position = range.getStart();
        for (Diagnostic diagnostic : all) {
            if (diagnostic == null || diagnostic.getRange() == null) {
                continue;
            }
            if (contains(diagnostic.getRange(), position)) {
                intersecting.add(diagnostic);
            }
        }
        return intersecting.isEmpty() ? all : intersecting;
    }

    private boolean rangesOverlap(Range first, Range second) {
        return compare(first.getStart(), second.getEnd()) <= 0 && compare(second.getStart(), first.getEnd()) <= 0;
    }

    private boolean contains(Range range, Position position) {
        return compare(range.getStart(), position) <= 0 && compare(position, range.getEnd()) <= 0;
    }

    private int compare(Position left, Position right) {
        int lineCompare = Integer.compare(left.getLine(), right.getLine());
        if (lineCompare != 0) {
            return lineCompare;
        }
        return Integer.compare(left.getCharacter(), right.getCharacter());
    }

    private List<LspDiagnosticEntry> mapDiagnosticEntries(List<Diagnostic> diagnostics) {
        if (diagnostics == null || diagnostics.isEmpty()) {
            return List.of();
        }
        List<LspDiagnosticEntry> values = new ArrayList<>(diagnostics.size());
        for (Diagnostic diagnostic : diagnostics) {
            if (diagnostic == null) {
                continue;
            }
            Range range = diagnostic.getRange();
            Position start = range == null || range.getStart() == null ? new Position(0, 0) : range.getStart();
            Position end = range == null || range.getEnd() == null ? start : range.getEnd();
            int severity = diagnostic.getSeverity() == null ? 3 : diagnostic.getSeverity().getValue();
            values.add(new LspDiagnosticEntry(
                    start.getLine(),
                    start.getCharacter(),
                    end.getLine(),
                    end.getCharacter(),
                    severity,
                    diagnostic.getMessage(),
                    diagnostic.getSource(),
                    diagnostic.getCode() == null ? "" : diagnostic.getCode().toString()
            ));
        }
        return List.copyOf(values);
    }

    private Path uriToPath(String uri) {
        try {
            URI parsed = URI.create(uri);
            if (!"file".equalsIgnoreCase(parsed.getScheme())) {
                return null;
            }
            return Path.of(parsed).toAbsolutePath().normalize();
        } catch (Exception ignored) {
            return null;
        }
    }

    private String resolveLanguageId(Path file, String editorLanguage) {
        String name = file.getFileName() == null ? "" : file.getFileName().toString().toLowerCase();
        if ("javascript".equals(editorLanguage) && name.endsWith(".jsx")) {
            return "javascriptreact";
        }
        if ("typescript".equals(editorLanguage) && name.endsWith(".tsx")) {
            return "typescriptreact";
        }
        if ("shell".equals(editorLanguage)) {
            return "shellscript";
        }
        return switch (editorLanguage == null ? language : editorLanguage.toLowerCase()) {
            case "kotlin" -> "kotlin";
            case "javascript" -> "javascript";
            case "typescript" -> "typescript";
            case "json" -> "json";
            case "yaml" -> "yaml";
            case "toml" -> "toml";
            case "xml" -> "xml";
            case "markdown" -> "markdown";
            case "html" -> "html";
            case "css" -> "css";
            case "python" -> "python";
            case "shell" -> "shellscript";
            default -> language;
        };
    }

    @Override
    public void close() {
        disposed = true;
        setState(State.DISPOSED, "Off");
        for (String uri : new ArrayList<>(documents.keySet())) {
            diagnosticsByUri.remove(uri);
            rawDiagnosticsByUri.remove(uri);
            notifyDiagnostics(uri, List.of());
        }
        documents.clear();
        diagnosticListeners.clear();
        try {
            if (server != null) {
                server.shutdown().get(5, TimeUnit.SECONDS);
                server.exit();
            }
        } catch (Exception ignored) {
        }
        destroyProcess();
    }

    private void destroyProcess() {
        Future<?> task = listeningTask;
        if (task != null) {
            task.cancel(true);
        }
        Process current = process;
        if (current != null && current.isAlive()) {
            current.destroy();
            try {
                current.waitFor(2, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            if (current.isAlive()) {
                current.destroyForcibly();
            }
        }
    }

    private enum State {
        IDLE,
        DETECTING,
        STARTING,
        READY,
        UNAVAILABLE,
        FAILED,
        DISPOSED
    }

    public interface ClientBridge {
        CompletableFuture<ApplyWorkspaceEditResponse> applyWorkspaceEdit(WorkspaceEdit edit, String label);
        CompletableFuture<ShowDocumentResult> showDocument(String uri, Range selection);
    }

    public record HoverInfo(String content, boolean markdown, Range range) {}

    public record DefinitionTarget(Path path, Range range, Range selectionRange, String uri) {}

    public record CodeActionItem(
            String title,
            String kind,
            boolean preferred,
            String disabledReason,
            List<LspDiagnosticEntry> diagnostics,
            CodeAction codeAction,
            Command command
    ) {
        public boolean isDisabled() {
            return disabledReason != null && !disabledReason.isBlank();
        }

        public boolean isQuickFix() {
            return kind != null && kind.startsWith("quickfix");
        }
    }

    public record ActionExecutionResult(boolean success, String message) {}

    private static final class DocumentState {
        private final String uri;

        private Path path;
        private String languageId;
        private volatile String text;
        private volatile boolean open;
        private volatile int version;
        private volatile long changeToken;

        private DocumentState(Path path, String uri, String languageId, String text) {
            this.path = path;
            this.uri = uri;
            this.languageId = languageId;
            this.text = text;
        }
    }

    private record Candidate(
            String id,
            String displayName,
            String languageId,
            List<List<String>> commands,
            Map<String, Object> initializationOptions
    ) {}

    private record ResolvedServer(
            String id,
            String displayName,
            String languageId,
            List<String> command,
            Path workingDirectory,
            Map<String, Object> initializationOptions,
            Map<String, String> environment
    ) {}

    private class SessionLanguageClient implements LanguageClient {
        @Override
        public void telemetryEvent(Object object) {
        }

        @Override
        public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
            if (diagnostics == null || diagnostics.getUri() == null) {
                return;
            }
            LspSession.this.publishDiagnostics(diagnostics.getUri(), diagnostics.getDiagnostics());
        }

        @Override
        public void showMessage(MessageParams messageParams) {
            if (messageParams == null || messageParams.getMessage() == null || messageParams.getMessage().isBlank()) {
                return;
            }
            statusDetail = messageParams.getMessage();
        }

        @Override
        public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<ApplyWorkspaceEditResponse> applyEdit(ApplyWorkspaceEditParams params) {
            ClientBridge bridge = clientBridge;
            if (bridge == null || params == null || params.getEdit() == null) {
                ApplyWorkspaceEditResponse response = new ApplyWorkspaceEditResponse(false);
                response.setFailureReason("Edit bridge unavailable");
                return CompletableFuture.completedFuture(response);
            }
            return bridge.applyWorkspaceEdit(params.getEdit(), params.getLabel());
        }

        public CompletableFuture<ShowDocumentResult> showDocument(ShowDocumentParams params) {
            ClientBridge bridge = clientBridge;
            if (bridge == null || params == null || params.getUri() == null || params.getUri().isBlank()) {
                return CompletableFuture.completedFuture(new ShowDocumentResult(false));
            }
            return bridge.showDocument(params.getUri(), params.getSelection());
        }

        @Override
        public void logMessage(MessageParams message) {
            if (message == null || message.getMessage() == null || message.getMessage().isBlank()) {
                return;
            }
            statusDetail = message.getMessage();
        }
    }
}
