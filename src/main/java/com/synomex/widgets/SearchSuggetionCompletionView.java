/*
 * Token input for a search box that shows each picked suggestion as a chip labelled with an
 * operator prefix and the item's display name. The prefix depends on the token's type and, for
 * contacts, on operators already typed in the field. The chip view carries that prefix as its tag.
 * Typed text is turned into a plain string token, and Back while the suggestion popup is open
 * hides the keyboard first.
 */
package com.synomex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alphabiov3.R;
import com.synomex.model.Contact2;
import com.synomex.model.Group;
import com.synomex.model.KeyValue;
import com.synomex.service.SearchService;

import java.util.List;

public class SearchSuggetionCompletionView extends TokenCompletionView {


    public SearchSuggetionCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks the operator for a token, e.g. a Contact2 with query "hi from:" gives "from:", a Group
     * gives "in:", a KeyValue gives "has:", and any other type or a null argument gives "".
     */
    private String getTokenPrefix(Object token, String query) {
        if (query == null || token == null) {
            return "";
        }
        String prefix = "";

        if (token instanceof Contact2) {
            // "from:" is checked first, so a query holding both operators gives a contact "from:";
            // a query with neither gives no prefix.
            if (query.contains("from:")) {
                // add this prefix
                prefix = "from:";
            } else if (query.contains("to:")) {
                prefix = "to:";
            }
        } else if (token instanceof Group) {
            prefix = "in:";
        } else if (token instanceof KeyValue) {
            prefix = "has:";
        }

        return prefix;
    }

    @Override

    protected View createTokenView(Object token) {
        // create the token to the query string TOKEN:[display name]
        String disPlayName = SearchService.getDisplayName(token);
        // get the prefix
        String prefix = getTokenPrefix(token, getText().toString());

        // create the view
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout view = (LinearLayout) l.inflate(R.layout.search_token, (ViewGroup) getParent(), false);
        TextView textView = (TextView) view.findViewById(R.id.search_text);
        // The label shows the prefix joined straight onto the display name, e.g. "in:" plus a
        // group name.
        textView.setText(prefix + disPlayName);
        // set the query tag
        view.setTag(prefix);
        return view;
    }

    @Override
    protected Object toObject(String completionText) {
        // Typed text becomes the token itself, with no lookup.
        return completionText;
    }


    @Override
    protected TokenCompletionView.TokenSpan createTokenSpan(Object token) {
        return super.createTokenSpan(token);
    }

    @Override
    protected Filter getFilter() {
        return super.getFilter();
    }

    @Override
    public List<Object> getObjects() {
        return super.getObjects();
    }


    /**
     * Returns every token span in the whole editable text, in the order the editable reports them.
     */
    public TokenCompletionView.TokenSpan[] getSpans() {
        return getEditableText().getSpans(0, getEditableText().length(), TokenCompletionView.TokenSpan.class);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Back is consumed only if the keyboard was actually hidden; otherwise the default
            // handling runs.
            boolean isHidden = imm.hideSoftInputFromWindow(findFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            if (isHidden) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
