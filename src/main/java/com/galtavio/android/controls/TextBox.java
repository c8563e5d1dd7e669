/*
 * Text field built on AutoCompleteTextView that adds an optional clear button, validating getters
 * and a combo-box mode. Each getText* validator reads the current text, sets or clears the field's
 * error through setErrorValid, and returns the text or a parsed value. setErrorValid only ever
 * lowers the shared static IsValid flag, so the flag reflects a batch of checks only if it is set
 * to true before them. The clear button appears only after initClearButton is called. In combo
 * mode, setDataSource supplies name-to-id pairs, and focusing or tapping the field opens a dialog
 * that lists the names.
 */
package com.galtavio.android.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.galtavio.android.R;
import com.galtavio.android.util.DateTimeCustom;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextBox extends AutoCompleteTextView {

	/**
	 * Shared by every TextBox; any failed check sets it to false, and nothing in this class sets
	 * it back to true.
	 */
	public static boolean IsValid;
	public String defaultValue = "";
	/**
	 * Clear icon used by initClearButton; it is loaded when each instance is built, whether or not
	 * the button is ever used.
	 */
	final Drawable imgX = getResources().getDrawable(R.drawable.abs__ic_clear_search_api_holo_light);
	
	public TextBox(Context context) {
		super(context);
		initDefaults();
	}

	public TextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDefaults();
	}

	public TextBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDefaults();
	}
	
	/**
	 * Makes Next the IME action and copies the text color of a plain EditText in the same context,
	 * so this field matches the theme's normal edit text color.
	 */
	private void initDefaults()
	{
		this.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		EditText plainEditText = new EditText(getContext());
		this.setTextColor(plainEditText.getCurrentTextColor());
	}
	
	public void initClearButton()
	{
		// Set bounds of our X button
		imgX.setBounds(0, 0, imgX.getIntrinsicWidth(), imgX.getIntrinsicHeight());

		// There may be initial text in the field, so we may need to display the button
		manageClearButton();

		// A touch release inside a strip at the right edge, as wide as the icon and just inside
		// the right padding, clears the text. For example, with width 400, right padding 10 and a
		// 32-wide icon, any x above 358 clears. Returning false lets normal touch handling go on.
		this.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {

		        final TextBox et = TextBox.this;
		        // Index 2 is the right-hand drawable; when it is absent there is no button to hit.
		        if (et.getCompoundDrawables()[2] == null) {
		             return false;
		        }
		        if (event.getAction() != MotionEvent.ACTION_UP) {
		            return false;
		        }
		        if (event.getX() > et.getWidth() - et.getPaddingRight() - imgX.getIntrinsicWidth()) {
		            et.setText("");
		            TextBox.this.removeClearButton();
		        }
		        return false;
		    }
		});

		// Keeps the button in step with the text after every change, including changes made
		// through setText.
		this.addTextChangedListener(new TextWatcher() {
		    @Override
		     public void onTextChanged(CharSequence s, int start, int before, int count) {
		        TextBox.this.manageClearButton();
		    }
		    @Override
		    public void afterTextChanged(Editable s) {

		    }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		    }
		});
	}

	void manageClearButton() {
	    if (this.getText().toString().equals(""))
	        removeClearButton();
	    else
	        addClearButton();
	}
	
	/**
	 * Replaces only the right drawable and keeps the left, top and bottom ones;
	 * setCompoundDrawables relies on the bounds set in initClearButton.
	 */
	void addClearButton() {
	    this.setCompoundDrawables(this.getCompoundDrawables()[0], 
	                            this.getCompoundDrawables()[1], 
	                            imgX, 
	                            this.getCompoundDrawables()[3]);
	}
	
	void removeClearButton() {
	    this.setCompoundDrawables(this.getCompoundDrawables()[0], 
	                            this.getCompoundDrawables()[1], 
	                            null, 
	                            this.getCompoundDrawables()[3]);
	}
	
    /**
     * Swallows Delete on an empty field before the IME sees it; other keys, and any key on a
     * non-empty field, take the default path.
     */
    @Override 
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    	if ( (TextUtils.isEmpty(this.getText().toString())) && (keyCode == KeyEvent.KEYCODE_DEL) ) {
    		//Consume DEL on an empty line
    		return true;
    	} else {
    		return super.onKeyPreIme(keyCode, event);
    	}
    }

    /**
     * Kept so the icon can be applied again after a focus change.
     */
    private Drawable lastErrorIcon = null; 
	@Override
	public void setError(CharSequence error, Drawable icon) {
		super.setError(error, icon);
		this.lastErrorIcon = icon;
		if (error != null) {
			showErrorIconHax(icon);
		}
	}
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Reapplies the last icon after each focus change; showErrorIconHax does nothing with a
		// null icon.
		showErrorIconHax(lastErrorIcon);
	}

	/**
	 * Reaches TextView's private mEditor field and Editor.setErrorIcon by reflection, only on API
	 * 16 or release 4.2.1 and only for a non-null icon. Any reflection exception is swallowed,
	 * leaving the icon as the framework set it.
	 */
	private void showErrorIconHax(Drawable icon) {
		/** 
		 * On SDK 16 and 4.2.1 the error icon is set through the private Editor so that it is displayed
		 */
		if(icon != null && (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || android.os.Build.VERSION.RELEASE.equalsIgnoreCase("4.2.1"))){ 
		    try
		    {
		        Field tEditor = Class.forName("android.widget.TextView").getDeclaredField("mEditor");
		        tEditor.setAccessible(true);

		        Class<?> editor = Class.forName("android.widget.Editor");
		        Method privateShowError = editor.getDeclaredMethod("setErrorIcon", Drawable.class);
		        privateShowError.setAccessible(true);
		        
		        privateShowError.invoke(tEditor.get(this), icon);
		    }
		    catch (Exception e){ }
		}
	}

	/**
	 * Passes when there is an @ and a dot anywhere in the text, in any order; for example "a.b@c"
	 * passes.
	 */
	public String getTextEmail() {
		String text = this.getText().toString();
		if ( (text.contains("@")) && (text.contains(".")) ) {
			this.setErrorValid(null);
		} else {
			this.setErrorValid("Please provide valid Email address");
		}
		return text;
	}
	public String getTextNotNull(String fieldName) {
		String text = this.getText().toString();
		if (TextUtils.isEmpty(text)) {
			this.setErrorValid(fieldName + " is required");
		} else {
			this.setErrorValid(null);
		}
		return text;
	}
	/**
	 * Both bounds are inclusive: with 4 and 8, lengths 4 through 8 pass, while 3 or 9 fail.
	 */
	public String getTextMinMax(String fieldName, int minLength, int maxLength) {
		String text = this.getText().toString();
		if ( (text.length() >= minLength) && (text.length() <= maxLength) ) {
			this.setErrorValid(null);
		} else {
			this.setErrorValid(fieldName + " must be between " + minLength + " and " + maxLength + " chars long");
		}
		return text;
	}
	public String getTextEqual(String textToCompare, String errorisNotSame) {
		String text = this.getText().toString();
		if (text.equals(textToCompare)) {
			this.setErrorValid(null);
		} else {
			this.setErrorValid(errorisNotSame);
		}
		return text;
	}
	public Date getTextDate() {
		return getTextDate(false);
	}
	/**
	 * Clears any error first, so an empty optional field ends valid and returns null. A required
	 * empty field or unparsable text sets an error. Returns null whenever no date was parsed.
	 */
	public Date getTextDate(boolean isRequired) {
		String text = this.getText().toString();
		this.setErrorValid(null);
		
		Date dt = null;
		if (!TextUtils.isEmpty(text)) {
			dt = DateTimeCustom.fromDateShortTry(text);
			if (dt == null) {
				this.setErrorValid("Invalid format. Please format like this: 1980-12-30");
			}
		} else if (isRequired) {
			this.setErrorValid("Please provide valid date (in 1980-12-30 format)");
		}
		return dt;
	}

	/**
	 * Null clears the shown error, while a message shows it and lowers IsValid. Passing null never
	 * raises IsValid again.
	 */
	public void setErrorValid(String error)
	{
		if (error != null) {
			IsValid = false;
		}
		this.setError(error);
	}
	
	/**
	 * Maps display names to ids for combo mode; insertion order sets the order of the dialog list.
	 */
	private LinkedHashMap<String, Object> mDataSource;
	
	/**
	 * Arguments must come in id, name pairs: (1, "One", 2, "Two") maps "One" to 1 and "Two" to 2.
	 * A repeated name keeps its first position but takes the later id.
	 */
	public void setDataSource(Object...nameValues) {
		LinkedHashMap<String, Object> temp = new LinkedHashMap<String, Object>();
		for (int i = 0; i < nameValues.length;) {
			temp.put("" + nameValues[i+1], nameValues[i]); 
			i+=2;
		}
		this.setDataSource(temp);
	}

	/**
	 * The first time the field gains focus, it makes itself unfocusable and drops focus. It then
	 * switches to tap-to-pick, which replaces any clear-button touch listener, and opens the
	 * picker.
	 */
	public void setDataSource(LinkedHashMap<String, Object> dataSource) {
		mDataSource = dataSource;
		this.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
	                TextBox.this.setFocusable(false);
	                v.clearFocus();
					
					//pick interesting item
					registerTouchListener();
					TextBox.this.pickItem();
				}
			}
		});
	}
	/**
	 * Replaces any earlier touch listener. A release opens the picker and is consumed; other
	 * events are passed on.
	 */
	protected void registerTouchListener(){
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					TextBox.this.pickItem();
				} else {
					return false;
				}
				return true;
			}
		});
	}
	/**
	 * Turning focus off removes the focus listener and opens the picker on tap instead. Turning it
	 * on only restores focusability and leaves the listeners in place.
	 */
	public void setComboFocusable(boolean isFocusable) {
		if (!isFocusable) {
			this.setOnFocusChangeListener(null);
			registerTouchListener();
		}
		this.setFocusable(isFocusable);
	}

	/**
	 * Shows the first name whose id is equal by equals to the given one, and leaves the text
	 * unchanged when none matches. A data source must be set first.
	 */
	public void setComboId(Object comboSelectedItemId) {
		for (String key : mDataSource.keySet()) {
			if (mDataSource.get(key).equals(comboSelectedItemId)) {
				this.setText(key);
				break;
			}
		}
	}

	public Object getTextComboId() {
		return getTextComboId(false);
	}
	/**
	 * The required check fails only on empty text. Returns the id mapped to the current text, or
	 * null when the text is not a known name.
	 */
	public Object getTextComboId(boolean isRequired) {
		String text = this.getText().toString();
		if (TextUtils.isEmpty(text) && isRequired) {
			this.setErrorValid("Required field");
		} else {
			this.setErrorValid(null);
		}
		return mDataSource.get(text);
	}
	
	/**
	 * Lists the names in data-source order, and choosing one sets it as the text. Cancelling
	 * changes nothing.
	 */
	private void pickItem() {
		final ArrayList<String> strings = new ArrayList<String>();
		for (String key : mDataSource.keySet()) {
			strings.add(key);
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, strings);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	TextBox.this.setText(adapter.getItem(which));
		    }
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.show();
	}


	public String getTextString() {
		return this.getText().toString();
	}


	/**
	 * The whole text must match, because matches() anchors both ends: the pattern \d+ accepts
	 * "123" but rejects "12a". The pattern is compiled again on every call.
	 */
	public String getTextRegex(String regex, String errorText) {
		String res = getTextString();
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(res);
		if (!matcher.matches()) {
			this.setErrorValid(errorText);
		} else {
			this.setErrorValid(null);
		}
		return res;
	}

}
