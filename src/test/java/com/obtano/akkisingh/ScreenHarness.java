/*
 * Helpers with which screen tests read and press an audio screen. A subclass supplies screen(),
 * and every helper looks the screen up again through it. Clicks and menu selections call
 * Host.settle afterwards, so assertions see finished work.
 */
package com.obtano.akkisingh;

import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** What the screen tests read and press on an audio screen: its rows, texts, buttons and menus. */
abstract class ScreenHarness {
    abstract AndromoActivity screen();

    /** Saves the playlist that the screen loads when it starts, with these tracks. */
    static void savePlaylist(String screen, String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
        // The screen's name must start with "Audio" and have at least five characters. For
        // "Audio286807" the playlist is named "Audio286807/playlist_772292_702461_286807" and
        // saved as "Audio286807_playlist.json".
        String name = screen + "/playlist_772292_702461_" + screen.substring("Audio".length());
        Playlist playlist = new Playlist.Builder(name, name).withTracks(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), screen + "_playlist.json");
    }

    RecyclerView list() {
        return screen().findViewById(R.id.recycler);
    }

    /** The row at this position, laid out on a 480x800 screen. */
    View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        screen().findViewById(id).performClick();
        Host.settle();
    }

    /** A row menu item as the row's menu makes it: the group is the action, the id the row. */
    static MenuItem contextMenuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    void contextItem(int group, int position) throws Exception {
        screen().onContextItemSelected(contextMenuItem(group, position));
        Host.settle();
    }

    MenuItem menu(int id) {
        // Fails with the id in the message when the toolbar menu lacks the item.
        MenuItem item = ((Toolbar) screen().findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertNotNull("menu item " + id, item);
        return item;
    }
}
