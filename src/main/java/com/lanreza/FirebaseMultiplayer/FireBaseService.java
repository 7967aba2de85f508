/*
 * Receives Firebase Cloud Messaging callbacks: it stores a refreshed device token and turns data
 * messages into system notifications or in-app messages. When TavlaActivity.APP_STATE is anything
 * but 2, each recognised data key (inv, friendship_req, friendship_ans, elo_type, improve_ans_id)
 * builds a notification. Tapping that notification opens TavlaActivity with the message fields as
 * extras, and it is posted on the shared channel. When APP_STATE is 2, only elo_type and
 * improve_ans_id are handled, as a short message through MainGamePanel. createNotificationChannel
 * registers the channel named by the builders before each post.
 */
package com.lanreza.FirebaseMultiplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanreza.MainGamePanel;
import com.lanreza.R;
import com.lanreza.TavlaActivity;
import com.lanreza.TavlaApplication;

public class FireBaseService extends FirebaseMessagingService {



    @Override
    public void onNewToken(String token) {
        // The token is only stored in the static field here; nothing in this class sends it on.
        TavlaActivity.PlayerToken = token;
    }



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
               if (TavlaActivity.APP_STATE != 2)
               {
                   // One Intent is shared by every branch. Its extras build up, so the
                   // PendingIntent made by a later branch also carries the keys of earlier ones.
                   Intent intent = new Intent(this, TavlaActivity.class);

                   String inv_id = "";
                   // Each message's PendingIntent has its own request code, so it keeps its own
                   // extras.
                   int request_code = (int) System.currentTimeMillis();

                   // Only the last matching builder is posted
                   NotificationCompat.Builder builder = null;

                   if (remoteMessage.getData().containsKey("inv")) {
                       inv_id = remoteMessage.getData().get("inv");
                       intent.putExtra("invitation", inv_id);
                       // NEW_TASK is needed to start an activity from a service context.
                       // CLEAR_TASK drops the existing task, so TavlaActivity starts fresh and
                       // reads the extras.
                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                       // FLAG_IMMUTABLE is required on API 31+.
                       PendingIntent pendingIntent = PendingIntent.getActivity(this, request_code, intent,
                               PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                       builder = new NotificationCompat.Builder(this, "backgammon20games_channel")
                               .setSmallIcon(R.mipmap.ic_launcher) //set icon for notification
                               .setContentTitle("") //set title of notification
                               .setContentText(TavlaApplication.getTavlaString(R.string.id_new_inv_for)) //this is notification message
                               .setPriority(NotificationCompat.PRIORITY_DEFAULT) //set priority of notification
                               .setContentIntent(pendingIntent)
                               .setAutoCancel(true);

                       // The channel must exist on API 26+ before a notification is posted to it,
                       // so it is registered in each branch that builds one.
                       createNotificationChannel();
                   }

                   // A friendship request carries friendship_req, player_id and player_name, and
                   // player_name replaces the %% placeholder in the text.
                   if (remoteMessage.getData().containsKey("friendship_req")) {
                       String friendship_id = remoteMessage.getData().get("friendship_req");
                       String player_id = remoteMessage.getData().get("player_id");
                       String player_name = remoteMessage.getData().get("player_name");
                       intent.putExtra("friendship_req", friendship_id);
                       intent.putExtra("player_id", player_id);
                       intent.putExtra("player_name", player_name);
                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                       PendingIntent pendingIntent = PendingIntent.getActivity(this, request_code, intent,
                               PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


                       builder = new NotificationCompat.Builder(this, "backgammon20games_channel")
                               .setSmallIcon(R.mipmap.ic_launcher)
                               .setContentTitle("")
                               .setContentText(TavlaApplication.getTavlaString(R.string.id_request_friendship).replace("%%", player_name))
                               .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                               .setContentIntent(pendingIntent)
                               .setAutoCancel(true);
                       createNotificationChannel();

                   }


                   // A friendship answer carries no player_id; only the id and player_name go into
                   // the extras and text.
                   if (remoteMessage.getData().containsKey("friendship_ans")) {
                       String friendship_id = remoteMessage.getData().get("friendship_ans");
                       String player_name = remoteMessage.getData().get("player_name");
                       intent.putExtra("friendship_ans", friendship_id);
                       intent.putExtra("player_name", player_name);
                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                       PendingIntent pendingIntent = PendingIntent.getActivity(this, request_code, intent,
                               PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


                       builder = new NotificationCompat.Builder(this, "backgammon20games_channel")
                               .setSmallIcon(R.mipmap.ic_launcher)
                               .setContentTitle("")
                               .setContentText(TavlaApplication.getTavlaString(R.string.id_you_are_friend).replace("%%", player_name)) //this is notification message
                               .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                               .setContentIntent(pendingIntent)
                               .setAutoCancel(true);
                       createNotificationChannel();

                   }

                   if (remoteMessage.getData().containsKey("elo_type")) {
                       String elo_type = remoteMessage.getData().get("elo_type");
                       String elo_lose_place = remoteMessage.getData().get("elo_lose_place");
                       String elo_vg = remoteMessage.getData().get("vid_game");
                       // vid_game is used as an index into vid_game_names. When it is past the
                       // end, for example 7 with five names, the title stays "Backgammon".
                       int vg = Integer.parseInt(elo_vg);
                       intent.putExtra("vid_game", elo_vg);
                       intent.putExtra("elo_type", elo_type);
                       intent.putExtra("elo_lose_place", elo_lose_place);
                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                       PendingIntent pendingIntent = PendingIntent.getActivity(this, request_code, intent,
                               PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                       String GameTitle = "Backgammon";
                       if (MainGamePanel.vid_game_names.size() > vg)
                           GameTitle = MainGamePanel.vid_game_names.get(vg);

                       String ELO_type = TavlaApplication.getTavlaString(R.string.id_all_time);
                       // Only "cm", in any case, selects the this-month label; any other value
                       // shows all-time.
                       if (elo_type.equalsIgnoreCase("cm"))
                           ELO_type = TavlaApplication.getTavlaString(R.string.id_this_month);

                       builder = new NotificationCompat.Builder(this, "backgammon20games_channel")
                               .setSmallIcon(R.mipmap.ic_launcher) //set icon for notification
                               .setContentTitle(TavlaApplication.getTavlaString(R.string.id_elo_rating_) + " : " + ELO_type) //set title of notification
                               .setContentText(TavlaApplication.getTavlaString(R.string.id_lose_elo_place).
                                       replace("%N", elo_lose_place).replace("%G", GameTitle)) //this is notification message
                               .setPriority(NotificationCompat.PRIORITY_DEFAULT) //set priority of notification

                               .setContentIntent(pendingIntent);

                        // Unlike the invitation and friendship notices, this one stays in the
                        // shade after it is tapped.
                        builder.setAutoCancel(false);
                           createNotificationChannel();

                   }


                   if (remoteMessage.getData().containsKey("improve_ans_id")) {
                       // The answer fields are kept in TavlaActivity's statics as well as the
                       // extras, so they are set even if the notification is never tapped.
                       TavlaActivity.improve_ans_id = remoteMessage.getData().get("improve_ans_id");
                       TavlaActivity.improve_ans_text = remoteMessage.getData().get("improve_ans_text");
                       TavlaActivity.improve_ans_ver = remoteMessage.getData().get("improve_ans_ver");
                       TavlaActivity.improve_ans_date = remoteMessage.getData().get("improve_ans_date");
                       intent.putExtra("improve_ans_id", TavlaActivity.improve_ans_id);
                       intent.putExtra("improve_ans_text", TavlaActivity.improve_ans_text);
                       intent.putExtra("improve_ans_ver", TavlaActivity.improve_ans_ver);
                       intent.putExtra("improve_ans_date", TavlaActivity.improve_ans_date);
                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                       PendingIntent pendingIntent = PendingIntent.getActivity(this, request_code, intent,
                               PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                       builder = new NotificationCompat.Builder(this, "backgammon20games_channel")
                               .setSmallIcon(R.mipmap.ic_launcher) //set icon for notification
                               .setContentTitle(TavlaApplication.getTavlaString(R.string.app_name)) //set title of notification
                               .setContentText(TavlaApplication.getTavlaString(R.string.id_answer)) //this is notification message
                               .setPriority(NotificationCompat.PRIORITY_DEFAULT) //set priority of notification
                               .setContentIntent(pendingIntent)
                               .setAutoCancel(false);
                       createNotificationChannel();

                   }

                   // builder is null when no known key was present, and then nothing is posted.
                   if (builder != null) {
                       NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                       // A notification is identified by its tag and id. With id 0 and a
                       // millisecond tag, each post adds a new one instead of replacing the last,
                       // unless two arrive in the same millisecond.
                       notificationManagerCompat.notify(String.valueOf(System.currentTimeMillis()), 0, builder.build());
                   }


               } else {
                   // In this state the same text is shown in-game instead of as a notification,
                   // and no Intent is built.
                   if (remoteMessage.getData().containsKey("elo_type")) {
                       String elo_lose_place = remoteMessage.getData().get("elo_lose_place");
                       String elo_vg = remoteMessage.getData().get("vid_game");
                       int vg = Integer.parseInt(elo_vg);
                       String GameTitle = "Backgammon";
                       if (MainGamePanel.vid_game_names.size() > vg)
                           GameTitle = MainGamePanel.vid_game_names.get(vg);
                       MainGamePanel.ShowFastMessage(
                               TavlaApplication.getTavlaString(R.string.id_elo_rating_) + " : " +
                                       TavlaApplication.getTavlaString(R.string.id_lose_elo_place).
                                               replace("%N", elo_lose_place).replace("%G", GameTitle), 1);
                   }


                   if (remoteMessage.getData().containsKey("improve_ans_id")) {
                       TavlaActivity.improve_ans_id = remoteMessage.getData().get("improve_ans_id");
                       TavlaActivity.improve_ans_text = remoteMessage.getData().get("improve_ans_text");
                       TavlaActivity.improve_ans_ver = remoteMessage.getData().get("improve_ans_ver");
                       TavlaActivity.improve_ans_date = remoteMessage.getData().get("improve_ans_date");
                       MainGamePanel.ShowFastMessage(TavlaApplication.getTavlaString(R.string.id_answer), 1);
                       // DrawIT is set to 4 after storing the answer fields.
                       MainGamePanel.DrawIT = 4;
                   }

               }
    }

    /**
     * Creating a channel that already exists with the same id does not add a second one, so
     * repeated calls are harmless.
     */
    private void createNotificationChannel()
    {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id must match the one passed to every builder; otherwise the notifications have
            // no channel on API 26+.
            NotificationChannel channel = new NotificationChannel("backgammon20games_channel", "Backgammon20Games", importance);
            channel.setDescription("Backgammon 20 Games");
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }


}
