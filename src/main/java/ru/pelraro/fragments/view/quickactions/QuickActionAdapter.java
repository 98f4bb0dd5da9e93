/*
 * Contract only: implementations give the action count, fill a given view for a position, and own
 * the pool the views come from.
 */
package ru.pelraro.fragments.view.quickactions;

import android.view.View;

/**
 * The actions of one row: how many there are, and how each button view is filled. The views come
 * from the adapter's pool and go back to it when the row closes.
 */
public interface QuickActionAdapter {

    int getCount();

    void bindView(View v, int position);

    QuickActionAdapter2.ViewPool getViewPool();
}
