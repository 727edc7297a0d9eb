/*
 * Shows one intro slide described by an AppIntroSlidesModel. newInstance stores the model in the
 * arguments, onCreate reads it back, and onCreateView fills in the title, description, optional
 * image and colours. onCreateView uses the model directly, so the fragment has to be created
 * through newInstance. When the model has an email flag, the address inside the description
 * becomes a link that opens a mail chooser.
 */
package com.obtarel.raqeb.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.model.AppIntroSlidesModel;

public class AppIntroSlidesFragment extends Fragment {


    public static final String INTRO_MODEL_ARG = "intro_model_arg";
    private TextView titleView, descriptionView, emailView;
    private ImageView imageView;
    private AppIntroSlidesModel model;
    private LinearLayout mainLayout, imageLayout;

    public static AppIntroSlidesFragment newInstance(AppIntroSlidesModel introSlidesModel) {
        AppIntroSlidesFragment fragment = new AppIntroSlidesFragment();
        Bundle args = new Bundle();
        // The model is stored as Serializable in the arguments, which the framework keeps when it
        // recreates the fragment.
        args.putSerializable(INTRO_MODEL_ARG, introSlidesModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(INTRO_MODEL_ARG)) {
            model = (AppIntroSlidesModel) getArguments().getSerializable(INTRO_MODEL_ARG);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_intro, container, false);
        titleView = v.findViewById(R.id.fragmentIntroTitle);
        descriptionView = v.findViewById(R.id.fragmentIntroDescription);
        mainLayout = v.findViewById(R.id.fragmentIntroMainLayout);
        titleView.setText(model.getTitle());
        descriptionView.setText(model.getDescription());
        // An image resource of 0 means no image, and the layout's own image view stays as it is.
        if (model.getImageRes() != 0) {
            imageView = v.findViewById(R.id.fragmentIntroImage);
            imageView.setImageResource(model.getImageRes());
        }
        mainLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));
        // The model's colours are colour resource ids, not colour values.
        titleView.setTextColor(getResources().getColor(model.getTitleColor()));
        descriptionView.setTextColor(getResources().getColor(model.getDescriptionColor()));
        if (model.isHasEmail()) {
            int startIndex = model.getDescription().indexOf("raqeb@");
            int endIndex = model.getDescription().indexOf(".com") + 3;

            // Without a link movement method, taps never reach the ClickableSpan.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
            // The SPANNABLE buffer type is what makes the cast of getText to Spannable valid.
            descriptionView.setText(model.getDescription(), TextView.BufferType.SPANNABLE);
            Spannable mySpannable = (Spannable) descriptionView.getText();
            // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The overridden
            // draw state keeps the default link style but paints the link white against the
            // primary background.
            ClickableSpan myClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto: feedback@example.com"));

                    /**Implicit intent(let OS to handel it)*/
                    Intent chooser = Intent.createChooser(emailIntent, "Send feedback");
                    startActivity(chooser);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.white));
                }
            };

            mySpannable.setSpan(myClickableSpan, startIndex, endIndex + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return v;
    }
}
