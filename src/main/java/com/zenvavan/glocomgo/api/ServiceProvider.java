/*
 * Lazily creates, on first use, one feedback service and one upload service, each bound to its own
 * fixed base URL through RetrofitFactory. Both are cached in static fields and reused on later
 * calls.
 */
package com.zenvavan.glocomgo.api;

import app.attachment.FeedbackApi;

public class ServiceProvider {

    private static FeedbackApi feedbackService;
    private static ApiService uploadService;

    public static FeedbackApi feedbackService() {
        if (feedbackService == null) {
            feedbackService = RetrofitFactory.createFeedbackService("https://feedback.vendor.example");
        }
        return feedbackService;
    }

    public static ApiService uploadService() {
        if (uploadService == null) {
            uploadService = RetrofitFactory.createUploadService("https://up.vendor.example/");
        }
        return uploadService;
    }
}
