/*
 * Hosts a fragment holding one CustomCheckboxPreference in an AppCompatActivity, lays out its list
 * at 480×800 and checks that the row title may take more than one line.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /**
     * Public and static so the fragment can be instantiated. It builds its screen in code with a
     * single preference and a long title.
     */
    public static class Settings extends PreferenceFragmentCompat {
        @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("download_on_wifi");
            preference.setTitle("Download tracks only while connected to a wireless network");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void titleMayWrap() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        Settings settings = new Settings();
        // commitNow attaches the fragment at once, so its list exists right after this line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        RecyclerView list = settings.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertNotNull(title);
        // A limit above one line lets the long title wrap.
        assertTrue(title.getMaxLines() > 1);
    }
}
