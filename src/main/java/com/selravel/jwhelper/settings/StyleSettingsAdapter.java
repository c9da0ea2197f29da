/*
 * Shows each user style group as a list row with its style properties, add and remove buttons, and
 * a sample text drawn in that group's style. Any edit goes through one configuration dialog: a
 * list picks the property type, and four seek bars set an ARGB color for color types. OK writes
 * the value into the group, sets SettingsActivity.unsavedData and refreshes the list. The styles,
 * the dialog view and the dialog sit in static fields, so every instance and listener works on
 * whatever was set last.
 */
package com.selravel.jwhelper.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selravel.jwhelper.ChapterData.StyleProperties;
import com.selravel.jwhelper.ChapterData.UserStyles;
import com.selravel.jwhelper.Debug;
import com.example.bibel.R;

import java.util.ArrayList;

public class StyleSettingsAdapter extends BaseAdapter implements OnTouchListener {
	/**
	 * Static and shared by every instance, so each new adapter replaces the styles that older
	 * adapters and their listeners edit.
	 */
	static UserStyles userStyles;
	/**
	 * Hilfsvariable um in inneren klassen/Listenern den Adapter ansprechen zu können
	 * (wenn nicht als statics definiert)
	 */
	final StyleSettingsAdapter adapter = this;
	/**
	 * These point to the most recently opened configuration dialog, and listeners read them only
	 * when clicked, so opening a new dialog redirects older listeners to it.
	 */
	static View dialogView;	
	static AlertDialog dialog;
	public StyleSettingsAdapter(UserStyles userStyles) {
		StyleSettingsAdapter.userStyles = userStyles;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Rows are recycled, so a row is inflated only when none is passed in; the params make
		// each row fill the list width.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.stylesettings_styling_item,  parent, false);
			
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
					AbsListView.LayoutParams.WRAP_CONTENT);
			convertView.setLayoutParams(params);
		}

		final Context context = parent.getContext();
		Debug.Print("baseLayout "+convertView);
		final LinearLayout stylePropertiesLayout = (LinearLayout) convertView.findViewById(R.id.stylesettings_styleproperties_layout);
		Debug.Print("stylePropertiesLayout "+stylePropertiesLayout);
		// A recycled row still holds the property views of the group it showed before, so they are
		// cleared before this group's entries are added.
		stylePropertiesLayout.removeAllViews();
		
		Integer styleGroupId = userStyles.getUserStylesId(position);
		Button addButton = (Button)convertView.findViewById(R.id.stylesettings_styleproperties_btn_add);
		addButton.setOnClickListener(new OnClickListener() {
			private int userStyleId = (int)adapter.getItemId(position);
			@Override
			public void onClick(View v) {
				Debug.Print("add");
				// show() returns at once, so the refresh after this call runs before any choice is
				// made; the OK listener refreshes again once the value is stored.
				showStyleConfigDialog(context, styleGroupId, StyleProperties.STYLE_TYP_NONE, 0);
				adapter.notifyDataSetChanged();
			}
		});
		Button removeButton = (Button)convertView.findViewById(R.id.stylesettings_styleproperties_btn_remove);
		removeButton.setOnClickListener(new OnClickListener() {
			private int userStyleId = (int)adapter.getItemId(position);
			@Override
			public void onClick(View v) {
				SettingsActivity.unsavedData = true;
				// userStyleId is the group key taken from getItemId when the row was bound, so
				// this removes the group by key, not by position.
				userStyles.remove(userStyleId);
				adapter.notifyDataSetChanged();
			}
		});
		addStyleItems(stylePropertiesLayout, styleGroupId);
		TextView exampleText = (TextView) convertView.findViewById(R.id.stylesettings_exampletext);
		
		Debug.Print("exampleText "+exampleText);

		StyleProperties style = userStyles.valueAt(position);
		exampleText.setText(style.applyStyleProperties(exampleText.getText().toString(), 3, exampleText.getText().length()));
		return convertView;
	}
	/**
	 * Inflates one entry per property of the group, in the group's index order. Tapping the text
	 * reopens the dialog with that property and value, and the remove icon deletes that property
	 * key from the group.
	 */
	protected void addStyleItems (ViewGroup parent, Integer styleGroupId) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		StyleProperties styleProperties = userStyles.getStyleProperties(styleGroupId);
		Debug.Print("styleProperties "+styleProperties);
		for (int i = 0; i < styleProperties.size(); i++) {
			final int stylePropertyId = styleProperties.keyAt(i);
			final int stylePropertyValue = styleProperties.valueAt(i);
			
			ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).
					inflate(R.layout.stylesettings_style_item,  parent, false);
			TextView styleView = (TextView)view.findViewById(R.id.stylesettings_item_description);
			styleView.setText(getStyleDescription(stylePropertyId, stylePropertyValue, parent.getContext()));
			styleView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Debug.Print("add");
					showStyleConfigDialog(parent.getContext(), styleGroupId, stylePropertyId, stylePropertyValue);
					adapter.notifyDataSetChanged();
				}
			});
			TextView removeStyleItem = (TextView)view.findViewById(R.id.stylesettings_item_btn_remove);
			removeStyleItem.setVisibility(View.VISIBLE);
			removeStyleItem.setBackgroundResource(R.drawable.icon_cancel);
			// The tag holds the property key, but the listener below uses its own captured copy.
			removeStyleItem.setTag(styleProperties.keyAt(i));
			removeStyleItem.setOnClickListener(new OnClickListener() {
				private int pos = stylePropertyId;
				@Override
				public void onClick(View v) {
					Debug.Print("remove");
					userStyles.get(styleGroupId.intValue()).remove(pos);
					adapter.notifyDataSetChanged();
					SettingsActivity.unsavedData = true;
				} 
			});

			parent.addView(view, params);
		}
	}
	public UserStyles getEditedUserStyles() {
		return userStyles;
	}
	/**
	 * For color types the value is appended as unsigned hex; for example,
	 * Color.argb(255,255,125,0) gives "ffff7d00".
	 */
	protected static String getStyleDescription(int styleType, Integer value, Context context) {
		
		if (StyleProperties.hasColorValue(styleType))
			return getStyleDescription(styleType, context)+": "+Integer.toHexString(value);
		else
			return getStyleDescription(styleType, context);
	}
	/**
	 * Any type not matched below, including STYLE_TYP_NONE, yields an empty string.
	 */
	public static String getStyleDescription(final int styleType, final Context context) {
		String description = "";
		if (styleType == StyleProperties.STYLE_TYP_UNDERLINE)
			description = context.getResources().getString(R.string.settings_styleprop_underline);
		else if (styleType == StyleProperties.STYLE_TYP_BACKGROUNDCOLOR)
			description = context.getResources().getString(R.string.settings_styleprop_backgroundcolor);
		else if (styleType == StyleProperties.STYLE_TYP_FOREGROUNDCOLOR)
			description = context.getResources().getString(R.string.settings_styleprop_foregroundcolor);
		else if (styleType == StyleProperties.STYLE_TYP_BOLD)
			description = context.getResources().getString(R.string.settings_styleprop_bold);	
		return description;
	}
	public void addEmptyUserStyle() {
		userStyles.addUserStyle();
		notifyDataSetChanged();
	}
	/**
	 * Inflates a fresh dialog view each time and stores it and the dialog in the static fields
	 * that the OK listeners use. STYLE_TYP_NONE from the add button is opened as background color.
	 */
	public void showStyleConfigDialog(Context context, final Integer styleGroupId, Integer styleId, Integer value) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final ArrayList<Integer> styleIds;
		dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_userstyle_selector, null);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dialogView.setLayoutParams(params);
		
		if (styleId == StyleProperties.STYLE_TYP_NONE)
			styleId = StyleProperties.STYLE_TYP_BACKGROUNDCOLOR;
		
		if (StyleProperties.hasColorValue(styleId)) {
			setConfigDialogValueLayout(dialogView, value);
			dialogView.findViewById(R.id.dialog_userstyle_colorchoose_layout).setVisibility(View.VISIBLE);
		} else
			dialogView.findViewById(R.id.dialog_userstyle_colorchoose_layout).setVisibility(View.GONE);
		builder.setView(dialogView);
		// The real handler is set on the button after show(), because AlertDialog creates its
		// buttons only then. Replacing the click listener this way means the dialog closes only
		// when that handler calls dismiss().
		builder.setPositiveButton("ok", null);
		dialog = builder.create();
		dialog.show();
		
		dialogView.findViewById(R.id.dialog_userstyle_select_color);
		
		// Descriptions are built in the same order as styleIds, so a list position indexes
		// straight into styleIds.
		styleIds = StyleProperties.getAvailableStylePropertiesTypes();
		ArrayList<String> styleDescription = new ArrayList<String>();
		
		for (int i = 0; i < styleIds.size(); i++) {
			styleDescription.add(getStyleDescription(styleIds.get(i),context));
		}
		
		ListView stylesList = (ListView) dialogView.findViewById(R.id.dialog_userstyle_select_stylelist);
		stylesList.setAdapter(new ArrayAdapter<String>(dialogView.getContext(), R.layout.stylesettings_style_item, R.id.stylesettings_item_description, styleDescription));
		stylesList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Picking a type rebinds OK to that type; getStyleTypItemClickListener also shows
				// or hides the color section for it.
				int styleId = styleIds.get(position);
				Debug.Print("itemclick "+ styleId);
				Button button = StyleSettingsAdapter.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(getStyleTypItemClickListener(styleGroupId, styleId));
			}
		});
		// For color types this reloads the seek bars from the group's stored value via
		// getStyleValue, so that value, not the value argument, is what the dialog ends up
		// showing.
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(getStyleTypItemClickListener(styleGroupId, styleId));
	}
	
	/**
	 * Color types store the color shown in the preview; every other type is stored with value 0
	 * and its color section is hidden.
	 */
	protected OnClickListener getStyleTypItemClickListener(Integer styleGroupId, Integer styleId) {
		final OnClickListener mClickListener;
		if (styleId == StyleProperties.STYLE_TYP_BACKGROUNDCOLOR || styleId == StyleProperties.STYLE_TYP_FOREGROUNDCOLOR) {
			setConfigDialogValueLayout(dialogView, userStyles.getStyleProperties(styleGroupId).getStyleValue(styleId));
			dialogView.findViewById(R.id.dialog_userstyle_colorchoose_layout).setVisibility(View.VISIBLE);
			mClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingsActivity.unsavedData = true;
					View colorView = dialogView.findViewById(R.id.dialog_userstyle_select_color);
					// The seek bars keep the preview background current, so the stored color is
					// exactly what the user sees.
					int value = ((ColorDrawable) colorView.getBackground()).getColor();
					userStyles.getStyleProperties(styleGroupId).put(styleId, value);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			};
		}
		else {
			dialogView.findViewById(R.id.dialog_userstyle_colorchoose_layout).setVisibility(View.GONE);
			mClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingsActivity.unsavedData = true;
					userStyles.getStyleProperties(styleGroupId).put(styleId, 0);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			};
		}
		return mClickListener;
	}
	/**
	 * Sets the preview color and the four 0–255 bars from the channels of value. Each bar change
	 * rebuilds the color from the preview with only that bar's channel replaced.
	 */
	protected void setConfigDialogValueLayout(final View dialogView, Integer value) {
		Debug.Print("setConfigDialogValueLayout"+ dialogView+" "+value);
		final View colorView = dialogView.findViewById(R.id.dialog_userstyle_select_color);
		if (value == null) {
			// default color when no value is set
			value = Color.argb(255,255,125,0);
		}
		colorView.setBackgroundColor(value);
		
		// One listener serves all four bars and tells them apart by view id.
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
	// The current preview color supplies the three channels that are not changing; for example,
	// with 0xFFFF7D00, moving red to 0 gives 0xFF007D00.
	View colorView = dialogView.findViewById(R.id.dialog_userstyle_select_color);
	int bgColor = ((ColorDrawable) colorView.getBackground()).getColor();

	int alpha = Color.alpha(bgColor);
	int red = Color.red(bgColor);
	int green = Color.green(bgColor);
	int blue = Color.blue(bgColor);

	if (seekBar.getId() == R.id.dialog_userstyle_select_seekbar_alpha)
		alpha = seekBar.getProgress();
	else if (seekBar.getId() == R.id.dialog_userstyle_select_seekbar_red)
		red = seekBar.getProgress();
	else if (seekBar.getId() == R.id.dialog_userstyle_select_seekbar_green)
		green = seekBar.getProgress();
	else if (seekBar.getId() == R.id.dialog_userstyle_select_seekbar_blue)
		blue = seekBar.getProgress();

	colorView.setBackgroundColor(Color.argb(alpha, red, green, blue));
			}
		};
		SeekBar alphaValue = (SeekBar) dialogView.findViewById(R.id.dialog_userstyle_select_seekbar_alpha);
		// setMax comes before setProgress because SeekBar's default maximum of 100 would clip
		// larger channel values. Each listener is attached after the initial progress is set.
		alphaValue.setMax(255);
		alphaValue.setProgress(Color.alpha(value));
		alphaValue.setOnSeekBarChangeListener(listener);
		SeekBar redValue = (SeekBar) dialogView.findViewById(R.id.dialog_userstyle_select_seekbar_red);
		redValue.setMax(255);
		redValue.setProgress(Color.red(value));
		redValue.setOnSeekBarChangeListener(listener);
		SeekBar greenValue = (SeekBar) dialogView.findViewById(R.id.dialog_userstyle_select_seekbar_green);
		greenValue.setMax(255);
		greenValue.setProgress(Color.green(value));
		greenValue.setOnSeekBarChangeListener(listener);
		SeekBar blueValue = (SeekBar) dialogView.findViewById(R.id.dialog_userstyle_select_seekbar_blue);
		blueValue.setMax(255);
		blueValue.setProgress(Color.blue(value));
		blueValue.setOnSeekBarChangeListener(listener);
	}
	@Override
	public int getCount() {
		return userStyles.size();
	}
	@Override
	public Object getItem(int position) {
		return userStyles.valueAt(position);
	}
	/**
	 * Returns the group key, which the row's remove button passes to userStyles.remove.
	 */
	@Override
	public long getItemId(int position) {
		return userStyles.keyAt(position);
	}
	/**
	 * Only logs, and returns false so the touch is not consumed and normal handling continues.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Debug.Print("touch");
		return false;
	}
}
