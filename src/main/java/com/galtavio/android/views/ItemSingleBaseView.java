/*
 * Builds the shared card view for one item and its detail header. parse picks a concrete subclass
 * by the item's type. initControls binds the image, title and description, wraps the voting bar
 * and then calls loadData to fill everything from the ItemView. An image click, wired only when
 * the single-view flag is set, first offers the item to the parent list fragment and otherwise
 * pushes a detail fragment. inflateSubtitle separately inflates a subclass-chosen header with a
 * wrapped row of date, rating and tag labels, where the tag label's click returns to the root
 * filtered by tag.
 */
package com.galtavio.android.views;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridanex.ads.util.UtilFunctions;
import com.galtavio.android.R;
import com.galtavio.android.activities.BaseActivity;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.dataholders.ItemView;
import com.galtavio.android.dataholders.enums.ItemType;
import com.galtavio.android.dataholders.enums.RatingType;
import com.galtavio.android.fragments.ItemDetailFragment;
import com.galtavio.android.fragments.ItemListFragment;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.IRemoteCallback;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.util.DateTimeCustom;
import com.util.img.NetworkedCacheableImageView;

import java.util.ArrayList;

public abstract class ItemSingleBaseView extends BaseView 
						implements View.OnClickListener, IRemoteCallback {

	/**
	 * Resolved once in the constructor from the item and the server image name; when null, loading
	 * and unloading the image are both skipped.
	 */
	protected String mFullImageUrl;
    protected ItemView mData;
	/**
	 * Layout resource used by inflateSubtitle; the default zero means nothing is inflated and
	 * inflateSubtitle returns null.
	 */
	protected int mSubtitleLayoutToInflate;
	/**
	 * Read in initControls, so a subclass must change it before initControls runs to stop the
	 * image from stretching to screen width.
	 */
	protected boolean mExpandImage = true;
    /**
     * Decides whether the image gets a click listener, and is also handed to the voting bar.
     */
    protected boolean mOpenSingleView;

	private NetworkedCacheableImageView imgItemImageView;
	private TextView txtItemTitle;
	private TextView txtItemDesc;
	
	private VotingBarView mVotingBar;
	private TextView txtItemDetailTitle, txtItemDetailDesc, txtItemDetailTags;
	private LinearLayout llItemDetailData;
	
	public ItemSingleBaseView(Context ctx, int mainLayoutToInflate,
					ItemView data, String imageOnServer,
                    boolean openSingleView) {
		super(ctx, mainLayoutToInflate);
        mData = data;
        // Must follow the assignment of mData because the URL is derived from the item.
        mFullImageUrl = Communicator.getItemImage(mData, imageOnServer);
        mOpenSingleView = openSingleView;
	}
	
	public static ItemSingleBaseView parse(Context ctx, ItemView data,
		String imageOnServer, boolean openSingleView) {
		
		// Stays null for any item type other than Image, Link or Post, so callers must check the
		// result.
		ItemSingleBaseView isbv = null;
		// Pick the view class by item type id
		if (data.ItemTypeId == ItemType.Image) {
			isbv = new ItemSingle1View(ctx, data, imageOnServer, openSingleView);
		} 
		else if (data.ItemTypeId == ItemType.Link) {
			isbv = new ItemSingle2View(ctx, data, imageOnServer, openSingleView);
		}
        else if (data.ItemTypeId == ItemType.Post) {
            isbv = new ItemSingle4View(ctx, data, imageOnServer, openSingleView);
        }
		
		return isbv;
	}
	
	@Override
	public void initControls() {
		imgItemImageView = (NetworkedCacheableImageView) findViewById(R.id.imgItemImageView);
		txtItemTitle = (TextView) findViewById(R.id.txtItemTitle);
		txtItemDesc = (TextView) findViewById(R.id.txtItemDesc);
		
		// The image view is optional in the layout; without it neither the width expansion nor the
		// click hookup happens.
		if (imgItemImageView != null) {
			if (mExpandImage) {
				imgItemImageView.setExpandToWidth(UtilFunctions.screenWidth);
			}
            if (mOpenSingleView) {
                imgItemImageView.setOnClickListener(this);
            }
		}

		// The voting bar wraps the barVoting container of this layout and must exist before
		// loadData, because loadVotingBarData calls into it.
		mVotingBar = new VotingBarView((ViewGroup) findViewById(R.id.barVoting),
                mData, mOpenSingleView);
		mVotingBar.initControls();
		
		// Runs last so every view lookup above is done before data is written into them.
		loadData();
	}
	
	@Override
	public void loadData() {
		loadDataImage();

		// Title and description views are optional in subclass layouts, so each is checked before
		// use.
		if (txtItemTitle != null) {
			txtItemTitle.setText(mData.ItemName);
		}
		if (txtItemDesc != null) {
			txtItemDesc.setText(mData.ItemDesc);
		}
		
		loadVotingBarData();
	}

	public void loadDataImage() {
		if (imgItemImageView != null && mFullImageUrl != null) {
            imgItemImageView.loadImage(mFullImageUrl, true);
		}
	}
	
	public void unloadDataImage() {
        // Clears the drawable only when loadDataImage could have set one; the URL is kept, so a
        // later loadDataImage loads it again.
        if (imgItemImageView != null && mFullImageUrl != null) {
            imgItemImageView.setImageDrawable(null);
        }
	}
	
	public void loadVotingBarData() {
        mVotingBar.loadData();
	}
	
	@Override
	public void onClick(View v) {
		// Only the image view registers this class as its listener.
		if (v.getId() == R.id.imgItemImageView) {
            onImageClick(v);
		}
	}

    // When you click on the image
    public void onImageClick(View v) {
        // Open detail page.
        goToDetailPage(v);
    }

    protected void goToDetailPage(View v) {
        // The parent list gets the first chance to handle the selection; when there is no parent,
        // or it returns false, a new detail fragment is added with this item, and hasNavigation
        // records whether a parent list existed.
        if (mParent == null || !mParent.onItemSelected(getViewRoot(), mData)) {
            ItemDetailFragment idf = new ItemDetailFragment();
            idf.hasNavigation = mParent != null;
            getBaseViewActivity().addFragmentNew(idf, mData);
        }
    }

	@Override
	public void onResult(RemoteCallHolder rch) {
	}
	
	public View inflateSubtitle(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, boolean attachToView) {
		
		View view = null;
		// A zero layout skips all subtitle work and returns null.
		if (mSubtitleLayoutToInflate != 0) {
			view = inflater.inflate(mSubtitleLayoutToInflate, container, attachToView);
			txtItemDetailTitle = (TextView) view.findViewById(R.id.txtItemDetailTitle);
			llItemDetailData = (LinearLayout) view.findViewById(R.id.llItemDetailData);
			txtItemDetailDesc = (TextView) view.findViewById(R.id.txtItemDetailDesc);
			
			if (txtItemDetailTitle != null) {
				txtItemDetailTitle.setText(mData.ItemName);
			}

            // List order is display order: date, rating, then tags when present; only the tags
            // entry has a link, so only it becomes clickable and tag-styled.
            if (llItemDetailData != null) {

                // Create link items list
                ArrayList<LinkItem> list = new ArrayList<LinkItem>();

                // Add date
                LinkItem liTime = new LinkItem();
                liTime.text = DateTimeCustom.toDateString(mData.Created);
                list.add(liTime);

                // Add rating
                LinkItem liRating = new LinkItem();
                liRating.text = RatingType.toString(mData.RatingTypeId);
                list.add(liRating);

                // Add tags
                if (mData.ItemTags != null) {
                    LinkItem liTags = new LinkItem();
                    liTags.text = mData.ItemTags;
                    liTags.link = mData.ItemTags;
                    list.add(liTags);
                }


                // Do it.
                populateLinks(llItemDetailData, list);
            }

            if (txtItemDetailTags != null && mData.ItemTags != null) {
				String textToSet = String.format(" \u00b7 %1$s", mData.ItemTags);
				txtItemDetailTags.setText(textToSet);
			}

			if (txtItemDetailDesc != null) {

                txtItemDetailDesc.setText(mData.ItemDesc);
                // The text is set first, then a null or empty description removes the view from
                // layout entirely.
                if (TextUtils.isEmpty(mData.ItemDesc)) txtItemDetailDesc.setVisibility(View.GONE);
			}
		}
		
		return view;
	}

    /**
     * Lays the items into horizontal rows, starting a new row once the summed measured width
     * reaches screen width minus 10 pixels; items with null text are skipped and get no separator.
     */
    private void populateLinks(LinearLayout llRoot, ArrayList<LinkItem> collection) {

        // Populate
        int maxWidth = UtilFunctions.screenWidth - 10;
        Context ctx = llRoot.getContext();
        int widthSoFar;
        if (collection.size() > 0) {
            // Line Items
            LinearLayout llRow = new LinearLayout(ctx);
            llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            llRow.setOrientation(LinearLayout.HORIZONTAL);
            widthSoFar = 0;
            int added = 0;
            for (LinkItem linkItem : collection) {
                if (linkItem.text != null) {

                    // Add the item
                    added++;

                    // Add separator?
                    if (added > 1) {
                        TextView txtPlaceholder = new TextView(ctx);
                        txtPlaceholder.setTextAppearance(ctx, R.style.FontTimeAgo);
                        txtPlaceholder.setText(" " + ctx.getString(R.string.middot) + " ");
                        // A zero spec is UNSPECIFIED, so the measured width is the text's natural
                        // width, available before any layout pass.
                        txtPlaceholder.measure(0, 0);
                        widthSoFar += txtPlaceholder.getMeasuredWidth();
                        llRow.addView(txtPlaceholder);
                    }

                    // Item
                    TextView txtLinkItem = new TextView(ctx);
                    txtLinkItem.setTextAppearance(ctx, linkItem.link != null ? R.style.FontTags : R.style.FontTimeAgo);
                    txtLinkItem.setText(linkItem.text);
                    if (linkItem.link != null) {
                        txtLinkItem.setTag(linkItem);
                        txtLinkItem.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                processLinkClick((TextView) v);
                            }
                        });
                    }
                    txtLinkItem.measure(0, 0);
                    widthSoFar += txtLinkItem.getMeasuredWidth();
                    // Example with screenWidth 1080, so maxWidth 1070: row at 1000, separator 20,
                    // item 60 gives 1080, which wraps; the separator stays at the end of the old
                    // row and the new row starts at 60.
                    if (widthSoFar >= maxWidth) {
                        // Add row and continue with new one
                        llRoot.addView(llRow);
                        llRow = new LinearLayout(ctx);
                        llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        llRow.setOrientation(LinearLayout.HORIZONTAL);
                        // Add
                        llRow.addView(txtLinkItem);
                        widthSoFar = txtLinkItem.getMeasuredWidth();
                    } else {
                        llRow.addView(txtLinkItem);
                    }
                }
            }

            // Add rest
            llRoot.addView(llRow);
        }
    }

    /**
     * Ignores which view was clicked and uses the item's tags; tags containing "set-part" sort
     * oldest first, any other tags newest first, passed as key/value pairs.
     */
    protected void processLinkClick(TextView view) {
        BaseActivity ba = getBaseViewActivity();
        ba.popBackStackUntilRoot(null, "tags", mData.ItemTags, "orderBy",
                Integer.valueOf(mData.ItemTags.contains("set-part") ? Enums.SortOrder.Oldest : Enums.SortOrder.Newest));
    }

    public VotingBarView getVotingBar() {
		return mVotingBar;
	}
	
    @Override
    public void onDestroy() {
        // Drops the parent list reference before base teardown so this view stops pointing at the
        // fragment.
        mParent = null;
        super.onDestroy();
    }

    /**
     * Set by the owning list; while null, goToDetailPage always opens the detail fragment itself.
     */
    public ItemListFragment mParent;
    /**
     * One label for populateLinks: text is shown, and a non-null link makes it clickable and
     * tag-styled.
     */
    class LinkItem {
        public String text;
        public String link;
    }
}
