package com.obtarel.raqeb.hardware.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A message box of the device setup screens: an image, a headline, a text and one or two buttons,
 * shown in a dialog. Build it with Popup_.build(context).
 */
public class Popup extends RelativeLayout {

    public interface PopupListener {
        void onPopupLeftButtonClick();

        void onPopupRightButtonClick();
    }

    Button leftButton;
    Button rightButton;
    RelativeLayout rightButtonLayout;
    TextView text;
    TextView textHeadline;
    ImageView statusImage;
    LinearLayout buttonsLayout;

    private PopupListener listener;

    public Popup(Context context) {
        super(context);
    }

    void bindViews() {
        rightButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Fills the popup; a null rightLabel leaves only the left button.
     */
    public void setContent(String headline, String message, int imageRes, String leftLabel, String rightLabel,
                           PopupListener listener) {
        this.listener = listener;
        textHeadline.setText(headline);
        text.setText(message);
        statusImage.setImageResource(imageRes);
        leftButton.setText(leftLabel);
        if (rightLabel != null) {
            rightButton.setText(rightLabel);
            rightButtonLayout.setVisibility(View.VISIBLE);
        } else {
            rightButtonLayout.setVisibility(View.GONE);
        }
    }

    public Dialog showDialog() {
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(this);
        dialog.show();
        return dialog;
    }

    void onLeftButtonClick() {
        if (listener != null) {
            listener.onPopupLeftButtonClick();
        }
    }

    void onRightButtonClick() {
        if (listener != null) {
            listener.onPopupRightButtonClick();
        }
    }
}
