package app.activity.host;

/**
 * The app's Application: BaseApplication with MainActivity as the main activity.
 */
public class ExamApplication extends BaseApplication {

    @Override
    public Class<? extends MainActivity> getActivityClass() {
        return MainActivity.class;
    }
}
