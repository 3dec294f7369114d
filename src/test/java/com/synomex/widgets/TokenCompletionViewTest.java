package com.synomex.widgets;

import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A chosen completion becomes a token; deleting into it removes the whole token (search field).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TokenCompletionViewTest {

    @Test
    public void completionBecomesTokenAndGoesAsOne() {
        final List<Object> added = new ArrayList<>();
        final List<Object> removed = new ArrayList<>();
        TokenCompletionView view = new TokenCompletionView(RuntimeEnvironment.getApplication()) {
            @Override
            protected View createTokenView(Object token) {
                TextView chip = new TextView(getContext());
                chip.setText(token.toString());
                return chip;
            }

            @Override
            protected Object toObject(String completionText) {
                return completionText;
            }
        };
        view.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        view.setTokenListener(new TokenCompletionView.TokenListener() {
            @Override
            public void onTokenAdded(Object token) {
                added.add(token);
            }

            @Override
            public void onTokenRemoved(Object token) {
                removed.add(token);
            }
        });

        view.setText("al");
        view.setSelection(2);
        view.replaceText("alice");
        assertEquals(Collections.<Object>singletonList("alice"), view.getObjects());
        assertEquals(Collections.<Object>singletonList("alice"), added);
        assertTrue(view.getText().toString().startsWith("alice"));

        // a backspace into the token's text
        view.getText().delete(4, 5);
        assertEquals(Collections.<Object>singletonList("alice"), removed);
        assertTrue(view.getObjects().isEmpty());
        assertTrue(view.getText().toString().trim().replace(",", "").isEmpty());
    }
}
