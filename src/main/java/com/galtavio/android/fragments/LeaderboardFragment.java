/*
 * Lists the daily upload leaders: each list load requests the leaderboard, and the reply adds a
 * header and then one row per entry showing nick and score. The user id is stored in each row's
 * view tag, and tapping a row opens that user's profile from the tag.
 */
package com.galtavio.android.fragments;

import android.view.View;
import android.widget.TextView;

import com.galtavio.android.R;
import com.galtavio.android.activities.BaseActivity;
import com.galtavio.android.dataholders.LeaderboardItem;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.IRemoteCallback;
import com.galtavio.android.remoting.RemoteCallHolder;

import java.util.ArrayList;

public class LeaderboardFragment extends BaseGenericListFragment implements View.OnClickListener, IRemoteCallback {


    @Override
    public void onResultProcess(RemoteCallHolder rch) {
        // Only the leaderboard reply is handled, and the base class sees only that reply.
        if(rch.method=="Facade/LeaderboardDaily") {
            super.onResultProcess(rch);
            TextView tv = new TextView(getBaseActivity());
            tv.setTextAppearance(getBaseActivity(), R.style.FontHeader1);
            tv.setText("Daily Upload Leaders");
            // The header is added ahead of the rows each time a reply arrives.
            llGenericList.addView(tv);
            ArrayList<LeaderboardItem> items = (ArrayList<LeaderboardItem>)rch.parsedResult;
            for (int i = 0; i < items.size(); ++i){
                LeaderboardItem li = items.get(i);
                View v = inflateListItemNew(llGenericList, li.Nick, li.Score, R.style.NickFont, R.style.NormalTextViewStyle);
                // The tag carries the AppUserId that onClick passes to the profile fragment.
                v.setTag(li.AppUserId);
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    protected void loadListDataProcess() {
        Communicator.inst.facadeLeaderBoardDaily(this);
    }

    @Override
    public void onClick(View v) {
        // Views without a tag, such as the header, are ignored.
        if(v.getTag()!=null) {
            BaseActivity act = getBaseActivity();
            act.addFragmentNew(new AppUserProfileFragment(), null, "appUserId", v.getTag());
        }
    }

}
