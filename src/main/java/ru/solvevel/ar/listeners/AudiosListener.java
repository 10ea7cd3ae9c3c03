/*
 * Callbacks an audio list fires when an item is played or paused.
 */
package ru.solvevel.ar.listeners;

import ru.solvevel.ar.models.Audios;

public interface AudiosListener {
    void onPlay(Audios audio, Boolean play);
    void onPause(Audios audio);
}
