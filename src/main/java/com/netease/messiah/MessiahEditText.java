/*
 * Provides text entry for native code through two on-screen paths: a bottom-docked dialog with its
 * own text field and clear button, and a borderless full-screen dialog that places an edit box at
 * caller-given coordinates. showInputView picks the path, using the edit box when width and height
 * are both positive. It posts the UI work to the main thread and returns at once. Text edits,
 * finished input and keyboard height changes go back through the static native callbacks.
 * onGlobalLayout measures how much of the window the keyboard covers and keeps that height in
 * mInputViewHeight; it uses the height to move the visible view above the keyboard and to close
 * everything once the height drops to zero. The static instance is set only by initialize, which
 * must run before native code calls getInstance.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.hyxd.R;

import java.util.Timer;
import java.util.TimerTask;

public class MessiahEditText {
    /**
     * Codes used both as returnType and as type for getInputType; as returnType they choose the
     * keyboard action key: NUMBER gives send, ALPHABET none, ALPHANUMERIC go, and any other value
     * done.
     */
    static final int TYPE_NUMBER = 1;
    static final int TYPE_ALPHABET = 2;
    static final int TYPE_ALPHANUMERIC = 3;
    static final int TYPE_EMAILADDRESS = 4;
    static final int TYPE_PASSWORD = 5;

    /**
     * Last keyboard height seen by onGlobalLayout, in pixels, where zero means closed; being
     * static, it is shared by every instance.
     */
    private static int mInputViewHeight;
    /**
     * Largest keyboard height seen so far and never lowered; on certain models it stands in for a
     * zero reading on the first pass after opening.
     */
    private static int mMaxInputViewHeight;
    private EditText editText;
    private RelativeLayout linearLayout;
    private View mView;
    /**
     * Static, so each constructor call replaces the activity used by all instances.
     */
    private static Activity m_activity;
    private AlertDialog mInputViewDialog = null;
    private MessiahEditBox mEditText = null;
    private Dialog mEditTextDialog = null;
    private View mEditTextView = null;
    private ViewGroup mEditTextViewGroup = null;
    /**
     * Caller's extra offset, added to the keyboard height when the edit box is moved up.
     */
    private int mEditTextDH = 0;
    /**
     * The y passed to createEditBox, kept so onGlobalLayout can recompute the box's top margin
     * from it.
     */
    private int mEditTextTop = 0;
    /**
     * Horizontal bounds of the visible window frame at the last layout pass with a non-negative
     * height, returned by getKeyboardLeft and getKeyboardRight.
     */
    private int mKeyboardLeft = 0;
    private int mKeyboardRight = 0;
    /**
     * True only when the two low option bits are both set; only then does onGlobalLayout move the
     * edit box above the keyboard.
     */
    private boolean mEditTextType = false;
    /**
     * Set only while onGlobalLayout re-parents the edit box, so a zero height read during that
     * span does not close it.
     */
    private boolean mIgnoreHeightChange = false;
    /**
     * Set by showInputView and cleared at the end of the next onGlobalLayout, so the model
     * workaround there applies only to the first pass after opening.
     */
    private boolean mIsFirstOpen = false;
    /**
     * Also gates both action-key handlers: with multi-line input the done, send, none and go
     * actions do not finish input.
     */
    private boolean mIsSingleLine = true;

    /**
     * Layout of the current edit box, reused by onGlobalLayout when it moves the box.
     */
    private FrameLayout.LayoutParams mLayoutParams = null;
    private final Platform mPlatform;

    public static MessiahEditText instance;
    /**
     * Returns null, after logging an error, until initialize has run on some instance.
     */
    public static MessiahEditText getInstance() {
        if(instance==null) {
            Log.e("MessiahEditText", "instance is null");
        }
        return instance;
    }

    static {
        // Loads the native library that provides the native methods below, once, when the class is
        // first initialised.
        System.loadLibrary("Game");
    }
    /**
     * Builds both views and the docked dialog up front, so later calls only fill them in; nothing
     * is shown yet.
     */
    public MessiahEditText(Activity activity, Platform p) {
        m_activity = activity;
        mPlatform = p;
        initInputView();
        initEditBox();
    }

    public void initialize() {
        instance = this;
        NativeRegisterClass();
    }

    /**
     * Runs on a layout pass of the activity window; the covered height h is the root height minus
     * the visible frame height, e.g. 2340 - 1440 = 900 when a keyboard covers 900 pixels.
     */
    public void onGlobalLayout() {
        Rect r = new Rect();
        View contentView = m_activity.getWindow().getDecorView();
        contentView.getWindowVisibleDisplayFrame(r);
        int height = contentView.getRootView().getHeight();
        int h = height - r.height();

        // 处理几款手机的兼容问题
        if (Build.MODEL.equals("Pixel 4a") || Build.MODEL.equals("Pixel 5")) {
            if (h > 0 && h <= 44 && mInputViewHeight > h) { // 输入法的高度在44像素内就判定其为虚拟按键，而不是输入法
                h = 0;
            }
        }
        else if (Build.MODEL.equals("V2056A") || Build.MODEL.equals("V2049A") || Build.MODEL.equals("V2164KA") || Build.MODEL.equals("V2141A")) {
            // On these models, if the first pass after opening reads zero while nothing is
            // recorded yet, the largest height seen before is used instead.
            if (mIsFirstOpen && mInputViewHeight <= 0 && h == 0 && mMaxInputViewHeight > 0) {
                h = mMaxInputViewHeight;
            }
        }

        mIsFirstOpen = false;

        if (h >= 0) {
            mKeyboardLeft = r.left;
            mKeyboardRight = r.right;
        }

        // Reporting and moving happen only when the height actually changed.
        if (h != mInputViewHeight && h >= 0) {
            if (mIgnoreHeightChange && h == 0)
                return;

            // While closed, readings under 50 pixels do not count as opening, so a 30-pixel change
            // leaves the state at zero.
            if (mInputViewHeight <= 0 && h < 50) {
                return;
            }

            mInputViewHeight = h;

            if (h > mMaxInputViewHeight)
                mMaxInputViewHeight = h;

            // Zero means the keyboard went away: report it, close whichever view is open, and
            // return before the second report at the end.
            if (h == 0) {
                OnHeightChanged(h, true);

                if (mEditText != null) {
                    closeEditBox();
                }

                if (mInputViewDialog != null) {
                    mInputViewDialog.cancel();
                }

                return;
            } else {
                if (mEditText == null) {
                    Window window = mInputViewDialog.getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();

                    // A negative y is the off-screen placement chosen by showInputView when no
                    // text field is shown, so that dialog is never moved into view here.
                    if (layoutParams.y >= 0) {
                        linearLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Puts the dialog two bar heights above the keyboard, e.g. top 0, root
                        // 1080, keyboard 400, measured bar 60 gives y = 1080 - 400 - 120 = 560.
                        int y = r.top + height - h - (linearLayout.getMeasuredHeight() * 2);

                        if (y >= 0 && layoutParams.y != y) {
                            layoutParams.y = y;
                            window.setAttributes(layoutParams);
                        }
                    }
                } else {
                    // Without the move option the edit box keeps the place it was created at.
                    if (mEditTextType) {
                        // The box and its container must be detached before being added again,
                        // because Android rejects adding a view that still has a parent.
                        mIgnoreHeightChange = true;
                        ViewGroup parent = (ViewGroup)mEditText.getParent();
                        if (parent != null) {
                            parent.removeView(mEditText);
                        }

                        parent = (ViewGroup)mEditTextView.getParent();
                        if (parent != null) {
                            parent.removeView(mEditTextView);
                        }

                        // Layout height is twice the box height; e.g. top 900, dh 20, keyboard 600
                        // and layout height 80 give t = 280, so topMargin = 900 - 20 - 20 - 600 =
                        // 260, while a negative t gives -20.
                        int t = mEditTextTop - (mEditTextDH + h);
                        mLayoutParams.topMargin = t < 0 ? -mLayoutParams.height / 4 : mEditTextTop - mLayoutParams.height / 4 - (mEditTextDH + h);
                        mEditTextViewGroup.addView(mEditText, mLayoutParams);
                        mEditTextDialog.setContentView(mEditTextView, mLayoutParams);
                        mEditText.requestFocus();

                        mIgnoreHeightChange = false;
                    }
                }
            }

            // Reports the new non-zero height after any move above.
            OnHeightChanged(h, false);
        }
    }

    private void initInputView() {
        mView = LayoutInflater.from(m_activity).inflate(R.layout.inputview, null);
        linearLayout = mView.findViewById(R.id.linearlayout);
        editText =  mView.findViewById(R.id.edit_text);
        // Enter-style actions finish input only in single-line mode; returning false leaves the
        // action to the default handling.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("initInputView", String.format("actionId: %d", actionId));

                if (mIsSingleLine && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
                    inputFinish();
                    return true;
                }

                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends the whole current text on every edit, not just the changed part.
                OnTextChanged(editText.getText().toString());
            }
        });

        Button clearBtn =  mView.findViewById(R.id.clear_txt);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        // The cancel listener runs on back, on a touch outside and on every cancel() call in this
        // class, so it reports zero height even after inputFinish already did.
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity, R.style.MessiahAlertDialogStyle).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                OnHeightChanged(0, true);
                mInputViewHeight = 0;
                // Hides the keyboard 10 ms later, on the timer's own thread; each cancel creates a
                // new Timer.
                new Timer().schedule(new TimerTask() {
                    public void run() {
                        // 此处代码会在子线程中被调用
                        InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);//强制隐藏键盘
                    }
                }, 10);
            }
        });

        builder.setCancelable(true);
        mInputViewDialog = builder.create();
        mInputViewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
                // Besides showSoftInput, forces a keyboard toggle so the keyboard appears when the
                // dialog opens.
                imm.toggleSoftInputFromWindow(mView.getWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });

        // Zero spacing lets the inflated view fill the dialog's content area.
        mInputViewDialog.setView(mView, 0, 0, 0, 0);
        mInputViewDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * The container is inflated once and reused by every edit box; closeEditBox detaches it so it
     * can be attached again.
     */
    private void initEditBox() {
        mEditTextView = LayoutInflater.from(m_activity).inflate(R.layout.inputview2, null);
        mEditTextViewGroup = mEditTextView.findViewById(R.id.layout);
    }

    /**
     * Shared by both action-key handlers; a non-null mEditText means the edit-box path is active,
     * otherwise the docked dialog is.
     */
    private void inputFinish() {
        if (mEditText != null) {
            OnHeightChanged(0, false);
            if (mEditText.getText() != null) {
                OnInputFinish(mEditText.getText().toString(), true);
            }
            mInputViewHeight = 0;
            closeEditBox();
        }
        else
        {
            OnHeightChanged(0, false);
            if (editText.getText() != null) {
                OnInputFinish(editText.getText().toString(), true);
            }
            mInputViewHeight = 0;
            // cancel() also runs the cancel listener set in initInputView, which reports zero
            // height once more and hides the keyboard.
            mInputViewDialog.cancel();
        }
    }

    /**
     * The work is posted to the UI thread, so the fields are cleared only when it runs, not when
     * this returns.
     */
    public void closeEditBox() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no box is open, so repeated calls have no further effect.
                if (mEditTextDialog != null) {
                    InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    ViewGroup parent = (ViewGroup) mEditText.getParent();
                    if (parent != null) {
                        parent.removeView(mEditText);
                    }
                    parent = (ViewGroup) mEditTextView.getParent();
                    if (parent != null) {
                        parent.removeView(mEditTextView);
                    }
                    mEditTextDialog.cancel();
                    // Nulling both fields sends onGlobalLayout and inputFinish back to the
                    // docked-dialog path and lets showInputView open again.
                    mEditTextDialog = null;
                    mEditText = null;
                }
            }
        });
    }

    /**
     * The three fields below are set on the calling thread at once; building and showing the
     * dialog is posted to the UI thread.
     */
    public void createEditBox(final String text, final String hint, final int x, final int y, final int width, final int height, final int fontColor, final int returnType, final int maxLength, final int inputType, final int dh, final boolean needMove) {
        mEditTextDH = dh;
        mEditTextType = needMove;
        mEditTextTop = y;
        Log.d("createEditBox", String.format("%d - %d", width , height));

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A touch that reaches this full-screen dialog outside the box closes it,
                // reporting zero height but not the text.
                mEditTextDialog = new Dialog(m_activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        OnHeightChanged(0, true);
                        mInputViewHeight = 0;
                        closeEditBox();
                        return true;
                    }
                };
                mEditTextDialog.setCanceledOnTouchOutside(true);

                Window window = mEditTextDialog.getWindow();

                mEditText = new MessiahEditBox(m_activity.getApplicationContext());
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
                mEditText.setBackgroundColor(Color.TRANSPARENT);
                mEditText.setSingleLine(mIsSingleLine);

                if (returnType == TYPE_NUMBER)
                {
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                }
                else if (returnType == TYPE_ALPHABET)
                {
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                }
                else if (returnType == TYPE_ALPHANUMERIC)
                {
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                }
                else
                {
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                }

                mEditText.setInputType(inputType);

                // A maxLength of zero or less clears the filters, so length is not limited.
                if (maxLength > 0) {
                    mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                }
                else
                {
                    mEditText.setFilters(new InputFilter[]{});
                }

                Log.d("createEditBox", String.format("maxLength: %d", maxLength));

                mEditText.setPadding(0, 0, 0, 0);
                // Text size in pixels is two less than the given height, e.g. 38 px for 40.
                mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height - 2);
                // fontColor packs red, green, blue and alpha from high byte to low, e.g.
                // 0xFF0000FF gives opaque red.
                mEditText.setTextColor(Color.argb(fontColor & 0xFF, (fontColor >> 24) & 0xFF, (fontColor >> 16) & 0xFF, (fontColor >> 8) & 0xFF));
                mEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (mEditText.getText() != null) {
                            OnTextChanged(mEditText.getText().toString());
                        }
                    }
                });
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        Log.d("initInputView", String.format("actionId: %d", actionId));

                        // Here the unspecified action finishes input only on devices reporting
                        // that system feature, and that check does not depend on single-line mode.
                        if (mIsSingleLine && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NONE || actionId == EditorInfo.IME_ACTION_GO)) {
                            inputFinish();
                            return true;
                        } else if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED && m_activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
                            // 兼容Chrome OS
                            inputFinish();
                            return true;
                        }

                        return false;
                    }
                });
                mEditText.setHint(hint);
                mEditText.setText(text);
                // Places the caret after any preset text.
                if (mEditText.getText() != null && mEditText.getText().toString().length() > 0) {
                    mEditText.setSelection(mEditText.getText().toString().length());
                }

                mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                mLayoutParams.leftMargin = x;
                // The box is laid out at twice the given height, starting half a height above y: y
                // 500 and height 40 give top margin 480 and height 80.
                mLayoutParams.topMargin = y - height / 2;
                mLayoutParams.width = width;
                mLayoutParams.height = height * 2;
                mLayoutParams.gravity = Gravity.START | Gravity.TOP;
                mEditTextViewGroup.addView(mEditText, mLayoutParams);
                mEditTextDialog.setContentView(mEditTextView, mLayoutParams);

                mEditTextDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialog) {
                        InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mEditText, 0);
                    }
                });

                // Asks for the keyboard to be visible when the dialog's window gets focus.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                mEditText.requestFocus();
                mEditTextDialog.show();
            }
        });
    }

    /**
     * Returns false and changes nothing while an edit box is open; true means the UI work was
     * posted, not that it has finished.
     */
    public boolean showInputView(final String text, final String hint, int type, final int returnType, final int maxLength, int option, final int x, final int y, final int width, final int height, final int dh, final int fontColor) {
        if (mEditTextDialog != null) {
            Log.e("showInputView", "Cannot show input view more than once.");
            return false;
        }

        int fullInputType = getInputType(type);
        // Option bits: 4 is single line and 8 is no suggestions; the low two bits give 0 for the
        // docked text field shown and 3 for moving the edit box with the keyboard.
        final boolean isSingleLine = ((option & 4 /*INPUT_OPTION_IS_SINGLE_LINE*/) != 0);
        final boolean f_show_edit_text = ((option & 3 /*INPUT_OPTION_SHOW_EDIT_TEXT_MASK*/) == 0);
        mIsSingleLine = isSingleLine;
        mIsFirstOpen = true;

        if (!isSingleLine) {
            fullInputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        // E.g. type NUMBER with option 8 gives TYPE_CLASS_NUMBER | TYPE_TEXT_FLAG_NO_SUGGESTIONS,
        // plus the multi-line flag since bit 4 is clear.
        final int f_full_input_type = ((option & 8) != 0) ? (fullInputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) : fullInputType;

        if (width > 0 && height > 0) {
            createEditBox(text, hint, x, y, width, height, fontColor, returnType, maxLength, f_full_input_type, dh, ((option & 3) == 3));
        }
        else {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The rect's left and right are the amounts trimmed from the dialog width
                    // below.
                    Rect rect = mPlatform.getSafeInsetLeftRight();
                    Window window = mInputViewDialog.getWindow();
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    mInputViewDialog.show();

                    linearLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.gravity = Gravity.TOP;
                    layoutParams.x = 0;
                    // With the field hidden, y -10000 keeps the dialog off screen; otherwise root
                    // 1080 and bar 60 give y 960 until onGlobalLayout moves it.
                    layoutParams.y = f_show_edit_text ? m_activity.getWindow().getDecorView().getRootView().getHeight() - linearLayout.getMeasuredHeight() * 2 : -10000;
                    layoutParams.dimAmount = 0;
                    DisplayMetrics dm = new DisplayMetrics();
                    m_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // E.g. display width 2400 with insets 80 and 0 gives a 2320-pixel-wide dialog.
                    layoutParams.width = dm.widthPixels - rect.left - rect.right;
                    // FLAG_DIM_BEHIND is set, but dimAmount 0 above means nothing behind is
                    // darkened.
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                    window.setAttributes(layoutParams);

                    if (returnType == TYPE_NUMBER)
                    {
                        editText.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                    }
                    else if (returnType == TYPE_ALPHABET)
                    {
                        editText.setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                    }
                    else if (returnType == TYPE_ALPHANUMERIC)
                    {
                        editText.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                    }
                    else
                    {
                        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                    }
                    editText.setHint(hint);
                    editText.setText(text);

                    if (editText.getText() != null && editText.getText().toString().length() > 0) {
                        editText.setSelection(editText.getText().toString().length());
                    }

                    editText.setInputType(f_full_input_type);
                    editText.requestFocus();

                    if (maxLength > 0) {
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    }
                    else
                    {
                        editText.setFilters(new InputFilter[]{});
                    }

                    Log.d("showInputView", String.format("maxLength: %d", maxLength));
                    editText.setSingleLine(mIsSingleLine);
                }
            });
        }
        return true;
    }

    /**
     * Returns false when the recorded height is zero; otherwise it reports zero height and the
     * text, then closes the open view.
     */
    public boolean closeInputView() {
        if (mEditTextDialog != null) {
            if (mInputViewHeight == 0) {
                return false;
            }

            OnHeightChanged(0, false);
            mInputViewHeight = 0;
            if (mEditText.getText() != null) {
                OnInputFinish(mEditText.getText().toString(), true);
            }
            closeEditBox();
        }
        else {
            if (mInputViewHeight == 0) {
                return false;
            }
            OnHeightChanged(0, false);
            mInputViewHeight = 0;
            OnInputFinish(editText.getText().toString(), true);
            mInputViewDialog.cancel();
        }
        return true;
    }

    public int getKeyboardLeft() {
        return mKeyboardLeft;
    }

    public int getKeyboardRight() {
        return mKeyboardRight;
    }

    /**
     * ALPHABET, ALPHANUMERIC and unknown codes all give plain text; e.g. TYPE_PASSWORD (5) gives
     * the text class with the password variation.
     */
    private int getInputType(int input) {
        int type = InputType.TYPE_CLASS_TEXT;
        switch (input) {
            case TYPE_ALPHABET:
                break;
            case TYPE_ALPHANUMERIC:
                break;
            case TYPE_NUMBER:
                type = InputType.TYPE_CLASS_NUMBER;
                break;
            case TYPE_EMAILADDRESS:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case TYPE_PASSWORD:
                type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Resolved in the library loaded above; NativeRegisterClass is called from initialize.
     */
    public static native void NativeRegisterClass();
    public static native void OnTextChanged(String text);
    public static native void OnInputFinish(String text, boolean isCancel);
    public static native void OnHeightChanged(float height, boolean isOpen);
}
