/*
 * Shows a list of settings rows built from a string-array resource. Tapping a row opens
 * SettingsActivity, passing the row's entry from a parallel links array as its "url" extra. The
 * "$$general" link is started for a result; when that result is OK, the host WebActivity is told a
 * new namespace was chosen. The "$$authentication" link first goes through the lock screen intent
 * from AuthenticationManager, and its settings open only after that lock returns OK. The host
 * activity must implement OnSettingInteractionListener and is cast to WebActivity for the action
 * bar and namespace callbacks.
 */
package com.talribex.mobile.android.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talribex.mobile.android.core.R;
import com.talribex.mobile.android.core.SettingsActivity;
import com.talribex.mobile.android.core.WebActivity;
import com.talribex.mobile.android.core.security.AuthenticationManager;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment {
    public static final String TAG = "Settings";
    /**
     * Request code that lets onActivityResult tell the lock screen's result apart from the
     * namespace settings result.
     */
    public static final int LOCK_REQUEST = 5432;
    private String settingStrings[];
    /**
     * Parallel to settingStrings: row i opens links[i], so this array needs at least as many
     * entries as there are rows.
     */
    private String links[];
    private OnSettingInteractionListener mListener;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if(activity != null)
        {
            if(activity instanceof WebActivity)
            {
                ((WebActivity) activity).showActionBar(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingStrings = getResources().getStringArray(R.array.settingStrings);
        links = getResources().getStringArray(R.array.settingLinksStrings);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() != null)
        {
            // Casts without the type check that onResume makes, so the host must be a WebActivity
            // here or a ClassCastException follows.
            ActionBar supportActionBar = ((WebActivity) getActivity()).getSupportActionBar();
            if(supportActionBar != null)
            {
                supportActionBar.setTitle("Settings");

            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
        if (this.settingStrings != null) {
            ViewGroup list = (ViewGroup) viewGroup.findViewById(R.id.list);
            int i = 0;
            for (String settingString : this.settingStrings) {
                // Inflated with viewGroup only as the source of layout params and not attached to
                // it; the row is added to the inner list instead.
                View settingItem = inflater.inflate(R.layout.setting_item, viewGroup, false);
                TextView settingTitle = (TextView) settingItem.findViewById(R.id.title);
                settingTitle.setText(settingString);
                list.addView(settingItem);
                // The tag carries the row's position, which the click listener reads back to pick
                // the link; for example, the third row has tag 2 and opens links[2].
                settingItem.setTag(i);
                i++;
                settingItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int positionOfClick = (Integer) v.getTag();
                        String url = links[positionOfClick];
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        intent.putExtra("url", url);
                        if (url != null && url.equals("$$general")) {
                            startActivityForResult(intent, SettingsActivity.NAMESPACES);
                        } else if (url != null && url.equals("$$authentication")) {
                            Intent lockIntent = AuthenticationManager.getInstance(getActivity()).getLockIntent(getActivity());
                            // With no lock intent the authentication settings open at once;
                            // otherwise the lock screen runs first with "check" set, and
                            // onActivityResult opens them on success.
                            if (lockIntent == null) {
                                startActivity(intent);
                            } else {
                                lockIntent.putExtra("check", true);
                                startActivityForResult(lockIntent, LOCK_REQUEST);
                            }
                        } else {
                            startActivity(intent);
                        }

                    }
                });
            }
        }

        return viewGroup;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (activity != null) {
            // A cancelled or failed lock leaves the user on this list without opening the
            // authentication settings.
            if (requestCode == LOCK_REQUEST) {
                if (resultCode == Activity.RESULT_OK) {

                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    String url = "$$authentication";
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            } else if (requestCode == SettingsActivity.NAMESPACES && resultCode == Activity.RESULT_OK) {
                ((WebActivity) activity).selectedNewNamespace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnSettingInteractionListener or attaching fails with a
            // ClassCastException; the listener is only stored here and cleared on detach.
            mListener = (OnSettingInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnSettingInteractionListener {
        void onSettingsChanges(long notificationId);
    }



}
