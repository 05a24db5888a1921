/*
 * Keeps the editable text and a set of token objects in step. Every token is a chunk "label, "
 * covered by one TokenSpan that holds the object and draws the subclass's view, and typed text
 * sits after the last chunk. Edits the class makes itself set editing, so TokenWatcher ignores
 * them. User edits run through TokenWatcher, which drops partly deleted chunks, reports spans
 * missing from knownSpans' view of the text, and lets commitTyped turn finished entries into
 * tokens. A suggestion pick arrives in two calls: convertSelectionToString remembers the object
 * and replaceText inserts it.
 */
package solredor.MobileVoip.ui.widgets.tokenautocomplete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Text field that turns entries into tokens ("chips"). Each token stands in the text as its label
 * followed by ", " and is drawn with the view the subclass builds for its object; the text typed
 * after the last token is what the suggestion list filters on. A token is made when a suggestion
 * is picked, when ',' or ';' is typed after an entry, and when the field loses focus; backspace
 * into a token removes the whole token.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);
    }

    private static final String TOKEN_SEPARATOR = ", ";

    /**
     * Spans already reported as added. A span that is listed here but no longer in the text was
     * removed; it is reported once and then dropped from the list.
     */
    private final ArrayList<TokenSpan> knownSpans = new ArrayList<TokenSpan>();
    private TokenListener<T> listener;
    private Tokenizer tokenizer;
    private boolean allowDuplicates = true;
    private boolean allowCollapse = false;
    private int tokenLimit = -1;
    /**
     * Set by convertSelectionToString, then taken and cleared by the replaceText call that follows
     * it.
     */
    private T pickedObject;
    /**
     * True while this class changes the text itself, so TokenWatcher does not treat the change as
     * user input.
     */
    private boolean editing = false;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTokenizer(new CommaTokenizer());
        addTextChangedListener(new TokenWatcher());
    }

    /**
     * The view drawn in place of the token's text.
     */
    protected abstract View getViewForObject(T object);

    /**
     * The object for text the user typed without picking a suggestion, or null when the text
     * cannot become a token.
     */
    protected abstract T defaultObject(String completionText);

    /**
     * The text a token stands for in the field (what getText() shows for it).
     */
    protected String tokenText(T object) {
        return String.valueOf(object);
    }

    /**
     * A rounded chip with the field's text size and colour, for getViewForObject.
     */
    protected TextView createChip(CharSequence label) {
        float density = getResources().getDisplayMetrics().density;
        // E.g. at density 2: 12 px at the sides, 4 px top and bottom, a 24 px corner radius and a
        // 2 px outline.
        int pad = Math.round(6 * density);
        TextView chip = new TextView(getContext());
        chip.setText(label);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        chip.setTextColor(getCurrentTextColor());
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setPadding(pad, pad / 3, pad, pad / 3);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(2 * pad);
        background.setStroke(Math.max(1, Math.round(density)), getCurrentTextColor());
        chip.setBackground(background);
        return chip;
    }

    @Override
    public void setTokenizer(Tokenizer t) {
        super.setTokenizer(t);
        // Kept because replaceText needs the tokenizer to find where the typed entry begins.
        tokenizer = t;
    }

    public void setTokenListener(TokenListener<T> l) {
        listener = l;
    }

    public void allowDuplicates(boolean allow) {
        allowDuplicates = allow;
    }

    /**
     * With collapse allowed the field shows a single line while it has no focus.
     */
    public void allowCollapse(boolean allow) {
        allowCollapse = allow;
        applyCollapse(hasFocus());
    }

    /**
     * -1 means no limit.
     */
    public void setTokenLimit(int limit) {
        tokenLimit = limit;
    }

    /**
     * The token objects in the order they stand in the field.
     */
    public List<T> getObjects() {
        ArrayList<T> objects = new ArrayList<T>();
        for (TokenSpan span : sortedSpans()) {
            objects.add(span.token);
        }
        return objects;
    }

    /**
     * Adds a token after the existing ones; ignored when the limit is reached or, with
     * duplicates not allowed, when an equal object is already there.
     */
    public void addObject(T object) {
        if (object == null || !canAdd(object)) {
            return;
        }
        // Start equal to end keeps typed text in place: with "Anna, " and "jo" typed, the chunk
        // goes in at 6 and "jo" follows it.
        int at = typedStart();
        insertToken(at, at, object);
    }

    /**
     * Removes every token and the typed text.
     */
    public void clear() {
        // Replacing the text removes every span, and TokenWatcher then reports each token as
        // removed.
        setText("");
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        // The last entry is committed even without a trailing separator.
        commitTyped(true);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        @SuppressWarnings("unchecked")
        T object = (T) selectedItem;
        pickedObject = object;
        // The returned text is not used by replaceText below, which builds the token from
        // pickedObject.
        return object == null ? "" : tokenText(object);
    }

    @Override
    protected void replaceText(CharSequence text) {
        // Ends the keyboard's composing region before the text under it is replaced.
        clearComposingText();
        T object = pickedObject;
        pickedObject = null;
        if (object == null || !canAdd(object)) {
            // A pick that may not be added is dropped, and the typed text stays.
            return;
        }
        Editable editable = getText();
        int end = getSelectionEnd();
        // With the comma tokenizer, "Anna, jo" and the cursor at 8 give start 6, so "jo" is
        // replaced by the chunk.
        int start = tokenizer.findTokenStart(editable, end);
        insertToken(start, end, object);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitTyped(true);
        }
        applyCollapse(focused);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        Editable text = getText();
        // knownSpans is checked because this can run during the superclass constructor, before the
        // fields are set.
        if (text != null && selStart == selEnd && knownSpans != null) {
            // the cursor never stands inside a token
            for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                // Only positions strictly inside move: a chunk at 0..9 sends a cursor at 4 to 9,
                // while 0 and 9 stay.
                if (selStart > start && selStart < end) {
                    setSelection(end);
                    return;
                }
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        ArrayList<Serializable> tokens = new ArrayList<Serializable>();
        for (T object : getObjects()) {
            // Objects that are not Serializable are not saved, so their tokens are lost on
            // restore.
            if (object instanceof Serializable) {
                tokens.add((Serializable) object);
            }
        }
        state.putSerializable("tokens", tokens);
        Editable text = getText();
        // Only the text after the last token is saved as text; tokens come back from their
        // objects.
        state.putString("typed", text.subSequence(typedStart(), text.length()).toString());
        return state;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        // the restored text holds the token labels as plain text: rebuild the tokens from their
        // objects, then put the typed rest back
        editing = true;
        try {
            super.onRestoreInstanceState(bundle.getParcelable("super"));
            getText().clear();
        } finally {
            editing = false;
        }
        // Cleared without onTokenRemoved. The addObject calls below then report each restored
        // token as added, under the current limit and duplicate rules.
        knownSpans.clear();
        ArrayList<Serializable> tokens = (ArrayList<Serializable>) bundle.getSerializable("tokens");
        if (tokens != null) {
            for (Serializable token : tokens) {
                addObject((T) token);
            }
        }
        String typed = bundle.getString("typed");
        if (typed != null) {
            append(typed);
        }
    }

    private void applyCollapse(boolean focused) {
        if (allowCollapse) {
            setMaxLines(focused ? Integer.MAX_VALUE : 1);
        }
    }

    private boolean canAdd(T object) {
        List<T> objects = getObjects();
        // -1 means no limit; a limit of 0 blocks every token.
        if (tokenLimit != -1 && objects.size() >= tokenLimit) {
            return false;
        }
        // contains compares with equals, so equal objects count as duplicates, not only the same
        // instance.
        return allowDuplicates || !objects.contains(object);
    }

    /**
     * Where the typed text begins: right after the last token.
     */
    private int typedStart() {
        Editable text = getText();
        int start = 0;
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            // No tokens gives 0, so all the text counts as typed.
            start = Math.max(start, text.getSpanEnd(span));
        }
        return start;
    }

    private TokenSpan[] sortedSpans() {
        final Editable text = getText();
        TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
        // getSpans does not promise text order, so the spans are sorted by start.
        Arrays.sort(spans, new Comparator<TokenSpan>() {
            @Override
            public int compare(TokenSpan a, TokenSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        return spans;
    }

    private void insertToken(int start, int end, T object) {
        String chunk = tokenText(object) + TOKEN_SEPARATOR;
        // The span covers the separator too. Its length is what TokenWatcher later checks to spot
        // a partly deleted chunk.
        TokenSpan span = new TokenSpan(object, chunk.length());
        SpannableStringBuilder token = new SpannableStringBuilder(chunk);
        // Exclusive on both ends, so text typed right before or after the chunk stays outside the
        // span.
        token.setSpan(span, 0, chunk.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editing = true;
        try {
            // E.g. start 6 and end 10 over "Anna, bob;" give "Anna, bob, ".
            getText().replace(start, end, token);
        } finally {
            editing = false;
        }
        // Listed and reported only after the text change, so the listener sees the token already
        // in the field.
        knownSpans.add(span);
        if (listener != null) {
            listener.onTokenAdded(object);
        }
    }

    /**
     * Turns typed entries that end in ',' or ';' into tokens; with atEnd the last entry counts as
     * ended too. Entries that give no object, or may not be added, stay as text.
     */
    private void commitTyped(boolean atEnd) {
        Editable text = getText();
        if (text == null) {
            return;
        }
        int pos = typedStart();
        // Each round handles one entry from pos to the next ',' or ';'. With "Anna, " as a token
        // and "bob;x" typed: pos 6, sep 9, and "bob" becomes a chunk ending at 11, where pos
        // jumps. "x" has no separator, so it stays unless atEnd.
        while (pos < text.length()) {
            int sep = -1;
            for (int i = pos; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == ',' || c == ';') {
                    sep = i;
                    break;
                }
            }
            if (sep == -1 && !atEnd) {
                return;
            }
            int end = sep == -1 ? text.length() : sep + 1;
            String entry = text.subSequence(pos, sep == -1 ? text.length() : sep).toString().trim();
            T object = entry.isEmpty() ? null : defaultObject(entry);
            if (object != null && canAdd(object)) {
                // Taken before the insertion, from the label length, since the chunk "label, "
                // starts at pos.
                int chunkEnd = pos + tokenText(object).length() + TOKEN_SEPARATOR.length();
                insertToken(pos, end, object);
                pos = chunkEnd;
            } else if (entry.isEmpty() && sep != -1) {
                // a separator with nothing before it is dropped
                editing = true;
                try {
                    // Only blanks and the separator go; pos stays, so the next entry starts there.
                    text.delete(pos, end);
                } finally {
                    editing = false;
                }
            } else {
                // Moving past it lets later entries still be tried, though typedStart still counts
                // this text as typed.
                pos = end;
            }
        }
    }

    private class TokenWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (editing) {
                return;
            }
            // a token whose text was partly deleted is removed as a whole
            for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                // Deleting characters inside an exclusive span shrinks it, so a shorter span means
                // part of the chunk went; backspace after "Anna, " leaves 5 of 6. The rest is
                // deleted, with the span removed first, so the loop below finds it gone.
                if (end - start != span.length) {
                    editing = true;
                    try {
                        text.removeSpan(span);
                        text.delete(start, end);
                    } finally {
                        editing = false;
                    }
                }
            }
            // Iterates a copy because entries are removed. A span no longer in the text reports -1
            // as its start.
            for (TokenSpan span : new ArrayList<TokenSpan>(knownSpans)) {
                if (text.getSpanStart(span) < 0) {
                    knownSpans.remove(span);
                    if (listener != null) {
                        listener.onTokenRemoved(span.token);
                    }
                }
            }
            // Runs after the clean-up, so separators the user typed become tokens.
            commitTyped(false);
        }
    }

    /**
     * Draws the token's view over its text.
     */
    private class TokenSpan extends ReplacementSpan {
        final T token;
        final int length;
        private final View view;

        TokenSpan(T token, int length) {
            this.token = token;
            this.length = length;
            // Built once per token, so the chip's look is fixed when the token is inserted.
            this.view = getViewForObject(token);
        }

        private void layoutView() {
            int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            // Before the field is laid out its width is 0, so the screen width is the bound
            // instead.
            if (maxWidth <= 0) {
                maxWidth = getResources().getDisplayMetrics().widthPixels;
            }
            // AT_MOST lets a chip be narrower than the field but never wider; longer labels are
            // cut by the chip's ellipsis.
            view.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The text layout reserves the returned width for the whole chunk, so only the chip is
            // drawn, not its characters.
            layoutView();
            if (fm != null) {
                // Grows the line so the chip fits, split evenly above and below. A 60 px chip on
                // ascent -40 and descent 10 gives extra 10, so ascent -45 and descent 15.
                int extra = view.getMeasuredHeight() - (fm.descent - fm.ascent);
                if (extra > 0) {
                    fm.ascent -= extra / 2;
                    fm.descent += extra - extra / 2;
                }
                fm.top = Math.min(fm.top, fm.ascent);
                fm.bottom = Math.max(fm.bottom, fm.descent);
            }
            // a small gap keeps neighbouring chips apart
            return view.getMeasuredWidth() + Math.round(4 * getResources().getDisplayMetrics().density);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            canvas.save();
            // Centres the chip in the line: top 0, bottom 60 and a 50 px chip give an offset of 5.
            // The view's size comes from the layout done in getSize.
            canvas.translate(x, top + (bottom - top - view.getHeight()) / 2);
            view.draw(canvas);
            canvas.restore();
        }
    }
}
