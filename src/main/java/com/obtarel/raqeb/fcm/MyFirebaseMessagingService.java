/*
 * Turns incoming push messages into one local notification that opens the tanks list, and reports
 * each refreshed push token to the server. onMessageReceived sets the notificationType field from
 * the data payload's "reason" and then calls sendNotification. sendNotification asks
 * getRingtoneUriFromPref for a sound URI and a channel id, and both depend on that field, so the
 * field must be set before the call. On Android O and later the sound is attached to a
 * notification channel, and on older versions it goes on the builder. onNewToken hands the token
 * to sendTokenToServer, which fetches a timestamp, sends a user update and clears the stored
 * "sent" flag when the upload fails.
 */
package com.obtarel.raqeb.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.activities.TanksListActivity;
import com.obtarel.raqeb.enums.NotificationType;
import com.obtarel.raqeb.misc.Helper;
import com.obtarel.raqeb.misc.User;
import com.obtarel.raqeb.misc.Utils;
import com.obtarel.raqeb.model.MessageResponsePojoModel;
import com.obtarel.raqeb.rest.TimeAndTokenHelper;
import com.obtarel.raqeb.rest.services.Params;
import com.obtarel.raqeb.rest.services.UsersService;
import com.obtarel.raqeb.security.QuickSharedPreferences;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final int NOTIFICATION_ID = 100;
    private static final String OVERFLOW = "overflow";
    private static final String LIMIT = "limit";
    private static final String NO_CONNECTION = "no_connection";
    /**
     * Both entry points set this to the service itself; getRingtoneUriFromPref and getLargeIcon
     * read it, so they depend on one of those entry points having run first.
     */
    private Context context;
    private String title;
    private String message;
    private String subText;
    /**
     * Drives which sound preference and channel are picked; reset to NORMAL for every message.
     */
    private NotificationType notificationType = NotificationType.NORMAL;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        context = this;
        // The same service instance can handle many messages, so without this reset a message with
        // no reason would get the sound and channel of the previous overflow or limit alert.
        notificationType = NotificationType.NORMAL;
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();

            Log.e("FCM FROM", remoteMessage.getFrom());

            String deviceId = "";
            String msg;
            String raqebNotifyMsg;

            // The key is chosen by the UI language; if that key is absent, msg is null.
            if (Utils.isArabic()){
                msg = data.get("message_ar");
            }else {
                msg = data.get("message_en");
            }

            // device_id may be absent and give null, which sendNotification's isEmpty check treats
            // the same as empty, so no extra is added.
            deviceId = data.get("device_id");

            Log.d(TAG, "Message: "+msg);

            // The values "overflow" and "limit" are matched case-sensitively and replace the text
            // passed to the activity with a fixed string. Any other reason keeps the server text,
            // and "no_connection" is matched in any case, so "NO_CONNECTION" still selects
            // NO_CONNECTION.
            if (data.containsKey("reason")) {
                if (data.get("reason").equals(OVERFLOW)) {
                    notificationType = NotificationType.OVERFLOW;
                    raqebNotifyMsg = getString(R.string.notify_overflow_msg);
                } else if (data.get("reason").equals(LIMIT)) {
                    notificationType = NotificationType.BELOW_THRESHOLD;
                    raqebNotifyMsg = getString(R.string.notify_below_critical_msg);
                } else {
                    raqebNotifyMsg = msg;
                    if (data.get("reason").equalsIgnoreCase(NO_CONNECTION))
                        notificationType = NotificationType.NO_CONNECTION;
                }
            } else {
                raqebNotifyMsg = msg;
            }

            // The visible notification text is always msg, while raqebNotifyMsg only travels to
            // the activity as an extra.
            sendNotification(msg, deviceId, raqebNotifyMsg);

        }

        // This payload is handled independently of the data branch: notificationType keeps
        // whatever value that branch set, and because both calls use the same notification id, the
        // second notification replaces the first.
        if (remoteMessage.getNotification() != null) {
            if (!TextUtils.isEmpty(remoteMessage.getNotification().getBody())) {
                String msg = remoteMessage.getNotification().getBody();
                title = getString(R.string.app_name);
                subText = "";
                // Empty device id and message mean neither extra is put on the intent.
                sendNotification(msg, "", "");
            }
        }
    }

    /**
     * Builds and posts the alert. The activity extras are added only when non-empty, so the
     * activity can test for their presence, and the sound and channel come from the preference
     * lookup.
     */
    private void sendNotification(String message, String deviceId, String notifyMessage) {

        // This must run first, because the channel id it returns is passed to the builder's
        // constructor.
        Pair<Uri, String> soundDataPref = getRingtoneUriFromPref();

        Intent intent = new Intent(this, TanksListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(deviceId)) {
            intent.putExtra("deviceId", deviceId);
        }
        if (!TextUtils.isEmpty(notifyMessage)) {
            intent.putExtra("notifyMessage", notifyMessage);
        }
        // ONE_SHOT means the intent can be sent only once; UPDATE_CURRENT puts this alert's extras
        // into a pending intent kept from an earlier alert.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, soundDataPref.second)
                .setSmallIcon(Helper.getNotificationIcon())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(true);
        // A null URI means the system default channel was chosen, so the system default sound,
        // vibration and lights are used instead of a custom sound.
        if (soundDataPref.first == null) {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        Bitmap largeIcon = getLargeIcon();
        if (largeIcon != null) notificationBuilder.setLargeIcon(largeIcon);

        if (notificationManager != null) {

            // From O onward the channel's sound is used and the builder's sound is ignored; once a
            // channel with a given id exists, the system keeps its original sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.channel_name);
                String description = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(soundDataPref.second, name, importance);
                channel.setDescription(description);
                if (soundDataPref.first != null) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();

                    channel.setSound(soundDataPref.first,
                            audioAttributes);
                }

                notificationManager.createNotificationChannel(channel);
            } else {
                // Before O there are no channels, so a custom sound has to be set on the builder
                // itself.
                if (soundDataPref.first != null) {
                    notificationBuilder.setSound(soundDataPref.first);
                }
            }
            // The fixed id means each new alert replaces the one currently shown instead of
            // stacking.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * getRingtone can return null, and the resulting exception is caught here together with any
     * playback failure.
     */
    private void playSound(Uri soundUri) {
        try {
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the sound URI and the channel id for the current notificationType. The sound is the
     * stored path for that type, otherwise a bundled raw sound chosen by type and language. The
     * channel id is the stored one, otherwise a language-specific default. The URI is nulled when
     * the result is the system default channel.
     */
    private Pair<Uri, String> getRingtoneUriFromPref() {

        // This starts as the system channel id and is read only by the NORMAL branch below.
        String defaultChannelId = getString(R.string.default_system_notification_channel_id);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String soundPathFromPref = "";
        Uri ringtone;
        String channelIdFromPref;
        if (notificationType == NotificationType.NORMAL) {
            soundPathFromPref = sharedPreferences.getString(context.getString(R.string.normal_notification_pref), "");
        } else if (notificationType == NotificationType.BELOW_THRESHOLD) {
            soundPathFromPref = sharedPreferences.getString(context.getString(R.string.below_threshold_notification_pref), "");
        } else if (notificationType == NotificationType.OVERFLOW) {
            soundPathFromPref = sharedPreferences.getString(context.getString(R.string.overflow_notification_pref), "");
        } else if (notificationType == NotificationType.NO_CONNECTION) {
            soundPathFromPref = sharedPreferences.getString(context.getString(R.string.no_connection_notification_pref), "");
        }

        // With no stored sound path, a sound bundled with the app is used.
        if (TextUtils.isEmpty(soundPathFromPref)) {
            if (notificationType == NotificationType.NORMAL) {
                // The URI is built from the package name and the numeric raw resource id.
                ringtone = Uri.parse("android.resource://com.obtarel.raqeb/raw/" + R.raw.overload_ar);
                // Only NORMAL uses the app's default channel when no channel was chosen.
                defaultChannelId = getString(R.string.default_raqeb_notification_channel_id);
            } else {
                if (!Utils.isArabic()) {
                    if (notificationType == NotificationType.BELOW_THRESHOLD) {
                        ringtone = Uri.parse("android.resource://com.obtarel.raqeb/raw/" + R.raw.below_en);
                    } else if (notificationType == NotificationType.NO_CONNECTION) {
                        ringtone = Uri.parse("android.resource://com.obtarel.raqeb/raw/" + R.raw.no_connection_en);
                    } else {
                        // The remaining case here is OVERFLOW.
                        ringtone = Uri.parse("android.resource://com.obtarel.raqeb/raw/" + R.raw.overflow_en);
                    }
                } else {
                    if (notificationType == NotificationType.BELOW_THRESHOLD) {
                        ringtone = Uri.parse("android.resource://com.obtarel.raqeb/raw/" + R.raw.below_ar);
                    } else if (notificationType == NotificationType.NO_CONNECTION) {
                        ringtone = Uri.parse("android.resource://com.obtarel.raqeb/raw/" + R.raw.no_connection_ar);
                    } else {
                        ringtone = Uri.parse("android.resource://com.obtarel.raqeb/raw/" + R.raw.overflow_ar);
                    }
                }
            }
        } else {
            ringtone = Uri.parse(soundPathFromPref);
        }

        // Each alert type reads its own stored channel id and falls back to the Arabic or English
        // default channel for that type.
        if (notificationType == NotificationType.BELOW_THRESHOLD) {
            channelIdFromPref = sharedPreferences.getString(getString(R.string.below_channel_id_pref), Utils.isArabic() ? getString(R.string.below_notification_ar_channel_id) : getString(R.string.below_notification_en_channel_id));
        } else if (notificationType == NotificationType.NO_CONNECTION) {
            channelIdFromPref = sharedPreferences.getString(getString(R.string.no_connection_channel_id_pref), Utils.isArabic() ? getString(R.string.no_internet_notification_ar_channel_id) : getString(R.string.no_internet_notification_en_channel_id));
        } else if (notificationType == NotificationType.OVERFLOW) {
            channelIdFromPref = sharedPreferences.getString(getString(R.string.overflow_channel_id_pref), Utils.isArabic() ? getString(R.string.overflow_notification_ar_channel_id) : getString(R.string.overflow_notification_en_channel_id));
        } else {
            // Example: with no stored sound and no stored channel, NORMAL gets the app's own
            // default channel and the bundled sound; with a stored sound but no stored channel, it
            // gets the system channel id, and the check below then nulls the URI.
            channelIdFromPref = sharedPreferences.getString(getString(R.string.normal_channel_id_pref), defaultChannelId);
        }

        // A null URI is the signal sendNotification uses to fall back to the system defaults.
        if (channelIdFromPref.equals(getString(R.string.default_system_notification_channel_id))) {
            ringtone = null;
        }

        return new Pair<>(ringtone, channelIdFromPref);
    }

    /**
     * Returns null if decoding fails, and the caller then sets no large icon.
     */
    public Bitmap getLargeIcon() {
        try {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.alert);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        sendTokenToServer(token);
    }

    /**
     * Fetches a server timestamp, then sends the user update with the token, the device language
     * and an empty string. The work runs on a new thread and the results are delivered on the main
     * thread. Only failures write to storage, setting SENT_TOKEN_TO_SERVER to false; a successful
     * upload writes nothing.
     */
    private void sendTokenToServer(final String fcmToken) {
        context = this;
        TimeAndTokenHelper.getTimestampObservable()
                .flatMap(new Func1<String, Observable<Response<MessageResponsePojoModel>>>() {
                    @Override
                    public Observable<Response<MessageResponsePojoModel>> call(String timeStamp) {
                        try {
                            Log.d(TAG, "Timestamp: "+timeStamp);
                            // Building the User inside the try turns any failure into
                            // Observable.error, which reaches onError instead of throwing out of
                            // flatMap.
                            User user = new User(context);
                            return UsersService.getInstance(true).getUpdateUserObservable(
                                    user.getUserId(),
                                    Params.Users.updateUser(timeStamp, user, fcmToken,
                                            Locale.getDefault().getLanguage(), ""));
                        } catch (Exception e) {
                            return Observable.error(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Response<MessageResponsePojoModel>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network or timestamp failure marks the token as not sent.
                        QuickSharedPreferences.putBoolean(context, QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
                    }

                    @Override
                    public void onNext(Response<MessageResponsePojoModel> messageResponsePojoModelResponse) {
                        // An error code is a failure too.
                        if (!messageResponsePojoModelResponse.isSuccessful())
                            QuickSharedPreferences.putBoolean(context, QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
                    }
                });
    }
}
