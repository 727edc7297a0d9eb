/*
 * Adds view binding to HelpFragment, a help panel built around a ViewPager, a toggle button and a
 * close button. onCreate registers the fragment with its own notifier and creates the preferences
 * helper. It then inflates the help layout unless the superclass provides a view. When the view
 * exists, the widgets are looked up into the inherited fields, the toggle and close clicks are
 * wired to onToggle and close, and setupViews runs last. Unlike the other two fragments, it has no
 * main-thread wrappers.
 */
package com.obtarel.raqeb.hardware_ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.hardware.utils.SharedPreferencesInterface_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HelpFragment_
    extends HelpFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current while init_ registers the listener, and restores
        // the previous one after the superclass's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null while no content view exists, which is why onViewChanged checks each view
        // before attaching a handler.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.help_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // View fields are cleared after the superclass teardown so the fragment holds no
        // references into the destroyed hierarchy.
        super.onDestroyView();
        contentView_ = null;
        backgroundLayout = null;
        pager = null;
        toggleButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new SharedPreferencesInterface_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static HelpFragment_.FragmentBuilder_ builder() {
        return new HelpFragment_.FragmentBuilder_();
    }

    /**
     * Binds the background, pager and toggle fields; the close button is only needed for its click
     * handler and stays local.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        backgroundLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.help_fragment_background_layout));
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        toggleButton = ((ToggleButton) hasViews.internalFindViewById(R.id.toggleButton1));
        View view_help_fragment_close_button = hasViews.internalFindViewById(R.id.help_fragment_close_button);
        if (toggleButton!= null) {
            toggleButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HelpFragment_.this.onToggle();
                }

            });
        }
        if (view_help_fragment_close_button!= null) {
            view_help_fragment_close_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    HelpFragment_.this.close();
                }

            });
        }
        // Runs after the fields and handlers are in place, so it can use the pager and toggle.
        setupViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<HelpFragment_.FragmentBuilder_, HelpFragment>
    {


        @Override
        public HelpFragment build() {
            // Builds this subclass so the bindings above apply, then attaches the builder's
            // arguments.
            HelpFragment_ fragment_ = new HelpFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
