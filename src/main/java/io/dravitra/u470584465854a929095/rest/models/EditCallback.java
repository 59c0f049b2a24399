package io.dravitra.u470584465854a929095.rest.models;

/**
 * Single-method callback that receives a piece of edited text.
 */
public interface EditCallback {
    void onTextEdit(String text);
}
