/*
 * Has no members; it behaves as the support Fragment does.
 */
package com.velleno.eagle.fragment;

import android.support.v4.app.Fragment;

public class PlayBackFragment extends Fragment {
}
