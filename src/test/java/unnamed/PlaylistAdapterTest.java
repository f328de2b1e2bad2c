/*
 * Puts a two-track playlist into a PlaylistAdapter inside a RecyclerView laid out at a fixed size.
 * It then taps the second row and asks it for a context menu. Both callbacks must report position
 * 1, in that order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivorio.dev241078.app226431.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A playlist's rows: one per track, and a tap or long press tells the screen the track's position. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsTellTheirPositionOnTapAndContextMenu() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.PlaylistExpander("id", "title")
                .expand(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                        new String[]{"", ""}, new String[]{"file", "file"}).build();
        // Both callbacks append to this list, so its contents show both what was reported and in
        // what order.
        final List<String> told = new ArrayList<String>();
        PlaylistAdapter adapter = new PlaylistAdapter(context,
                position -> told.add("click " + position),
                (menu, position) -> told.add("menu " + position),
                playlist, android.R.layout.simple_list_item_1);
        assertEquals(2, adapter.getItemCount());

        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // Exact 480 by 800 specs let the list lay out its rows; before layout,
        // findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Position 1 rather than 0, so a row that always reports 0 fails the check.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        row.itemView.performClick();
        row.itemView.createContextMenu(new com.android.internal.view.menu.ContextMenuBuilder(context));
        assertEquals("[click 1, menu 1]", told.toString());
    }
}
