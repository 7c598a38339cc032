/*
 * Exposes the application name, read from string resources when this class first loads.
 */
package app.contacts4;

import com.zenvavan.glocomgo.App;
import com.masoudss.lib.R;

public class AppConstants {

    public static final String APP_NAME = App.getInstance().getString(R.string.app_name);


    public AppConstants() {
    }
}
