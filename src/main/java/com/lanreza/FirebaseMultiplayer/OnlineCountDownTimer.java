package com.lanreza.FirebaseMultiplayer;

import android.os.CountDownTimer;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

/**
 * Counts down and, on each tick, writes ServerValue.TIMESTAMP under the room's "slt" child when
 * isServer is set, or under "clt" otherwise.
 */
public class OnlineCountDownTimer extends CountDownTimer {


    public OnlineCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Rooms of two characters or fewer, including the default empty one, are skipped.
        if ((Ref != null)  && (Room.length() > 2))
         Ref.child(Room).child(isServer?"slt":"clt").setValue(ServerValue.TIMESTAMP).addOnFailureListener(new OnFailureListener() {
             @Override
             public void onFailure(@NonNull Exception e) {
                 // Retry the write once
                 if ((Ref != null)  && (Room.length() > 2))
                 Ref.child(Room).child(isServer?"slt":"clt").setValue(ServerValue.TIMESTAMP);
             }
         });
    }

    @Override
    public void onFinish() {

    }

    public String Room = "";
    public DatabaseReference Ref = null;
    /**
     * A boxed Boolean: set to null, it throws on unboxing in onTick.
     */
    public Boolean isServer = false;
}
