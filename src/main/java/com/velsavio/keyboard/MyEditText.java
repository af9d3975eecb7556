/*
 * The input bar's edit field: reports caret moves to the keyboard and can refuse pasting.
 */
package com.velsavio.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText {
    private boolean _pasteEnabled = true;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPasteEnable(boolean pasteEnabled) {
        _pasteEnabled = pasteEnabled;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste && !_pasteEnabled)
            return false;
        return super.onTextContextMenuItem(id);
    }

    /**
     * Also called while the field is inflated, inside the keyboard's own construction, when there
     * is no instance to tell yet.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        Keyboard keyboard = Keyboard.getInstance();
        if (keyboard != null)
            keyboard.callCaretPositionChangedCallback(getText().toString(), selStart);
    }
}
