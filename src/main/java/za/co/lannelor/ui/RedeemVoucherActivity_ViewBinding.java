/*
 * Wires the voucher screen: binds the code text field and attaches click listeners that call
 * onRedeemVoucher and onCancelActivity on the activity. The clicked views are kept so unbind can
 * detach their listeners and drop every reference to them.
 */
package za.co.lannelor.ui;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import za.co.lannelor.getawaymagazine.R;

public class RedeemVoucherActivity_ViewBinding<T extends RedeemVoucherActivity> extends BaseActivity_ViewBinding<T> {
    private View redeemVoucherBtnView;
    private View cancelButtonView;

    @UiThread
    public RedeemVoucherActivity_ViewBinding(T target, View source) {
        super(target, source);

        target.voucherCodeText = Utils.findRequiredViewAsType(source, R.id.redeemVoucherCodeText, "field 'voucherCodeText'",
                EditText.class);

        View view = Utils.findRequiredView(source, R.id.redeemVoucherBtn, "method 'onRedeemVoucher'");
        this.redeemVoucherBtnView = view;

        // DebouncingOnClickListener filters rapid repeated taps, so one press starts only one
        // redeem request.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onRedeemVoucher();
            }
        });

        view = Utils.findRequiredView(source, R.id.cancel_button, "method 'onCancelActivity'");
        this.cancelButtonView = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onCancelActivity();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;

        // The parent bindings are released first, then this class clears its own field, listeners
        // and view references.
        super.unbind();

        target.voucherCodeText = null;

        this.redeemVoucherBtnView.setOnClickListener(null);
        this.redeemVoucherBtnView = null;

        this.cancelButtonView.setOnClickListener(null);
        this.cancelButtonView = null;
    }
}
