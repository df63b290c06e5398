/*
 * Adapts a caller-owned list to RecyclerView, handing binding to a ViewBinder and layout choice to
 * a ViewTypeProvider. The type it returns indexes layoutIds. The single-layout constructor maps
 * every item to type 0, and ViewHolder caches child-view lookups per item view.
 */
package com.talnetor.libbielibrary;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ItemAdapter<T> extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    /**
     * The list is stored by reference, so callers that change it must notify the adapter
     * themselves.
     */
    public ArrayList<T> items;
    private ViewBinder<T> binder;
    private ViewTypeProvider<T> typeProvider;
    /**
     * Indexed by view type, so every type the provider returns must be a valid index here.
     */
    private int[] layoutIds;

    public ItemAdapter(ArrayList<T> items, ViewBinder<T> binder, int layoutId) {
        this.items = items;
        this.binder = binder;
        this.typeProvider = new ViewTypeProvider<T>() {
            @Override
            public int getViewType(T t) {
                return 0;
            }
        };
        this.layoutIds = new int[]{layoutId};
    }

    public ItemAdapter(ArrayList<T> items, ViewBinder<T> binder, ViewTypeProvider<T> typeProvider, int[] layoutIds) {
        this.items = items;
        this.binder = binder;
        this.typeProvider = typeProvider;
        this.layoutIds = layoutIds;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        binder.bind(holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An empty or null list falls back to RecyclerView's default type 0.
        if (items == null || items.isEmpty())
            return super.getItemViewType(position);
        return typeProvider.getViewType(items.get(position));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // A provider returning 2 needs at least three layout ids, or this throws
        // ArrayIndexOutOfBoundsException.
        return new ViewHolder(inflater.inflate(layoutIds[viewType], viewGroup, false));
    }

    public interface ViewBinder<T> {
        void bind(ViewHolder holder, T item, int position);
    }

    public interface ViewTypeProvider<T> {
        int getViewType(T item);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        // Looks up a child view, caching results in a SparseArray kept as the item view's tag.
        public <T extends View> T findView(@IdRes int id) {
            SparseArray<View> views;
            // The item view's tag is taken over for the cache and later cast to SparseArray, so it
            // must not hold anything else.
            if (itemView.getTag() == null) {
                views = new SparseArray<>();
                itemView.setTag(views);
            } else {
                views = (SparseArray<View>) itemView.getTag();
                int index = views.indexOfKey(id);
                if (index >= 0) return (T) views.valueAt(index);
            }
            // Ids that are not found are cached as null too, so later calls return null without
            // searching again.
            View view = itemView.findViewById(id);
            views.put(id, view);
            return (T) view;
        }
    }
}
