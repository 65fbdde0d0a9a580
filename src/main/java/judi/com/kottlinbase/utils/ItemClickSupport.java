/*
 * Puts one shared click listener on each row view as the RecyclerView attaches it, and forwards
 * each click to the OnItemClickListener set through the fluent setter. The attach listener is
 * added when addTo runs, so rows already attached at that moment get no click listener until they
 * are attached again.
 */
package judi.com.kottlinbase.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a click on a row of a RecyclerView into onItemClick with the row's adapter position.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks that come before a listener is set are dropped.
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // getBindingAdapterPosition can return RecyclerView.NO_POSITION (-1) while the
                // row's data is changing; the listener receives whatever it returns.
                onItemClickListener.onItemClick(recyclerView, holder.getBindingAdapterPosition(), v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // This replaces any click listener the adapter set on the row view.
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }
}
