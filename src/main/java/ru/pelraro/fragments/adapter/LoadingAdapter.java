/*
 * Base for list adapters that hold items of type T along with paging state; subclasses supply the
 * BaseAdapter methods. The constructors create an empty item list and set the loading flag and the
 * starting offset.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "LoadingAdapter")
public abstract class LoadingAdapter<T> extends BaseAdapter {

    private static final Log log = Log.forClass(LoadingAdapter.class);

    public enum ChangeStatus {
        NOT_CHANGED,
        ADDED,
        REMOVED
    }

    private boolean loadingEnabled = false;
    private boolean loadingInProgress = false;
    private int pageIndex = 0;
    private int offset;
    private List<T> items;
    private Context context;

    public LoadingAdapter(Context context) {
        // Loading is off by default.
        this(context, false);
    }

    public LoadingAdapter(Context context, boolean withLoading){
        this.context = context;
        items = new ArrayList<T>();

        // With loading the offset starts at 0; without it, at -5.
        if (withLoading) {
            offset = 0;
        } else {
            offset = -5;
        }
        loadingEnabled = withLoading;
    }
}
