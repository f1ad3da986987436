/*
 * Binds the views of the activity_main layout to typed, final fields so callers use them without
 * lookups. Either inflate method inflates the layout and passes its root to bind, which looks up
 * six required children by id in a fixed order. The first child not found ends the lookup, and an
 * exception names that child's id, so a binding is only built when every view exists.
 */
package com.aldaro.cast.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.aldaro.cast.R;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * Root of the inflated layout, returned by getRoot and held so callers can set it as the
     * content view.
     */
    private final LinearLayout rootView;

    public final MaterialButton btnConnect;

    public final MaterialButton btnHangup;

    public final MaterialButton btnShare;

    public final TextView peer;

    public final TextInputEditText pin;

    public final TextView status;

    private ActivityMainBinding(
            LinearLayout rootView,
            MaterialButton btnConnect,
            MaterialButton btnHangup,
            MaterialButton btnShare,
            TextView peer,
            TextInputEditText pin,
            TextView status) {
        this.rootView = rootView;
        this.btnConnect = btnConnect;
        this.btnHangup = btnHangup;
        this.btnShare = btnShare;
        this.peer = peer;
        this.pin = pin;
        this.status = status;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller places the root itself.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attach always false so the call returns the layout's own root, not the
        // parent; attaching is then done by hand. A null parent with attachToParent true throws at
        // addView.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // viewId always holds the id being looked up, so on a miss it still names that view; if
        // btnConnect and btnHangup are found but btnShare is not, the message names btnShare.
        int viewId = R.id.btnConnect;
        MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, viewId);
        if (btnConnect != null) {
            viewId = R.id.btnHangup;
            MaterialButton btnHangup = ViewBindings.findChildViewById(rootView, viewId);
            if (btnHangup != null) {
                viewId = R.id.btnShare;
                MaterialButton btnShare = ViewBindings.findChildViewById(rootView, viewId);
                if (btnShare != null) {
                    viewId = R.id.peer;
                    TextView peer = ViewBindings.findChildViewById(rootView, viewId);
                    if (peer != null) {
                        viewId = R.id.pin;
                        TextInputEditText pin = ViewBindings.findChildViewById(rootView, viewId);
                        if (pin != null) {
                            viewId = R.id.status;
                            TextView status = ViewBindings.findChildViewById(rootView, viewId);
                            if (status != null) {
                                // The cast expects the layout root to be a LinearLayout; any other
                                // root type throws ClassCastException.
                                return new ActivityMainBinding((LinearLayout) rootView, btnConnect, btnHangup, btnShare,
                                        peer, pin, status);
                            }
                        }
                    }
                }
            }
        }
        // Turns the numeric id into its full resource name for the error message.
        String missingId = rootView.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
