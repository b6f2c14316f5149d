/*
 * Lets subclasses supply only a layout id and their view wiring. onCreateView inflates the layout
 * returned by getLayoutResId, and onViewCreated then passes the inflated view to setupViews.
 */
package com.evdazo.blocmanagernetsms.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here as well would add it twice.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after inflation has returned, so getView() already returns this view inside
        // setupViews.
        setupViews(view);
    }

    protected abstract int getLayoutResId();
    protected abstract void setupViews(View view);
}
