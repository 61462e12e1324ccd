/*
 * Base fragment that inflates its view from the layout id in its arguments and has the subclass's
 * refresh1 fill it at once.
 */
package com.talmezo.renta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class MyFragment extends Fragment {
    View _view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments must be set and hold a fragment_layout key; getArguments() is null when none
        // were set.
        Bundle args = getArguments();

        _view = inflater.inflate(args.getInt("fragment_layout"), container, false);

        refresh1("MyFragment");
        return _view;
    }

    public abstract void refresh1(String msg);
}
