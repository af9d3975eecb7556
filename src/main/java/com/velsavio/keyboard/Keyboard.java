/*
 * Runs a soft-keyboard text entry session for native code: an inflated input bar (edit field plus
 * confirm button) placed in the activity's content layout, an optional full-screen transparent
 * dismiss button, and static native callbacks that receive text, caret and keyboard-size updates.
 * View work is queued to the AndroidUi context and native callbacks to the Main context through
 * the framework's queueEvent. Callers set options with the init methods while the keyboard is
 * hidden, then call show. A global-layout listener then watches the window's visible frame and
 * places the bar just above the soft keyboard, retrying on timers while the frame has not yet
 * shrunk. The confirm button, editor actions, the dismiss button and activity pause, stop or
 * destroy end in native callbacks and, depending on the flags, close.
 */
package com.velsavio.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.platform.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that registers itself as a framework listener once its UI setup has run, so it
 * receives the activity lifecycle calls below.
 */
public class Keyboard extends AbstractActivityListener {
    private View _rootView;

    private Activity _activity;

    private RelativeLayout _mainLayout;
    private View _inputBarView;

    private Button _dismissButton;
    private Button _confirmButton;
    private MyEditText _editText;

    /**
     * Frame height and width saved when a width change hid the bar; -1 means nothing is saved.
     * onGlobalLayoutChange skips passes that match them and resets both to -1 on the next pass
     * that gets past its checks.
     */
    private int _temporaryKeyboardHeightToIgnore = -1;
    private int _temporaryKeyboardWidthToIgnore = -1;

    /**
     * Set true by show on the caller's thread before any queued UI work runs, and false by close;
     * the init methods refuse changes while it is true.
     */
    private boolean _isVisible = false;
    private boolean _showInputBar;
    private boolean _dismissButtonEnabled;
    /**
     * Read only by actionButtonPressed: the confirm button passes _closeOnConfirm and editor
     * actions pass _closeOnDone, while the two EmptyText flags decide what happens when the text
     * is empty or whitespace only.
     */
    private boolean _closeOnConfirm;
    private boolean _closeOnDone;
    private boolean _closeOnEmptyTextAction;
    private boolean _cancelOnEmptyTextAction;
    private boolean _multilineEnabled;
    private boolean _isPassword;
    private boolean _autocorrectEnabled;
    /**
     * An EditorInfo IME action chosen by initReturnAction.
     */
    private int _actionType;
    /**
     * Limit on graphemes, not chars; values of 0 or less install no filter.
     */
    private int _maxCharacters;

    /**
     * One Timer per layout pass that saw an unshrunk frame; close cancels, purges and clears them
     * all.
     */
    private List<Timer> _delayedShowInputBarTimers = Collections.synchronizedList(new ArrayList<Timer>());
    /**
     * Shared retry counter for delayedShowInputBar, reset to 0 on each of its exits. With these
     * values the first try comes 100 ms after the timer is scheduled and up to 8 further tries
     * follow 100 ms apart, so the bar is forced on about 900 ms after a pass that still saw the
     * full-height frame.
     */
    private int _currentNumberOfDelayedDisplayRetries = 0;
    private int _maxNumberOfDelayedDisplayRetries = 8;
    private int _waitingTimeBetweenRetries = 100;

    /**
     * Fade-in length in milliseconds used by showInputBar.
     */
    private int _fadeInDuration = 250;

    /**
     * All view setup is deferred to the AndroidUi context, so _editText and the other view fields
     * stay null until that task runs; text(), setCaretPosition and caretPosition check _editText
     * for null.
     */
    private Keyboard() {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {

                _activity = Velsavio.getActivity();

                _rootView = _activity.getWindow().getDecorView();
                // Takes the first child of the content frame; it must be a RelativeLayout or this
                // cast throws.
                _mainLayout = (RelativeLayout)((ViewGroup)Velsavio.getActivity().findViewById(android.R.id.content)).getChildAt(0);

                LayoutInflater inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflating with _mainLayout as parent but without attaching gives the bar
                // RelativeLayout params, which every later cast to RelativeLayout.LayoutParams
                // depends on.
                _inputBarView = inflater.inflate(R.layout.input_bar, _mainLayout, false);
                _confirmButton = _inputBarView.findViewById(R.id.text_ok_button);

                // Makes the bar invisible with a top margin of 0 before it is attached, so it
                // starts hidden.
                hideInputBar();

                _editText = _inputBarView.findViewById(R.id.edit_text);

                _mainLayout.addView(_inputBarView);
                _inputBarView.bringToFront();

                // On API 21 and above a high elevation keeps the bar drawn above elevated
                // siblings, which bringToFront alone does not do.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    _inputBarView.setElevation(1000);
                }


                // Full-size transparent button that turns a tap anywhere outside the bar into a
                // cancel; it is only added to the layout by initDismissButtonEnabled.
                _dismissButton = new Button(_activity);
                LinearLayout.LayoutParams dismissButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                _dismissButton.setLayoutParams(dismissButtonLayoutParams);
                _dismissButton.setBackgroundColor(Color.TRANSPARENT);

                setUserInteractionListeners();

                // Every layout pass of the decor view, including those caused by the soft keyboard
                // resizing the window, goes through onGlobalLayoutChange.
                _rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        onGlobalLayoutChange();
                    }
                });

                // From here on the lifecycle overrides run, so pausing, stopping or destroying the
                // activity closes the keyboard.
                Velsavio.addListener(Keyboard.this);
            }
        });
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialisation
     * makes that creation happen once even across threads.
     */
    static final class KeyboardInstanceHolder
    {
        private static final Keyboard INSTANCE = new Keyboard();
    }

    public static Keyboard getInstance() {
        return KeyboardInstanceHolder.INSTANCE;
    }

    /**
     * Implemented in native code. Heights and widths passed to KeyboardHeightChangedCallback are
     * fractions of _mainLayout's height, with 1.0 filling the slot that is not being reported.
     */
    private static native void CaretPositionChangedCallback(String text, int caretPosition);
    private static native void KeyboardHeightChangedCallback(float keyboard_height, float keyboard_width);
    private static native void TextUpdatedCallback(String text);
    private static native void TextEnteredCallback(String text);
    private static native void TextCanceledCallback(String text);

    /**
     * Keeps the input bar aligned with the visible frame. When the frame bottom is above the
     * layout height the keyboard is taken to be up and the bar is shown or hidden to match; when
     * the frame is still full height a timer retries later through delayedShowInputBar.
     */
    private void onGlobalLayoutChange() {
        RelativeLayout.LayoutParams inputBarLayoutParams;

        if (!_isVisible)
            return;

        // Without an input bar only the size is reported: a frame from 0 to 1200 in a layout 1920
        // high sends 1200 / 1920 = 0.625 as the second value.
        if (!_showInputBar) {
            hideInputBar();

            Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                @Override
                public void run() {

                    Rect r = new Rect();

                    _mainLayout.getWindowVisibleDisplayFrame(r);

                    KeyboardHeightChangedCallback(1.0f, (float)(r.bottom - r.top) / _mainLayout.getHeight());

                }
            });
            return;
        }

        Rect r = new Rect();
        _mainLayout.getWindowVisibleDisplayFrame(r);
        inputBarLayoutParams = (RelativeLayout.LayoutParams) _inputBarView.getLayoutParams();
        int height = _mainLayout.getHeight();
        int keyboardHeight = _inputBarView.getHeight();

        //skip layout passes that match the size recorded when the input bar was last hidden
        if (_temporaryKeyboardHeightToIgnore != -1 && _temporaryKeyboardWidthToIgnore != -1 &&
                (r.bottom - r.top == _temporaryKeyboardHeightToIgnore && r.width() == _temporaryKeyboardWidthToIgnore)) {
            return;
        }

        //the visible width changed while the bar is shown: remember this size and hide the bar
        if (inputBarLayoutParams.topMargin != height - keyboardHeight &&
                _inputBarView.getVisibility() != View.INVISIBLE &&
                r.width() != inputBarLayoutParams.width &&
                r.width() == _mainLayout.getWidth()) {
            _temporaryKeyboardWidthToIgnore = r.width();
            _temporaryKeyboardHeightToIgnore = r.bottom - r.top;

            hideInputBar();
            return;
        }
        // Reached on any pass that was not skipped or used to hide the bar, so the next width
        // change can be recorded afresh.
        _temporaryKeyboardWidthToIgnore = -1;
        _temporaryKeyboardHeightToIgnore = -1;

        // Target margin is frame height minus bar height, e.g. frame 0 to 1200 with a 120-high bar
        // gives 1080. A visible but misplaced bar is hidden first, and the later pass that sees it
        // invisible shows it at the new position.
        if (r.bottom != height) {
            if (inputBarLayoutParams.topMargin != r.bottom - r.top - keyboardHeight ||
                    inputBarLayoutParams.width != r.width() ||
                    _inputBarView.getVisibility() == View.INVISIBLE) {
                if (_inputBarView.getVisibility() == View.INVISIBLE) {
                    showInputBar();
                } else {
                    hideInputBar();
                }
            }
        }
        else {
            // Each Timer owns a background thread, so delayedShowInputBar runs off the UI thread;
            // the timer ends its thread once it has run, and close cancels every timer stored here.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    delayedShowInputBar();
                    timer.cancel();
                }
            }, _waitingTimeBetweenRetries);
            _delayedShowInputBarTimers.add(timer);
        }
    }

    /**
     * All three lifecycle hooks call close, which only logs a warning and returns false if the
     * keyboard is already closed.
     */
    @Override
    public void onPause() {
        Keyboard.getInstance().close();
        super.onPause();
    }

    @Override
    public void onStop() {
        Keyboard.getInstance().close();
        super.onStop();
    }

    @Override
    public void onDestroy(){
        Keyboard.getInstance().close();
        super.onDestroy();
    }

    /**
     * Returns the first grapheme-like cluster of text between start and end, using simple rules:
     * each base code point adds to a count, a zero-width joiner resets it, and variation selector
     * FE0F and skin-tone modifiers leave it unchanged. The cluster ends just before the code point
     * that pushes the count above 1. For "ab", 'a' sets the count to 1 and 'b' to 2, so "a" is
     * returned; for "e" + FE0F both units are returned together.
     */
    private static CharSequence getGraphemeNext(CharSequence text, int start, int end)
    {
        int characterLength = 0;
        long leadingSurrogate = 0;
        int textLength = 0;
        int categoryCount = 0;

        for (; start + characterLength < end; characterLength++)
        {
            char character = text.charAt(start + characterLength);
            long codePoint = character;
            int codeUnits = 1;
            // A high surrogate only stores its top bits and is counted with its low surrogate,
            // which then adds 2 to textLength.
            switch (character & 0xfc00) // UTF-16 surrogate pair
            {
                case 0xd800:
                    leadingSurrogate = (long)(character - 0xd800) << 10;
                    continue;
                case 0xdc00:
                    codePoint = character - 0xdc00 + leadingSurrogate + 0x10000;
                    codeUnits = 2;
            }
            textLength += codeUnits;
            if (codePoint == 0x200D) // Zero-width joiner
            {
                categoryCount = 0;
            }
            else if (
                    codePoint != 0xfe0f &&      // Variation selector leaves the count unchanged
                            (codePoint < 0x1f3fb || codePoint > 0x1f3ff)) // Fitzpatrick modifier leaves the count unchanged
            {
                // A regional indicator sets the count to 1 instead of adding to it, so on its own
                // it never ends a cluster.
                if (codePoint >= 0x1f1e6 && codePoint <= 0x1f1ff) // Regional indicator
                {
                    categoryCount = 1;
                }
                else
                {
                    ++categoryCount;
                }
            }
            // Either the current code point starts the next cluster, so its units are left out, or
            // every unit in the range has been consumed and the whole range is returned.
            if (categoryCount > 1 || end - start - textLength == 0)
            {
                return text.subSequence(
                        start,
                        start + (categoryCount > 1 ? textLength - codeUnits : textLength));
            }
        }
        // Reached when the loop runs out without returning, e.g. for an empty range or one that
        // ends in a high surrogate; callers treat the empty result as the end.
        return "";
    }

    /**
     * Splits the range into consecutive clusters, stopping at the first empty result, so units
     * after that point are not in the list; callers use the list size as a grapheme count.
     */
    private static ArrayList<CharSequence> getGraphemes(CharSequence text, int start,
                                                        int end)
    {
        ArrayList<CharSequence> graphemes = new ArrayList<CharSequence>();
        for (; ; )
        {
            CharSequence next = Keyboard.getGraphemeNext(text, start, end);
            if (next.length() == 0)
                return graphemes;
            start += next.length();
            graphemes.add(next);
        }
    }

    private void setUserInteractionListeners() {

        _dismissButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismissButtonPressed();
            }
        });

        _confirmButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                actionButtonPressed(_closeOnConfirm);
            }
        });

        // Every edit sends the whole text to native code. The text is read when the queued task
        // runs, so it may already include later edits.
        _editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        TextUpdatedCallback(_editText.getText().toString());
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable text) {

            }
        });

        // actionId is ignored, so Done, Go, Send and any other action all take the same path;
        // returning true consumes the event.
        _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                actionButtonPressed(_closeOnDone);
                return true;
            }
        });
    }

    /**
     * Cancel reports the current text to native code and then closes, both in one task on the Main
     * context.
     */
    void dismissButtonPressed() {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                TextCanceledCallback(_editText.getText().toString());
                close();
            }
        });
    }

    /**
     * Drops caret updates while the keyboard is closed.
     */
    void callCaretPositionChangedCallback(final String newText, final int caretPosition) {
        if (!_isVisible)
            return;

        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                CaretPositionChangedCallback(newText, caretPosition);
            }
        });
    }

    /**
     * Runs on a Timer thread. Once the frame has shrunk, the bar is shown unless it is already
     * visible; after the retry limit it is shown anyway at the bottom of the full frame; otherwise
     * it sleeps 100 ms and calls itself again.
     */
    private void delayedShowInputBar() {
        RelativeLayout.LayoutParams inputBarLayoutParams = (RelativeLayout.LayoutParams) _inputBarView.getLayoutParams();

        Rect r = new Rect();
        _mainLayout.getWindowVisibleDisplayFrame(r);

        if (r.bottom != _mainLayout.getHeight()) {
            if (_inputBarView.getVisibility() != View.INVISIBLE) {
                _currentNumberOfDelayedDisplayRetries = 0;
                return;
            }

            // Only reached with the bar invisible, so this condition holds and showInputBar is
            // called.
            if (inputBarLayoutParams.topMargin != r.bottom - r.top - _inputBarView.getHeight() ||
                    inputBarLayoutParams.width != r.width() ||
                    _inputBarView.getVisibility() == View.INVISIBLE) {

                showInputBar();
            }
            _currentNumberOfDelayedDisplayRetries = 0;
            return;
        }
        else {
            if (_currentNumberOfDelayedDisplayRetries >= _maxNumberOfDelayedDisplayRetries) {

                if (inputBarLayoutParams.topMargin != r.bottom - r.top - _inputBarView.getHeight() ||
                        inputBarLayoutParams.width != r.width() ||
                        _inputBarView.getVisibility() == View.INVISIBLE) {

                    showInputBar();
                }
                _currentNumberOfDelayedDisplayRetries = 0;
                return;
            }
            else {
                try {
                    // Sleeps on the timer thread rather than the UI thread; an interruption is
                    // ignored and the finally block still counts the try and retries.
                    Thread.sleep(_waitingTimeBetweenRetries);
                } catch (Exception e) {

                } finally {
                    _currentNumberOfDelayedDisplayRetries++;
                    delayedShowInputBar();
                }
            }
        }
    }

    /**
     * Queued so that the view measurements and layout changes happen on the AndroidUi context. The
     * bar's bottom is placed on the frame bottom: frame 0 to 1080 with a 120-high bar gives a top
     * margin of 960, and native code receives 960 / 1920 = 0.5 for a 1920-high layout.
     */
    private void showInputBar() {

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {

                // close may run between queuing and running this task, so it checks again and
                // stays hidden.
                if (!_isVisible)
                    return;

                RelativeLayout.LayoutParams inputBarLayoutParams = (RelativeLayout.LayoutParams) _inputBarView.getLayoutParams();
                final Rect r = new Rect();
                _mainLayout.getWindowVisibleDisplayFrame(r);
                inputBarLayoutParams.topMargin = r.bottom - r.top - _inputBarView.getHeight();
                inputBarLayoutParams.width = r.width();
                _inputBarView.setVisibility(View.VISIBLE);
                _inputBarView.setLayoutParams(inputBarLayoutParams);

                // Attaches a 250 ms fade from transparent to opaque, only while the view's alpha
                // is exactly 1.
                if (_inputBarView.getAlpha() == 1 && _isVisible) {

                    AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
                    fadeInAnimation.setDuration(_fadeInDuration);
                    _inputBarView.setAnimation(fadeInAnimation);
                }

                Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
                    @Override
                    public void run() {
                        KeyboardHeightChangedCallback(1.0f, (float)(r.bottom - r.top - _inputBarView.getHeight()) / _mainLayout.getHeight());
                    }
                });
            }
        });
    }

    /**
     * Does nothing if the bar is already invisible; otherwise it stops any fade and sets the top
     * margin to 0, which the layout checks later compare against the target margin.
     */
    private void hideInputBar() {
        RelativeLayout.LayoutParams inputBarLayoutParams = (RelativeLayout.LayoutParams) _inputBarView.getLayoutParams();
        if (_inputBarView.getVisibility() != View.INVISIBLE) {
            _inputBarView.clearAnimation();
            inputBarLayoutParams.topMargin = 0;
            _inputBarView.setLayoutParams(inputBarLayoutParams);
            _inputBarView.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isVisible() {
        return _isVisible;
    }

    /**
     * The flag is set at once so that layout passes caused by the keyboard opening see it; the bar
     * itself appears only later, through onGlobalLayoutChange. Always returns true.
     */
    public boolean show() {
        _isVisible = true;
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                hideInputBar();

                InputMethodManager imm = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
                // Password takes precedence over autocorrect; when neither is set, the input type
                // is the visible-password variation.
                if (_isPassword) {
                    _editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else if (_autocorrectEnabled) {
                    _editText.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_CLASS_TEXT);
                } else {
                    _editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                _editText.requestFocus();
                // Places the caret after any text set by initText.
                _editText.setSelection(_editText.getText().length());
            }
        });
        return true;
    }

    /**
     * Returns false and changes nothing if already closed. Timers are cancelled first so no
     * delayed show fires afterwards. Unlike the other native callbacks, the size is reported
     * directly on the calling thread: a frame 0 to 1080 with a 120-high bar and a 1920-high layout
     * sends 960 / 1920 = 0.5 as the first value.
     */
    public boolean close() {
        if(!_isVisible){
            Log.w ("Keyboard", "You are trying to close the keyboard but it is already closed!");
            return false;
        }
        synchronized (_delayedShowInputBarTimers) {
            for (Timer timer : _delayedShowInputBarTimers) {
                timer.cancel();
                timer.purge();
            }
            _delayedShowInputBarTimers.clear();
        }

        final InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_inputBarView.getWindowToken(), 0);

        _isVisible = false;

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {

                // Removes the dismiss button; only initDismissButtonEnabled adds it back, so it
                // must be called again before the next show.
                if (_dismissButton.getParent() != null)
                    _mainLayout.removeView(_dismissButton);

                hideInputBar();

            }
        });

        final Rect r = new Rect();
        _mainLayout.getWindowVisibleDisplayFrame(r);
        int otherOffset = 0;
        if (_showInputBar)
            otherOffset = _inputBarView.getHeight();
        KeyboardHeightChangedCallback((float)(r.bottom - r.top - otherOffset) / _mainLayout.getHeight(), 1.0f);
        return true;
    }

    /**
     * Only allowed while visible; initText covers the hidden case. The text is set later on the UI
     * context, so true means queued, and the watcher then reports the new text to native code.
     */
    public boolean setText(final String text) {
        if(!_isVisible){
            Log.e("Keyboard", "Keyboard is not yet visible! Display the keyboard before changing the text.");
            return false;
        }

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                _editText.setText(text);
            }
        });
        return true;
    }

    public boolean clearText() {
        return setText("");
    }

    /**
     * Reads the field directly on the calling thread; returns "" while closed.
     */
    public String text() {
        if(!_isVisible || _editText == null){
            Log.e("Keyboard", "Keyboard is not yet visible or the EditText is not yet created! Display the keyboard before requesting the text.");
            return "";
        }
        return _editText.getText().toString();
    }

    /**
     * Positions above the text length are clamped to the end, e.g. 10 on a 4-char text puts the
     * caret at 4.
     */
    public boolean setCaretPosition(final int caretPosition) {
        if(!_isVisible || _editText == null){
            Log.e("Keyboard", "Keyboard is not yet visible or the EditText is not yet created! Display the keyboard before changing the caret position.");
            return false;
        }
        int textSize = _editText.getText().length();
        int index = caretPosition;
        if (index > textSize)
            index = textSize;
        _editText.setSelection(index);
        return true;
    }

    public int caretPosition() {
        if(!_isVisible || _editText == null){
            Log.e("Keyboard", "Keyboard is not yet visible or the EditText is not yet created! Display the keyboard before requesting the caret position.");
            return 0;
        }
        return _editText.getSelectionStart();
    }

    /**
     * Blank means empty or whitespace only. Blank text with _cancelOnEmptyTextAction sends a
     * cancel, and any other text is entered. The keyboard then closes or clears only when the text
     * was not blank or _closeOnEmptyTextAction is set; otherwise blank text stays and the keyboard
     * stays open.
     */
    public void actionButtonPressed(final boolean shouldCloseAfterCallback) {
        Velsavio.queueEvent(ThreadingContext.Main, new Runnable() {
            @Override
            public void run() {
                String eventMessage = _editText.getText().toString();
                boolean emptyText = eventMessage == null || eventMessage.isEmpty() || eventMessage.trim().length() == 0;
                if (emptyText && _cancelOnEmptyTextAction) {
                    TextCanceledCallback(eventMessage);
                }
                else {
                    TextEnteredCallback(eventMessage);
                }
                if (!emptyText || _closeOnEmptyTextAction) {
                    if (shouldCloseAfterCallback)
                        close();
                    else
                        clearText();
                }
            }
        });
    }

    public void initShowInputBar(boolean showInputBar) {
        if (_isVisible) {
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
        }
        else {
            _showInputBar = showInputBar;
        }
    }

    /**
     * The button goes in at child index 1 so it sits under views added after it, such as the input
     * bar; nothing happens if it is already in the wanted state.
     */
    public void initDismissButtonEnabled(final boolean dismissButtonEnabled) {
        if (_isVisible) {
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        _dismissButtonEnabled = dismissButtonEnabled;

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                if (_dismissButtonEnabled) {
                    if (_dismissButton.getParent() == null)
                        _mainLayout.addView(_dismissButton, 1);
                }
                else {
                    if (_dismissButton.getParent() != null)
                        _mainLayout.removeView(_dismissButton);
                }
            }
        });
    }

    /**
     * Used when the confirm button is pressed.
     */
    public void initCloseOnConfirm(boolean closeOnConfirm) {
        if (_isVisible) {
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        _closeOnConfirm = closeOnConfirm;
    }

    /**
     * Used when the edit text reports an editor action.
     */
    public void initCloseOnDone(boolean closeOnDone) {
        if (_isVisible) {
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        _closeOnDone = closeOnDone;
    }

    /**
     * When false, confirming blank text still sends a callback but leaves the keyboard open with
     * its text.
     */
    public void initCloseOnEmptyTextAction(boolean closeOnEmptyTextAction) {
        if (_isVisible) {
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        _closeOnEmptyTextAction = closeOnEmptyTextAction;
    }

    /**
     * When false, blank text is reported as entered text rather than as a cancel.
     */
    public void initCancelOnEmptyTextAction(boolean cancelOnEmptyTextAction) {
        if (_isVisible) {
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        _cancelOnEmptyTextAction = cancelOnEmptyTextAction;
    }

    /**
     * Stores the flag; the queued UI task sets a one-line maximum on the edit text.
     */
    public void initMultilineEnabled(boolean multilineEnabled) {
        if (_isVisible) {
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        _multilineEnabled = multilineEnabled;

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                _editText.setMaxLines(1);
            }
        });
    }

    /**
     * Values of 0 or less leave any filter from an earlier call in place.
     */
    public void initMaxCharacters(int maxCharacters) {
        if (_isVisible) {
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        _maxCharacters = maxCharacters;

        if (_maxCharacters > 0) {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    InputFilter[] filters = new InputFilter[1];
                    // limits the text to a number of graphemes rather than UTF-16 chars
                    filters[0] = new InputFilter() {
                        // Copied when the queued task builds the filter, so later calls need a new
                        // filter to change the limit.
                        private final int mMax = _maxCharacters;

                        @Override
                        public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
                            // An edit that starts or ends just after a high surrogate would split
                            // a pair; returning the replaced text unchanged rejects the edit.
                            if ((destStart > 0 && Character.isHighSurrogate(dest.charAt(destStart - 1))) || (destEnd > destStart && Character.isHighSurrogate(dest.charAt(destEnd - 1))))
                                return dest.subSequence(destStart, destEnd);

                            // Counts the graphemes that stay outside the replaced range. With a
                            // limit of 5, typing into "hello" keeps 5, so the insert is rejected.
                            int graphemes = getGraphemes(dest,0, destStart).size() +
                                    getGraphemes(dest,destEnd, dest.length()).size();
                            if (graphemes >= mMax)
                                return "";

                            // Takes source clusters until the limit is reached: with a limit of 5,
                            // "abc" and a paste of "defg" accept only "de". null accepts the whole
                            // source as is.
                            ArrayList<CharSequence> sourceGraphemes = getGraphemes(source, sourceStart, sourceEnd);
                            int acceptedEnd = sourceStart;
                            for (CharSequence grapheme : sourceGraphemes) {
                                acceptedEnd = acceptedEnd + grapheme.length();
                                graphemes++;
                                if (graphemes >= mMax) {
                                    return source.subSequence(sourceStart, acceptedEnd);
                                }
                            }
                            return null;
                        }
                    };
                    _editText.setFilters(filters);
                }
            });
        }
    }

    /**
     * The flag is not stored here; it is handed to the edit text on the UI context.
     */
    public void initPasteEnabled(final boolean pasteEnabled) {
        if (_isVisible) {
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                _editText.setPasteEnable(pasteEnabled);
            }
        });
    }

    /**
     * Read by show when it picks the input type, where it overrides autocorrect.
     */
    public void initIsPassword(boolean isPassword) {
        if(_isVisible){
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        _isPassword = isPassword;
    }

    public void initAutocorrectEnabled(boolean autocorrectEnabled) {
        if(_isVisible){
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        _autocorrectEnabled = autocorrectEnabled;
    }

    /**
     * Allowed only while hidden, the reverse of setText.
     */
    public void initText(final String text) {
        if(_isVisible){
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return;
        }
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                _editText.setText(text);
            }
        });
    }

    /**
     * Maps 0 to 4 onto Done, Go, Next, Send and Search, and any other value to Done.
     * IME_FLAG_NO_EXTRACT_UI keeps the IME from opening its full-screen extract editor.
     */
    public void initReturnAction(int action) {
        if (_isVisible){
            Log.w ("Keyboard", "Changing parameters while the keyboard is visible is not allowed!");
            return ;
        }
        if(action == 0)
            this._actionType = EditorInfo.IME_ACTION_DONE;
        else if(action == 1)
            this._actionType = EditorInfo.IME_ACTION_GO;
        else if(action == 2)
            this._actionType = EditorInfo.IME_ACTION_NEXT;
        else if(action == 3)
            this._actionType = EditorInfo.IME_ACTION_SEND;
        else if(action == 4)
            this._actionType = EditorInfo.IME_ACTION_SEARCH;
        else
            this._actionType = EditorInfo.IME_ACTION_DONE;

        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                _editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | _actionType);
            }
        });

    }

};
