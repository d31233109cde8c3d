/*
 * Groups plain data holders with public fields for feedback channels, categories, posts, comments,
 * users and notifications, and posts and comments nest a UserSummary for their author. Category
 * keeps its rating and status choices as JSON text and decodes them with Gson on every getter
 * call. UserSummary works out an admin flag and a display label from its own fields.
 */
package beldavex.rebase.beldavex.api.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class FeedbackModels {

    public static class Channel {
        public String id;
        public String name;
        public String projectKey;
        public String description;
    }

    public static class Category {
        public String id;
        public String name;
        public String ratingLabel;
        public String ratingOptionsJson;
        public String statusOptionsJson;

        public List<String> getRatingOptions() {
            return parse(ratingOptionsJson);
        }

        public List<String> getStatusOptions() {
            return parse(statusOptionsJson);
        }

        /**
         * A new Gson is built on every call. Malformed text such as a bare word throws, and the
         * catch turns that into an empty mutable list. An array like ["Open","Closed"] gives a
         * two-element list.
         */
        private List<String> parse(String json) {
            try {
                return new Gson().fromJson(json, new TypeToken<List<String>>() {}.getType());
            } catch (Exception ignored) {
                return new ArrayList<>();
            }
        }
    }

    public static class Post {
        public String id;
        public UserSummary user;
        public String title;
        public String content;
        public String rating;
        public String status;
        public String createdAt;
    }

    public static class Comment {
        public String id;
        public UserSummary user;
        public String content;
        public String createdAt;
    }

    public static class UserSummary {
        public String id;
        public String username;
        public String displayName;
        public String avatarUrl;
        public String role;

        /**
         * The check ignores case, so "ADMIN" counts too. A null role gives false because
         * equalsIgnoreCase returns false for a null argument.
         */
        public boolean isAdmin() {
            return "admin".equalsIgnoreCase(role);
        }

        /**
         * Takes the first of displayName and username that is neither null nor whitespace-only and
         * ends at the fixed label "Account". For example, displayName "  " with username "abc"
         * returns "abc".
         */
        public String getDisplayName() {
            if (displayName != null && !displayName.isBlank()) return displayName;
            if (username != null && !username.isBlank()) return username;
            return "Account";
        }
    }

    public static class Notification {
        public String id;
        public String title;
        public String content;
        public String actionType;
        public String actionTarget;
        public boolean read;
        public String createdAt;
    }
}
