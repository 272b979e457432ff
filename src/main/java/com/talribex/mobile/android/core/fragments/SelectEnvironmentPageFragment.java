/*
 * Dialog for choosing which EnvironmentManager environment becomes active, with editable URL
 * fields shown only when the chosen entry is custom. onCreateView prefills the fields from the
 * active environment and adds one radio button per list entry. Each button's id is the entry's
 * list index, so the checked id can later index the list directly. Set either copies the typed
 * fields into the custom environment and activates it, or activates a predefined entry and mirrors
 * its URLs into the custom environment, then notifies the host activity. Every dismissal, whether
 * from Set, Cancel or elsewhere, reports dialogClosed to that host.
 */
package com.talribex.mobile.android.core.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talribex.mobile.android.core.R;
import com.talribex.mobile.android.core.util.EnvironmentManager;

import java.util.List;

public class SelectEnvironmentPageFragment extends DialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private SelectEnvironmentFragmentListener mListener;
    private int checkedId;
    private RadioGroup radioGroup;
    private View customLayout;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SelectEnvironmentPageFragment.
     */
    public static SelectEnvironmentPageFragment newInstance() {
        SelectEnvironmentPageFragment fragment = new SelectEnvironmentPageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public SelectEnvironmentPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Requires the fragment to be shown as a dialog, since getDialog() returns null when it is
        // embedded.
        getDialog().setTitle("Change Page");
        View v = inflater.inflate(R.layout.select_page_layout, null);
        v.findViewById(R.id.set_url).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);
        customLayout = v.findViewById(R.id.custom_layout);
        radioGroup = (RadioGroup) v.findViewById(R.id.environment);
        // Registered before the buttons are added, so the radioGroup.check call below also runs
        // onCheckedChanged and resets the custom layout's visibility from the checked entry.
        radioGroup.setOnCheckedChangeListener(this);

        EditText urlText = (EditText) v.findViewById(R.id.new_url);
        EditText apiUrlText = (EditText) v.findViewById(R.id.new_api_url);
        EditText appUrlText = (EditText) v.findViewById(R.id.app_url);

        EditText loginUrlText = (EditText) v.findViewById(R.id.login_url);
        EditText globalAppName = (EditText) v.findViewById(R.id.global_app_name);

        EnvironmentManager.EnvObject activeEnv = EnvironmentManager.getInstance().getActiveEnv();
        if(activeEnv != null)
        {


            if(activeEnv.isCustom())
            {
                customLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                customLayout.setVisibility(View.GONE);
            }

            // A no-menu environment keeps its URL in the app URL field and a menu environment
            // keeps it in the menu URL field, and the other field is cleared; onClick uses this
            // same split to tell them apart on save.
            if(activeEnv.isNoMenu())
            {
                appUrlText.setText(activeEnv.getUrl());
                urlText.setText("");
            }
            else {
                urlText.setText(activeEnv.getUrl());
                appUrlText.setText("");

            }

            if(activeEnv.getGlobalAppName() != null)
            {
                globalAppName.setText(activeEnv.getGlobalAppName());
            }

            apiUrlText.setText(activeEnv.getApiUrl());
            loginUrlText.setText(activeEnv.getLoginPageUrl());
        }

        List<EnvironmentManager.EnvObject> list = EnvironmentManager.getInstance().getEnvList();
        if(list != null && list.size() > 0)
        {
            for(int i = 0 ; i < list.size();i++ )
            {
                EnvironmentManager.EnvObject object = list.get(i);
                // Null entries get no button but still use up their index, so ids stay equal to
                // list positions: with entries [A, null, C], C's button has id 2.
                if(object != null)
                {

                    RadioButton button = new RadioButton(getActivity());
                    button.setText(object.getName());
                    button.setId(i);
                    radioGroup.addView(button);

                    if(object.getName() != null && activeEnv != null) {
                        // Matching is by name only; if two entries share the active name, the
                        // later one ends up checked.
                        if (object.getName().equals(activeEnv.getName())) {
                            radioGroup.check(i);
                            checkedId = i;
                        }
                    }

                }
            }
        }





        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.set_url) {

            List<EnvironmentManager.EnvObject> list = EnvironmentManager.getInstance().getEnvList();
            if(list != null && list.size() > 0 && radioGroup.getCheckedRadioButtonId() >= 0) {

                int checkedButtonId = radioGroup.getCheckedRadioButtonId();
                // The checked id is the list index assigned in onCreateView.
                EnvironmentManager.EnvObject object = list.get(checkedButtonId);

                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    if(object.isCustom())
                    {
                        View parent = getView();
                        if(parent != null)
                        {
                            EditText menuUrl = (EditText) parent.findViewById(R.id.new_url);
                            EditText apiUrl = (EditText) parent.findViewById(R.id.new_api_url);
                            EditText loginUrl = (EditText) parent.findViewById(R.id.login_url);
                            EditText appUrl = (EditText) parent.findViewById(R.id.app_url);
                            EditText globalAppName = (EditText) parent.findViewById(R.id.global_app_name);

                            EnvironmentManager.EnvObject customEnv = EnvironmentManager.getInstance().getCustomEnv();
                            // Returning here leaves the custom environment unchanged, skips the
                            // listener call and keeps the dialog open.
                            if(customEnv == null || menuUrl == null || menuUrl.getText() == null
                                    || apiUrl == null || apiUrl.getText() == null)
                            {
                                return;
                            }

                            String url = menuUrl.getText().toString();
                            // An empty menu URL means the app URL field is used instead and the
                            // environment is marked no-menu. For example, menu "" and app "x" give
                            // url "x" with noMenu true, mirroring how onCreateView split the
                            // fields.
                            if(TextUtils.isEmpty(url))
                            {
                                url = appUrl.getText().toString();
                                customEnv.setUrl(url);
                                customEnv.setNoMenu(true);
                            }
                            else
                            {
                                customEnv.setUrl(url);
                                customEnv.setNoMenu(false);
                            }

                            url = apiUrl.getText().toString();
                            customEnv.setApiUrl(url);
                            url = loginUrl.getText().toString();
                            customEnv.setLoginPageUrl(url);
                            // A blank app name leaves the previous global app name in place rather
                            // than clearing it.
                            if(globalAppName != null && globalAppName.getText() != null && !TextUtils.isEmpty(globalAppName.getText())) {
                                customEnv.setGlobalAppName(globalAppName.getText().toString());
                            }

                            // store custom environment
                            EnvironmentManager.getInstance().setActiveEnv(customEnv);

                        }
                    }
                    else
                    {
                        EnvironmentManager.getInstance().setActiveEnv(object);
                        // Keeps the custom environment in step with the last predefined choice by
                        // copying its no-menu flag and URLs; the global app name is not copied.
                        EnvironmentManager.EnvObject customEnv = EnvironmentManager.getInstance().getCustomEnv();
                        if(customEnv != null)
                        {
                            customEnv.setNoMenu(object.isNoMenu());
                            customEnv.setUrl(object.getUrl());
                            customEnv.setLoginPageUrl(object.getLoginPageUrl());
                            customEnv.setApiUrl(object.getApiUrl());
                        }
                    }

                    mListener.environmentUpdated();
                }


                // Dismisses even without a listener. With an empty list or no entry checked the
                // Set button does nothing.
                dismiss();

            }

        } else if (v.getId() == R.id.cancel) {
            dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super.onDismiss runs first; dialogClosed then fires for Set, Cancel and any other
        // dismissal alike.
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.dialogClosed();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement SelectEnvironmentFragmentListener; otherwise
            // attaching fails with a ClassCastException.
            mListener = (SelectEnvironmentFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so a Set after detach skips both the environment update and the
        // listener calls.
        mListener = null;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // The checked id is the list index, because the button ids were set to list positions in
        // onCreateView.
        this.checkedId = checkedId;
        List<EnvironmentManager.EnvObject> list = EnvironmentManager.getInstance().getEnvList();
        if(list != null) {
            EnvironmentManager.EnvObject object = list.get(checkedId);
            if (object != null) {

                if(object.isCustom())
                {
                    customLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    customLayout.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Callbacks the host activity receives: environmentUpdated after a Set that reached the update
     * code, and dialogClosed on every dismissal.
     */
    public interface SelectEnvironmentFragmentListener {
        void environmentUpdated();

        void dialogClosed();
    }
}
