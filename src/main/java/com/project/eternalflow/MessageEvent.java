/*
 * Carries one action string from the notification service to the activity over EventBus.
 */
package com.project.eternalflow;

public class MessageEvent {
    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
