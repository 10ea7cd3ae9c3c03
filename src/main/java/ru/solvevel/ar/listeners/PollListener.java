/*
 * Callbacks for a poll answer given as an int, and a poll comment.
 */
package ru.solvevel.ar.listeners;

public interface PollListener {
    void onPoll(int value);
    void onComment(String comment);
}
