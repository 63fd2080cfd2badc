/*
 * Lays out a RecyclerView backed by PlaylistAdapter over two asset tracks and checks how rows
 * render and report input. The first track has a title and a description; the second has neither,
 * so its row falls back to track_has_no_title and hides the description. The indicator shows only
 * on the current row. Click and long-click reach the two listeners with the row position, which
 * are recorded in events in call order.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTheirPosition() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = new Playlist();
        playlist.items.add(new AudioItem("tone1.ogg", "A4 Tone", "A short tone", AudioItem.SourceType.ASSET));
        playlist.items.add(new AudioItem("tone2.ogg", "", "", AudioItem.SourceType.ASSET));
        // Marks the second track current, so only that row shows its indicator.
        playlist.setCurrentIndex(1);
        final List<String> events = new ArrayList<String>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                events.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                events.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio302963));
        activity.setContentView(recycler);
        // Explicit measure and layout make the recycler create its child rows; both rows fit in
        // 800 px, so getChildAt(1) exists.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("A4 Tone", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.row_description).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_indicator).getVisibility());
        assertEquals(activity.getString(R.string.track_has_no_title),
                ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        // An empty description is GONE while a missing indicator is only INVISIBLE, so the
        // indicator keeps its space.
        assertEquals(View.GONE, second.findViewById(R.id.row_description).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_indicator).getVisibility());

        // The click on the second row reports 1 and the long-click on the first opens the menu
        // with 0.
        second.performClick();
        first.performLongClick();
        assertEquals("[click 1, menu 0]", events.toString());
    }
}
