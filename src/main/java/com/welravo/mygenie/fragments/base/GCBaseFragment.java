package com.welravo.mygenie.fragments.base;

import android.support.v4.app.Fragment;

/**
 * Support fragment that every screen of the app extends.
 */
public abstract class GCBaseFragment extends Fragment {
}
