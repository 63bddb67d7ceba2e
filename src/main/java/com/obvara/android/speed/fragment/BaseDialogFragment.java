/*
 * Gives dialog fragments a way to read their arguments bundle that fails fast with
 * IllegalArgumentException when the fragment was created without one.
 */
package com.obvara.android.speed.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Superclass for dialog fragments.
 */
public class BaseDialogFragment extends DialogFragment {

    protected Bundle getArgumentsOrThrow() {
        Bundle args = getArguments();
        if(args == null) {
            throw new IllegalArgumentException("No arguments provided, use the newInstance() method to create this fragment!");
        }
        return args;
    }
}
