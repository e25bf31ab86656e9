/*
 * Binds ForgotPasswordActivity's email field and handlers to its layout. It looks up each required
 * view by id, assigns the EditText to the activity, and attaches a TextWatcher that passes each
 * change to onEmailTextChanged. It also sets debouncing click listeners that call onCancelActivity
 * and onForgotPasswordReset. unbind detaches each of these, using the view references kept in the
 * fields.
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

public class ForgotPasswordActivity_ViewBinding<T extends ForgotPasswordActivity> extends BaseActivity_ViewBinding<T> {
  /**
   * These views and the watcher are kept only so unbind can remove exactly the listeners that were
   * added.
   */
  private View emailTextView;
  private TextWatcher emailTextWatcher;
  private View cancelButtonView;
  private View resetButtonView;

  @UiThread
  public ForgotPasswordActivity_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    // Butter Knife's findRequiredView throws with this description if the id is missing from the
    // layout, so a renamed id fails at bind time.
    view = Utils.findRequiredView(source, R.id.forgotPasswordEmailText, "field 'emailText' and method 'onEmailTextChanged'");
    target.emailText = Utils.castView(view, R.id.forgotPasswordEmailText, "field 'emailText'", EditText.class);
    emailTextView = view;
    // Only onTextChanged forwards to the activity, so validation runs after every single character
    // change.
    emailTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onEmailTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(emailTextWatcher);
    view = Utils.findRequiredView(source, R.id.cancel_button, "method 'onCancelActivity'");
    cancelButtonView = view;
    // DebouncingOnClickListener merges taps that arrive in quick succession, so a double tap on
    // reset does not start two tasks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.resetPasswordBtn, "method 'onForgotPasswordReset'");
    resetButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgotPasswordReset();
      }
    });
  }

  @Override
  public void unbind() {
    // Target is read into a local first, because the base unbind runs before the activity's field
    // is cleared.
    T target = this.target;
    super.unbind();

    target.emailText = null;

    ((TextView) emailTextView).removeTextChangedListener(emailTextWatcher);
    emailTextWatcher = null;
    emailTextView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
    resetButtonView.setOnClickListener(null);
    resetButtonView = null;
  }
}
