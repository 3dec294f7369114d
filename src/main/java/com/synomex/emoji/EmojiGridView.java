package com.synomex.emoji;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.synomex.emoji.model.Emojicon;

import java.util.ArrayList;

/**
 * Grid of the emoji faces (U+1F600 to U+1F64F); a tap on one is passed to the
 * OnEmojiClickListener.
 */
public class EmojiGridView extends GridView {

    public interface OnEmojiClickListener {
        void onEmojiClicked(Emojicon emoji);
    }

    private OnEmojiClickListener listener;

    public EmojiGridView(Context context) {
        super(context);
        setNumColumns(7);
        setGravity(Gravity.CENTER);
        final ArrayList<Emojicon> emojis = new ArrayList<>();
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
            emojis.add(Emojicon.fromCodePoint(codePoint));
        }
        setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojis) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                EmojiconTextView view = (EmojiconTextView) convertView;
                if (view == null) {
                    view = new EmojiconTextView(getContext());
                    view.setGravity(Gravity.CENTER);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    int padding = (int) (6 * getResources().getDisplayMetrics().density);
                    view.setPadding(padding, padding, padding, padding);
                }
                view.setText(getItem(position).getEmoji());
                return view;
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onEmojiClicked(emojis.get(position));
                }
            }
        });
    }

    public void setOnEmojiClickListener(OnEmojiClickListener listener) {
        this.listener = listener;
    }
}
