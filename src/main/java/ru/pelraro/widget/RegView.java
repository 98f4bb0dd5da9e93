/*
 * Table row that inflates an error-text child and applies the styled attributes text, error
 * layout, min height, gravity and background. Its text is both the field's displayed label and the
 * name getFieldName returns; setErrorShown toggles the error state on that same child.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;

import ru.pelraro.resources.AppResources;
import ru.pelraro.uikit.view.ErrorTextView;

public class RegView extends TableRow implements ErrorInputField {

    private ErrorTextView errorText;

    public RegView(Context context){
        this(context, null);
    }

    public RegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }


    private void applyAttributes(AttributeSet attrs) {
        // Kept outside the try so the finally block can recycle the TypedArray even when a later
        // step throws.
        TypedArray a = null;
        try {
            // Falls back to the theme's regViewStyle attribute for values the XML leaves out.
            a = getContext().obtainStyledAttributes(attrs, AppResources.styleable.RegView, AppResources.attr.regViewStyle, 0);
            final String hint = a.getString(AppResources.styleable.RegView_text);
            int errorLayoutId = a.getResourceId(AppResources.styleable.RegView_errorLayout, AppResources.layout.reg_view_error_text);
            // With attachToRoot true, inflate returns the root, so errorView is this row and the
            // lookup searches the new child inside it.
            View errorView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(errorLayoutId, this, true);
            errorText = (ErrorTextView) errorView.findViewById(AppResources.id.error_text);
            if(hint != null) errorText.setText(hint);
            int minHeight = (int) a.getDimension(AppResources.styleable.RegView_minHeight, 0);
            int gravity = a.getInt(AppResources.styleable.RegView_gravity, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // A missing background attribute yields null, which clears the background.
            setBackgroundDrawable(a.getDrawable(AppResources.styleable.RegView_background));
            setMinimumHeight(minHeight);
            setGravity(gravity);
        } finally {
            if(a != null) a.recycle();
        }
    }

    @Override
    public String getFieldName() {
        return errorText.getText().toString();
    }


    public void setText(String value) {
        errorText.setText(value);
    }

    @Override
    public void setErrorShown(boolean value) {
        errorText.setError(value);
    }

}
