package app.ui;

import androidx.lifecycle.m_2;

public interface ViewModelOwner extends m_2 {
  /**
   * Gives the owner's AppViewModel to code that holds only this interface.
   */
  AppViewModel getViewModel();
}
