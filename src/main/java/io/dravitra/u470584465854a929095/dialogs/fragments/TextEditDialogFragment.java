/*
 * Edits a message that may mention users. The arguments carry the text, a disable flag, earlier
 * tag entities and the callback. onCreateView restores the tag list and flag. onViewCreated turns
 * each earlier user mention into a Mention, loads these into MyMentionsEditText as both candidates
 * and current selections, attaches the suggestion list and sets the text. Submit hands non-empty
 * text and the editor's TagEntities to the callback, then dismisses.
 */
package io.dravitra.u470584465854a929095.dialogs.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import io.dravitra.u470584465854a929095.R;
import io.dravitra.u470584465854a929095.models.Mention;
import io.dravitra.u470584465854a929095.rest.models.TagEntities;
import io.dravitra.u470584465854a929095.rest.models.TagEntity;
import io.dravitra.u470584465854a929095.rest.models.UserMentionTag;
import io.dravitra.u470584465854a929095.views.MyMentionsEditText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TextEditDialogFragment extends DialogFragment {
    private static final String CALLBACK = "callback";
    private static final String TEXT = "text";
    private static final String TAG_ENTITIES = "tagEntities";
    private static final String DISABLE_TAG_ENTITIES = "disableTagEntities";
    private TextEditCallback callback;
    private MyMentionsEditText editText;
    private RecyclerView mentionsRecyclerView;
    private ImageButton cancelButton;
    private ImageButton submitButton;
    private boolean disabledTagEntities;
    /**
     * Read from the arguments when present, otherwise left null; its user mentions are kept as
     * the edit field's mentions.
     */
    private List<TagEntity> tagEntities;

    /**
     * Passes null tags, so no earlier mentions are preloaded.
     */
    public static TextEditDialogFragment newInstance(final String text, final boolean disableTagEntities, final TextEditCallback callback) {
        return newInstance(text, disableTagEntities, null, callback);
    }

    public static TextEditDialogFragment newInstance(final String text, final ArrayList<TagEntity> tags, final TextEditCallback callback) {
        return newInstance(text, false, tags, callback);
    }

    public static TextEditDialogFragment newInstance(final String text, final boolean disableTagEntities, final ArrayList<TagEntity> tags, final TextEditCallback callback) {
        final TextEditDialogFragment fragment = new TextEditDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putString(TextEditDialogFragment.TEXT, text);
        bundle.putBoolean(TextEditDialogFragment.DISABLE_TAG_ENTITIES, disableTagEntities);
        // An ArrayList is Serializable, so the tag list fits the bundle as it is; a null list is
        // stored as null.
        bundle.putSerializable(TextEditDialogFragment.TAG_ENTITIES, tags);
        bundle.putSerializable(TextEditDialogFragment.CALLBACK, callback);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(R.layout.dialog_fragment_text_edit, container, false);

        if (getArguments().getSerializable(TAG_ENTITIES) != null) {
            // Unchecked cast: the stored value is assumed to be a list of TagEntity, as every
            // factory writes it.
            tagEntities = (List<TagEntity>) getArguments().getSerializable(TAG_ENTITIES);
        }

        callback = (TextEditCallback) getArguments().getSerializable(TextEditDialogFragment.CALLBACK);
        // Defaults to false when the flag is missing from the arguments.
        disabledTagEntities = getArguments().getBoolean(TextEditDialogFragment.DISABLE_TAG_ENTITIES, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        editText = (MyMentionsEditText) view.findViewById(R.id.text);
        mentionsRecyclerView = (RecyclerView) view.findViewById(R.id.mentions_recycler_view);
        cancelButton = (ImageButton) view.findViewById(R.id.cancel);
        submitButton = (ImageButton) view.findViewById(R.id.submit);
        // The users already mentioned in the text are offered again and stay mentioned on submit.
        final HashSet<Mention> mentions = new HashSet<>();
        if (tagEntities != null) {
            for (final TagEntity tagEntity : tagEntities) {
                // Only user mentions become Mention objects; any other kind of tag entity is
                // skipped.
                if (tagEntity instanceof UserMentionTag) {
                    mentions.add(new Mention(((UserMentionTag) tagEntity).getUser()));
                }
            }
        }
        // The candidate set is replaced, while the previous mentions are appended to the editor's
        // existing selected list.
        editText.usersToMention = mentions;
        editText.getSelectedMentions().addAll(mentions);
        editText.setRecyclerView(mentionsRecyclerView);

        // A missing or null text leaves the field as the layout created it.
        final String text = getArguments().getString(TextEditDialogFragment.TEXT, null);

        if (text != null) {
            editText.setText(text);
        }

        cancelButton.setOnClickListener(v -> dismiss());

        submitButton.setOnClickListener(v -> {
            if (!editText.getText().toString().isEmpty()) {
                // Entities are computed from the editor's state at submit time, so mentions
                // removed while editing are not reported.
                final TagEntities entities = editText.getTagEntities();
                callback.onTextEdit(editText.getText().toString(), entities);
                dismiss();
            } else {
                editText.setError(getString(R.string.you_cant_send_empty_message));
            }
        });
    }
}
