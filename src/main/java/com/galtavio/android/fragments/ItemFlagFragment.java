/*
 * Form for flagging an item: the user picks a flag type (for maturity also a higher rating) and
 * writes details whose minimum length depends on the type. Submitting sends FlagAdd, and the reply
 * swaps the form for a success, out-of-flags or duplicate panel. The item id and current rating id
 * come through setArguments and must arrive before onCreateView, because initViewAfterLoading
 * builds the rating list from the rating id. Submitting also lowers the local FlagsLeft count and
 * hides the menu actions before the reply.
 */
package com.galtavio.android.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtavio.android.R;
import com.galtavio.android.controls.TextBox;
import com.galtavio.android.dataholders.CtrlResults;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.dataholders.enums.RatingType;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.RemoteCallHolder;

import java.util.LinkedHashMap;

public class ItemFlagFragment extends BaseFragment {
	private LinearLayout llFlagStep1, llFlagSuccess, llFlagFail,
			llFlagDuplicate;
	/**
	 * Minimum length of the details text, set by setFlagType and read by validateForm.
	 */
	private int minAdditionalText;
	private TextBox txtFlagTitle, txtFlagCombo, txtFlagOther;
	private TextView txtFlagDesc;
	private int mExistingMaturityId;
	private int mItemId;

	public ItemFlagFragment() {
		super();
		mActions.add(R.id.bar_submit);
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mExistingMaturityId = getInt(args, "existingMaturityId");
		mItemId = getInt(args, "itemId");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = getBaseActivity().getLayoutInflater().inflate(
				R.layout.fragment_item_flag, container, false);
		initViewAfterLoading(v);
		return v;
	}

	public View initViewAfterLoading(View v) {
		llFlagStep1 = (LinearLayout) v.findViewById(R.id.llFlagStep1);
		llFlagSuccess = (LinearLayout) v.findViewById(R.id.llFlagSuccess);
		llFlagFail = (LinearLayout) v.findViewById(R.id.llFlagFail);
		llFlagDuplicate = (LinearLayout) v.findViewById(R.id.llFlagDuplicate);
		llFlagSuccess.setVisibility(View.GONE);
		llFlagFail.setVisibility(View.GONE);
		llFlagDuplicate.setVisibility(View.GONE);
		txtFlagTitle = (TextBox) v.findViewById(R.id.txtFlagTitle);
		txtFlagDesc = (TextView) v.findViewById(R.id.txtFlagDesc);
		txtFlagCombo = (TextBox) v.findViewById(R.id.txtFlagCombo);
		txtFlagOther = (TextBox) v.findViewById(R.id.txtFlagOther);
		// Each change of the chosen type updates the description, the minimum length and the
		// rating combo's visibility.
		txtFlagTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setFlagType((Integer) txtFlagTitle.getTextComboId());
			}
		});
		txtFlagTitle.setDataSource(Enums.FlagType.FlagMaturity,
				getString(R.string.flag_maturity_title),
				Enums.FlagType.FlagDuplicate,
				getString(R.string.flag_duplicate_title),
				Enums.FlagType.FlagBroken,
				getString(R.string.flag_broken_title),
				Enums.FlagType.FlagCopyright,
				getString(R.string.flag_copyright_title),
				Enums.FlagType.FlagModerator,
				getString(R.string.flag_other_title));
		txtFlagTitle.setComboFocusable(false);
		txtFlagTitle.setComboId(Enums.FlagType.FlagMaturity);
		// The ratings run from the one after the existing rating up to Obscene; at or above
		// Obscene that start would pass the end, so the list is pinned to Obscene alone.
		LinkedHashMap<String, Object> maturity = RatingType
				.generateMaturityList(mExistingMaturityId + 1, RatingType.Obscene);
		if (mExistingMaturityId >= RatingType.Obscene)
			maturity = RatingType.generateMaturityList(RatingType.Obscene, RatingType.Obscene);
		txtFlagCombo.setDataSource(maturity);
		txtFlagCombo.setComboFocusable(false);
		// The first entry is preselected; LinkedHashMap keeps insertion order, so that is the
		// first rating generated.
		txtFlagCombo.setComboId(maturity.get(maturity.keySet().iterator()
				.next()));
		return v;
	}

	public void loadFragmentData() {
	}

	private void setFlagType(int flagId) {
		txtFlagCombo.setVisibility(View.GONE);
		String desc = null;
		if (flagId == Enums.FlagType.FlagMaturity) {
			desc = getString(R.string.flag_maturity_desc);
			minAdditionalText = 0;
			txtFlagCombo.setVisibility(View.VISIBLE);
		} else if (flagId == Enums.FlagType.FlagDuplicate) {
			desc = getString(R.string.flag_duplicate_desc);
			minAdditionalText = 20;
		} else if (flagId == Enums.FlagType.FlagBroken) {
			desc = getString(R.string.flag_broken_desc);
			minAdditionalText = 5;
		} else if (flagId == Enums.FlagType.FlagCopyright) {
			desc = getString(R.string.flag_copyright_desc);
			minAdditionalText = 100;
		} else if (flagId == Enums.FlagType.FlagModerator) {
			desc = getString(R.string.flag_other_desc);
			minAdditionalText = 100;
		}
		txtFlagDesc.setText(desc);
	}

	private View inflateNew(LinearLayout root, String name, Object value) {
		return inflateNew(root, name, value, R.style.NormalTextViewStyle);
	}

	/**
	 * Adds a name/value row from the notice row layout to root, with the value styled by the given
	 * style and its tag set from the name.
	 */
	private View inflateNew(LinearLayout root, String name, Object value,
			int style) {
		View rowView = getLayoutInflater(null).inflate(
				R.layout.view_appusernoticesingle, root, false);
		TextView nameView = (TextView) rowView.findViewById(R.id.txtAppUserNoticeName);
		nameView.setText(name);
		TextView valueView = (TextView) rowView.findViewById(R.id.txtAppUserNoticeTime);
		valueView.setTextAppearance(getActivity(), style);
		valueView.setText("" + value);
		root.addView(rowView);
		if (value != Integer.valueOf(0))
			rowView.setTag(name);
		return rowView;
	}

	@Override
	public boolean onOptionsItemSelectedProcess(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.bar_submit) {
			if (validateForm()) {
				Integer flagTypeId = (Integer) txtFlagTitle.getTextComboId();
				String flagParam = null;
				// The extra parameter is only sent for maturity flags, as the chosen rating id in
				// text; for other types it stays null.
				if (flagTypeId.intValue() == Enums.FlagType.FlagMaturity) {
					flagParam = "" + txtFlagCombo.getTextComboId();
				}
				String flagOther = txtFlagOther.getTextString();
				getBaseActivity().loadingStart();
				// The flag count is lowered locally and the menu hidden before the reply, so
				// submit cannot be pressed again while waiting.
				Communicator.getLoginData().FlagsLeft--;
				getBaseActivity().menuItemsVisibility(false, mActions);
				Communicator.inst.facadeFlagAdd(this, mItemId, flagTypeId, flagParam, flagOther);
			}
			handled = true;
		}
		return handled;
	}

	private boolean validateForm() {
		// IsValid is a shared static flag, reset here so only this form's check decides the
		// result; details of exactly "x" in any case skip the length check, whose upper bound is
		// 500.
		TextBox.IsValid = true;
		if (!txtFlagOther.getTextString().equalsIgnoreCase("x"))
			txtFlagOther.getTextMinMax("Additional details", minAdditionalText,
					500);
		return TextBox.IsValid;
	}

	@Override
	public void onResultProcess(RemoteCallHolder rch) {
		// A FlagAdd reply always hides the form; a result code other than the three shown leaves
		// no panel visible. loadingEnded runs for every reply.
		if (rch.method == "Facade/FlagAdd") {
			llFlagStep1.setVisibility(View.GONE);
			if (((Integer) rch.parsedResult).intValue() == CtrlResults.FlaggingResult.Success) {
				llFlagSuccess.setVisibility(View.VISIBLE);
			} else if (((Integer) rch.parsedResult).intValue() == CtrlResults.FlaggingResult.OutOfFlags) {
				llFlagFail.setVisibility(View.VISIBLE);
			} else if (((Integer) rch.parsedResult).intValue() == CtrlResults.FlaggingResult.Duplicate) {
				llFlagDuplicate.setVisibility(View.VISIBLE);
			}
		}
		getBaseActivity().loadingEnded();
	}

}
