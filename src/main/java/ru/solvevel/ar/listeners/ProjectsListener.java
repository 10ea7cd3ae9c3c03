/*
 * Callback asking for the given project to be downloaded.
 */
package ru.solvevel.ar.listeners;

import ru.solvevel.ar.models.Projects;

public interface ProjectsListener {
    void onDownload(Projects project);
}
