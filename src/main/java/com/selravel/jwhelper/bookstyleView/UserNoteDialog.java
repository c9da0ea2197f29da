/*
 * Manages a floating note editor that is inflated into a parent layout, shown and hidden on
 * request, and dragged by its caption. Parent view, drag offsets and per-orientation margins are
 * static, so every instance and the static show and hide calls share a single dialog. Hiding takes
 * the text out of the input field and, when asked to save during highlight mode, passes it to the
 * main view's cache file. Dragging clamps the dialog inside its parent, keeps the new margins for
 * the current orientation and writes them to the app settings file, and restoreState applies those
 * margins again after a rotation.
 */
package com.selravel.jwhelper.bookstyleView;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.selravel.jwhelper.AppSettingsRoutines;
import com.selravel.jwhelper.CacheFileRoutines;
import com.selravel.jwhelper.Debug;
import com.selravel.jwhelper.MainActivity;
import com.example.bibel.R;

/**
 * Handles floating usernote dialog window
 * dragable and
 * positionstateable if device-orientation changed
 */
public class UserNoteDialog implements View.OnClickListener, View.OnTouchListener{
    // current dialog margins per orientation
    public static int dialogUserNoteMarginX_Portrait = 0;
    /**
     * Default margins, replaced by drag positions; the pair used is chosen by display rotation in
     * restoreState and onTouch.
     */
    public static int dialogUserNoteMarginY_Portrait = 300;
    public static int dialogUserNoteMarginX_Landscape = 0;
    public static int dialogUserNoteMarginY_Landscape = 500;

    /**
     * Pointer position inside the caption at ACTION_DOWN, subtracted from later move positions.
     */
    protected static int touchOffsetX = 0;
    protected static int touchOffsetY = 0;
    
    /**
     * Static, so a new parent replaces the old one for all instances.
     */
    protected static ViewGroup userNoteDialogParentView = null;  // mainLayout, this is holding this dialog   
    
    /**
     * @param parentView parent layout which will hold dialog
     */
    public UserNoteDialog(ViewGroup parentView) {
        // The parent must be non-null here, because setDialogView dereferences it; restoreState
        // then places the dialog at the saved margins.
        setParentView(parentView);
        setDialogView();
        restoreState();
    }
    
    public void setParentView(ViewGroup parentView) {
        // A parent that does not yet hold the dialog gets one inflated into it.
        userNoteDialogParentView = parentView;
        if (userNoteDialogParentView != null) {
            // restore state
            ViewGroup UserNoteLayout = (ViewGroup) userNoteDialogParentView.findViewById(R.id.UserNote_Dialog_Layout);
            if (UserNoteLayout == null) {
                setDialogView();
            }
        }
    }
    /**
     * inflate special dialogUserNote from layout.xml file
     */
    protected View setDialogView() {
        LayoutInflater inflater = (LayoutInflater) userNoteDialogParentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View UserNoteLayout = inflater.inflate(R.layout.dialog_user_note, null);
        // The dialog starts out hidden until showUserNoteDialog is called.
        UserNoteLayout.setVisibility(View.GONE);
        // A dialog that the parent already holds is replaced, so its ids stay unique.
        userNoteDialogParentView.removeView(userNoteDialogParentView.findViewById(R.id.UserNote_Dialog_Layout));
        // The dialog is 350 pixels wide, and its height follows its content.
        userNoteDialogParentView.addView(UserNoteLayout, new ViewGroup.LayoutParams(350, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button addButton = (Button)UserNoteLayout.findViewById(R.id.dialogUserNoteButtonAdd);
        addButton.setOnClickListener(this);
        Debug.Print("tempbuootn "+addButton+" ");
        Button cancelButton = (Button)UserNoteLayout.findViewById(R.id.dialogUserNoteButtonCancel);
        cancelButton.setOnClickListener(this);

        
        View caption = UserNoteLayout.findViewById(R.id.dialogUserNoteLayoutCaption);
        // Only the caption carries the drag listener, so touches on the input and buttons are not
        // taken as drags.
        caption.setOnTouchListener(this);
        
        return UserNoteLayout;
    }

    /**
     * Handles add and cancel buttons of the dialog
     */
    @Override
    public void onClick(View v) {
        Debug.Print("click notedia");
        // Add saves the text, ends highlight mode and reports the selected paragraph as changed so
        // its view is refreshed.
        if (v.getId() == R.id.dialogUserNoteButtonAdd) {
            hideUserNoteDialog(true);
            BookStyleView.highLightMode.stopHighLightMode();
        CacheFileRoutines cacheFile = getCacheFile();
        cacheFile.notifySelectionChanged(cacheFile.getSelectedParagraphId());

        }
        else if (v.getId() == R.id.dialogUserNoteButtonCancel) {
            // Cancel hides without saving; the text is still cleared, because hiding always
            // flushes the field.
            hideUserNoteDialog(false);
        }
    }
    
    /**
     * Show user note dialog window, also checks if still existing
     * data is in text, in case, hide dialog which saves data
     * 
     * @param initText null to get empty text
     */
    public static void showUserNoteDialog(String initText) {
        if (userNoteDialogParentView != null) {
            EditText input = (EditText) userNoteDialogParentView.findViewById(R.id.dialogUserNoteInput); 
            // Text left over from an earlier note is saved first, with the same highlight-mode
            // condition as hideUserNoteDialog, so opening the dialog again does not lose it.
            if (input.getText().length() > 0)
                hideUserNoteDialog(true); // save data which is allready in dialog
            
            // A null initText sets the field to empty text.
            input.setText(initText);
            userNoteDialogParentView.findViewById(R.id.UserNote_Dialog_Layout).setVisibility(View.VISIBLE);
        }
    }
    
    protected static CacheFileRoutines getCacheFile() {
        // Notes always go to the cache file of the main book-style view's adapter, whichever view
        // opened the dialog.
        return MainActivity.getBookStyleView(MainActivity.BOOKSTYLE_CONTENT_MAIN).getAdapter().getCacheFile();
    }
    public static void hideUserNoteDialog(boolean saveData) {
        if (userNoteDialogParentView != null) {
            ViewGroup UserNoteLayout = (ViewGroup) userNoteDialogParentView.findViewById(R.id.UserNote_Dialog_Layout);
            EditText input = (EditText) userNoteDialogParentView.findViewById(R.id.dialogUserNoteInput);
            
            // flushUserNoteText always empties the field, so hiding without saving drops the typed
            // text.
            String noteText = flushUserNoteText();
            Debug.Print("hideUserNoteDialog "+saveData+" "+noteText);
            // Text is saved only when saveData is true, highlight mode is active and the field was
            // not empty.
            if (saveData && HighLightMode.isHighlightMode() && noteText != null) {
                CacheFileRoutines cacheFile = getCacheFile(); 
                cacheFile.modifyUserNoteText(noteText);
            }
                    
            hideSoftKeyboard(userNoteDialogParentView.getContext(), input);
            UserNoteLayout.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Get text from dialog and clears the textfield
     * 
     * @return Text from dialog or null if nothing in textfield
     */
    public static String flushUserNoteText() {
        if (userNoteDialogParentView != null) {
            EditText input = (EditText) userNoteDialogParentView.findViewById(R.id.dialogUserNoteInput);
            String result = input.getText().toString();
            // The field is cleared before returning, so a second call returns null.
            input.setText("");
            // An empty field gives null, not an empty string.
            if (result.length() > 0)
                return result;
        }
        return null;
    }
    
    public void restoreState() {
        if (userNoteDialogParentView != null) {
            View dialogUserNoteView = userNoteDialogParentView.findViewById(R.id.UserNote_Dialog_Layout); 
            // The parent may have been re-created without the dialog, for example after a
            // rotation, so it is inflated again.
            if (dialogUserNoteView == null) {
                dialogUserNoteView = setDialogView();
            }
            RelativeLayout.LayoutParams paramsDialog = (RelativeLayout.LayoutParams) dialogUserNoteView.getLayoutParams();
            Integer rotation = ((Activity)userNoteDialogParentView.getContext()).getWindowManager().getDefaultDisplay().getRotation();
            // Rotation 0 or 180 selects the _Landscape margins and any other rotation the
            // _Portrait ones; onTouch stores drag positions under the same mapping, so both sides
            // stay in step.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                Debug.Print("landscape "+dialogUserNoteMarginX_Landscape);
                paramsDialog.leftMargin = dialogUserNoteMarginX_Landscape;
                paramsDialog.topMargin = dialogUserNoteMarginY_Landscape;
            }
            else { // portrait
                paramsDialog.leftMargin = dialogUserNoteMarginX_Portrait;
                paramsDialog.topMargin = dialogUserNoteMarginY_Portrait;
            }
            dialogUserNoteView.setLayoutParams(paramsDialog);
            Debug.Print("restor userNoteDialog "+dialogUserNoteView.getWidth()+" "+dialogUserNoteView.getHeight()+" "+paramsDialog.leftMargin+" "+paramsDialog.topMargin);
        }
    }
    
    /**
     * Hides soft keyboard if active
     * 
     * @param activity
     * @param inputView
     */
    public static void hideSoftKeyboard(Context activity, EditText inputView) {
        // The keyboard is hidden only when the focused view is an EditText, and the input view's
        // window token is used for the request.
        if (((Activity)activity).getCurrentFocus() != null && ((Activity)activity).getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
    }
    // on touch listener for moving window
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.dialogUserNoteLayoutCaption) {
            View dialogUserNoteView = userNoteDialogParentView.findViewById(R.id.UserNote_Dialog_Layout);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchOffsetX = (int)event.getX();
                // The offset is in caption coordinates; the caption moves with the dialog, so
                // later move events are measured against the same point.
                touchOffsetY = (int)event.getY();
                Debug.Print("down dialog "+event.getX()+" "+touchOffsetX);
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dialogUserNoteView.getLayoutParams();
                // The new margin is the old one plus how far the pointer moved within the caption;
                // with an offset of 40 and a move event at x = 55, leftMargin grows by 15.
                int marginleft = params.leftMargin + (int)event.getX() - touchOffsetX;
                int marginTop = params.topMargin + (int)event.getY() - touchOffsetY;
                // don't let dialog overflow
                if (marginleft < 0)
                    marginleft = 0;
                if (marginTop < 0)
                    marginTop = 0;
                int maxWidth = ((View)dialogUserNoteView.getParent()).getWidth();
                int maxHeight = ((View)dialogUserNoteView.getParent()).getHeight();
                // The right and bottom clamps run after the zero clamps; with a parent 1080 wide
                // and the dialog 350 wide, a leftMargin of 800 becomes 730.
                if (dialogUserNoteView.getWidth() + marginleft > maxWidth)
                    marginleft = maxWidth - dialogUserNoteView.getWidth();
                if (dialogUserNoteView.getHeight() + marginTop > maxHeight)
                    marginTop = maxHeight - dialogUserNoteView.getHeight();
                params.leftMargin = marginleft;
                params.topMargin = marginTop;
                dialogUserNoteView.setLayoutParams(params);

                Integer rotation = ((Activity)userNoteDialogParentView.getContext()).getWindowManager().getDefaultDisplay().getRotation();
                // The clamped margins are stored for the current orientation, so restoreState
                // reuses them after the next rotation.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                    dialogUserNoteMarginX_Landscape = marginleft;
                    dialogUserNoteMarginY_Landscape = marginTop;
                }
                else { // portrait
                    dialogUserNoteMarginX_Portrait = marginleft;
                    dialogUserNoteMarginY_Portrait = marginTop;
                }
                // save it in appsettings
                AppSettingsRoutines appSettings = new AppSettingsRoutines();
                final AppSettingsRoutines.AppConfig appConfig = appSettings.getAppConfigFromFile();
                appConfig.userNoteDialog_Land_PosX = dialogUserNoteMarginX_Landscape;
                appConfig.userNoteDialog_Land_PosY = dialogUserNoteMarginY_Landscape;
                appConfig.userNoteDialog_Port_PosX = dialogUserNoteMarginX_Portrait;
                appConfig.userNoteDialog_Port_PosY = dialogUserNoteMarginY_Portrait;
                appSettings.generateAppConfigFile(appConfig);

                return true;
            }
        }
        return false;
    }
}
