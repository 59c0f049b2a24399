/*
 * A hashtag tag entity. Its shown text and the search it starts are both "#" plus name, while text
 * and indices keep the raw text and its position in the message.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;
import android.content.Intent;

import io.dravitra.u470584465854a929095.activities.SearchActivity;

/**
 * A #tag in a text; a click searches for it.
 */
public class HashTag extends TagEntityAbstract {

    private String name;

    private String text;

    private int[] indices;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void onTagEntityClick(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        // The query carries the "#" so the search looks for the tag and not the bare word.
        intent.putExtra(SearchActivity.SEARCH, "#" + name);
        context.startActivity(intent);
    }

    @Override
    public String getTextShown() {
        return "#" + name;
    }

    @Override
    public int[] getIndices() {
        return indices;
    }

    @Override
    public void setIndices(int[] indices) {
        this.indices = indices;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }
}
