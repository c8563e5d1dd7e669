/*
 * Shows one item with its paged comment list, lets the user post comments, and downloads the
 * item's large image to shared storage to save, share or set as wallpaper. The item comes as JSON
 * in the arguments, through setBaseData or navigateItemProcess, or is fetched by id.
 * loadFragmentData builds the item header and starts comment paging through loadListDataProcess,
 * whose replies return to onResultProcess. Menu actions record a follow-up in
 * afterImageDownloadedAction before calling saveLargeFile. Download progress reaches update, which
 * posts to mUpdateHandler; that drives the progress dialog and on completion runs the recorded
 * follow-up on mFullLocalPath.
 */
package com.galtavio.android.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bridanex.ads.util.Download;
import com.bridanex.ads.util.UtilFunctions;
import com.galtavio.android.R;
import com.galtavio.android.activities.BaseActivity;
import com.galtavio.android.controls.ScrollViewExt;
import com.galtavio.android.dataholders.BaseDataHolder;
import com.galtavio.android.dataholders.CommentView;
import com.galtavio.android.dataholders.Const;
import com.galtavio.android.dataholders.ItemView;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.util.DateTimeCustom;
import com.galtavio.android.util.ImageFileProvider;
import com.galtavio.android.util.LevelWrapper;
import com.galtavio.android.views.CommentSingle;
import com.galtavio.android.views.ItemSingleBaseView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ItemDetailFragment extends BaseGenericListFragment implements
		View.OnFocusChangeListener, View.OnClickListener, Observer {
	private ItemView mData;
	private ItemSingleBaseView mItemSingle;
	private LinearLayout llItemDetailRoot, llItemDetailAddComment;
	private EditText txtItemSingleComment;
	private TextView txtItemDetailNotFound;
	private Button btnItemSingleComment;
	private boolean mFocusComments;
	/**
	 * Follow-up once the image is stored: 0 none, 1 toast, 2 share, 3 set as wallpaper;
	 * processUpdate reads it when a download completes.
	 */
	private int afterImageDownloadedAction = 0;
	/**
	 * Image path chosen by the last saveLargeFile that passed its folder checks; share and
	 * setAsWallpaper read it, so they must run after such a call.
	 */
	private String mFullLocalPath;
	/**
	 * Bound to the looper of the thread that creates the fragment; download callbacks are posted
	 * here.
	 */
	private Handler mUpdateHandler = new Handler();
	private ProgressDialog _progressDialog;
	public boolean hasNavigation;
	/**
	 * True when the item was requested by id; the ItemList reply then tells the activity that no
	 * navigation layout is needed.
	 */
	private boolean singleItemMode;

	public ItemDetailFragment() {
		super();
		mActions.add(R.id.bar_itemdetail_share_menu);
		mActions.add(R.id.bar_itemdetail_fastnavigation);
		// The flag action is registered only while the logged-in user's FlagsLeft is above the
		// threshold in this condition.
		if (Communicator.getLoginData().FlagsLeft > -6)
			mActions.add(R.id.bar_itemdetail_flag);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mFocusComments = getBoolean(args, "focusComments");
		int itemId = getInt(args, "itemId");
		// JSON data is parsed only when no item is held yet; otherwise a positive itemId asks the
		// server for the item, which is shown later by onResultProcess.
		if (mData == null && args.containsKey("mData")) {
			String data = args.getString("mData");
			mData = BaseDataHolder.parseJson(data, ItemView.class);
		} else if (itemId > 0) {
			singleItemMode = true;
			Communicator.inst.facadeItemList(this, "itemid:" + itemId, null, 0,
					0, 0, skipNoReset(), starterIdReset());
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The save entry's visibility is decided on every menu preparation from the user's level.
		menu.findItem(R.id.bar_itemdetail_save).setVisible(
				LevelWrapper.inst.savingItemsAllowed());
	}

	@Override
	public void setBaseData(BaseDataHolder data) {
		mData = (ItemView) data;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
		txtItemSingleComment.setOnKeyListener(null);
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_item_detail, container,
				false);
		// svGenericRoot and llGenericList are inherited fields that the base list paging works on;
		// this layout supplies them.
		svGenericRoot = (ScrollViewExt) v.findViewById(R.id.slItemSingleRoot);
		svGenericRoot.setScrollViewListener(this);
		llItemDetailRoot = (LinearLayout) v
				.findViewById(R.id.llItemDetailRoot);
		llItemDetailAddComment = (LinearLayout) v
				.findViewById(R.id.llItemDetailAddComment);
		txtItemSingleComment = (EditText) v
				.findViewById(R.id.txtItemSingleComment);
		txtItemSingleComment.setOnFocusChangeListener(this);
		btnItemSingleComment = (Button) v
				.findViewById(R.id.btnItemSingleComment);
		txtItemDetailNotFound = (TextView) v
				.findViewById(R.id.txtItemDetailNotFound);
		txtItemDetailNotFound.setOnClickListener(this);
		llGenericList = (LinearLayout) v.findViewById(R.id.llItemSingleComments);
		btnItemSingleComment.setOnClickListener(this);
		// Data that arrived before the view existed is rendered now; otherwise rendering waits for
		// the ItemList reply.
		if (mData != null)
			loadFragmentData();
		return v;
	}

	/**
	 * Can run repeatedly for the same view (first load, ItemList reply, navigation), each time
	 * building a header for the current mData with an image name based on the screen class.
	 */
	public void loadFragmentData() {
		ItemSingleBaseView itemSingle = ItemSingleBaseView.parse(
				getBaseActivity(), mData, "main_"
						+ UtilFunctions.screenClassLarge + ".jpg", false);
		itemSingle.initControls();
		llItemDetailRoot.addView(itemSingle.getViewRoot(), 0);
		View sv = itemSingle.inflateSubtitle(getActivity().getLayoutInflater(),
				llItemDetailRoot, null, false);
		if (sv != null)
			llItemDetailRoot.addView(sv, 1);
		// The previous header's onDestroy runs before its removal; index 2 is counted after the
		// new header and subtitle were inserted at 0 and 1.
		if (mItemSingle != null) {
			mItemSingle.onDestroy();
			llItemDetailRoot.removeViewAt(2);
		}
		mItemSingle = itemSingle;
		// The voting buttons belong to the activity, so they are set on each load: both hidden
		// when selfVoteCheck holds for the item's owner, otherwise thumbs-down only when the level
		// allows downvoting.
		if (LevelWrapper.inst.selfVoteCheck(mData.AppUserId)) {
			getBaseActivity().findViewById(R.id.btnVotNavThumbsUp)
					.setVisibility(View.INVISIBLE);
			getBaseActivity().findViewById(R.id.btnVotNavThumbsDown)
					.setVisibility(View.INVISIBLE);
		} else {
			getBaseActivity().findViewById(R.id.btnVotNavThumbsUp)
					.setVisibility(View.VISIBLE);
			getBaseActivity()
					.findViewById(R.id.btnVotNavThumbsDown)
					.setVisibility(
							LevelWrapper.inst.downvotingAllowed() ? View.VISIBLE
									: View.INVISIBLE);
		}
		// With no comments the list is reset and marked finished, so scrolling never requests an
		// empty page.
		if (mData.Comments > 0) {
			refreshList();
		} else {
			resetList();
			endReached = true;
		}
	}

	@Override
	public void onResultProcess(RemoteCallHolder rch) {
		if (rch.method == "Facade/CommentList") {
			super.onResultProcess(rch);
			@SuppressWarnings("unchecked")
			ArrayList<CommentView> items = (ArrayList<CommentView>) rch.parsedResult;
			// A page whose first comment belongs to another item, for example one requested before
			// navigating, is dropped.
			if (items.size() <= 0 || items.get(0).ItemId == mData.ItemId) {
				addComments(items);
				// Paging stops once all comments are shown or a page comes back short; e.g. an
				// item with 12 comments and 12 rows ends here.
				if (!endReached)
					endReached = mData.Comments == llGenericList.getChildCount()
							|| items.size() < Const.Paging.DefaultComments;
			}
		} else if (rch.method == "Facade/ItemList") {
			if (singleItemMode)
				getBaseActivity().navigationLayoutRequired(false);
			@SuppressWarnings("unchecked")
			ArrayList<ItemView> items = (ArrayList<ItemView>) rch.parsedResult;
			// An empty reply means the id was not found: the comment box is hidden and the
			// not-found text shown, which dismisses the fragment when clicked.
			if (items.size() > 0) {
				mData = items.get(0);
				loadFragmentData();
			} else {
				llItemDetailAddComment.setVisibility(View.GONE);
				txtItemDetailNotFound.setVisibility(View.VISIBLE);
			}
		}

	}

	private void addComments(ArrayList<CommentView> items) {
		for (CommentView commentView : items) {
			CommentSingle cs = new CommentSingle(getBaseActivity(),
					commentView);
			// Each row reports its reply control to onClick, which prefills an @reply.
			cs.setReplyListener(this);
			addObjectView(cs, -1, commentView.CommentId);
		}
		afterListLoaded(items);
		// The scroll to the comment box happens once, after the first page that arrives.
		if (mFocusComments) {
			mFocusComments = false;
			svGenericRoot.scrollTo(txtItemSingleComment);
		}
	}

	@Override
	public boolean onOptionsItemSelectedProcess(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.bar_itemdetail_flag) {
			// Opening the flag form needs at least one flag left; otherwise only a message is
			// shown.
			if (Communicator.getLoginData().FlagsLeft > 0) {
				getBaseActivity().addFragmentNew(new ItemFlagFragment(), null,
						"itemId", mData.ItemId, "existingMaturityId",
						mData.RatingTypeId);
			} else {
				UtilFunctions
						.ShowMessageBox(
								getBaseActivity(),
								"No Flags available",
								"You've used up all your flags. If your previous flags were helpful, moderators will notify you and provide you with more flags.",
								"OK", null, null,
								null);
			}
			handled = true;
		} else if (item.getItemId() == R.id.bar_itemdetail_share) {
			// The code is set before saveLargeFile because a started download finishes later in
			// processUpdate, which reads it; if the file is already stored, true comes back, the
			// code is cleared and the action runs at once.
			afterImageDownloadedAction = 2;
			if (saveLargeFile()) {
				afterImageDownloadedAction = 0;
				share();
			}
			handled = true;
		} else if (item.getItemId() == R.id.bar_itemdetail_wallpaper) {
			afterImageDownloadedAction = 3;
			if (saveLargeFile()) {
				afterImageDownloadedAction = 0;
				setAsWallpaper();
			}
			handled = true;
		} else if (item.getItemId() == R.id.bar_itemdetail_save) {
			afterImageDownloadedAction = 1;
			// When the file already exists, nothing further happens for save.
			saveLargeFile();
			handled = true;
		}
		return handled;
	}

	// Returns true only if the file is already stored; otherwise starts the download
	private boolean saveLargeFile() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(getBaseActivity(),
					"Please mount your SD card to perform this operation",
					Toast.LENGTH_LONG).show();
		} else {
			// The shared Pictures folder: from target 30 Android lets an app write its images there,
			// not at the top of the storage.
			File storageRoot = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// Layout is <Pictures>/<app_name>-<tags>/<ItemId>-<ItemName>.jpg, with commas in tags
			// replaced by dashes; e.g. tags "cat,dog", id 42 and name "x" give
			// .../<app_name>-cat-dog/42-x.jpg.
			File picFolder = new File(storageRoot
					.getAbsolutePath()
					+ "/"
					+ getString(R.string.app_name)
					+ "-"
					+ mData.ItemTags.replaceAll(",", "-") + "/");
			String fullLocalPath = String.format("%s/%d-%s.jpg",
					picFolder.getAbsolutePath(), mData.ItemId, mData.ItemName);
			// Canonical paths keep the folder under Pictures and the file under the folder; tags
			// or a name that lead outside either give false with nothing downloaded and
			// mFullLocalPath unchanged.
			if (!isInsideFolder(storageRoot, picFolder)
					|| !isInsideFolder(picFolder, new File(fullLocalPath)))
				return result;
			mFullLocalPath = fullLocalPath;
			// An existing non-empty file counts as already saved; an empty one is deleted and
			// fetched again.
			if (!picFolder.exists()) {
				picFolder.mkdirs();
			} else {
				File locFile = new File(mFullLocalPath);
				if (locFile.exists() && locFile.length() > 0)
					return true;
				else
					locFile.delete();
			}
			try {
				// The download always uses the "main_004.jpg" image, independent of the screen
				// class used for the header. The result stays false so callers leave the follow-up
				// to processUpdate; an exception is only printed and no follow-up runs.
				String fullUrl = Communicator.getItemImage(mData,
						"main_004.jpg");
				Download download = new Download(new RandomAccessFile(
						mFullLocalPath, "rw"), new URL(fullUrl), false);
				download.addObserver(this);
				download.download();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Appending a separator stops prefix matches on sibling names: folder "/a/b" does not contain
	 * "/a/bc/x.jpg". An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator))
				folderPath += File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException ex) {
			return false;
		}
	}

	@Override
	public void update(final Observable observable, Object data) {
		// Download callbacks are posted to mUpdateHandler so the progress dialog and intents run
		// on its thread. The status is taken now: by the time the post runs the download may
		// have gone on, and a start seen as the end would find no dialog to close.
		final int status = ((Download) observable).getStatus();
		mUpdateHandler.post(new Runnable() {
			@Override
			public void run() {
				Download download = (Download) observable;
				processUpdate(download, status);
			}
		});
	}

	@SuppressLint("NewApi")
	private void processUpdate(Download download, int status) {
		// STARTED opens the dialog sized to the download, statuses at or above COMPLETE end it,
		// and anything else is progress.
		if (status == Download.STARTED) {// download started
			progressBarInit(0, download.getSize());
		} else if (status >= Download.COMPLETE) {// download finished
			// Observers are dropped at the end so no later callbacks arrive; the follow-up runs
			// only if a dialog was open and the status is exactly COMPLETE.
			download.deleteObservers();
			if (progressBarEnd()) {
				if (status == Download.COMPLETE) {
					// The fragment may have been detached while downloading, in which case nothing
					// is shown or started.
					if (getBaseActivity() != null) {
						// request a media scan
						if (UtilFunctions.froyoOrNewer()) {
							// The scan makes the new file visible to gallery apps; the completion
							// listener does nothing.
							MediaScannerConnection.scanFile(getBaseActivity(),
									new String[] { mFullLocalPath },
									null, new MediaScannerConnection.OnScanCompletedListener() {
										@Override
										public void onScanCompleted(
												String path, Uri uri) {
										}
									});
						}
						if (afterImageDownloadedAction == 1) {
							Toast.makeText(getBaseActivity(),
									"Media downloaded!", Toast.LENGTH_SHORT)
									.show();
						} else if (afterImageDownloadedAction == 2) {
							share();
						} else if (afterImageDownloadedAction == 3) {
							setAsWallpaper();
						}
					}
				}
			}
		} else {
			int progress = download.getDownloaded();
			progressBarSet(progress, download.getSize());
		}
	}

	private void share() {
		// Shares the stored file through an ImageFileProvider URI with a read grant, plus subject
		// and text built from the item name, app name and install URL.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("*/*");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(
				getString(R.string.share_subject), mData.ItemName,
				getString(R.string.app_name)));
		shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(
				getString(R.string.share_text), mData.ItemName,
				getString(R.string.app_name), BaseActivity.appInstallUrl));
		shareIntent
				.putExtra(Intent.EXTRA_STREAM, ImageFileProvider.getUri(
						getBaseActivity(), mFullLocalPath));
		shareIntent.putExtra("mimeType", "image/jpg");
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, "Share Using..."));
	}

	private void setAsWallpaper() {
		Intent intent = new Intent();
		// ACTION_ATTACH_DATA lets the user choose where the stored image is used, such as the
		// wallpaper.
		intent.setAction(Intent.ACTION_ATTACH_DATA);
		intent.setDataAndType(ImageFileProvider.getUri(getBaseActivity(),
				mFullLocalPath), "image/jpg");
		intent.putExtra("mimeType", "image/jpg");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, "Set Photo As..."));
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnItemSingleComment) {
			String commentName = txtItemSingleComment.getText().toString();

			// check that the comment has the minimum length
			int left = Const.MIN_COMMENT_LENGTH - commentName.length();
			// A positive remainder means the text is shorter than Const.MIN_COMMENT_LENGTH; the
			// box shows an error and takes focus.
			if (left > 0) {
				txtItemSingleComment
						.setError("Comment must be at least 4 chars long");
				txtItemSingleComment.requestFocusFromTouch();
			} else {
				// The comment is sent and shown at once at the top (index 0, id 0) with the
				// current user and time, without waiting for the reply; Comments is raised first
				// so the reloaded voting bar shows the new count.
				txtItemSingleComment.setText("");
				Communicator.inst.facadeCommentAdd(this, mData.ItemId,
						commentName);
				CommentView cv = new CommentView();
				cv.CommentName = commentName;
				cv.ItemId = mData.ItemId;
				cv.AppUserId = Communicator.getLoginData().UserId;
				cv.Nick = Communicator.getLoginData().Nick;
				cv.Created = DateTimeCustom.getNow();
				mData.Comments++;
				mItemSingle.loadVotingBarData();
				CommentSingle cs = new CommentSingle(getBaseActivity(),
						cv);
				addObjectView(cs, 0, 0);
				svGenericRoot.scrollTo(cs.getViewRoot());
			}
		} else if (v.getId() == R.id.txtCommentReply) {
			// @reply, focus the comment box
			String toSet = MessageFormat.format("@{0} ", v.getTag());
			txtItemSingleComment.setText(toSet);
			txtItemSingleComment.requestFocusFromTouch();
			// put the caret at the end
			txtItemSingleComment.setSelection(toSet.length());
		} else if (v.getId() == R.id.txtItemDetailNotFound) {
			dismiss();
		}
	}

	@Override
	protected void loadListDataProcess() {
		// Called by the base paging with its skip count and starter id; the reply returns to
		// onResultProcess as "Facade/CommentList".
		Communicator.inst.facadeCommentList(this, mData.ItemId, skipNo,
				getStarterId());
	}

	/**
	 * Swaps the shown item in place; endLoading also closes the activity's loading indicator
	 * first.
	 */
	public void navigateItemProcess(ItemView iv, boolean endLoading) {
		if (endLoading)
			getBaseActivity().loadingEnded();
		mData = iv;
		loadFragmentData();
	}

	public void processVote(int vote) {
		// Needs a header built by loadFragmentData.
		mItemSingle.getVotingBar().getThumbs().processVote(vote);
	}

	public void progressBarInit(int currProgress, int maxProgress) {
		// An existing dialog is reused; it cannot be cancelled, so the user waits until the
		// download ends.
		if (_progressDialog == null)
			_progressDialog = new ProgressDialog(getBaseActivity());
		_progressDialog.setCancelable(false); // the dialog cannot be cancelled
		_progressDialog.setIndeterminate(false);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // horizontal progress bar
		_progressDialog.setProgress(currProgress);
		_progressDialog.setMax(maxProgress);
		_progressDialog.setTitle("Downloading Media...");
		_progressDialog.show();
	}

	public void progressBarSet(int currentProgress, int maxSize) {
		// Opens the dialog if a progress update arrives while none is shown.
		if (_progressDialog == null)
			progressBarInit(currentProgress, maxSize);
		_progressDialog.setProgress(currentProgress); // set the current progress
	}

	/**
	 * The return value tells processUpdate whether a dialog was open and so whether to run the
	 * follow-up.
	 */
	public boolean progressBarEnd() {
		boolean ended = false;
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			_progressDialog = null;
			ended = true;
		}
		return ended;
	}

}
