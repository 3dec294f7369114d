/*
 * Minimal BaseSearchFragment whose factory ignores its Context argument and whose view comes
 * entirely from the superclass.
 */
package com.synomex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SimpleFragment extends BaseSearchFragment {
    /**
     * The context is not used; every call returns a new instance with no arguments.
     */
    public static final BaseSearchFragment newInstance(Context c)
    {
        return new SimpleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds no view of its own and returns the superclass's view unchanged.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
