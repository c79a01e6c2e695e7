/*
 * Lifecycle owner that can also hand out its AppViewModel.
 */
package app.ui;

import androidx.lifecycle.LifecycleOwner;

public interface ViewModelOwner extends LifecycleOwner {
  AppViewModel getViewModel();
}
