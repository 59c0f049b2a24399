/*
 * Receives the non-empty text confirmed in the simple edit dialog; Serializable so it fits the
 * argument bundle.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import java.io.Serializable;

public interface SimpleTextEditCallback extends Serializable {
    void onTextEdit(String text);
}
