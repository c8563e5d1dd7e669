/*
 * Edits per-action notification settings in a table. Each row has in-app, push and email
 * checkboxes, and the row's view id is the action type id. onCreateView requests the current
 * settings and builds the rows. The Get reply ticks checkboxes by looking rows up by id, and
 * Submit reads every row with an id back into a SettingsResult and sends it. The Set reply shows a
 * toast and closes the screen. The same view ids tie building, filling and saving together.
 */
package com.galtavio.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtavio.android.R;
import com.galtavio.android.controls.TextBox;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.dataholders.holders.ActionType;
import com.galtavio.android.dataholders.holders.SettingsResult;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.RemoteCallHolder;

import java.util.ArrayList;

public class NoticeSettingsFragment extends BaseFragment {

    /**
     * View id of the sound row, which shows only the push checkbox; it is compared with row ids,
     * so it must differ from every action type id used for a row.
     */
    private static int PushesWithSound = 100001;
    private View rootView;
    private TableLayout tlPushSettings;

    public NoticeSettingsFragment() {
        mActions.add(R.id.bar_submit);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Profile, messages and settings are hidden while this screen is open, and the submit item
        // is relabelled as save.
        getBaseActivity().menuItemsVisibility(false, R.id.bar_profile);
        getBaseActivity().menuItemsVisibility(false, R.id.bar_messages);
        getBaseActivity().menuItemsVisibility(false, R.id.bar_settings);

        menu.findItem(R.id.bar_submit).setTitle(R.string.save);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Rows are built in this same call right after the request, so lineSet can find them by id
        // when the reply is processed.
        getBaseActivity().loadingStart();
        Communicator.inst.facadeAppUserNoticeSettingsGet(this);

        rootView = getBaseActivity().getLayoutInflater().inflate(R.layout.fragment_notice_settings, container, false);
        initViewAfterLoading();

        return rootView;
    }

    private void initViewAfterLoading() {
        tlPushSettings = (TableLayout)rootView.findViewById(R.id.tlPushSettings);

        // The email column header is hidden unless the account is ActivePerm; addLine applies the
        // same test to each row's email checkbox.
        if(Communicator.getLoginData().IsActive!=Enums.AppUserIsActive.ActivePerm) rootView.findViewById(R.id.txtInEmail).setVisibility(View.GONE);

        addLine("Upload Liked", Enums.ActionType.Up);
        addLine("Upload Commented", Enums.ActionType.Comment);
        addLine("Flag Resolved", Enums.ActionType.Flag, false);
        addLine("Comment Upvoted", Enums.ActionType.CommentUp);
        addLine("Comment Reply", Enums.ActionType.CommentReplied);
        addLine("Private Message", Enums.ActionType.PrivateMessage, false);
        // Spacer row: an empty name with View.NO_ID gives an invisible row that gets no id, so
        // saving skips it.
        addLine("", View.NO_ID);
        addLine("Pushes with Sound", PushesWithSound);


    }

    private void addLine(String name, int id) {
        addLine(name,id,true);
    }


    /**
     * When inAppChangable is false the in-app checkbox is shown but disabled, as for Flag Resolved
     * and Private Message.
     */
    private void addLine(String name, int id, boolean inAppChangable) {
        View line = getBaseActivity().getLayoutInflater().inflate(R.layout.fragment_notice_settings_item, tlPushSettings,false);
        TextView noticeName = (TextView)line.findViewById(R.id.txtNoticeSettingName);
        CheckBox chkInApp = (CheckBox)line.findViewById(R.id.chkInApp);
        CheckBox chkInPush = (CheckBox)line.findViewById(R.id.chkInPush);
        CheckBox chkInEmail = (CheckBox)line.findViewById(R.id.chkInEmail);

        // INVISIBLE keeps the columns aligned while leaving only the push checkbox usable on the
        // sound row.
        if(id==PushesWithSound) {
            chkInApp.setVisibility(View.INVISIBLE);
            chkInEmail.setVisibility(View.INVISIBLE);
        }

        if(Communicator.getLoginData().IsActive!=Enums.AppUserIsActive.ActivePerm) chkInEmail.setVisibility(View.GONE);

        // A row becomes a spacer only when both the name is empty and the id is NO_ID; otherwise
        // the id and label are set.
        if(TextUtils.isEmpty(name) && id==View.NO_ID) {
            line.setVisibility(View.INVISIBLE);
        }
        else {
            line.setId(id);
            noticeName.setText(name);
        }

        if(!inAppChangable) { //in app checkbox can't be changed for this line
            chkInApp.setEnabled(false);
        }

        tlPushSettings.addView(line);
    }

    /**
     * Ids without a matching row are ignored, such as action types returned by the server that
     * have no row here.
     */
    private void lineSet(int id, boolean inApp,boolean push, boolean email) {
        View line = tlPushSettings.findViewById(id);
        if(line!=null) {
            CheckBox chkInApp = (CheckBox)line.findViewById(R.id.chkInApp);
            CheckBox chkInPush = (CheckBox)line.findViewById(R.id.chkInPush);
            CheckBox chkInEmail = (CheckBox)line.findViewById(R.id.chkInEmail);

            chkInApp.setChecked(inApp);
            chkInPush.setChecked(push);
            chkInEmail.setChecked(email);
        }
    }

    @Override
    public boolean onOptionsItemSelectedProcess(MenuItem item) {

        boolean isButtonProcessed=false;
        if(item.getItemId() == R.id.bar_submit) {
            if(validateForm()){
                getBaseActivity().menuItemsVisibility(false, R.id.bar_submit);
                getBaseActivity().loadingStart();

                SettingsResult sr = new SettingsResult();
                sr.AppUserNoticeSettings = new ArrayList<ActionType>();

                // Submit is hidden and loading starts before the rows are read.
                for ( int i = 0; i < tlPushSettings.getChildCount(); ++i) { //lines, each contain 3 checkboxes
                    View line = tlPushSettings.getChildAt(i);
                    // Rows whose id is not positive, which includes the NO_ID spacer, are skipped.
                    if(line.getId()>0) {
                    CheckBox chkInApp = (CheckBox)line.findViewById(R.id.chkInApp);
                        CheckBox chkInPush = (CheckBox)line.findViewById(R.id.chkInPush);
                        CheckBox chkInEmail = (CheckBox)line.findViewById(R.id.chkInEmail);

                        if(line.getId()==PushesWithSound) {
                            // The value is stored inverted: a ticked push box sends PushNoSound as
                            // false.
                            sr.PushNoSound=!chkInPush.isChecked();
                        }
                        else {
                            ActionType at = new ActionType();
                            at.ActionTypeId=line.getId();
                            at.NotifyInApp=chkInApp.isChecked();
                            at.NotifyPush=chkInPush.isChecked();
                            at.NotifyEmail=chkInEmail.isChecked();
                            sr.AppUserNoticeSettings.add(at);
                        }
                    }
                }

                Communicator.inst.facadeAppUserNoticeSettingsSet(this, sr);
            }
            // Submit counts as handled even when validation fails.
            isButtonProcessed=true;
        }

        return isButtonProcessed;
    }

    private boolean validateForm() {
        TextBox.IsValid = true;

        return TextBox.IsValid;
    }

    @Override
    public void onResultProcess(RemoteCallHolder rch) {

        if(rch.method=="Facade/AppUserNoticeSettingsGet") {
            SettingsResult res = (SettingsResult)rch.parsedResult;

            // Only the push box of the sound row is meaningful, and it is set from the negated
            // PushNoSound.
            lineSet(PushesWithSound,false,!res.PushNoSound,false);

            for (ActionType at : res.AppUserNoticeSettings) {
                lineSet(at.ActionTypeId, at.NotifyInApp, at.NotifyPush, at.NotifyEmail);
            }

            getBaseActivity().loadingEnded();
        }
        else if(rch.method=="Facade/AppUserNoticeSettingsSet") {
            // After a save, the toast is shown and the screen is dismissed before loading ends.
            Toast.makeText(getBaseActivity(),"Settings Saved", Toast.LENGTH_LONG).show();
            dismiss();
            getBaseActivity().loadingEnded();
        }
    }


}
