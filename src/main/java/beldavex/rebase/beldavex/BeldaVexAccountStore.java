/*
 * Persists known accounts to beldavex_accounts.json as an object holding an "accounts" array. load
 * rebuilds the list, and mergeAndSave folds one account in by id and rewrites the whole file.
 */
package beldavex.rebase.beldavex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple disk-backed cache of all previously signed-in Re:Studio accounts.
 */
public class BeldaVexAccountStore {
    private final Path file;
    private final Gson gson;

    public BeldaVexAccountStore(Path configDir) {
        this.file = configDir.resolve("beldavex_accounts.json");
        this.gson = new Gson();
    }

    public List<BeldaVexAccount> load() {
        if (!Files.exists(file)) return new ArrayList<>();
        try {
            String content = Files.readString(file);
            JsonObject json = gson.fromJson(content, JsonObject.class);
            // A missing file, empty content or a missing "accounts" key all give an empty list.
            if (json == null || !json.has("accounts")) return new ArrayList<>();
            JsonArray arr = json.getAsJsonArray("accounts");
            List<BeldaVexAccount> accounts = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                BeldaVexAccount account = gson.fromJson(arr.get(i), BeldaVexAccount.class);
                // Entries without an id are dropped, since id is the merge key.
                if (account != null && account.id != null) {
                    accounts.add(account);
                }
            }
            return accounts;
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public void save(List<BeldaVexAccount> accounts) {
        try {
            JsonObject json = new JsonObject();
            json.add("accounts", gson.toJsonTree(accounts));
            // Replaces the file contents, and a write failure is silently ignored.
            Files.writeString(file, gson.toJson(json));
        } catch (IOException ignored) {
        }
    }

    /**
     * Keyed by id, keeping first-seen order. With existing [A(1), B(2)] and incoming B'(2), the
     * result is [A, B'], because B' keeps B's slot; a new id is appended. Null or id-less entries
     * are dropped.
     */
    public List<BeldaVexAccount> mergeAndSave(List<BeldaVexAccount> existing, BeldaVexAccount incoming) {
        Map<String, BeldaVexAccount> map = new LinkedHashMap<>();
        for (BeldaVexAccount acc : existing) {
            if (acc != null && acc.id != null) map.put(acc.id, acc);
        }
        if (incoming != null && incoming.id != null) {
            map.put(incoming.id, incoming);
        }
        List<BeldaVexAccount> updated = new ArrayList<>(map.values());
        save(updated);
        return updated;
    }
}
