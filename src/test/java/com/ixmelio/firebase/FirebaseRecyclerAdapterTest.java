/*
 * Checks FirebaseRecyclerAdapter and FirebaseArray against a "scores" list that is seeded before
 * each test with five numeric children, k1 to k5, holding 10 to 50. Each test builds an adapter
 * through adapter(), which logs every notification the adapter sends and lets the database deliver
 * its events, then reads the rows back through items(). Paging is tried in both directions, then
 * live child changes, header offsets and a bare FirebaseArray.
 */
package com.ixmelio.firebase;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.ixmelio.Screens;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRecyclerAdapterTest {
    private final List<String> notified = new ArrayList<>();
    private DatabaseReference scores;

    @Before
    public void seed() {
        scores = FirebaseDatabase.getInstance().getReference("scores");
        for (long i = 1; i <= 5; i++)
            scores.child("k" + i).setValue(i * 10);
    }

    private FirebaseRecyclerAdapter<Long, RecyclerView.ViewHolder> adapter(int pageSize, boolean descending) {
        // None of the seeded numbers has a child "x", so every row ties on a missing value and the
        // rows fall back to key order, k1 to k5; a child that gains an x sorts after all of them.
        FirebaseRecyclerAdapter<Long, RecyclerView.ViewHolder> adapter = new FirebaseRecyclerAdapter<Long, RecyclerView.ViewHolder>(
                Long.class, 0, RecyclerView.ViewHolder.class, scores.orderByChild("x"), pageSize, descending) {
            @Override
            protected void populateViewHolder(RecyclerView.ViewHolder holder, Long model, int position) {
            }
        };
        // Only start positions are logged, in arrival order, so a test can compare the exact
        // sequence of notifications.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                notified.add("inserted " + start);
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notified.add("changed " + start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notified.add("removed " + start);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                notified.add("moved " + from + " to " + to);
            }
        });
        // The initial query results must reach the adapter before callers read its rows.
        Screens.idle();
        return adapter;
    }

    private static List<Long> items(FirebaseRecyclerAdapter<Long, ?> adapter) {
        List<Long> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            items.add(adapter.getItem(i));
        return items;
    }

    @Test
    public void descendingPagesStartAtTheEndAndGrowByOnePage() {
        FirebaseRecyclerAdapter<Long, ?> adapter = adapter(2, true);
        // A descending page of 2 takes the last two keys but keeps them in ascending order inside
        // the adapter.
        assertEquals(Arrays.asList(40L, 50L), items(adapter));

        // loadMore puts one more page of 2 ahead of the rows already shown, so position 0 becomes
        // k2.
        adapter.loadMore();
        Screens.idle();
        assertEquals(Arrays.asList(20L, 30L, 40L, 50L), items(adapter));
        assertEquals("k2", adapter.getRef(0).getKey());
    }

    @Test
    public void ascendingPageHoldsTheFirstItems() {
        assertEquals(Arrays.asList(10L, 20L, 30L), items(adapter(3, false)));
    }

    @Test
    public void childEventsReachTheAdapter() {
        // Page size 0 loads all five rows, as the count asserted below shows.
        FirebaseRecyclerAdapter<Long, ?> adapter = adapter(0, false);
        notified.clear();

        // Traced: k2 changes at row 1; removing k1 leaves k2 to k5; k0 sorts first by key, so it
        // is inserted at 0; giving it x=1 moves it past the four rows without x, from 0 to 4,
        // where it then changes.
        scores.child("k2").setValue(99L);
        scores.child("k1").setValue(null);
        scores.child("k0").setValue(0L);
        FirebaseDatabase.getInstance().getReference("scores/k0/x").setValue(1L);
        Screens.idle();

        assertEquals(Arrays.asList("changed 1", "removed 0", "inserted 0", "moved 0 to 4", "changed 4"), notified);
        assertEquals(5, adapter.getItemCount());
        assertEquals("k0", adapter.getRef(4).getKey());
    }

    @Test
    public void headerRowsShiftRefsAndIdsToTheirItems() {
        FirebaseRecyclerAdapter<Long, RecyclerView.ViewHolder> adapter = new FirebaseRecyclerAdapter<Long, RecyclerView.ViewHolder>(
                Long.class, 0, RecyclerView.ViewHolder.class, scores.orderByChild("x"), 0, false) {
            @Override
            protected void populateViewHolder(RecyclerView.ViewHolder holder, Long model, int position) {
            }

            @Override
            public int getHeaderCount() {
                return 1;
            }
        };
        Screens.idle();
        // One header row shifts each item down by one, so k1 sits at position 1 and k5 at 5, and
        // each row's id is its key's hashCode.
        assertEquals(10L, (long) adapter.getItem(1));
        assertEquals("k1", adapter.getRef(1).getKey());
        assertEquals("k1".hashCode(), adapter.getItemId(1));
        assertEquals("k5".hashCode(), adapter.getItemId(5));
    }

    @Test
    public void arrayWithoutListenersStillLoads() {
        // Built directly, with no adapter or listener attached, the array still fills with all
        // five children.
        FirebaseArray array = new FirebaseArray(scores, 0, false);
        Screens.idle();
        assertEquals(5, array.size());
    }
}
