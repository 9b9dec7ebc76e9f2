/*
 * Checks the two input modes of MessiahEditText inside a Robolectric game activity: a docked input
 * in an alert dialog, and a floating MessiahEditBox in a plain dialog. Each test types into the
 * real EditText and ends input either with an editor action or with a touch outside the box. It
 * then idles the main looper so posted work runs, and compares the MessiahEditText callbacks that
 * Engine recorded.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.netease.game.MessiahNativeActivity;
import com.netease.hyxd.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessiahEditTextTest {

    @Test
    public void theDockedInputReportsTheTextAndItsEnd() {
        Engine.calls.clear();
        Robolectric.buildActivity(MessiahNativeActivity.class).setup();
        MessiahEditText input = MessiahEditText.getInstance();

        // With zeros in the places where the floating test passes 10, 200, 300, 40, the input
        // appears in the latest alert dialog as R.id.edit_text, prefilled with the first argument.
        assertTrue(input.showInputView("hi", "Say something", 0, 0, 10, 4, 0, 0, 0, 0, 0, 0));
        EditText edit = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_text);
        assertEquals("hi", edit.getText().toString());
        edit.setText("hello");
        // The done action ends input; after the looper idles, closeInputView returns false because
        // the view is already closed.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(input.closeInputView());

        // Only the first entry and the last four are checked. Entries between them, such as height
        // reports while the dialog opens, are left free.
        List<String> calls = Engine.calls("MessiahEditText.On");
        assertEquals("MessiahEditText.OnTextChanged(hi)", calls.get(0));
        // The end of input sends the final text, a height of 0 with false, OnInputFinish with its
        // second flag true, and then a height of 0 with true.
        assertEquals(Arrays.asList("MessiahEditText.OnTextChanged(hello)", "MessiahEditText.OnHeightChanged(0,false)",
                "MessiahEditText.OnInputFinish(hello,true)", "MessiahEditText.OnHeightChanged(0,true)"),
                calls.subList(calls.size() - 4, calls.size()));
    }

    @Test
    public void theFloatingBoxIsOneAtATimeAndATouchOutsideClosesIt() {
        Engine.calls.clear();
        Robolectric.buildActivity(MessiahNativeActivity.class).setup();
        MessiahEditText input = MessiahEditText.getInstance();

        assertTrue(input.showInputView("", "Name", 0, 0, 12, 4, 10, 200, 300, 40, 0, 0x000000FF));
        // A second show while the box is open returns false and opens no second dialog.
        assertFalse(input.showInputView("", "Name", 0, 0, 12, 4, 10, 200, 300, 40, 0, 0x000000FF));
        Dialog box = ShadowDialog.getLatestDialog();
        // The floating box is the first child of R.id.layout and must be a MessiahEditBox, not a
        // plain EditText.
        EditText edit = (EditText) ((ViewGroup) box.findViewById(R.id.layout)).getChildAt(0);
        assertTrue(edit instanceof MessiahEditBox);
        edit.setText("Ann");
        // The down event at (5, 5) counts as a touch outside the box, which dismisses the dialog
        // once the looper idles.
        box.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box.isShowing());

        // Unlike the docked case, no OnInputFinish is expected: only the empty initial text, the
        // typed "Ann", and a final height of 0 with true.
        assertEquals(Arrays.asList("MessiahEditText.OnTextChanged()", "MessiahEditText.OnTextChanged(Ann)",
                "MessiahEditText.OnHeightChanged(0,true)"),
                Engine.calls("MessiahEditText.On"));
    }
}
