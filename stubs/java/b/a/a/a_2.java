/*
 * Stand-in for SwipeToAction (b.a.a, not served; the app calls it only by decompiled names): a
 * RecyclerView helper that reports a row swiped left (a) or right (b), clicked (c) or long-clicked
 * (d) to the listener with the row's data. A swipe handler returning true brings the row back;
 * false leaves it swiped away.
 */
package b.a.a;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

public class a_2 {

    /** The listener: swipe left, swipe right, click, long click. */
    public interface a_3<T> {
        boolean a(T data);

        boolean b(T data);

        void c(T data);

        void d(T data);
    }

    /** A row: the adapter puts the row's data in data. */
    public static class b_2<T> extends RecyclerView.ViewHolder {
        public T data;

        public b_2(View itemView) {
            super(itemView);
        }
    }

    public <T> a_2(final RecyclerView recyclerView, final a_3<T> listener) {
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                T data = holderData(holder);
                boolean back = direction == ItemTouchHelper.LEFT ? listener.a(data) : listener.b(data);
                if (back) recyclerView.getAdapter().notifyItemChanged(holder.getAdapterPosition());
            }
        }).attachToRecyclerView(recyclerView);
        RecyclerView.OnChildAttachStateChangeListener rows = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                view.setOnClickListener(v -> listener.c(holderData(holder)));
                view.setOnLongClickListener(v -> {
                    listener.d(holderData(holder));
                    return true;
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        };
        recyclerView.addOnChildAttachStateChangeListener(rows);
        for (int i = 0; i < recyclerView.getChildCount(); i++) rows.onChildViewAttachedToWindow(recyclerView.getChildAt(i));
    }

    @SuppressWarnings("unchecked")
    private static <T> T holderData(RecyclerView.ViewHolder holder) {
        return ((b_2<T>) holder).data;
    }
}
