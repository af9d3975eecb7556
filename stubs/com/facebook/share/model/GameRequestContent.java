/* Stand-in for the Facebook SDK's GameRequestContent (see com.facebook.FacebookSdk). */
package com.facebook.share.model;

import java.util.List;

/**
 * Fields are public here, and build returns the one object the builder fills, so later setter
 * calls change content already built; the Facebook SDK gives immutable content read through
 * getters.
 */
public class GameRequestContent {
    public enum ActionType {
        SEND,
        ASKFOR,
        TURN
    }

    public enum Filters {
        APP_USERS,
        APP_NON_USERS
    }

    public String title;
    public String message;
    public String objectId;
    public String data;
    public ActionType actionType;
    public Filters filters;
    public List<String> recipients;
    public List<String> suggestions;

    public static class Builder {
        private final GameRequestContent content = new GameRequestContent();

        public Builder setTitle(String title) {
            content.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            content.message = message;
            return this;
        }

        public Builder setObjectId(String objectId) {
            content.objectId = objectId;
            return this;
        }

        public Builder setData(String data) {
            content.data = data;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            content.actionType = actionType;
            return this;
        }

        public Builder setFilters(Filters filters) {
            content.filters = filters;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            content.recipients = recipients;
            return this;
        }

        public Builder setSuggestions(List<String> suggestions) {
            content.suggestions = suggestions;
            return this;
        }

        public GameRequestContent build() {
            return content;
        }
    }
}
