/*
 * Connects the register screen's layout to the activity by looking up each required view by id and
 * casting the five text fields into the activity's fields. Each field gets a text watcher that
 * forwards every change to its validation handler, and the register and cancel buttons get click
 * listeners. Each view and watcher is also kept here, so unbind can detach exactly what was added
 * and clear the references. The layout must already be in source, because findRequiredView throws
 * when an id is missing.
 */
package za.co.lannelor.ui;

import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

/**
 * The type parameter lets the same binding serve RegisterActivity or any subclass of it.
 */
public class RegisterActivity_ViewBinding<T extends RegisterActivity> extends BaseActivity_ViewBinding<T> {
    /**
     * Views are saved separately from the activity's fields, because unbind nulls those fields
     * before removing the watchers.
     */
    private View firstNameView;
    private TextWatcher firstNameTextWatcher;
    private View lastNameView;
    private TextWatcher lastNameTextWatcher;
    private View usernameView;
    private TextWatcher usernameTextWatcher;
    private View passwordView;
    private TextWatcher passwordTextWatcher;
    private View emailView;
    private TextWatcher emailTextWatcher;
    private View registerButtonView;
    private View cancelButtonView;

    @UiThread
    public RegisterActivity_ViewBinding(final T target, View source) {
        super(target, source);

        View view;
        // The description string only names the field and method in the exception that is thrown
        // if the id is absent from the layout.
        view = Utils.findRequiredView(source, R.id.registerFirstNameText, "field 'firstNameText' and method 'onFirstNameTextChanged'");
        target.firstNameText = Utils.castView(view, R.id.registerFirstNameText, "field 'firstNameText'", EditText.class);
        firstNameView = view;
        // Only onTextChanged forwards; p0 is the field's full current text, so the handler checks
        // the whole contents on every keystroke, and the before and after callbacks do nothing.
        firstNameTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onFirstNameTextChanged(p0);
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) { }

            @Override
            public void afterTextChanged(Editable p0) { }
        };
        ((TextView) view).addTextChangedListener(firstNameTextWatcher);
        view = Utils.findRequiredView(source, R.id.registerLastNameText, "field 'lastNameText' and method 'onLastNameTextChanged'");
        target.lastNameText = Utils.castView(view, R.id.registerLastNameText, "field 'lastNameText'", EditText.class);
        lastNameView = view;
        lastNameTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onLastNameTextChanged(p0);
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) { }

            @Override
            public void afterTextChanged(Editable p0) { }
        };
        ((TextView) view).addTextChangedListener(lastNameTextWatcher);
        view = Utils.findRequiredView(source, R.id.registerUsernameText, "field 'usernameText' and method 'onUsernameChanged'");
        target.usernameText = Utils.castView(view, R.id.registerUsernameText, "field 'usernameText'", EditText.class);
        usernameView = view;
        usernameTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onUsernameChanged(p0);
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) { }

            @Override
            public void afterTextChanged(Editable p0) { }
        };
        ((TextView) view).addTextChangedListener(usernameTextWatcher);
        view = Utils.findRequiredView(source, R.id.registerPasswordText, "field 'passwordText' and method 'onPasswordChanged'");
        target.passwordText = Utils.castView(view, R.id.registerPasswordText, "field 'passwordText'", EditText.class);
        passwordView = view;
        passwordTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onPasswordChanged(p0);
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) { }

            @Override
            public void afterTextChanged(Editable p0) { }
        };
        ((TextView) view).addTextChangedListener(passwordTextWatcher);
        view = Utils.findRequiredView(source, R.id.registerEmailText, "field 'emailText' and method 'onEmailTextChanged'");
        target.emailText = Utils.castView(view, R.id.registerEmailText, "field 'emailText'", EditText.class);
        emailView = view;
        emailTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onEmailTextChanged(p0);
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) { }

            @Override
            public void afterTextChanged(Editable p0) { }
        };
        ((TextView) view).addTextChangedListener(emailTextWatcher);
        view = Utils.findRequiredView(source, R.id.registerBtn, "method 'onCreateAccount'");
        registerButtonView = view;
        // The debouncing listener ignores a second click that arrives before the main thread has
        // handled the first, so a quick double tap calls onCreateAccount once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCreateAccount();
            }
        });
        view = Utils.findRequiredView(source, R.id.cancel_button, "method 'onCancelActivity'");
        cancelButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelActivity();
            }
        });
    }

    @Override
    public void unbind() {
        // Takes the target into a local before super.unbind() runs, so the field clears below
        // still reach the activity.
        T target = this.target;

        super.unbind();

        // After this the activity's view fields are null; the watchers are removed next, so no
        // text-change handler runs against them.
        target.firstNameText = null;
        target.lastNameText = null;
        target.usernameText = null;
        target.passwordText = null;
        target.emailText = null;

        ((TextView) firstNameView).removeTextChangedListener(firstNameTextWatcher);
        // The removal just above goes through the saved view, because target.firstNameText was
        // already nulled; the watcher and view references are then dropped.
        firstNameTextWatcher = null;
        firstNameView = null;
        ((TextView) lastNameView).removeTextChangedListener(lastNameTextWatcher);
        lastNameTextWatcher = null;
        lastNameView = null;
        ((TextView) usernameView).removeTextChangedListener(usernameTextWatcher);
        usernameTextWatcher = null;
        usernameView = null;
        ((TextView) passwordView).removeTextChangedListener(passwordTextWatcher);
        passwordTextWatcher = null;
        passwordView = null;
        ((TextView) emailView).removeTextChangedListener(emailTextWatcher);
        emailTextWatcher = null;
        emailView = null;

        // Clearing the click listeners stops the buttons from calling onCreateAccount or
        // onCancelActivity on an unbound activity.
        registerButtonView.setOnClickListener(null);
        registerButtonView = null;
        cancelButtonView.setOnClickListener(null);
        cancelButtonView = null;
    }
}
