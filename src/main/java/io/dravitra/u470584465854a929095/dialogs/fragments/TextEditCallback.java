/*
 * Receives the submitted text together with the tag entities the mentions editor derived from it;
 * Serializable for the argument bundle.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import io.dravitra.u470584465854a929095.rest.models.TagEntities;

import java.io.Serializable;

public interface TextEditCallback extends Serializable {
    void onTextEdit(String text, TagEntities tagEntities);
}
