package com.zenvavan.glocomgo.ui.settings;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.snetconnect.mobile6.R;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.StartApp;
import com.zenvavan.glocomgo.ui.main.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio codecs' order, as the settings' codec screen lists it. */
@RunWith(RobolectricTestRunner.class)
public class CodecPriorityActivityTest {

    /** A saved order that names a codec the app no longer offers gives way to the codecs it offers. */
    @Test
    public void aSavedOrderWithACodecNoLongerOfferedStartsOverFromTheOfferedCodecs() throws Exception {
        Process server = StartApp.startStandIn();
        try {
            MainScreen.signedIn();
            // The saved value is a JSON array of name, id and priority; the G.729 entry is the one
            // missing from the expected list.
            App.getInstance().prefs.edit().putString("CODEC_PRIORITIES", "[{\"codecName\":\"Opus\",\"codecId\":\"opus/48000/2\","
                    + "\"priority\":128},{\"codecName\":\"G.729\",\"codecId\":\"G729/8000/1\",\"priority\":127}]").apply();
            CodecPriorityActivity screen = Robolectric.buildActivity(CodecPriorityActivity.class).setup().get();
            // Idling gives the screen time to read the saved order and fill the list before its
            // children are read.
            MainScreen.idle(300);
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            List<String> names = new ArrayList<>();
            // Names are read from the RecyclerView's children in layout order, so the screen's
            // order is what is compared.
            for (int i = 0; i < list.getChildCount(); i++) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.codec_name)).getText().toString());
            }
            assertEquals(Arrays.asList("Opus", "G.722", "G.711 ulaw", "G.711 alaw"), names);
        } finally {
            server.destroy();
        }
    }
}
