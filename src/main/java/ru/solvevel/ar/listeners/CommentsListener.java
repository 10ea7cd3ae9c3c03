/*
 * Callback that hands over the text of a new comment.
 */
package ru.solvevel.ar.listeners;

public interface CommentsListener {
    void onComment(String text);
}
