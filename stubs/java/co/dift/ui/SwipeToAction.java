/*
 * Stand-in for SwipeToAction (co.dift.ui, not served): a RecyclerView helper that reports a row
 * swiped left or right, clicked or long-clicked to the listener with the row's data. A swipe
 * handler returning true brings the row back; false leaves it swiped away.
 */
package co.dift.ui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

public class SwipeToAction {

    /** The listener: swipe left, swipe right, click, long click. */
    public interface SwipeListener<T> {
        boolean swipeLeft(T data);

        boolean swipeRight(T data);

        void onClick(T data);

        void onLongClick(T data);
    }

    /** A row: the adapter puts the row's data in data. */
    public static class ViewHolder<T> extends RecyclerView.ViewHolder {
        public T data;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public <T> SwipeToAction(final RecyclerView recyclerView, final SwipeListener<T> listener) {
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                T data = holderData(holder);
                boolean back = direction == ItemTouchHelper.LEFT ? listener.swipeLeft(data) : listener.swipeRight(data);
                if (back) recyclerView.getAdapter().notifyItemChanged(holder.getAdapterPosition());
            }
        }).attachToRecyclerView(recyclerView);
        RecyclerView.OnChildAttachStateChangeListener rows = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                view.setOnClickListener(v -> listener.onClick(holderData(holder)));
                view.setOnLongClickListener(v -> {
                    listener.onLongClick(holderData(holder));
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
        return ((ViewHolder<T>) holder).data;
    }
}
