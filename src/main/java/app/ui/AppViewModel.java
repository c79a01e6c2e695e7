package app.ui;

/**
 * The model a ViewModelOwner holds for its screen.
 */
public class AppViewModel {
}
