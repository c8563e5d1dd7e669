/*
 * Shows a paged list of items fetched from the server for a filter of query, tags, item type, sort
 * order and maturity rating, and lets an item detail screen step through those items. Arguments
 * are parsed in setArguments, or from a back-stack bundle in gainingFocus. loadListDataProcess
 * saves the filter and sends the request. onResultProcess turns each returned item into a row and
 * appends it to mItemsDataSource, a parallel list that navigateItem walks by index. onItemSelected
 * records where navigation starts, and gainingFocus later trims any extra entries so the list and
 * mItemsDataSource line up again.
 */
package com.galtavio.android.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;
import com.bridanex.ads.util.UtilFunctions;
import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.R;
import com.galtavio.android.activities.BaseActivity;
import com.galtavio.android.dataholders.Const;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.dataholders.ItemView;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.util.LevelWrapper;
import com.galtavio.android.views.ItemListNoResultsView;
import com.galtavio.android.views.ItemSingleBaseView;
import com.galtavio.android.views.uipatterns.VoteUpDownThumbs;

import java.util.ArrayList;
import java.util.Collections;

public class ItemListFragment extends BaseGenericListFragment {

    private String mQuery;
    private String mTags;
    private int mItemTypeId;
    private int mOrderBy;
    private int mMaturityRating;

    /**
     * Null means normal browsing; when it equals the one literal tested in onItemSelected, a tap
     * returns true so the default handling is skipped.
     */
    private String selectionType = null; //null = Default, otherwise string, accept image picker

    /**
     * Child index of the row opened in the detail screen, used as the index into mItemsDataSource;
     * -1 means no detail navigation is in progress.
     */
    private int currentNavIndex = -1; //index of item displayed in details

    /**
     * Paging offset captured when a row is opened, so gainingFocus can roll skipNo back after
     * navigation fetched pages that never became rows.
     */
    private int skipNoPreserve = 0;

    private ArrayList<ItemView> mItemsDataSource = new ArrayList<ItemView>();//this duplicate keeps more actual relation between actual data & what items are present in the list - used for navigation
    /**
     * True when the add action was left out at construction; gainingFocus checks the permission
     * again and adds the action once it is granted.
     */
    private boolean itemAddHidden;

    public ItemListFragment() {
        Collections.addAll(mActions, R.id.bar_leaderboard, R.id.bar_profile, R.id.bar_item_search, R.id.bar_item_orderby);

        // The add action is offered only when LevelWrapper allows adding items at the time the
        // fragment is built.
        if(LevelWrapper.inst.itemaddAllowed())
            mActions.add(R.id.bar_item_add);
        else itemAddHidden=true;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        processArguments(args);
    }

    /**
     * Replaces all five filter fields at once; a key that is absent leaves the string fields null.
     */
    private void processArguments(Bundle args) {
        //Parse incoming arguments
        mQuery = args.getString("query");
        mTags = args.getString("tags");
        mItemTypeId = getInt(args, "itemTypeId");
        mOrderBy = getInt(args,"orderBy");
        mMaturityRating = getInt(args,"maturityRating");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void gainingFocus(BaseActivity baseActivity) {
        // Clearing the flag means the add action is shown and added to mActions at most once.
        if(itemAddHidden && LevelWrapper.inst.itemaddAllowed()) {
            itemAddHidden=false;
            getBaseActivity().menuGetItem(R.id.bar_item_add).setVisible(true);
            mActions.add(R.id.bar_item_add);
        }

        // Background data stays off while the list itself is in front; onItemSelected turns it on
        // for detail navigation.
        allowBackgroundData=false;

        currentNavIndex = -1;

        // During detail navigation, results extend only mItemsDataSource. For example, with 20
        // rows and one extra page of 20 fetched, 40 entries are cut back to 20, skipNo returns to
        // its value at selection, and endReached is cleared so paging resumes from the last row.
        if(mItemsDataSource.size()>mDataSource.size()){
            //trim the navigation data back to what the list holds
            endReached=false;
            skipNo=skipNoPreserve;
            while(mItemsDataSource.size()>mDataSource.size()){
                mItemsDataSource.remove(mItemsDataSource.size()-1);
            }
        }

        // Reloads the images and voting bars released by losingFocus, stopping at the first child
        // that getDataAt does not return.
        for (int i = 0; i < this.llGenericList.getChildCount(); i++) {
            ItemSingleBaseView bv = (ItemSingleBaseView)getDataAt(i);
            if(bv==null) break;

            bv.loadDataImage();
            bv.loadVotingBarData();
        }

        // A bundle left for this fragment on the back stack is merged into the arguments, replaces
        // the filter, and forces a reload.
        Bundle backstackBundle = getBaseActivity().getAndClearBackstackBundle();
        if(backstackBundle != null) {
            getArguments().putAll(backstackBundle);
            processArguments(backstackBundle);
            refreshList();
        }

        super.gainingFocus(baseActivity);
    }

    @Override
    public void losingFocus(BaseActivity baseActivity) {
        super.losingFocus(baseActivity);
        // Releases row images while the list is hidden; gainingFocus loads them again.
        for (int i = 0; i < this.llGenericList.getChildCount(); i++) {
            ItemSingleBaseView bv = (ItemSingleBaseView)getDataAt(i);
            if(bv==null) break;
            bv.unloadDataImage();
        }
    }

    @Override
    public boolean onOptionsItemSelectedProcess(MenuItem item) {
        boolean isButtonProcessed=true;
        if(item.getItemId() == R.id.bar_item_add) {
            getBaseActivity().addFragmentNew(new ItemAddFragment(), null);
        }
        else if(item.getItemId() == R.id.bar_item_orderby_popularity) {
            mOrderBy=Enums.SortOrder.Popularity;
            refreshList();
        }
        else if(item.getItemId() == R.id.bar_leaderboard) {
            getBaseActivity().addFragmentNew(new LeaderboardFragment(), null);
        }
        else if(item.getItemId() == R.id.bar_item_orderby_newest) {
            mOrderBy=Enums.SortOrder.Newest;
            refreshList();
        }
        else if(item.getItemId() == R.id.bar_item_orderby_oldest) {
            mOrderBy=Enums.SortOrder.Oldest;
            refreshList();
        }
        else if(item.getItemId() != R.id.subItem1) {
            isButtonProcessed=false;
        }
        return isButtonProcessed;
    }

    @Override
    public void onResultProcess(RemoteCallHolder rch) {
        super.onResultProcess(rch);
        if(rch.method=="Facade/ItemList") {
            ArrayList<ItemView> items = (ArrayList<ItemView>)rch.parsedResult;

            // Rows are added unless an item opened from the list is in front. During detail
            // navigation, results only extend mItemsDataSource, and gainingFocus trims that back later.
            if(hasFocus || currentNavIndex < 0) {
                for (ItemView item : items) {
                    // The image name depends on the screen class, giving "main_" plus that class
                    // plus ".jpg".
                    ItemSingleBaseView bv = ItemSingleBaseView.parse(getBaseActivity(), item, "main_" + UtilFunctions.screenClassSmall + ".jpg", true);
                    bv.mParent = this;
                    addObjectView(bv, -1, item.ItemId);
                }

                // removeViewAt drops the data source entry of each removed row.
                removeExtraObjectViews();
            }

            // Appended in both branches so navigation can reach items that were fetched while the
            // detail screen was showing.
            mItemsDataSource.addAll(items);

            afterListLoaded(items);

            // The no-results view appears only when nothing has ever been loaded and this page is
            // empty as well.
            if(mItemsDataSource.size()==0 && items.size()==0) {
                ItemListNoResultsView nores = new ItemListNoResultsView(getBaseActivity());
                llGenericList.addView(nores.getViewRoot());
            }
            else if(items.size()<Const.Paging.DefaultItems && !endReached) endReached=true; //no more data to load
        }
    }

    @Override
    protected void removeViewAt(int i) {
        super.removeViewAt(i);
        mItemsDataSource.remove(i);
    }

    @Override
    protected void removeAllViews() {
        super.removeAllViews();
        mItemsDataSource.clear();
    }

    @Override
    public void loadListDataProcess() {
        //Remember last setup
        UtilSettings.saveSettingsString(getBaseActivity(), "KEY_ITEMLIST_QUERY", mQuery);
        UtilSettings.saveSettingsString(getBaseActivity(), "KEY_ITEMLIST_TAGS", mTags);
        UtilSettings.saveSettingsInt(getBaseActivity(), "KEY_ITEMLIST_ITEMTYPEID", mItemTypeId);
        UtilSettings.saveSettingsInt(getBaseActivity(), "KEY_ITEMLIST_ORDERBY", mOrderBy);
        UtilSettings.saveSettingsInt(getBaseActivity(), "KEY_ITEMLIST_MATURITY", mMaturityRating);

        // skipNo is the paging offset; getStarterId comes from the base class.
        Communicator.inst.facadeItemList(this, mQuery, mTags, mItemTypeId, mOrderBy, mMaturityRating, skipNo, getStarterId());
    }

    /**
     * In default mode, records the tapped row's index and the current offset, and returns false so
     * default handling runs.
     */
    public boolean onItemSelected(View sender, ItemView data) {
        boolean preventDefault=false;
        if(selectionType == null) {
            allowBackgroundData=true;
            // indexOfChild returns -1 if sender is not a direct child of the list.
            currentNavIndex=this.llGenericList.indexOfChild(sender);
            skipNoPreserve = skipNo;
        }
        else if(selectionType == "pick image for something") {
            preventDefault=true;
        }
        return preventDefault;
    }


    /**
     * The vote is applied to the current item before the bounds check, so it is recorded even when
     * the move is refused. For example, at index 18 of 20 with change +1 the index becomes 19, and
     * since 19+2 >= 20 the next page is requested unless endReached is set.
     */
    public void navigateItem(int change, int vote) {

        ItemDetailFragment idf = getBaseActivity().getTopFragment(ItemDetailFragment.class);
        // Requires currentNavIndex to be a valid index, which onItemSelected sets.
        ItemView prevItem = mItemsDataSource.get(currentNavIndex);
        int currentVote = VoteUpDownThumbs.itemThumbGet(getBaseActivity(), prevItem.ItemId);

        // The vote is forwarded only when it differs from the thumb already stored for this item.
        if(currentVote!=vote) idf.processVote(vote);

        if (currentNavIndex+change<0 || currentNavIndex + change>=mItemsDataSource.size()) return; //we can't go more left or right

        if(Communicator.DEBUG) Log.d("ItemListFragment",String.format("navigateItem, change: %d, vote: %d, currentIndex: %d, currentVote: %d", change,vote,currentNavIndex,currentVote));

        currentNavIndex+=change;

        ItemView nextItem = mItemsDataSource.get(currentNavIndex);

        //check if we need to load more data
        if(currentNavIndex+2 >= mItemsDataSource.size() && !endReached){
            loadListData(false);
        }

        idf.navigateItemProcess(nextItem,false);
    }

    public boolean navigationHasPrev() {
        return currentNavIndex>0;
    }
    /**
     * True when an entry exists after the current one, including entries fetched during
     * navigation.
     */
    public boolean navigationHasNext() {
        return mItemsDataSource.size() > currentNavIndex+1;
    }
    /**
     * Passes the vote to the detail fragment that is in front.
     */
    public void processVote(int vote) {

        ItemDetailFragment idf = getBaseActivity().getTopFragment(ItemDetailFragment.class);
        idf.processVote(vote);
    }

}
