/*
 * Fragment base requiring a reset to default status.
 */
package com.welvirix.app.fragment;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {
    abstract void setDefaultStatus();
}
