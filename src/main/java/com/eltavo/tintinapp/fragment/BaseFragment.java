package com.eltavo.tintinapp.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's support fragments.
 */
public class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getSimpleName();
}
