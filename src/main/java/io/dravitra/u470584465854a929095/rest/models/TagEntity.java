/*
 * Defines a tagged piece of message text: its type, its raw and shown text, an index array, and a
 * click action given an Android Context.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;

import java.io.Serializable;

public interface TagEntity extends Serializable {

    void onTagEntityClick(Context context);

    String getTextShown();

    String getType();

    void setType(String tag);

    int[] getIndices();

    void setIndices(int[] indices);

    String getText();

    void setText(String text);
}
