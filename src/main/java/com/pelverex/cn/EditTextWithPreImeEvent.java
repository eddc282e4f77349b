/*
 * EditText subclass that lets listeners intercept key events before the input method sees them.
 * onKeyPreIme stores the key code and event, clears the handled flag, then runs listeners in
 * order. A listener reads the event through the getters and calls setPreImeEventHandled(true) to
 * consume it, which stops the remaining listeners and skips the default handling.
 */
package com.pelverex.cn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;

// Class to be able to handle the pre-IME events
public class EditTextWithPreImeEvent
    extends EditText {
    public EditTextWithPreImeEvent(Context context) {
        super(context);
    }

    public EditTextWithPreImeEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithPreImeEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Run in insertion order on each pre-IME key event; a listener added twice runs twice.
     */
    public ArrayList<Runnable> preImeListeners = new ArrayList<>();
    public void addPreImeListener(Runnable runnable) {
        preImeListeners.add(runnable);
    }
    public void removePreImeListener(Runnable runnable) {
        preImeListeners.remove(runnable);
    }
    protected int keyCode = 0;
    public int getKeyCode() {
        return keyCode;
    }
    protected void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }
    protected KeyEvent keyEvent = null;
    public KeyEvent getKeyEvent() {
        return keyEvent;
    }
    protected void setKeyEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }
    protected boolean preImeEventHandled = false;
    public boolean isPreImeEventHandled() {
        return preImeEventHandled;
    }
    public void setPreImeEventHandled(boolean preImeEventHandled) {
        this.preImeEventHandled = preImeEventHandled;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // Stays true when a listener consumes the event, and is replaced by the default result
        // otherwise.
        boolean result = true;

        setKeyCode(keyCode);
        setKeyEvent(keyEvent);
        setPreImeEventHandled(false);

        for (Runnable runnable : preImeListeners) {
            // Checked before each listener, so the one that sets the flag is the last to run.
            if (isPreImeEventHandled()) {
                return result;
            } else {
                runnable.run();
            }
        }
        if (!isPreImeEventHandled()) {
            result = super.onKeyPreIme(keyCode, keyEvent);
        }

        return  result;
    }
}
