// Stand-in for the maker's com.eltavo.library (not fetched): wraps an adapter and adds a loading row
// at the end; binding that row asks the listener for more, until onDataReady(false).
package com.eltavo.library.EndlessRecyclerView;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class EndlessRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = EndlessRecyclerViewAdapter.class.getSimpleName();
    private static final int TYPE_PENDING = Integer.MIN_VALUE;

    public interface RequestToLoadMoreListener {
        void onLoadMoreRequested();
    }

    private final Context context;
    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter wrapped;
    private final RequestToLoadMoreListener listener;
    private boolean keepLoading = true;
    private boolean requested;

    @SuppressWarnings("rawtypes")
    public EndlessRecyclerViewAdapter(Context context, RecyclerView.Adapter wrapped, RequestToLoadMoreListener listener) {
        this.context = context;
        this.wrapped = wrapped;
        this.listener = listener;
        // Changes the wrapped adapter announces reach the RecyclerView through this one.
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        });
    }

    /** The requested items have arrived; more says whether to keep asking at the end. */
    public void onDataReady(boolean more) {
        requested = false;
        keepLoading = more;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount() + (keepLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == wrapped.getItemCount() ? TYPE_PENDING : wrapped.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != TYPE_PENDING)
            return wrapped.onCreateViewHolder(parent, viewType);
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != TYPE_PENDING) {
            wrapped.onBindViewHolder(holder, position);
        } else if (!requested) {
            requested = true;
            listener.onLoadMoreRequested();
        }
    }
}
