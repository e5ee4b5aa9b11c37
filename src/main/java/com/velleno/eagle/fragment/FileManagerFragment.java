/*
 * An empty subclass; everything it does comes from Fragment.
 */
package com.velleno.eagle.fragment;

import android.support.v4.app.Fragment;

public class FileManagerFragment extends Fragment {
}
