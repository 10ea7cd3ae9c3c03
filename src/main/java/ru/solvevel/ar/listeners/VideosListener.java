/*
 * Callback fired when one video item is clicked.
 */
package ru.solvevel.ar.listeners;

import ru.solvevel.ar.models.Videos;

public interface VideosListener {
    void onClick(Videos video);
}
