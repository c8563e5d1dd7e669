/*
 * Collects a new item (type, title, description, tags, rating, optional link and picked image),
 * checks it, sends it to the server and then swaps the form for a result panel. setArguments picks
 * the starting item type, and onCreateView hands the inflated layout to initViewAfterLoading,
 * which wires the views and calls resetForm. Picking an image goes through startActivityForResult
 * to onActivityResult, which checks the image and stores its Uri in the image view's tag.
 * Submitting runs validateForm, then acceptedTerms, then processUploading, which reads the bytes
 * and calls facadeItemAdd with this fragment as callback so onResultProcess receives the reply.
 * mData and imageNeedsResizing carry state between these steps.
 */
package com.galtavio.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.bridanex.ads.util.UtilFunctions;
import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.R;
import com.galtavio.android.controls.TextBox;
import com.galtavio.android.dataholders.CtrlResults;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.dataholders.ItemView;
import com.galtavio.android.dataholders.enums.ItemType;
import com.galtavio.android.dataholders.enums.RatingType;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.IRemoteCallback;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.util.HistoryAdapter;
import com.util.img.MemoryImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;

import org.apache.commons.io.IOUtils;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Form fragment that both handles its own button clicks and receives remote call results.
 */
public class ItemAddFragment extends BaseFragment implements View.OnClickListener, IRemoteCallback {

	/**
	 * Request code shared by the tap-to-pick area and the pick-file menu action, so
	 * onActivityResult handles both the same way.
	 */
	private final int SELECT_PHOTO = 3354;
	private HistoryAdapter mItemNameHistory;
	private HistoryAdapter mItemTagsHistory;
	/**
	 * Item type preselected by resetForm; comes from the arguments with Image as fallback.
	 */
	private int mItemTypeId;
	/**
	 * One ItemView reused for every submission; validateForm overwrites its fields and the
	 * back-to-newest button reads its ItemTypeId.
	 */
	private ItemView mData;

	/**
	 * Registers the submit, pick-file and reset action ids in the inherited mActions list.
	 */
	public ItemAddFragment() {
		mActions.add(R.id.bar_submit);
		mActions.add(R.id.bar_itemadd_pickfile);
		mActions.add(R.id.bar_itemadd_resetform);
		mData = new ItemView();
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// A value of 0 falls back to Image, so the type combo always gets a preselection.
		mItemTypeId = this.getInt(args, "itemTypeId");
		if (mItemTypeId == 0) {
			mItemTypeId = ItemType.Image;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates with the activity's inflater rather than the one passed in.
		View v = getBaseActivity().getLayoutInflater().inflate(R.layout.fragment_item_add, container, false);
		initViewAfterLoading(v);
		return v;
	}

	/**
	 * Looks up every view and sets listeners; it must run before any other method touching views,
	 * and the final resetForm needs all lookups done and login data present.
	 */
	public View initViewAfterLoading(View v) {
		// init History adapters.
		mItemNameHistory = new HistoryAdapter(getBaseActivity(), "HistoryAdapter_mItemNameHistory");
		mItemTagsHistory = new HistoryAdapter(getBaseActivity(), "HistoryAdapter_mItemTagsHistory");
		// init GUI
		txtAddItemType = (TextBox) v.findViewById(R.id.txtAddItemType);
		txtTapToPickImage = (TextView) v.findViewById(R.id.txtTapToPickImage);
		rlPickImage = (RelativeLayout) v.findViewById(R.id.rlPickImage);
		imgPickImage = (MemoryImageView) v.findViewById(R.id.imgPickImage);
		txtAddItemTitle = (TextBox) v.findViewById(R.id.txtAddItemTitle);
		txtAddItemDesc = (TextBox) v.findViewById(R.id.txtAddItemDesc);
		txtAddItemTags = (TextBox) v.findViewById(R.id.txtAddItemTags);
		txtAddItemLink = (TextBox) v.findViewById(R.id.txtAddItemLink);
		txtAddItemRatingType = (TextBox) v.findViewById(R.id.txtAddItemRatingType);
		// init step 1 - fill the data
		llItemAddStep1 = (LinearLayout) v.findViewById(R.id.llItemAddStep1);
		// init step 2 success
		llItemAddStep2Success = (LinearLayout) v.findViewById(R.id.llItemAddStep2Success);
		// Both result panels start hidden so only the step-1 form shows.
		llItemAddStep2Success.setVisibility(View.GONE);
		txtItemAddStep2Success = (TextView) v.findViewById(R.id.txtItemAddStep2Success);
		btnItemAddBackToNewest = (Button) v.findViewById(R.id.btnItemAddBackToNewest);
		btnItemAddBackToNewest.setOnClickListener(this);
		btnItemAddAnother = (Button) v.findViewById(R.id.btnItemAddAnother);
		btnItemAddAnother.setOnClickListener(this);
		// init step 2 upload paused
		llItemAddStep2UploadPaused = (LinearLayout) v.findViewById(R.id.llItemAddStep2UploadPaused);
		llItemAddStep2UploadPaused.setVisibility(View.GONE);
		txtItemAddStep2UploadPaused = (TextView) v.findViewById(R.id.txtItemAddStep2UploadPaused);
		btnItemAddBackToUpload = (Button) v.findViewById(R.id.btnItemAddBackToUpload);
		btnItemAddBackToUpload.setOnClickListener(this);
		// set item name history to autoselect
		txtAddItemTitle.setAdapter(mItemNameHistory.getAdapter());
		txtAddItemTags.setAdapter(mItemTagsHistory.getAdapter());
		// init Image Picker
		rlPickImage.setOnClickListener(this);
		// init Rate types
		LinkedHashMap<String, Object> maturity = RatingType.generateMaturityList(Communicator.getLoginData().RatingTypeFrom, Communicator.getLoginData().RatingTypeTo);
		txtAddItemRatingType.setDataSource(maturity);
		txtAddItemType.setDataSource(ItemType.generateList(false));
		// init Item Type change
		txtAddItemType.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				setItemType((Integer) txtAddItemType.getTextComboId());
			}
		});
		resetForm();
		return v;
	}

	/**
	 * Shows or hides fields per type: Image and Meme show the picker without link, Link adds the
	 * link field, and Post hides the picker and makes the description multi-line; other ids leave
	 * the views unchanged.
	 */
	private void setItemType(int itemTypeId) {
		if (itemTypeId == ItemType.Image) {
			txtAddItemTitle.setVisibility(View.VISIBLE);
			txtAddItemDesc.setVisibility(View.VISIBLE);
			txtAddItemDesc.setSingleLine(true);
			txtAddItemTags.setVisibility(View.VISIBLE);
			txtAddItemLink.setVisibility(View.GONE);
			rlPickImage.setVisibility(View.VISIBLE);
		} else if (itemTypeId == ItemType.Link) {
			txtAddItemTitle.setVisibility(View.VISIBLE);
			txtAddItemDesc.setVisibility(View.VISIBLE);
			txtAddItemDesc.setSingleLine(true);
			txtAddItemTags.setVisibility(View.VISIBLE);
			txtAddItemLink.setVisibility(View.VISIBLE);
			rlPickImage.setVisibility(View.VISIBLE);
		} else if (itemTypeId == ItemType.Meme) {
			txtAddItemTitle.setVisibility(View.VISIBLE);
			txtAddItemDesc.setVisibility(View.VISIBLE);
			txtAddItemDesc.setSingleLine(true);
			txtAddItemTags.setVisibility(View.VISIBLE);
			txtAddItemLink.setVisibility(View.GONE);
			rlPickImage.setVisibility(View.VISIBLE);
		} else if (itemTypeId == ItemType.Post) {
			txtAddItemTitle.setVisibility(View.VISIBLE);
			txtAddItemDesc.setVisibility(View.VISIBLE);
			txtAddItemDesc.setSingleLine(false);
			txtAddItemTags.setVisibility(View.VISIBLE);
			txtAddItemLink.setVisibility(View.GONE);
			rlPickImage.setVisibility(View.GONE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		Uri selectedImage;
		switch (requestCode) {
		case SELECT_PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				selectedImage = imageReturnedIntent.getData();
				// Size threshold in bytes grows with the user's Experience; with Experience 500 a
				// file must exceed 1024500 bytes to be marked for resizing.
				int maxKb = 1024000 + Communicator.getLoginData().Experience;
				int fileSize = 0;
				try {
					InputStream is = getBaseActivity().getContentResolver().openInputStream(selectedImage);
					// available() is used as the size; if opening fails, fileSize stays 0 and the
					// image is never marked for resizing.
					fileSize = is.available();
					is.close();
				} catch (Exception e) {
				}
				imageNeedsResizing = (fileSize > maxKb); // c. 1Mb base + Experience
				try {
					if (imageNeedsResizing) {
						// Oversized images load through the overload taking 1000; the bitmap
						// loaded here is what processUploading later compresses.
						imgPickImage.setImageURI(selectedImage, 1000);
					} else {
						imgPickImage.setImageURI(selectedImage);
					}
				} catch (Exception e) {
				}
				// No drawable after loading means the file could not be shown as an image, which
				// is how non-image picks from the pick-file menu are rejected.
				CacheableBitmapDrawable cbd = imgPickImage.getCacheableDrawable();
				if (cbd == null) {
					Toast.makeText(getBaseActivity(), "Invalid file type. Please only select images!", Toast.LENGTH_LONG).show();
					resetPickedImage();
					break;
				}
				int[] size = { cbd.getBitmap().getWidth(), cbd.getBitmap().getHeight() };
				// Aspect check worked through: 400x1100 gives 1100/2.5 = 440 and 400 < 440, so it
				// is too narrow; 400x1000 gives 400 < 400, false, so it passes.
				if (size[0] < size[1] / 2.5) {
					txtAddItemTitle.setErrorValid("Image is too narrow - height is more than 2.5 times bigger than width.");
					resetPickedImage();
				} else if (size[1] < size[0] / 2.5) {
					txtAddItemTitle.setErrorValid("Image is too wide - width is more than 2.5 times bigger than height.");
					resetPickedImage();
				} else {
					// The tag holds the accepted Uri; validateForm treats a null tag as no image,
					// and processUploading reads it for upload.
					imgPickImage.setTag(selectedImage);
					txtTapToPickImage.setVisibility(View.GONE);
				}
			}
		// Apart from the invalid-file break above, a SELECT_PHOTO result carries on into this
		// branch, so the superclass also receives it.
		default:
			super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
			break;
		}
	}

	/**
	 * Clearing the tag is what makes validateForm report a missing image.
	 */
	private void resetPickedImage() {
		imgPickImage.setImageDrawable(null);
		imgPickImage.setTag(null);
		txtTapToPickImage.setVisibility(View.VISIBLE);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.rlPickImage) {
			// The tap area asks for images only, whereas the menu action accepts any type.
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, SELECT_PHOTO);
		} else if (v.getId() == R.id.btnItemAddBackToNewest) {
			// Returns to the root showing the just-submitted type sorted by newest.
			getBaseActivity().popBackStackUntilRoot(null, "itemTypeId", mData.ItemTypeId, "orderBy", Enums.SortOrder.Newest);
		} else if (v.getId() == R.id.btnItemAddAnother) {
			// set form fields to blank
			resetPickedImage();
			txtAddItemTitle.setText(null);
			txtAddItemDesc.setText(null);
			llItemAddStep1.setVisibility(View.VISIBLE);
			llItemAddStep2Success.setVisibility(View.GONE);
		} else if (v.getId() == R.id.btnItemAddBackToUpload) {
			llItemAddStep1.setVisibility(View.VISIBLE);
			llItemAddStep2UploadPaused.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears text fields and image, then restores rating and type preselections.
	 */
	private void resetForm() {
		txtAddItemTitle.setText(null);
		txtAddItemDesc.setText(null);
		txtAddItemTags.setText(null);
		resetPickedImage();
		int prefMaturity = UtilSettings.loadSettingsInt(getBaseActivity(), "KEY_ITEMADD_PREF_MATURITY");
		// Worked example with RatingTypeTo 3: a saved 0 (unset) or 5 selects 3, a saved 2 selects
		// 2.
		if (prefMaturity == 0 || prefMaturity >= Communicator.getLoginData().RatingTypeTo) {
			txtAddItemRatingType.setComboId(Communicator.getLoginData().RatingTypeTo);
		} else {
			txtAddItemRatingType.setComboId(prefMaturity);
		}
		txtAddItemType.setComboId(mItemTypeId);
		// The type combo is made non-focusable, so it is not edited as free text.
		txtAddItemType.setComboFocusable(false);
		setItemType(mItemTypeId);
	}

	@Override
	public boolean onOptionsItemSelectedProcess(MenuItem item) {
		// process when user presses menu item
		boolean retBool = true;
		// Returns false only for ids it does not handle, leaving those to the caller.
		if (item.getItemId() == R.id.bar_itemadd_pickfile) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
			photoPickerIntent.setType("*/*");
			startActivityForResult(photoPickerIntent, SELECT_PHOTO);
		} else if (item.getItemId() == R.id.bar_submit) {
			// Terms are only checked for a valid form; if they are not yet accepted, the dialog's
			// Yes button starts the upload later.
			if (this.validateForm() && acceptedTerms())
				processUploading();
		} else if (item.getItemId() == R.id.bar_itemadd_resetform) {
			resetForm();
		} else {
			retBool = false;
		}
		return retBool;
	}

	private boolean validateForm() {
		// Sets the static TextBox.IsValid to true before the checks and returns it afterwards, so
		// the result is whatever the checks below leave in it.
		TextBox.IsValid = true;
		mData.ItemName = txtAddItemTitle.getTextString();
		// A title equal to "fml" in any case skips the 5 to 100 length check.
		if (mData.ItemName == null || !mData.ItemName.equalsIgnoreCase("fml")) {
			mData.ItemName = txtAddItemTitle.getTextMinMax("Title", 5, 100);
		}
		mData.ItemDesc = (txtAddItemDesc.getTextMinMax("Description", 0, 500));
		// Accepts one to three tags of letters, digits and hyphens separated by spaces or commas:
		// "abstract, nature" matches, "a,b,c,d" fails.
		mData.ItemTags = (txtAddItemTags.getTextRegex("^[a-zA-Z0-9-]+(?:[ ,]+[a-zA-Z0-9-]+){0,2}$", "Minimum 1 up to 3 alphanumeric comma separated tags (abstract,nature,question)"));
		mData.RatingTypeId = (Integer) txtAddItemRatingType.getTextComboId(true);
		mData.ItemTypeId = (Integer) txtAddItemType.getTextComboId(true);
		if (mData.ItemTypeId == ItemType.Link) {
			mData.LinkUrl = txtAddItemLink.getTextString();
			// The URL is built only to detect malformed input; text without a protocol such as
			// "example.com" throws and sets the error.
			try {
				URL url = new URL(mData.LinkUrl);
			} catch (Exception ex) {
				txtAddItemLink.setErrorValid("Invalid URL, please enter correct one");
			}
		}
		// Every type except Post needs a picked image.
		if (mData.ItemTypeId != ItemType.Post && imgPickImage.getTag() == null) {
			txtAddItemTitle.setErrorValid("Please select Image to upload");
		}
		return TextBox.IsValid;
	}

	public void onResultProcess(RemoteCallHolder rch) {
		// on Item Add result
		if (rch.method == "Facade/ItemAdd") {
			llItemAddStep1.setVisibility(View.GONE);
			// The parsed result is expected to be an Integer from CtrlResults.ItemAddResult.
			Integer res = (Integer) rch.parsedResult;
			// The step-1 form is hidden for every ItemAdd result. Success shows the success panel;
			// UploadingPaused and GeneralError show the paused panel with their own text, whose
			// button leads back to the form.
			if (res.intValue() != CtrlResults.ItemAddResult.GeneralError) {
				if (res.intValue() == CtrlResults.ItemAddResult.Success) {
					txtItemAddStep2Success.setText(R.string.itemadd_success);
					llItemAddStep2Success.setVisibility(View.VISIBLE);
				} else if (res.intValue() == CtrlResults.ItemAddResult.UploadingPaused) {
					txtItemAddStep2UploadPaused.setText(R.string.itemadd_paused);
					llItemAddStep2UploadPaused.setVisibility(View.VISIBLE);
				}
			} else {
				txtItemAddStep2UploadPaused.setText(R.string.itemadd_failed);
				llItemAddStep2UploadPaused.setVisibility(View.VISIBLE);
			}
			// Ends the loading state begun by loadingStart in processUploading.
			getBaseActivity().loadingEnded();
		}
	}

	/**
	 * Returns true when acceptance is stored; otherwise shows a dialog and returns false. Yes
	 * stores acceptance and uploads; No leaves the form as it is.
	 */
	public boolean acceptedTerms() {
		boolean acceptedTerms = UtilSettings.loadSettingsBoolean(getBaseActivity(), "KEY_USR_ACCEPTED_TERMS");
		if (!acceptedTerms) {
			UtilFunctions.ShowMessageBox(getBaseActivity(), getString(R.string.warning),
					getString(R.string.itemadd_text),
					"Yes, upload", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UtilSettings.saveSettingsBoolean(getBaseActivity(), "KEY_USR_ACCEPTED_TERMS", true);
							processUploading();
						}
					}, "No, let me fix it", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			return false;
		}
		return true;
	}

	/**
	 * Converts URI image data to file and uploads
	 */
	private void processUploading() {
		// add current Item name and tags to History Adapters
		mItemNameHistory.addToHistory(getBaseActivity(), mData.ItemName);
		// History is updated before the upload is attempted, even if it then fails.
		mItemTagsHistory.addToHistory(getBaseActivity(), mData.ItemTags);
		// upload image
		Uri uri = (Uri) imgPickImage.getTag();
		// Uses the flag set by the most recent image pick.
		if (imageNeedsResizing) {
			try {
				// store the scaled-down bitmap as JPEG in a temp file and upload that instead
				File tempFile = File.createTempFile("upload", "jpg", getBaseActivity().getCacheDir());
				// The temp file lives in the app cache directory and is marked for deletion when
				// the VM exits.
				tempFile.deleteOnExit();
				FileOutputStream fos = new FileOutputStream(tempFile);
				try {
					(imgPickImage.getCacheableDrawable().getBitmap()).compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.flush();
				} finally {
					fos.close();
				}
				// If writing the temp file throws, uri keeps the originally picked Uri.
				uri = Uri.fromFile(tempFile);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// A Post has no tagged Uri, so it is sent with this empty payload.
		byte[] payload = new byte[0];
		try {
			if (uri != null) {
				InputStream is = getBaseActivity().getContentResolver().openInputStream(uri);
				try {
					payload = IOUtils.toByteArray(is);
				} finally {
					is.close();
				}
			}
			// Passing this fragment as callback routes the reply to onResultProcess.
			Communicator.inst.facadeItemAdd(this, payload, mData);
			// Loading starts only after the call is issued; an exception before it leaves no
			// loading state and is only printed.
			getBaseActivity().loadingStart();
			// save preferred item maturity to later reuse.
			UtilSettings.saveSettingsInt(getBaseActivity(), "KEY_ITEMADD_PREF_MATURITY", mData.RatingTypeId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Panels for the flow: the form, the success message and the paused or failed message.
	 */
	private LinearLayout llItemAddStep1;
	private LinearLayout llItemAddStep2Success;
	private LinearLayout llItemAddStep2UploadPaused;

	private MemoryImageView imgPickImage;
	private TextBox txtAddItemTitle;
	private TextBox txtAddItemDesc;
	private TextBox txtAddItemTags;
	private TextBox txtAddItemType;
	private TextBox txtAddItemRatingType;
	private TextBox txtAddItemLink;
	private TextView txtTapToPickImage;

	private RelativeLayout rlPickImage;

	private Button btnItemAddBackToNewest;
	private Button btnItemAddAnother;
	private Button btnItemAddBackToUpload;
	private TextView txtItemAddStep2Success;
	private TextView txtItemAddStep2UploadPaused;
	/**
	 * Set per pick in onActivityResult when the file exceeds the size threshold; tells
	 * processUploading to upload the recompressed bitmap.
	 */
	private boolean imageNeedsResizing;
}
