/*
 * Holds no state and no logic: an empty ViewModel.
 */
package ru.solvevel.ar.viewmodels;

import androidx.lifecycle.ViewModel;

public class IntroViewModel extends ViewModel {
}
