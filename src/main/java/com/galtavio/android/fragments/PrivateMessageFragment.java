/*
 * Writes a private message to one user. The recipient's AppUserView arrives as JSON under the
 * "mData" argument and gives the header its nick. On submit, the body must be 10 to 250
 * characters; if it is, the submit item is hidden and the message is sent. The reply shows a toast
 * and closes the screen only on a true result.
 */
package com.galtavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtavio.android.R;
import com.galtavio.android.controls.TextBox;
import com.galtavio.android.dataholders.AppUserView;
import com.galtavio.android.dataholders.BaseDataHolder;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.RemoteCallHolder;

public class PrivateMessageFragment extends BaseFragment {


    private View rootView;
    private TextView txtPrivateMessageHeader;
    private TextBox txtPrivateMessageBody;
    private AppUserView mData;

    public PrivateMessageFragment() {
        mActions.add(R.id.bar_submit);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Profile, messages and settings are hidden while composing, and the submit item is
        // relabelled as send.
        getBaseActivity().menuItemsVisibility(false, R.id.bar_profile);
        getBaseActivity().menuItemsVisibility(false, R.id.bar_messages);
        getBaseActivity().menuItemsVisibility(false, R.id.bar_settings);

        menu.findItem(R.id.bar_submit).setTitle(R.string.send);
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The recipient is parsed only once; later setArguments calls keep the first one.
        if(mData==null){
            String data = args.getString("mData");
            mData = BaseDataHolder.parseJson(data, AppUserView.class);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = getBaseActivity().getLayoutInflater().inflate(R.layout.fragment_private_message, container, false);
        initViewAfterLoading();

        return rootView;
    }

    private void initViewAfterLoading() {
        txtPrivateMessageHeader = (TextView)rootView.findViewById(R.id.txtPrivateMessageHeader);
        txtPrivateMessageBody = (TextBox)rootView.findViewById(R.id.txtPrivateMessageBody);

        // Requires mData to be set by setArguments before the view is created.
        txtPrivateMessageHeader.setText("Message to "+mData.Nick);
    }

    @Override
    public boolean onOptionsItemSelectedProcess(MenuItem item) {

        boolean isButtonProcessed=false;
        if(item.getItemId() == R.id.bar_submit) {
            if(validateForm()){
                // Submit is hidden before sending so a second tap cannot send the message again.
                getBaseActivity().menuGetItem(R.id.bar_submit).setVisible(false);
                Communicator.inst.facadePrivateMessage(this, mData.AppUserId, txtPrivateMessageBody.getTextString());
                getBaseActivity().loadingStart();
            }
            isButtonProcessed=true;
        }

        return isButtonProcessed;
    }

    private boolean validateForm() {
        // Validity is read back from the static TextBox.IsValid after it is reset to true, so only
        // the checks run in between decide the result.
        TextBox.IsValid = true;
        txtPrivateMessageBody.getTextMinMax("Mesage Body",10,250);

        return TextBox.IsValid;
    }

    @Override
    public void onResultProcess(RemoteCallHolder rch) {
        if(rch.method=="Facade/PrivateMessage") {
            Boolean res = (Boolean)rch.parsedResult;
            // A null or false result both count as failure, and the screen stays open.
            if(res!=null && res) {
                Toast.makeText(getBaseActivity(),"Message Sent", Toast.LENGTH_LONG).show();
                dismiss();
            }
            else
            {
                Toast.makeText(getBaseActivity(),"Message sending failed. Please retry later...", Toast.LENGTH_LONG).show();
            }
            getBaseActivity().loadingEnded();
        }

    }

}
