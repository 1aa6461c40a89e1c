/*
 * Shows the help layout, and a tap on its continue button finishes the hosting activity rather
 * than removing just this fragment.
 */
package com.selbevan.belnovel_package.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.selbevan.belnovel_package.R;

public class BelnovelHelpFragment extends Fragment{
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Passes false because the fragment manager, not the inflater, attaches the view to the
        // container.
        return inflater.inflate(R.layout.belnovel_help_fragment_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((Button) view.findViewById(R.id.continue_button)).setOnClickListener(v -> {
            getActivity().finish();
        });
    }
}
