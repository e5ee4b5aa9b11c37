/*
 * Builds the account page from its layout. It shows the account saved by the last successful
 * login, which is empty before any login, and its button opens ModifyPasswordActivity.
 */
package com.velleno.eagle.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velleno.eagle.R;
import com.velleno.eagle.activity.ModifyPasswordActivity;

/** The account page: who is logged in, and the way to change the password. */
public class AccountManagerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        TextView account = view.findViewById(R.id.tv_account);
        // The account is read once, when the view is created. A login made afterwards appears only
        // once the view is rebuilt.
        account.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("account", ""));
        view.findViewById(R.id.btn_modify_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ModifyPasswordActivity.class));
            }
        });
        return view;
    }
}
