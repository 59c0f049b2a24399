/*
 * Base for wall fragments, giving them one shared item list and a slot for the adapter that draws
 * it.
 */
package io.dravitra.u470584465854a929095.fragments;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import io.dravitra.u470584465854a929095.adapters.WallAdapter;
import io.dravitra.u470584465854a929095.rest.models.Wallable;

/**
 * Holds the wall items (feeds) a wall shows and the adapter over them. The adapter is set by the
 * subclass once its view exists, and stays null when the host is not a BaseActivity.
 */
public abstract class BaseWallFragment extends Fragment {

    /**
     * Final, so the list object never changes; its content is changed in place.
     */
    protected final List<Wallable> mFeeds = new ArrayList<>();

    protected WallAdapter adapter;
}
