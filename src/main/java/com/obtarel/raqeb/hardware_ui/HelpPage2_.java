/*
 * Extends HelpPage2 with its layout and image binding. onCreate puts this fragment's notifier in
 * place while registering the fragment as its listener, and onCreateView uses help_page2 when the
 * superclass gives no view. onViewCreated triggers onViewChanged, which looks up page2_image into
 * pageImage and then calls setupImage. onDestroyView releases the views, and builder() creates
 * instances that carry arguments.
 */
package com.obtarel.raqeb.hardware_ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtarel.raqeb.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HelpPage2_
    extends HelpPage2
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is current, so this one is installed first and
        // the earlier one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Without a content view, either before creation or after destruction, every lookup
        // returns null.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.help_page2, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Cleared along with contentView_ so the fragment keeps no reference to the destroyed
        // hierarchy; onViewChanged reassigns it for the next view.
        pageImage = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static HelpPage2_.FragmentBuilder_ builder() {
        return new HelpPage2_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pageImage = ((ImageView) hasViews.internalFindViewById(R.id.page2_image));
        setupImage();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<HelpPage2_.FragmentBuilder_, HelpPage2>
    {


        @Override
        public HelpPage2 build() {
            HelpPage2_ fragment_ = new HelpPage2_();
            // args holds the Bundle gathered by the builder and becomes the new fragment's
            // arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
