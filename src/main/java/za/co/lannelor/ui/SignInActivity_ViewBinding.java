/*
 * Wires a sign-in screen to its layout. The username and password fields are stored on the target,
 * and each passes every text change to its handler. The sign-in and forgot-password buttons call
 * their handlers through debouncing click listeners. The base binding runs first in the
 * constructor and first in unbind. Each view and listener it attaches is also kept in a field, so
 * unbind can detach exactly those and drop its references.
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

public class SignInActivity_ViewBinding<T extends SignInActivity> extends BaseActivity_ViewBinding<T> {
    private View usernameView;
    private TextWatcher usernameTextWatcher;
    private View passwordView;
    private TextWatcher passwordTextWatcher;
    private View signInButtonView;
    private View forgotPasswordButtonView;

    @UiThread
    public SignInActivity_ViewBinding(final T target, View source) {
        super(target, source);

        View view;
        // findRequiredView throws, quoting this description, when the id is missing from the
        // layout. The one view serves both the field and the change handler, so the description
        // names both.
        view = Utils.findRequiredView(source, R.id.signInUsernameText, "field 'usernameText' and method 'onUsernameChanged'");
        target.usernameText = Utils.castView(view, R.id.signInUsernameText, "field 'usernameText'", EditText.class);
        usernameView = view;
        // Only onTextChanged is forwarded, so the handler gets the whole current text after each
        // edit. The other two callbacks exist only because the interface requires them.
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
        view = Utils.findRequiredView(source, R.id.signInPasswordText, "field 'passwordText' and method 'onPasswordChanged'");
        target.passwordText = Utils.castView(view, R.id.signInPasswordText, "field 'passwordText'", EditText.class);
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
        view = Utils.findRequiredView(source, R.id.signInBtn, "method 'onSignIn'");
        signInButtonView = view;
        // The debouncing listener ignores a click that arrives before the previous click's
        // re-enable has run on the main thread, so a quick double tap calls onSignIn once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSignIn();
            }
        });
        view = Utils.findRequiredView(source, R.id.forgotPasswordBtn, "method 'onForgotPassword'");
        forgotPasswordButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onForgotPassword();
            }
        });
    }

    @Override
    public void unbind() {
        // The target is copied to a local before super.unbind(), so the fields below can still be
        // cleared on it whatever the base unbind does to the shared field.
        T target = this.target;

        super.unbind();

        target.usernameText = null;
        target.passwordText = null;

        ((TextView) usernameView).removeTextChangedListener(usernameTextWatcher);
        // The watcher is removed from the view before both references are dropped, so a later text
        // change on a reused view cannot reach the unbound target.
        usernameTextWatcher = null;
        usernameView = null;
        ((TextView) passwordView).removeTextChangedListener(passwordTextWatcher);
        passwordTextWatcher = null;
        passwordView = null;

        // Clearing the click listeners releases the anonymous listeners, which hold the target.
        signInButtonView.setOnClickListener(null);
        signInButtonView = null;
        forgotPasswordButtonView.setOnClickListener(null);
        forgotPasswordButtonView = null;
    }
}
