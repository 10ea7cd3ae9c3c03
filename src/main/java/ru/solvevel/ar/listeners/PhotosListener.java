/*
 * Callback fired when one photo item is clicked.
 */
package ru.solvevel.ar.listeners;

import ru.solvevel.ar.models.Photos;

public interface PhotosListener {
    void onClick(Photos photo);
}
