/*
 * Callback that reports which presentation item position was chosen.
 */
package ru.solvevel.ar.listeners;

public interface PresentationListener {
    void onItem(int position);
}
