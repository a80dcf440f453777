/*
 * Stand-in for QKAlertDialog of the outside dialog library com.dalrira.android.app (not served; the
 * first commit holds only that library's R, whose resources stay in src/main/res). Only what the app calls.
 */
package com.dalrira.android.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Alert dialog on the qk_alert_dialog_holo layout: a title (with its own gravity), a message and
 * a custom view, each shown only when set (message and view may show together), and
 * negative | positive buttons. A button click calls its listener (if any) and then dismisses.
 */
public class QKAlertDialog extends android.app.Dialog {

	private QKAlertDialog(Context context) {
		super(context, R.style.Custom_DialogStyle);
	}

	/**
	 * Puts the builder's parts into the layout. Parts that were not set are hidden.
	 */
	private void apply(final Builder b) {
		setContentView(R.layout.qk_alert_dialog_holo);
		TextView title = (TextView) findViewById(R.id.alertTitle);
		if (b.title != null) {
			title.setText(b.title);
			title.setGravity(b.titleGravity);
		} else {
			findViewById(R.id.topPanel).setVisibility(View.GONE);
		}
		if (b.message != null) {
			((TextView) findViewById(R.id.message)).setText(b.message);
		} else {
			findViewById(R.id.contentPanel).setVisibility(View.GONE);
		}
		if (b.view != null) {
			((FrameLayout) findViewById(R.id.custom)).addView(b.view, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			findViewById(R.id.customPanel).setVisibility(View.GONE);
		}
		boolean positive = setUpButton(R.id.button1, b.positiveText, b.positiveListener, BUTTON_POSITIVE);
		boolean negative = setUpButton(R.id.button2, b.negativeText, b.negativeListener, BUTTON_NEGATIVE);
		if (!positive || !negative) {
			findViewById(R.id.buttonDivider1).setVisibility(View.GONE);
		}
		if (!positive && !negative) {
			findViewById(R.id.buttonPanel).setVisibility(View.GONE);
		}
		setOnCancelListener(b.cancelListener);
	}

	private boolean setUpButton(int id, CharSequence text, final OnClickListener listener, final int which) {
		Button button = (Button) findViewById(id);
		if (text == null) {
			button.setVisibility(View.GONE);
			return false;
		}
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(QKAlertDialog.this, which);
				}
				dismiss();
			}
		});
		return true;
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private int titleGravity = Gravity.START | Gravity.CENTER_VERTICAL;
		private CharSequence message;
		private View view;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(CharSequence title, int gravity) {
			this.title = title;
			this.titleGravity = gravity;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public QKAlertDialog create() {
			QKAlertDialog dialog = new QKAlertDialog(context);
			dialog.apply(this);
			return dialog;
		}

		public QKAlertDialog show() {
			QKAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
