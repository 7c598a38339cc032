package base;

import android.app.Application;

/**
 * The Application base class that App extends.
 */
public class BaseApplication extends Application {
}
