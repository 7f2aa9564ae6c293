package com.privemex.modelclub;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.privemex.modelclub.customs.SGActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The action bar inflates its layout from res/ and shows the title it is given. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarLayoutTest {

    @Test
    public void inflatesLayoutAndShowsTitle() {
        SGActionBar bar = new SGActionBar(RuntimeEnvironment.getApplication(), null);
        bar.setTitleRes(R.string.app_name);
        TextView title = bar.findViewById(R.id.tv_abb_title);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), title.getText().toString());
    }
}
