/*
 * A list preference for choosing a notification sound, playing a preview of each item when it is
 * tapped. The constructor reads the ringtoneType attribute, and setRingtoneEntriesAndValues builds
 * parallel title and value arrays: the app sound first, two extra sounds for types 2, 3 or 4, and
 * the system default last as "0". The chosen value lives in mValue and is persisted by setValue.
 * The dialog only records the tapped index and saves it when closed with Ok. One MediaPlayer,
 * created when the dialog is first prepared, plays previews and is stopped on close.
 */
package com.obtarel.raqeb.view;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.obtarel.raqeb.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RingtoneListPreference extends ListPreference{
    private String TAG = "RingtoneListPreference";
    private Context mContext;
	/**
	 * Parallel to mEntries: the value at index i is the sound whose title is at the same index.
	 */
	CharSequence[] mEntryValues;
	CharSequence[] mEntries;
	/**
	 * -1 when the current value is not in the list, so no item starts checked and Ok saves
	 * nothing.
	 */
	private int mClickedDialogEntryIndex;
	/**
	 * Takes the place of ListPreference's own value. getValue, getEntry and all index lookups read
	 * this field.
	 */
	private String mValue;
	private MediaPlayer mMediaPlayer;
	/**
	 * Values 2, 3 and 4 add two extra sounds. Any other value, including the default 1, lists only
	 * the app sound and the system default.
	 */
	private int notificationType;

	public RingtoneListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RingtoneType);
		notificationType = a.getInt(R.styleable.RingtoneType_ringtoneType, 1);
		a.recycle();
		// Built in the constructor, so the arrays exist before any value is set or looked up.
		setRingtoneEntriesAndValues();
	}

	@Override
	public void setValue(String value) {
		mValue = value;
		// Writes to storage only when the preference is persistent.
		persistString(value);
	}

	@Override
	public void setValueIndex(int index) {
		if (mEntryValues != null) {
			// An index outside the list throws.
			setValue(mEntryValues[index].toString());
		}
	}
	@Override
	public String getValue() {
		return mValue;
	}
	@Override
	public CharSequence getEntry() {
		int index = getValueIndex();
		// Null when mValue is null or not listed.
		return index >= 0 && mEntries != null ? mEntries[index] : null;
	}
	@Override
	public int findIndexOfValue(String value) {
		if (value != null && mEntryValues != null) {
			// Every value is distinct, so scanning from the end finds the single match.
			for (int i = mEntryValues.length - 1; i >= 0; i--) {
				if (mEntryValues[i].equals(value)) {
					return i;
				}
			}
		}
		return -1;
	}
	private int getValueIndex() {
		return findIndexOfValue(mValue);
	}

	public String getEntryTitle(String currentPath) {
		try{
			// A value that is not listed falls through to the app name.
			int index = findIndexOfValue(currentPath);
			// Listed values return their own title. Index 0 also shows the app name, so the app
			// sound and an unlisted path read the same.
			if(index >= 0)    return String.valueOf(mEntries[index]);

		}catch(Exception e){
			e.printStackTrace();
		}
		
		return mContext.getString(R.string.app_name);
}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// One player serves every opening of the dialog; onActivityDestroy releases it.
		if (mMediaPlayer == null) mMediaPlayer = new MediaPlayer();
		// Pre-checks the saved choice. With -1, no radio button is selected.
		mClickedDialogEntryIndex = getValueIndex();

		builder.setSingleChoiceItems(mEntries, mClickedDialogEntryIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tap is only recorded and the dialog stays open. onDialogClosed saves the
				// index.
				mClickedDialogEntryIndex = which;
				// "0" parses to a bare relative Uri; playSong swaps it for the system default
				// sound.
				Uri songUri = Uri.parse(mEntryValues[which].toString());
                try {
                    playSong(songUri);
                } catch (IllegalStateException e) {
					e.printStackTrace();
                } catch (IOException e) {
					e.printStackTrace();
                }
            }
		});
		// Both buttons go to DialogPreference's click handling, which later calls onDialogClosed
		// with true only for Ok.
		builder.setPositiveButton("Ok", this);
		builder.setNegativeButton("Cancel", this);
	}

    private void playSong(Uri songUri) throws IllegalArgumentException, IllegalStateException, IOException {
        Log.d(TAG, "playSong :: " + songUri);
        Uri ringtoneUri = songUri;
        // "0" stands for the system default notification sound
        if (songUri.toString().equals("0")) {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // Returns the player to idle, so a new source can be set even while an earlier preview is
        // playing.
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(mContext, ringtoneUri);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        // Prepares off the calling thread. The prepared listener starts playback once the source
        // is ready.
        mMediaPlayer.prepareAsync();
        mMediaPlayer.setOnPreparedListener(mPlayer -> {
            mMediaPlayer.start();
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Reset, not released, on completion or error: the player stays usable for a
                // later preview and for the isPlaying call when the dialog closes.
                mp.reset();
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mediaPlayer.reset();

                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            }
        });
    }

    @Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		try{
			// mMediaPlayer is still null if the dialog was never opened; the catch absorbs the
			// resulting exception.
			mMediaPlayer.release();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void setRingtoneEntriesAndValues(){
		RingtoneManager ringtoneMgr = new RingtoneManager(mContext);
		ringtoneMgr.setType(RingtoneManager.TYPE_NOTIFICATION);

		ringtoneMgr.getCursor().close();
		List<String> entries = new ArrayList<String>();	
		List<String> values = new ArrayList<String>();

		entries.add(mContext.getString(R.string.app_name));
		// The value embeds the numeric raw resource id, so a stored value matches only while that
		// id stays the same.
		values.add(ContentResolver.SCHEME_ANDROID_RESOURCE + "://com.obtarel.raqeb/raw/" + R.raw.overload_ar);

		if (notificationType == 2) {
			entries.add(mContext.getString(R.string.ar_below_notification_sound));
			values.add(ContentResolver.SCHEME_ANDROID_RESOURCE + "://com.obtarel.raqeb/raw/" + R.raw.below_ar);

			entries.add(mContext.getString(R.string.en_below_notification_sound));
			values.add(ContentResolver.SCHEME_ANDROID_RESOURCE + "://com.obtarel.raqeb/raw/" + R.raw.below_en);
		} else if (notificationType == 3) {
			entries.add(mContext.getString(R.string.ar_overflow_notification_sound));
			values.add(ContentResolver.SCHEME_ANDROID_RESOURCE + "://com.obtarel.raqeb/raw/" + R.raw.overflow_ar);

			entries.add(mContext.getString(R.string.en_overflow_notification_sound));
			values.add(ContentResolver.SCHEME_ANDROID_RESOURCE + "://com.obtarel.raqeb/raw/" + R.raw.overflow_en);
		}else if(notificationType == 4){
			// For this type the English sound comes before the Arabic one, the reverse of types 2
			// and 3.
			entries.add(mContext.getString(R.string.en_no_connection_notification_sound));
			values.add(ContentResolver.SCHEME_ANDROID_RESOURCE + "://com.obtarel.raqeb/raw/" + R.raw.no_connection_en);

			entries.add(mContext.getString(R.string.ar_no_connection_notification_sound));
			values.add(ContentResolver.SCHEME_ANDROID_RESOURCE + "://com.obtarel.raqeb/raw/" + R.raw.no_connection_ar);
		}

		entries.add(mContext.getString(R.string.s_default));
		// "0" is the marker playSong checks to use the system default notification sound.
		values.add("0");

		// Gives two items for most types and four for types 2, 3 and 4.
		mEntries = entries.toArray(new CharSequence[entries.size()]);
        mEntryValues = values.toArray(new CharSequence[values.size()]);
		setEntries(mEntries);
		setEntryValues(mEntryValues);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only state saved by this class carries a value; anything else is handed to the
		// superclass unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState)state;
		super.onRestoreInstanceState(myState.getSuperState());
		// Also persists the restored value again.
		setValue(myState.value);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Skips saving on Cancel and when nothing was checked.
		if (positiveResult && mClickedDialogEntryIndex >= 0 && mEntryValues != null) {
			String value = mEntryValues[mClickedDialogEntryIndex].toString();
			// A change listener returning false keeps the old value.
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
		// Stops a preview still playing after either button.
		if(mMediaPlayer.isPlaying()){
			mMediaPlayer.stop();
		}
	}
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// android:defaultValue is read as a string.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, mValue is the fallback used if nothing was stored yet.
		setValue(restorePersistedValue ? getPersistedString(mValue) : (String)defaultValue);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Persistent preferences reload from storage, so their value is not written into the saved
		// state.
		if (isPersistent()) {
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		myState.value = getValue();
		return myState;
	}
	/**
	 * Carries the value across recreation for preferences that are not persistent.
	 */
	private static class SavedState extends BaseSavedState {
		String value;

		public SavedState(Parcel source) {
			super(source);
			// Must read in the same order that writeToParcel writes: superclass state first, then
			// the value.
			value = source.readString();
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Required by Parcelable to rebuild SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};	

	}
}
