package com.netease.messiah;

import android.content.Context;
import android.widget.EditText;

/**
 * The borderless edit box that MessiahEditText places over the game at the engine's coordinates.
 */
public class MessiahEditBox extends EditText {
    /**
     * Only the context constructor exists, so the box can't be inflated from XML.
     */
    public MessiahEditBox(Context context) {
        super(context);
    }
}
