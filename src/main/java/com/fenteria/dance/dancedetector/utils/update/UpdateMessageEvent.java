/*
 * Immutable pair of a message and an integer progress value, carried as one event.
 */
package com.fenteria.dance.dancedetector.utils.update;

public class UpdateMessageEvent {

    public final String message;
    public final int progress;


    public UpdateMessageEvent(String message,int progress) {
        this.message = message;
        this.progress = progress;
    }
}
