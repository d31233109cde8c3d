/*
 * Declares asynchronous management of a server's subusers. It covers listing them, reading the
 * system permission set, creating one by email with permission strings, and updating or deleting
 * one by UUID string. It also searches users by a text query.
 */
package beldavex.rebase.backend.feature;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.backend.BackendFeature;
import beldavex.rebase.beldavex.api.models.ServerModels;

public interface SubuserFeature extends BackendFeature {
    CompletableFuture<List<ServerModels.Subuser>> getSubusers();

    CompletableFuture<ServerModels.SystemPermissions> getSystemPermissions();

    CompletableFuture<ServerModels.Subuser> createSubuser(String email, List<String> permissions);

    CompletableFuture<ServerModels.Subuser> updateSubuser(String subuserUuid, List<String> permissions);

    CompletableFuture<Void> deleteSubuser(String subuserUuid);

    CompletableFuture<List<ServerModels.BeldaVexUserInfo>> searchUsers(String query);
}
