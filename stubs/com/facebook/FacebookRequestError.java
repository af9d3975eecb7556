/* Stand-in for the Facebook SDK's FacebookRequestError (see FacebookSdk). */
package com.facebook;

/**
 * Category has only TRANSIENT in this stub, unlike the Facebook SDK, which also has OTHER and
 * LOGIN_RECOVERABLE.
 */
public class FacebookRequestError {
    public enum Category {
        TRANSIENT
    }

    private final Category category;
    private final int errorCode;
    private final int subErrorCode;
    private final String errorMessage;

    FacebookRequestError(Category category, int errorCode, int subErrorCode, String errorMessage) {
        this.category = category;
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
        this.errorMessage = errorMessage;
    }

    public Category getCategory() {
        return category;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
