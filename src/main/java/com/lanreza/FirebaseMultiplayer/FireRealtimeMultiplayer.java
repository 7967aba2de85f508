/*
 * Runs a two-player online game over Firebase Realtime Database. A player joins a per-game search
 * queue under "wr2", sends or accepts a friend game request under "pr_r", or trades a
 * six-character code under "gc" to become friends. Each waiting path watches an "rr" child until a
 * room id appears, then GameCore reads that room, picks the server or client role by matching this
 * player's id against the room's "s" and "c" ids, publishes ratings and attaches listeners. From
 * then on the server writes data to "sd" and reads "cd", and the client does the reverse, through
 * SendData and RecieveData. Every listener is kept in a field so ClearAllandStop can detach it and
 * delete this player's queue entry or request, and searchhidedisconnect is the usual exit that
 * does this and closes the dialog.
 */
package com.lanreza.FirebaseMultiplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.lanreza.Interface.TavlaButton;
import com.lanreza.Interface.TavlaDialog;
import com.lanreza.Interface.TavlaExecParams;
import com.lanreza.Interface.backGroundView;
import com.lanreza.MainGamePanel;
import com.lanreza.R;
import com.lanreza.TavlaActivity;
import com.lanreza.TavlaApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One instance carries one session; its room, request and queue keys plus the stored listeners are
 * what ClearAllandStop uses to undo whatever the session set up.
 */
public class FireRealtimeMultiplayer {

	// to global static Variable with FireRealtimeMultiplayer object
	public static FireRealtimeMultiplayer currentFB = null;
	/**
	 * Static, so shared by all instances; FinishGame returns at once when it is true and sets it
	 * before writing the finish flag, which keeps a second FinishGame call from writing again.
	 */
	public static boolean GameIsFinished = false;
	/**
	 * Opponent's time value, 90 by default; GameCore replaces it with the room's "sot" for a
	 * client or "cot" for a server, so a stored "120" becomes 120. Being static, the last parsed
	 * value carries over to a later game whose value fails to parse.
	 */
	public static long OP_TIME = 90;
	/**
	 * Set to FBMultiSearching by BeginSearchForPlayers, to FBMultiGameStarting when GameCore runs
	 * the start handshake, and back to FBMultiFree by searchhidedisconnect; GameCore reads it to
	 * decide whether an opponent status of "none" should end the search with a disconnect message.
	 */
	public int FBMultiState = FBMultiFree;
	public static final int FBMultiFree = 0;
	public static final int FBMultiSearching = 1;
	public static final int FBMultiGameStarting = 2;
	public static final int FBMultiGameStarted = 3;
	/**
	 * Set to this in the constructor and nulled at the end of ClearAllandStop; callbacks that
	 * compare it with currentFB stop once the two no longer match.
	 */
	private FireRealtimeMultiplayer selfFB = null;


	/**
	 * Chosen in GameCore: true when the room's "s" id is this player's. It decides which room
	 * children this side writes (sd, sf, ss, sv) and which it listens to (cd, cs); the client uses
	 * the mirror set.
	 */
	private boolean isServerVAR = false;
	/**
	 * Cleared at the start of GameCore's read and set once the room snapshot is parsed; only when
	 * it is true does GameCore go on to start the timer and the data listeners.
	 */
	private boolean playerexists = false;
	// Player IDs
	private final String PlayerID, PlayerNAME;
	/**
	 * opponent_name and opponent_id are filled from the room in GameCore; friendship_id is set by
	 * JoinGame or CreateGameAndWaitFriend and cleared by BeginSearchForPlayers.
	 */
	public String opponent_name = "";
	public String opponent_id = "";
	public String friendship_id = "";


	// ID rooma u kojoj igraju
	public String room = "";
	// game type
	private final int VidGame;
	/**
	 * Ratings stay at -1 until known: own values are set after GameCore's writes succeed, opponent
	 * values when the other side's rating child holds a positive number.
	 */
	public long MY_ELO_CM = -1, MY_ELO_ALL = -1, OP_ELO_CM = -1, OP_ELO_ALL = -1;

	/**
	 * waitingPlayer is the queue key "PlayerID_millis" while searching, and ClearAllandStop
	 * deletes that entry and blanks it. friendship_code is the gc node this player created or
	 * entered.
	 */
	private String waitingPlayer = "", friendship_code;
	/**
	 * invite is the pr_r or wf key this player wrote; join_request is the pr_r key it accepted.
	 * ClearAllandStop uses both to find the rr watcher and deletes pr_r/<invite> when invite is
	 * not empty.
	 */
	private String invite = "", join_request = "";
	/**
	 * Each field keeps the listener object handed to Firebase so it can be removed later; a null
	 * field means nothing is held for that role.
	 */
	private ValueEventListener FB_WAITING_ROOM, FB_PLAYING_ROOM, FB_LISTENING_ONLINE_STATUS, FB_ONLINE_STATUS;
	private ValueEventListener FB_ENTERCODE, FB_GENERATECODE, FB_WAITING_PR_ROOM, FB_GETELO, FB_GETELO2;
	/**
	 * FB_DB_ONLINE is the database root; every path here is built from it except the friend data
	 * under TavlaActivity.friends_db_ref and the flag images in Firebase Storage.
	 */
	public final FirebaseDatabase database;
	public final DatabaseReference FB_DB_ONLINE;
	/**
	 * Watcher on the opponent's "a" value under friends_db_ref, attached in GameCore and removed
	 * in ClearAllandStop by opponent_id, so opponent_id has to name the same opponent in between.
	 */
	private ValueEventListener FB_OPPONENT_STATUS;
	private DatabaseReference isOnlineRef;

	public boolean Enabled = true;
	/**
	 * onlinerunanble takes the database offline and reports through otherleft(true); onlinehandler
	 * is bound to the main looper, so a runnable posted to it runs on the UI thread.
	 */
	public Handler onlinehandler;
	public Runnable onlinerunanble;

	/**
	 * Cancels the shared static presence timer first, since it may still be running for an earlier
	 * instance's room.
	 */
	public FireRealtimeMultiplayer(String player_id,String player_name,int vid_game){
		if(isOnlineTimer!=null){
			isOnlineTimer.cancel();
			isOnlineTimer = null;
		}
		onlinehandler = new Handler(Looper.getMainLooper());
		onlinerunanble = new Runnable() {
			@Override
			public void run() {
				FireRealtimeMultiplayer.this.database.goOffline();
				TavlaApplication.log(TavlaActivity.devicename+"-onlinerunanble-run", "otherleft");
				TavlaActivity.getInstance().otherleft(true);
			}
		};
	    selfFB = this;
		database = FirebaseDatabase.getInstance();
		// setPersistenceEnabled has to be called before the database is first used and throws
		// afterwards, so for a second or later instance the exception is swallowed and persistence
		// stays as first set.
		try{
			database.setPersistenceEnabled(true);
		}catch(Exception ex){

		}
		// goOnline undoes an earlier goOffline, which onlinerunanble issues, so a new session
		// reconnects.
		database.goOnline();
		FB_DB_ONLINE = database.getReference();
		// Only the root is left unsynced here; GameCore turns keepSynced on for the room node
		// alone.
		FB_DB_ONLINE.keepSynced(false);

		VidGame = vid_game;
		PlayerID = player_id;
		// Names are stored upper case, so "abc" becomes "ABC"; the name fields this class writes
		// (n, p_n, id_n) all carry this form.
		PlayerNAME = player_name.toUpperCase();
		room = "";
		// recieve_single_char is reset to 0 here and in GameCore, and set to 1 by the server side
		// just before it starts the game.
		TavlaActivity.getInstance().recieve_single_char = 0;
	}
/**
 * Writes under the current room and does nothing before a room is known.
 */
public void setRoomValue(String key,Object value,OnCompleteListener listener){
		if(!room.equalsIgnoreCase("")){
			setRoomValue2(room,key,value,listener);
		}
}
/**
 * Writes once and, on failure, once more. A given listener is attached both to the first write and
 * to the retry, so after a failure it is called for each attempt, including the failed one.
 */
public void setRoomValue2(final String _room,final String key, final Object value, final OnCompleteListener listener){
		if(!_room.equalsIgnoreCase("")){
			if(listener!=null){
			FB_DB_ONLINE.child(_room).child(key).setValue(value).addOnFailureListener( new OnFailureListener() {
					public void onFailure(Exception e) {
					FB_DB_ONLINE.child(_room).child(key).setValue(value).addOnCompleteListener(listener);
			   }} ).addOnCompleteListener(listener);
			}else{
				FB_DB_ONLINE.child(_room).child(key).setValue(value).addOnFailureListener( new OnFailureListener() {
					public void onFailure(Exception e) {
						FB_DB_ONLINE.child(_room).child(key).setValue(value);
					}} );
			}
		}
}
	public void CheckCodeForFriendShip(String code){
		// Characters Firebase keys reject (. # $ [ ]) are stripped, and commas as well, so the
		// code can serve as a key: "AB.C#12" becomes "ABC12".
		code = code.replace(",", "").replace(".", "").replace("#", "").replace("$", "").replace("[", "").replace("]", "");
		// The "fr" watcher sits on the entered code, so that is where ClearAllandStop detaches it.
		friendship_code = code;
		ShowSearchPlayerDialog(TavlaActivity.getInstance().board,TavlaApplication.getTavlaString(R.string.id_searching),code);
		// The code node is read once; its creator, in GenerateCodeForFriendShip, watches the
		// node's "op" child, which this method fills next.
		FB_DB_ONLINE.child("gc").child(code).addListenerForSingleValueEvent(
					new ValueEventListener() {
						@Override
						public void onDataChange(final DataSnapshot snapshot) {
							// No node means the code was never written or was removed by its
							// creator's onDisconnect, so the search ends.
							if(snapshot.getValue()==null){
								MainGamePanel.ShowFastMessage(TavlaApplication.getTavlaString(R.string.id_not_found), 1);
								searchhidedisconnect();
								return;
							}
							final HashMap values = new HashMap();
							// Needs a signed-in auth user, because getCurrentUser() returns null
							// otherwise.
							values.put("id", TavlaActivity.getInstance().FBAuth.getCurrentUser().getUid());
							values.put("n", PlayerNAME);
							// Falls back to the generic opponent string when the creator stored no
							// name.
							final String friend_name = (snapshot.child("n").getValue()==null) ? TavlaApplication.getTavlaString(R.string.id_Opponent) : (String) snapshot.child("n").getValue();
							// Writing this player's id and name into "op" is the signal the code's
							// creator waits for.
							snapshot.child("op").getRef().setValue(values).addOnCompleteListener(new OnCompleteListener() {
								@Override
								public void onComplete(Task task) {
									if(task.isSuccessful()){
										// The creator answers by putting a friendship id into
										// "fr", and this watcher waits for that answer.
										final Query query = snapshot.child("fr").getRef();
										ValueEventListener vel = new ValueEventListener() {
											@Override
											public void onDataChange(final DataSnapshot snapshot) {
												// "fr" starts as an empty string, so a value longer
												// than four characters is taken as the friendship id
												// having arrived.
												if(snapshot.getValue()!=null && ((String) snapshot.getValue()).length()>4){
													// ima frindship
													searchhidedisconnect();
													TavlaActivity.getInstance().show_message("",
															TavlaApplication.getTavlaString(R.string.id_you_are_friend).replace("%%", friend_name
															), null);

												}
											}
											@Override
											public void onCancelled(DatabaseError e) {
											}
										};
										query.addValueEventListener(vel);
										FB_ENTERCODE = vel;
									}else{
										MainGamePanel.ShowFastMessage("Error! Try again to enter the code.", 1);
										searchhidedisconnect();
									}
									// The Back button is shown again whether the write worked or
									// not.
									if(btn!=null){btn.setVisibility(View.VISIBLE);}
								}
							});
						}
					@Override
					public void onCancelled(DatabaseError e) {
					}
					}
				);
	}

	/**
	 * Reads the opponent's "a" value once; if it is "0" while the board is on screen 2 with
	 * current_player 2, the opponent is reported gone with otherleft(false). Any throwable, for
	 * instance from a null friends_db_ref, is swallowed.
	 */
	public void CheckOponentStatus(){
		try{
			TavlaActivity.getInstance().friends_db_ref.child("u").child(opponent_id).child("a").addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot snapshot) {
					if(TavlaActivity.getInstance().board.GetActiveGame().current_player==2
							&& TavlaActivity.getInstance().board.current_screen==2
							&& snapshot.getValue()!=null && ((String) snapshot.getValue()).equalsIgnoreCase("0")){
						TavlaActivity.getInstance().otherleft(false);
					}
				}
				@Override
				public void onCancelled(DatabaseError e) {
				}
			});
		}catch(Throwable ex){

		}
	}

	/**
	 * Before sending, checks whether the opponent has already invited this player: "wf" entries
	 * are queried by "f_id" equal to this player's uid, which selects invitations addressed to
	 * them.
	 */
	public void sendInvitationForFriendship(final MainGamePanel.OnlineOpponent op){
		// The lookup needs this player's id, so without sign-in it runs again from the sign-in
		// callback.
		if(!TavlaActivity.getInstance().isSignedIn()){
			TavlaActivity.getInstance().beginUserInitiatedSignIn(new MainGamePanel.ExecCode(){
				public void Exec() {
					sendInvitationForFriendship(op);
				}
			},false,-1);
			return;
		}
		Query q = FB_DB_ONLINE.child("wf").orderByChild("f_id");
		q = q.equalTo(TavlaActivity.getInstance().FBAuth.getCurrentUser().getUid());
		TavlaActivity.getInstance().board.send_request_from_screen_3 = true;
		q.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(final DataSnapshot snapshot) {
				// If an entry came from op.id in "p_id", the friendship is created at once and no
				// new invitation goes out; with no entries, or none from op.id, a fresh invitation
				// is written.
				Iterator<DataSnapshot> iter = snapshot.getChildren().iterator();
				Boolean valid = false;
				if(snapshot.getChildrenCount()==0) _sendInvitationForFriendship(op);
				else {
					while(iter.hasNext()){
						final DataSnapshot next = iter.next();
						// Assumes every returned entry has a "p_id"; a missing one throws inside
						// the callback.
						if(((String)next.child("p_id").getValue()).equalsIgnoreCase(op.id)){
							valid = true;
							TavlaActivity.getInstance().firebaseCreateFriendship(op.id, op.name, new TavlaActivity.FriendshipCreated() {
								public void Created(FireFriendShip f) {
									// Setting "f_ans" to 1 on the found invitation marks it as
									// answered.
									next.getRef().child("f_ans").setValue(1);
									// Only while the board is on screen 3 is the new friendship
									// tied to the active game and the last opponent.
									if(TavlaActivity.getInstance().board.current_screen==3){
										TavlaActivity.getInstance().board.GetActiveGame().friendship = f;
										TavlaActivity.getInstance().board.last_opponent.friendship_id = f.friendship_id;
									}
									MainGamePanel.ShowFastMessage(TavlaApplication.getTavlaString(R.string.id_you_are_friend).replace("%%",(String)next.child("p_n").getValue()), 1);
								}
							});
						}
					}
					if(valid == false) _sendInvitationForFriendship(op);
				}
			}
			@Override
			public void onCancelled(DatabaseError e) {
				// If the query is cancelled the check is skipped and the invitation is sent
				// anyway.
				TavlaActivity.getInstance().board.send_request_from_screen_3 = false;
				_sendInvitationForFriendship(op);
			}
		});
	}

	/**
	 * Writes an invitation under wf; like the caller, it first requires sign-in and reruns itself
	 * from the sign-in callback.
	 */
	public void _sendInvitationForFriendship(final MainGamePanel.OnlineOpponent op){
		if(!TavlaActivity.getInstance().isSignedIn()){
			TavlaActivity.getInstance().beginUserInitiatedSignIn(new MainGamePanel.ExecCode(){
				public void Exec() {
					_sendInvitationForFriendship(op);
				}	
			},false,-1);
			return;
		}
		ShowSearchPlayerDialog(TavlaActivity.getInstance().board,"",TavlaApplication.getTavlaString(R.string.id_Wait));
		TavlaActivity.getInstance().mMultiplayer=false;
		room = "";
		final HashMap values = new HashMap();
		values.put("p_id", TavlaActivity.getInstance().FBAuth.getCurrentUser().getUid());
		values.put("p_n",PlayerNAME);
		values.put("p_t",TavlaActivity.PlayerToken);
		values.put("f_id",op.id);
		values.put("f_n", op.name);
		values.put("f_t", op.token);
		values.put("f_ans",0);
		values.put("v", TavlaActivity.app_version);
		// The key is the MD5 of this player's uid followed by the opponent's id, so repeated
		// invitations between the same pair in the same direction overwrite one node, while the
		// reverse direction, "B"+"A" instead of "A"+"B", gives a different key.
		invite = TavlaActivity.md5(TavlaActivity.getInstance().FBAuth.getCurrentUser().getUid()+op.id);
		FB_DB_ONLINE.child("wf").child(invite).setValue(0);
		if(btn!=null){btn.setVisibility(View.INVISIBLE);}
		// Whether the write succeeds, is cancelled or fails, send_request_from_screen_3 is cleared
		// and the wait dialog is closed.
		FB_DB_ONLINE.child("wf").child(invite).setValue(values).addOnSuccessListener(new OnSuccessListener() {
			@Override
			public void onSuccess(Object o) {
				TavlaActivity.getInstance().board.send_request_from_screen_3 = false;
				MainGamePanel.ShowFastMessage(TavlaApplication.getTavlaString(R.string.id_friendship_send), 1);
				searchhidedisconnect();
			}} ).addOnCanceledListener(new OnCanceledListener() {
			@Override
			public void onCanceled() {
				TavlaActivity.getInstance().board.send_request_from_screen_3 = false;
				searchhidedisconnect();
			}}).addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception e) {
				TavlaActivity.getInstance().board.send_request_from_screen_3 = false;
				searchhidedisconnect();
				MainGamePanel.ShowFastMessage("Error: check your internet connection and try again", 1);
			}} );
	}
	/**
	 * Accepts a friend's game request: marks "f_ans" as 1 on pr_r/<request_id> and waits for that
	 * request's "rr" to name the room, then enters GameCore.
	 */
	public void JoinGame(final String request_id,String fs_id){
		ShowSearchPlayerDialog(TavlaActivity.getInstance().board,TavlaApplication.getTavlaString(R.string.id_waiting_game_start),TavlaApplication.getTavlaString(R.string.id_Wait));
		TavlaActivity.getInstance().setPlayerOnlineStatus("waiting");
		TavlaActivity.getInstance().mMultiplayer=false;
		room = "";
		friendship_id = fs_id;
		// join_request lets ClearAllandStop find and remove the rr watcher if the player leaves
		// before the room arrives.
		join_request = request_id;
		if(btn!=null){btn.setVisibility(View.VISIBLE);}
		Query query = FB_DB_ONLINE.child("pr_r").child(request_id).child("rr");
		ValueEventListener vel = new ValueEventListener() {
			@Override
			public void onDataChange(final DataSnapshot snapshot) {
				if(selfFB!=currentFB) return;
				// Null, blank and the literal text "<null>" are all ignored, so only a real room
				// id goes on.
				if(snapshot.getValue()!=null && !((String)snapshot.getValue()).trim().equalsIgnoreCase("") && !((String)snapshot.getValue()).trim().equalsIgnoreCase("<null>")){
					room = (String)snapshot.getValue();
					if(room==null || room.equalsIgnoreCase("") || room.equalsIgnoreCase("<null>")) return;
					// The watcher is detached before GameCore so later writes to rr cannot start
					// the room setup a second time.
					FB_DB_ONLINE.removeEventListener(FB_WAITING_ROOM);
					FB_DB_ONLINE.child("pr_r").child(request_id).child("rr").removeEventListener(FB_WAITING_ROOM);
					FB_WAITING_ROOM = null;
					GameCore();
				}
			}
			@Override
			public void onCancelled(DatabaseError e) {
				searchhidedisconnect();
			}
		};
		query.addValueEventListener(vel);
		FB_WAITING_ROOM = vel;
		// A failed acceptance write ends the wait; searchhidedisconnect then removes the watcher
		// through ClearAllandStop.
		FB_DB_ONLINE.child("pr_r").child(request_id).child("f_ans").setValue(1).addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception e) {
				searchhidedisconnect();
			}} );
	}
	/**
	 * Creates a friendship code node and waits for someone to enter the code.
	 */
	public void GenerateCodeForFriendShip(){
		// A random UUID string starts with eight hex digits, so the code is six uppercase hex
		// characters: "3f2a9c1e-..." gives "3F2A9C".
		friendship_code = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
		ShowGenerateCodeDialog(TavlaActivity.getInstance().board,TavlaApplication.getTavlaString(R.string.id_Wait),friendship_code);
		final HashMap values = new HashMap();
		values.put("id", TavlaActivity.getInstance().FBAuth.getCurrentUser().getUid());
		values.put("n", PlayerNAME);
		// Empty "op" and "fr" are the starting state; CheckCodeForFriendShip fills "op" and this
		// method fills "fr".
		values.put("op", "");
		values.put("fr", "");
		values.put("v", TavlaActivity.app_version);
		if(btn!=null){btn.setVisibility(View.INVISIBLE);}
		// The code label stays hidden until the node is stored, so the player is not shown a code
		// that cannot yet be found.
		if(player_name!=null){player_name.setVisibility(View.INVISIBLE);}
		FB_DB_ONLINE.child("gc").child(friendship_code).setValue(values).addOnSuccessListener(new OnSuccessListener() {
			@Override
			public void onSuccess(Object o) {
				// Registered before the selfFB check, so the code node is removed when this
				// connection drops even if the session has since ended.
				FB_DB_ONLINE.child("gc").child(friendship_code).onDisconnect().setValue(null);
				if(selfFB!=currentFB) return;
				Query query = FB_DB_ONLINE.child("gc").child(friendship_code).child("op");
				ValueEventListener vel = new ValueEventListener() {
					@Override
					public void onDataChange(final DataSnapshot snapshot) {
						if(selfFB!=currentFB) return;
						// When "op" holds the entering player's id and name, an existing
						// friendship with that id is reused or a new one is created, and its id is
						// written to "fr", which the entering player's watcher sees.
						if(snapshot.getValue()!=null){
							final String pl_id = (String) snapshot.child("id").getValue();
							final String pl_n = (String) snapshot.child("n").getValue();
							if(pl_id != null){
								TavlaActivity.getInstance().firebaseFindFriendShipWithOpponentID(pl_id,new TavlaActivity.FriendShipFound(){
									public void Found(FireFriendShip f) {
										if(f==null){
											TavlaActivity.getInstance().firebaseCreateFriendship(pl_id, pl_n,new TavlaActivity.FriendshipCreated(){
												public void Created(FireFriendShip f) {
													FB_DB_ONLINE.child("gc").child(friendship_code).child("fr").setValue(f.friendship_id).addOnCompleteListener(new OnCompleteListener() {
														@Override
														public void onComplete(Task task) {
															searchhidedisconnect();
															if(task.isSuccessful()){
																TavlaActivity.getInstance().show_message("",
																		TavlaApplication.getTavlaString(R.string.id_you_are_friend).replace("%%",
																		pl_n
																		), null);
															}
														}
													});

												}
											});
										}else{
											FB_DB_ONLINE.child("gc").child(friendship_code).child("fr").setValue(f.friendship_id).addOnCompleteListener(new OnCompleteListener() {
												@Override
												public void onComplete(Task task) {
													searchhidedisconnect();
													if(task.isSuccessful()){
														TavlaActivity.getInstance().show_message("",
																TavlaApplication.getTavlaString(R.string.id_you_are_friend).replace("%%",
																		pl_n
																), null);
													}
												}
											});
										}
									}
								});
							}
						}
					}
					@Override
					public void onCancelled(DatabaseError e) {
						// On cancel the code is forgotten, so ClearAllandStop skips detaching from
						// gc/<code>/op.
						MainGamePanel.ShowFastMessage("2-" + e.getMessage(), 1);
						searchhidedisconnect();
						friendship_code = "";
					}
				};
				query.addValueEventListener(vel);
				FB_GENERATECODE = vel;
				// With the node stored, the waiting animation gives way to the code and the share
				// button.
				if(btn!=null){btn.setVisibility(View.VISIBLE);}
				if(btn2!=null){btn2.setVisibility(View.VISIBLE);}
				if(player_name!=null){player_name.setVisibility(View.VISIBLE);}
				if(img!=null){img.clearAnimation();}
				if(img!=null){img.setVisibility(View.INVISIBLE);}
				if(player_name2!=null){player_name2.setText(TavlaApplication.getTavlaString(R.string.id_send_the_code2));}
			}} ).addOnCanceledListener(new OnCanceledListener() {
			@Override
			public void onCanceled() {
				if(btn!=null){btn.setVisibility(View.VISIBLE);}
				friendship_code = "";
			}}).addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception e) {
				if(btn!=null){btn.setVisibility(View.VISIBLE);}
				friendship_code = "";
				searchhidedisconnect();
				MainGamePanel.ShowFastMessage("Error: check your internet connection and try again", 1);
			}} );
	}
	/**
	 * Creates a game request for a friend under pr_r, then waits for the friend to accept or for
	 * the request to vanish. tr, trp and trdc are stored as given.
	 */
	public void CreateGameAndWaitFriend(final FireFriendShip f,boolean tr,int trp,boolean trdc){
		ShowSearchPlayerDialog(TavlaActivity.getInstance().board,TavlaApplication.getTavlaString(R.string.id_waiting_your_friend),TavlaApplication.getTavlaString(R.string.id_Wait));
		TavlaActivity.getInstance().setPlayerOnlineStatus("waiting");
		TavlaActivity.getInstance().mMultiplayer=false;
		room = "";
		friendship_id = f.friendship_id;
		final HashMap values = new HashMap();
		values.put("ct", 0);
		values.put("id", TavlaActivity.getInstance().FBAuth.getCurrentUser().getUid());
		values.put("id_n", PlayerNAME);
		values.put("f_id", f.friend_id);
		values.put("f_n", f.friend_name);
		values.put("f_ans", 0);
		values.put("fs_id", f.friendship_id);
		values.put("vg",VidGame);
		values.put("tr",tr);
		values.put("trp",trp);
		values.put("trdc",trdc);
		values.put("rr", "");
		values.put("v", TavlaActivity.app_version);
		// time-ordered push key under the root reference: 8 time chars followed by 12 random chars
		invite = FB_DB_ONLINE.push().getKey();
		FB_DB_ONLINE.child("pr_r").child(invite).setValue(0);
		if(btn!=null){btn.setVisibility(View.INVISIBLE);}
		FB_DB_ONLINE.child("pr_r").child(invite).setValue(values).addOnSuccessListener(new OnSuccessListener() {
			@Override
			public void onSuccess(Object o) {
				if(btn!=null){btn.setVisibility(View.VISIBLE);}
				// The request node is removed if this connection drops.
				FB_DB_ONLINE.child("pr_r").child(invite).onDisconnect().setValue(null);
				if(selfFB!=currentFB) return;
				// Watches "f_ans", which JoinGame sets to 1; if the value becomes null the request
				// was removed, and this is shown as a rejection when online is 1 and the board is
				// on screen 6.
				Query query = FB_DB_ONLINE.child("pr_r").child(invite).child("f_ans");
				ValueEventListener vel = new ValueEventListener() {
					@Override
					public void onDataChange(final DataSnapshot snapshot) {
						if(snapshot!=null)
						if(snapshot.getValue()==null){
							FB_DB_ONLINE.child("pr_r").child(invite).child("f_ans").removeEventListener(this);
							if(MainGamePanel.online==1 && TavlaActivity.getInstance().board.current_screen==6) {
								searchhidedisconnect();
								TavlaActivity.getInstance().show_message("",
										TavlaApplication.getTavlaString(R.string.id_request_rejected), null);
							}
						}
					}
					@Override
					public void onCancelled(DatabaseError e) {

					}
				};
				query.addValueEventListener(vel);
				FB_WAITING_PR_ROOM = vel;
				// Writes "inv#" plus the request key into the friend's "le" value under
				// friends_db_ref; the completion result is ignored.
				TavlaActivity.getInstance().friends_db_ref.child("u").child(f.friend_id).child("le").setValue("inv#" + invite).addOnCompleteListener(new OnCompleteListener() {
					@Override
					public void onComplete(Task task) {

					}
				});
				TavlaActivity.getInstance().mMultiplayer=false;
				// Same rr watch as in JoinGame; here both this watcher and the f_ans watcher are
				// detached when the room id arrives.
				Query query2 = FB_DB_ONLINE.child("pr_r").child(invite).child("rr");
				ValueEventListener vel2 = new ValueEventListener() {
					@Override
					public void onDataChange(final DataSnapshot snapshot) {
						if(selfFB!=currentFB) return;
						if(snapshot.getValue()!=null && !((String)snapshot.getValue()).trim().equalsIgnoreCase("") && !((String)snapshot.getValue()).trim().equalsIgnoreCase("<null>")){
							room = (String)snapshot.getValue();
							if(room==null || room.equalsIgnoreCase("") || room.equalsIgnoreCase("<null>")) return;
							FB_DB_ONLINE.child("pr_r").child(invite).child("f_ans").removeEventListener(FB_WAITING_PR_ROOM);
							FB_WAITING_PR_ROOM = null;
							FB_DB_ONLINE.removeEventListener(FB_WAITING_ROOM);
							FB_DB_ONLINE.child("pr_r").child(invite).child("rr").removeEventListener(FB_WAITING_ROOM);
							FB_WAITING_ROOM = null;
							GameCore();
						}
					}
					@Override
					public void onCancelled(DatabaseError e) {
						// On cancellation the wait ends unless the board already shows screen 2.
						if(MainGamePanel.online==1 && TavlaActivity.getInstance().board.current_screen!=2 ) {
							searchhidedisconnect();
						}
					}
				};
				query2.addValueEventListener(vel2);
				FB_WAITING_ROOM = vel2;
			}} ).addOnCanceledListener(new OnCanceledListener() {
			@Override
			public void onCanceled() {
				if(btn!=null){btn.setVisibility(View.VISIBLE);}
			}}).addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception e) {
				searchhidedisconnect();
				MainGamePanel.ShowFastMessage("Error: check your internet connection and try again", 1);
			}} );
	}
	/**
	 * Builds and shows the code dialog through ExecCodeUI; isDialogShown is set on the calling
	 * thread before the UI code is handed over.
	 */
	public void ShowGenerateCodeDialog(final MainGamePanel board,final String text,final String code){
		isDialogShown =true;
		TavlaActivity.ExecCodeUI(new MainGamePanel.ExecCode() {
			public void Exec() {
				try{
					TavlaActivity main = TavlaActivity.getInstance();
					MessageAlert = new TavlaDialog(TavlaActivity.getInstance());
					MessageAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
					MessageAlert.setCancelable(false);
					MessageAlert.setCanceledOnTouchOutside(false);
					// Dismissal nulls the view fields, so GenerateCodeForFriendShip callbacks that
					// arrive later find them null and leave the UI alone.
					MessageAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							TavlaActivity.getInstance().set_threadstate(1);
							TavlaExecParams.__generateCode = false;
							isDialogShown = false;
							MessageAlert = null;
							player_name = null;
							player_name2 = null;
							img = null;
							btn = null;
							btn2 = null;
						}
					});
					// Sizes scale from a 550-unit design width: with koef_width 2.0 the dialog is
					// 1100 px wide, and the background is 380 times koef_height high.
					int width = (int) (550 * MainGamePanel.koef_width);

					LayoutParams p = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
					RelativeLayout r = new RelativeLayout(TavlaActivity.getInstance());
					MessageAlert.addContentView(r, p);


					backGroundView b = new backGroundView(TavlaActivity.getInstance(), TavlaActivity.getInstance());
					b.setId(R.id.BG_id);
					LayoutParams p5 = new LayoutParams(width, (int) (380 * MainGamePanel.koef_height));
					r.addView(b, p5);

					btn2 = new TavlaButton(TavlaActivity.getInstance());
					btn2.setText(TavlaActivity.getInstance().getTavlaString(R.string.id_send_the_code));
					btn2.setWidth((int) (230 * MainGamePanel.koef_width));
					btn2.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, (int) (65 * MainGamePanel.koef_height));
					params2.addRule(RelativeLayout.ALIGN_BOTTOM, b.getId());
					params2.addRule(RelativeLayout.ALIGN_LEFT, b.getId());
					params2.setMargins((int) (40 * MainGamePanel.koef_width), 0, 0, (int) (15 * MainGamePanel.koef_width));
					r.addView(btn2, params2);
					btn2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							board.play_sound();
							// Shares a text made of the enter-code string and the code through
							// board.shareTextUrl.
							board.shareTextUrl(TavlaApplication.getTavlaString(R.string.id_create_friendship), TavlaApplication.getTavlaString(R.string.id_enter_the_code)+" : "+code, TavlaApplication.getTavlaString(R.string.id_create_friendship));
						}});
					btn = new TavlaButton(TavlaActivity.getInstance());
					btn.setText(TavlaActivity.getInstance().getTavlaString(R.string.id_Back));
					btn.setWidth((int) (120 * MainGamePanel.koef_width));
					btn.setVisibility(View.INVISIBLE);
					params2 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, (int) (65 * MainGamePanel.koef_height));
					params2.addRule(RelativeLayout.ALIGN_BOTTOM, b.getId());
					params2.addRule(RelativeLayout.ALIGN_RIGHT, b.getId());
					params2.setMargins(0, 0, (int) (30 * MainGamePanel.koef_width), (int) (15 * MainGamePanel.koef_width));
					r.addView(btn, params2);
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							board.play_sound();
							// Back ends the session through searchhidedisconnect, which also
							// detaches the code watcher.
							searchhidedisconnect();
						}
					});

					img = new ImageView(main);
					img.setImageResource(R.drawable.search_users);
					img.setBackgroundColor(Color.TRANSPARENT);
					LayoutParams p3 = new LayoutParams(
							(int)(100 * MainGamePanel.koef_height), (int)(100 * MainGamePanel.koef_height));
					p3.addRule(RelativeLayout.CENTER_VERTICAL);
					p3.addRule(RelativeLayout.CENTER_HORIZONTAL);
					img.setPadding((int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 0));
					r.addView(img, p3);

					// Pulses the search image between 0.9 and 1.2 of its size around its centre: 2
					// seconds growing, 2 shrinking, repeating until the animation is cleared.
					Animation anim = new ScaleAnimation(
							0.9f, 1.2f,
							0.9f, 1.2f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(2000);
					anim.setFillAfter(true);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setRepeatMode(Animation.REVERSE);
					img.startAnimation(anim);

					player_name2 = new TextView(TavlaActivity.getInstance());
					player_name2.setShadowLayer((int) (MainGamePanel.koef_width * 5), 0, 0, board.fg_font);
					player_name2.setBackgroundColor(Color.TRANSPARENT);
					player_name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, board.calctextsize(24));
					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, (int) (70 * MainGamePanel.koef_height));
					params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
					player_name2.setPadding((int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 20), (int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 0));
					player_name2.setText(text);
					player_name2.setTextColor(board.fill_font);
					player_name2.setTypeface(board.font);
					r.addView(player_name2, params3);
					player_name = new TextView(TavlaActivity.getInstance());
					player_name.setShadowLayer((int) (MainGamePanel.koef_width * 5), 0, 0, board.fg_font);
					player_name.setBackgroundColor(Color.TRANSPARENT);
					player_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, board.calctextsize(43));
					RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, (int) (310 * MainGamePanel.koef_height));
					params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
					player_name.setGravity(Gravity.CENTER_HORIZONTAL);
					player_name.setPadding((int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 70), (int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 0));
					player_name.setText(TavlaActivity.fromHtml(code));
					player_name.setVerticalScrollBarEnabled(true);
					player_name.setSingleLine(false);
					// Hidden until GenerateCodeForFriendShip's write succeeds and makes it
					// visible.
					player_name.setVisibility(View.INVISIBLE);


					player_name.setMovementMethod(new ScrollingMovementMethod());
					player_name.setTextColor(board.fill_font);
					player_name.setTypeface(board.font);
					r.addView(player_name, params4);

					MessageAlert.show();

				}catch(final Throwable ex){
					TavlaExecParams.__generateCode = false;
					isDialogShown = false;
					MessageAlert = null;
				}
			}});
	}
	/**
	 * Same layout as the code dialog but with only a Back button; text is the small heading and
	 * text2 the large HTML line. Dismissing it also sets the player's online status to "none".
	 */
	public void ShowSearchPlayerDialog(final MainGamePanel board,final String text,final String text2){
		isDialogShown =true;
		TavlaActivity.ExecCodeUI(new MainGamePanel.ExecCode() {
			public void Exec() {
				try{
					TavlaActivity main = TavlaActivity.getInstance();
					MessageAlert = new TavlaDialog(TavlaActivity.getInstance());
					MessageAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
					MessageAlert.setCancelable(false);
					MessageAlert.setCanceledOnTouchOutside(false);
					MessageAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							TavlaActivity.getInstance().set_threadstate(1);
							TavlaExecParams.__randomPlayer = false;
							isDialogShown = false;
							MessageAlert = null;
							player_name = null;
							img = null;
							btn = null;
							TavlaActivity.getInstance().setPlayerOnlineStatus("none");
						}
					});
					int width = (int) (550 * MainGamePanel.koef_width);

					LayoutParams p = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
					RelativeLayout r = new RelativeLayout(TavlaActivity.getInstance());
					MessageAlert.addContentView(r, p);

					backGroundView b = new backGroundView(TavlaActivity.getInstance(), TavlaActivity.getInstance());
					b.setId(R.id.BG_id);
					LayoutParams p5 = new LayoutParams(width, (int) (380 * MainGamePanel.koef_height));
					r.addView(b, p5);

					btn = new TavlaButton(TavlaActivity.getInstance());
					btn.setText(TavlaActivity.getInstance().getTavlaString(R.string.id_Back));
					btn.setWidth((int) (120 * MainGamePanel.koef_width));
					// Back starts hidden; the callers make it visible once their first write has
					// finished.
					btn.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, (int) (65 * MainGamePanel.koef_height));
					params2.addRule(RelativeLayout.ALIGN_BOTTOM, b.getId());
					params2.addRule(RelativeLayout.ALIGN_RIGHT, b.getId());
					params2.setMargins(0, 0, (int) (30 * MainGamePanel.koef_width), (int) (15 * MainGamePanel.koef_width));
					r.addView(btn, params2);
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							board.play_sound();
							searchhidedisconnect();
						}
					});

					img = new ImageView(main);
					img.setImageResource(R.drawable.search_users);
					img.setBackgroundColor(Color.TRANSPARENT);
					LayoutParams p3 = new LayoutParams(
							(int)(100 * MainGamePanel.koef_height), (int)(100 * MainGamePanel.koef_height));
					p3.addRule(RelativeLayout.CENTER_VERTICAL);
					p3.addRule(RelativeLayout.CENTER_HORIZONTAL);
					img.setPadding((int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 0));
					r.addView(img, p3);

					Animation anim = new ScaleAnimation(
							0.9f, 1.2f,
							0.9f, 1.2f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(2000);
					anim.setFillAfter(true);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setRepeatMode(Animation.REVERSE);
					img.startAnimation(anim);

					// A local view, so this dialog never sets the player_name2 field; only the
					// code dialog fills that field.
					TextView player_name2 = new TextView(TavlaActivity.getInstance());
					player_name2.setShadowLayer((int) (MainGamePanel.koef_width * 5), 0, 0, board.fg_font);
					player_name2.setBackgroundColor(Color.TRANSPARENT);
					player_name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, board.calctextsize(24));
					RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, (int) (70 * MainGamePanel.koef_height));
					params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
					player_name2.setPadding((int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 20), (int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 0));
					player_name2.setText(text);
					player_name2.setTextColor(board.fill_font);
					player_name2.setTypeface(board.font);
					r.addView(player_name2, params3);
					// player_name later receives the opponent's name in GameCore when the match
					// starts.
					player_name = new TextView(TavlaActivity.getInstance());
					player_name.setShadowLayer((int) (MainGamePanel.koef_width * 5), 0, 0, board.fg_font);
					player_name.setBackgroundColor(Color.TRANSPARENT);
					player_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, board.calctextsize(23));
					RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, (int) (310 * MainGamePanel.koef_height));
					params4.addRule(RelativeLayout.CENTER_HORIZONTAL);
					player_name.setGravity(Gravity.CENTER_HORIZONTAL);
					player_name.setPadding((int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 50), (int) (MainGamePanel.koef_width * 0), (int) (MainGamePanel.koef_width * 0));
					player_name.setText(TavlaActivity.fromHtml(text2));
					player_name.setVerticalScrollBarEnabled(true);
					player_name.setSingleLine(false);


					player_name.setMovementMethod(new ScrollingMovementMethod());
					player_name.setTextColor(board.fill_font);
					player_name.setTypeface(board.font);
					r.addView(player_name, params4);

					MessageAlert.show();

				}catch(final Throwable ex){

					TavlaExecParams.__randomPlayer = false;
					isDialogShown = false;
					MessageAlert = null;
				}
			}});
	}
	/**
	 * Static, so it reflects whichever instance last opened or dismissed a dialog; GameCore and
	 * searchhidedisconnect read it.
	 */
	public static boolean isDialogShown = false;
	public Dialog MessageAlert = null;
	/**
	 * Views of the dialog currently shown; null whenever no dialog of this instance is up, which
	 * is why each use is null-checked.
	 */
	TextView player_name = null,player_name2 = null;
	ImageView img = null;
	TavlaButton btn = null,btn2 = null;

	/**
	 * Static presence timer shared by all instances; the constructor and ClearAllandStop cancel
	 * it, and GameCore replaces it with one for the new room.
	 */
	static OnlineCountDownTimer isOnlineTimer = null;
	public boolean isServer(){
		return  (isServerVAR);
	}

	/**
	 * Queues this player for a random opponent of game VidGame and waits for a room id in the
	 * entry's "rr".
	 */
	public void BeginSearchForPlayers(){
		FBMultiState = FBMultiSearching;
		ShowSearchPlayerDialog(TavlaActivity.getInstance().board,TavlaApplication.getTavlaString(R.string.id_Searching_for_opponent),TavlaApplication.getTavlaString(R.string.id_Wait));
		TavlaActivity.getInstance().mMultiplayer=false;
		room = "";
		friendship_id = "";
		final HashMap values = new HashMap();
		// Without a signed-in auth user the plain PlayerID is used, which GameCore matches the
		// same way.
		if(TavlaActivity.getInstance().FBAuth.getCurrentUser()==null) values.put("id", PlayerID);
		else values.put("id", TavlaActivity.getInstance().FBAuth.getCurrentUser().getUid());
		values.put("n",PlayerNAME);
		values.put("rr", "");
		values.put("v", TavlaActivity.app_version);
		// The key is PlayerID, an underscore and the current milliseconds, so "p7" at 1700 ms
		// gives "p7_1700" and repeated searches by one player get separate entries.
		waitingPlayer = PlayerID + "_" + System.currentTimeMillis();

		if(btn!=null){btn.setVisibility(View.INVISIBLE);}
		FB_DB_ONLINE.child("wr2").child("vg"+VidGame).child(waitingPlayer).setValue(values).addOnSuccessListener(new OnSuccessListener() {
			@Override
			public void onSuccess(Object o) {
				// The entry is removed if this connection drops, so no stale entry remains in the
				// queue.
				FB_DB_ONLINE.child("wr2").child("vg"+VidGame).child(waitingPlayer).onDisconnect().setValue(null);
				if(selfFB!=currentFB) return;
				Query query = FB_DB_ONLINE.child("wr2").child("vg"+VidGame).child(waitingPlayer).child("rr");
				ValueEventListener vel = new ValueEventListener() {
					@Override
					public void onDataChange(final DataSnapshot snapshot) {
						if(selfFB!=currentFB) return;
						if(snapshot.getValue()!=null && !((String)snapshot.getValue()).trim().equalsIgnoreCase("") && !((String)snapshot.getValue()).trim().equalsIgnoreCase("<null>")){
							room = (String)snapshot.getValue();
							if(room==null || room.equalsIgnoreCase("") || room.equalsIgnoreCase("<null>")) return;
							FB_DB_ONLINE.removeEventListener(FB_WAITING_ROOM);
							FB_DB_ONLINE.child("wr2").child("vg"+VidGame).child(waitingPlayer).child("rr").removeEventListener(FB_WAITING_ROOM);
							FB_WAITING_ROOM = null;
							GameCore();
						}
					}
					@Override
					public void onCancelled(DatabaseError e) {
						if(MainGamePanel.online==1 && TavlaActivity.getInstance().board.current_screen!=2) {
							MainGamePanel.ShowFastMessage("2-"+e.getMessage(), 1);
							searchhidedisconnect();
						}
					}
				};
				query.addValueEventListener(vel);
				FB_WAITING_ROOM = vel;
				// The "ct" server timestamp is written after the watcher is attached; only once it
				// is stored does the player show as "waiting" and the Back button return.
				FB_DB_ONLINE.child("wr2").child("vg"+VidGame).child(waitingPlayer).child("ct").setValue(ServerValue.TIMESTAMP).addOnSuccessListener(new OnSuccessListener() {
					@Override
					public void onSuccess(Object o) {
						TavlaActivity.getInstance().setPlayerOnlineStatus("waiting");
						if(btn!=null){btn.setVisibility(View.VISIBLE);}
					}} ).addOnCanceledListener(new OnCanceledListener() {
					@Override
					public void onCanceled() {
						if(btn!=null){btn.setVisibility(View.VISIBLE);}
						// On cancel or failure an "err" text is stored in the entry itself; on
						// failure the search also ends.
						FB_DB_ONLINE.child("wr2").child("vg"+VidGame).child(waitingPlayer).child("err").setValue("Cancel");
					}}).addOnFailureListener(new OnFailureListener() {
					public void onFailure(Exception e) {
						if(btn!=null){btn.setVisibility(View.VISIBLE);}
						FB_DB_ONLINE.child("wr2").child("vg"+VidGame).child(waitingPlayer).child("err").setValue(e.getMessage()+":"+waitingPlayer);
						MainGamePanel.ShowFastMessage("Error: check your interner connection and try again", 1);
						searchhidedisconnect();
					}} );
			}} ).addOnCanceledListener(new OnCanceledListener() {
			@Override
			public void onCanceled() {
				if(btn!=null){btn.setVisibility(View.VISIBLE);}
			}}).addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception e) {
				if(btn!=null){btn.setVisibility(View.VISIBLE);}
				searchhidedisconnect();
				MainGamePanel.ShowFastMessage("Error: check your interner connection and try again", 1);
			}} );
	}
	
	/**
	 * Undoes what this session attached. finished picks the value written to this side's finish
	 * flag: 3 when true, 1 when false. searchhidedisconnect passes isDialogShown, so leaving from
	 * an open dialog writes 3; FinishGame passes false and writes 1.
	 */
	public void ClearAllandStop(boolean OnlyClear,final boolean finished){
			if(isOnlineTimer!=null){
				isOnlineTimer.cancel();
			}
			TavlaApplication.log(TavlaActivity.devicename+"-ClearAllandStop" , "ClearAllandStop");
			TavlaActivity.getInstance().board.opponent_name = "";
			// A pending friend request dialog is closed too.
			if(TavlaActivity.getInstance().alert_dialog_friend_request!=null)
				if(TavlaActivity.getInstance().alert_dialog_friend_request.isShowing()){
					TavlaActivity.getInstance().alert_dialog_friend_request.dismiss();
					TavlaActivity.getInstance().alert_dialog_friend_request = null;
				}

			// A friend game's "rr" watcher sits on its request: the one this player made or joined.
			if(FB_WAITING_ROOM != null && !invite.equalsIgnoreCase("")) FB_DB_ONLINE.child("pr_r").child(invite).child("rr").removeEventListener(FB_WAITING_ROOM);
			if(FB_WAITING_ROOM != null && !join_request.equalsIgnoreCase("")) FB_DB_ONLINE.child("pr_r").child(join_request).child("rr").removeEventListener(FB_WAITING_ROOM);
			// The own friend game request node is deleted, not only unwatched.
			if(!invite.equalsIgnoreCase("")){
				FB_DB_ONLINE.child("pr_r").child(invite).setValue(null);
				if(FB_WAITING_PR_ROOM != null){
					try{
						FB_DB_ONLINE.child("pr_r").child(invite).child("f_ans").removeEventListener(FB_WAITING_PR_ROOM);
					}catch(Exception exc){
						FB_WAITING_PR_ROOM = null;
					}

					FB_WAITING_PR_ROOM = null;
				}
			}
			// The queue entry is deleted and the key blanked, so a second call skips this block.
			if(!waitingPlayer.equalsIgnoreCase("")){
				FB_DB_ONLINE.child("wr2").child("vg"+VidGame).child(waitingPlayer).setValue(null);
				if(FB_WAITING_ROOM != null){
					FB_DB_ONLINE.child("wr2").child("vg"+VidGame).child(waitingPlayer).child("rr").removeEventListener(FB_WAITING_ROOM);
					FB_DB_ONLINE.removeEventListener(FB_WAITING_ROOM);
					FB_WAITING_ROOM = null;
				}
				waitingPlayer = "";
			}

			if(!room.equalsIgnoreCase("")){
				// Stops listening to the opponent's rating children, which are the client's for a
				// server and the server's for a client.
				if(isServer()) {
					if(FB_GETELO!=null){
						FB_DB_ONLINE.child(room).child("c_elo_cm").removeEventListener(FB_GETELO);
					}
					if(FB_GETELO2!=null)FB_DB_ONLINE.child(room).child("c_elo_all").removeEventListener(FB_GETELO2);
					// Cancels the pending onDisconnect timestamp on this side's presence child, so
					// the deliberate exit is not followed by that write when the connection later
					// closes.
					FB_DB_ONLINE.child(room).child("ss").onDisconnect().cancel();
					if(finished)FB_DB_ONLINE.child(room).child("sf").setValue(3);else FB_DB_ONLINE.child(room).child("sf").setValue(1);
				}else {
					if(FB_GETELO!=null){
						FB_DB_ONLINE.child(room).child("s_elo_cm").removeEventListener(FB_GETELO);
					}
					if(FB_GETELO2!=null)FB_DB_ONLINE.child(room).child("s_elo_all").removeEventListener(FB_GETELO2);
					if(finished)FB_DB_ONLINE.child(room).child("cf").setValue(3);else FB_DB_ONLINE.child(room).child("cf").setValue(1);
					FB_DB_ONLINE.child(room).child("cs").onDisconnect().cancel();
				}
			}
			// The code watcher is removed from gc/<code>/op, the path it was attached to, while
			// friendship_code still holds the code.
			if(FB_GENERATECODE != null){
				if(friendship_code != null && !friendship_code.equalsIgnoreCase("")){
					FB_DB_ONLINE.child("gc").child(friendship_code).child("op").removeEventListener(FB_GENERATECODE);
				}
				FB_DB_ONLINE.removeEventListener(FB_GENERATECODE);
				FB_GENERATECODE = null;
			}

			if(FB_GETELO != null){
				FB_DB_ONLINE.removeEventListener(FB_GETELO);
				FB_GETELO = null;
			}
		if(FB_GETELO2 != null){
			FB_DB_ONLINE.removeEventListener(FB_GETELO2);
			FB_GETELO2 = null;
		}

			if(FB_ENTERCODE != null){
				if(friendship_code != null && !friendship_code.equalsIgnoreCase("")){
					FB_DB_ONLINE.child("gc").child(friendship_code).child("fr").removeEventListener(FB_ENTERCODE);
				}
				FB_DB_ONLINE.removeEventListener(FB_ENTERCODE);
				FB_ENTERCODE = null;
			}
			// Each removal group has its own try; an exception there only nulls the field, so the
			// rest of the cleanup still runs.
			try{
			if(!room.equalsIgnoreCase("")){
				if(FB_PLAYING_ROOM != null){
					if(isServer()) {
						FB_DB_ONLINE.child(room).child("cd").removeEventListener(FB_PLAYING_ROOM);
					}else {
						FB_DB_ONLINE.child(room).child("sd").removeEventListener(FB_PLAYING_ROOM);
					}
					FB_DB_ONLINE.removeEventListener(FB_PLAYING_ROOM);
					FB_PLAYING_ROOM = null;
				}
			}
			}catch(Exception exc){
				FB_PLAYING_ROOM = null;
			}
			try{
			if(FB_LISTENING_ONLINE_STATUS != null){
				if(isServer()) {
					FB_DB_ONLINE.child(room).child("cs").removeEventListener(FB_LISTENING_ONLINE_STATUS);
				}else {
					FB_DB_ONLINE.child(room).child("ss").removeEventListener(FB_LISTENING_ONLINE_STATUS);
				}
				FB_DB_ONLINE.removeEventListener(FB_LISTENING_ONLINE_STATUS);
				FB_LISTENING_ONLINE_STATUS= null;
			}
			}catch(Exception exc){
				FB_LISTENING_ONLINE_STATUS = null;
			}
			// opponent_id still has to name the opponent GameCore attached this watcher for.
			try {
				if(FB_OPPONENT_STATUS != null){
					TavlaActivity.getInstance().friends_db_ref.child("u").child(opponent_id).child("a").removeEventListener(FB_OPPONENT_STATUS);
					FB_OPPONENT_STATUS = null;
				}
				if(FB_ONLINE_STATUS != null && isOnlineRef!=null){
					isOnlineRef.removeEventListener(FB_ONLINE_STATUS);
					FB_ONLINE_STATUS = null;
				}
			}catch(Exception exc){
				FB_ONLINE_STATUS = null;
			}
		// Nulling selfFB last makes callbacks that compare it with currentFB stop after cleanup.
		TavlaActivity.getInstance().mMultiplayer = false;
		   selfFB = null;
	}
	/**
	 * Ends the game once: writes 1 to this side's finish flag, then after 200 ms runs
	 * ClearAllandStop on a Timer thread with finished false, so the flag written there is also 1.
	 * Exceptions from that call are dropped.
	 */
	public void FinishGame(boolean resigned){
		if(GameIsFinished) return;
		TavlaActivity.getInstance().setPlayerOnlineStatus("none");
		GameIsFinished = true;
		if(!room.equalsIgnoreCase("")){
			if(isServer()) {
				FB_DB_ONLINE.child(room).child("sf").setValue(1);
			}else {
				FB_DB_ONLINE.child(room).child("cf").setValue(1);
			}
		}
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				try{
					ClearAllandStop(true,false);
				}catch(Exception ex){

				}

			}
		}, 200);
	}

	/**
	 * Joins the room named by room: one read decides the role and the opponent, then ratings,
	 * presence, the start handshake and the data listeners are set up.
	 */
	private void GameCore(){
			MY_ELO_CM = -1;
			OP_ELO_CM = -1;

			// The room's data is kept synced locally for the rest of the session.
			FB_DB_ONLINE.child(room).keepSynced(true);
			FB_DB_ONLINE.child(room).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onCancelled(DatabaseError e) {
					MainGamePanel.ShowFastMessage("1-"+e.getMessage(), 1);
					searchhidedisconnect();
				}
				@Override
				public void onDataChange(final DataSnapshot snapshot) {
					playerexists = false;
					// playerexists was cleared just before this check, so a stale instance leaves
					// it false.
					if(selfFB!=currentFB) return;
					try {
						isServerVAR = false;
						// The role comes from the room's own ids: a matching "c" makes this side
						// the client, a matching "s" the server; if neither matches, isServerVAR
						// stays false and the opponent fields keep their earlier values.
						String client_id = (String) snapshot.child("c").getValue();
						String server_id = (String) snapshot.child("s").getValue();
						// Without a signed-in auth user the search used the plain PlayerID.
						final String myid = (TavlaActivity.getInstance().FBAuth.getCurrentUser()==null) ? PlayerID : TavlaActivity.getInstance().FBAuth.getCurrentUser().getUid();
						playerexists = true;
						TavlaActivity.getInstance().board.last_opponent.clear();

						if(client_id!=null && client_id.equalsIgnoreCase(myid)){
							isServerVAR = false;
							try{
								opponent_id = server_id;
								// A missing "sn" or "sot" throws and blanks both opponent fields,
								// even when the id and name were already set.
								opponent_name = snapshot.child("sn").getValue().toString();
								OP_TIME =  Long.parseLong(snapshot.child("sot").getValue().toString());
							}catch(Exception ex){
								opponent_name = "";
								opponent_id = "";
							}

							try{
								TavlaActivity.getInstance().elo.getUserEloRating(String.valueOf(VidGame),
										myid,
										new TavlaActivity.FindELObyUser() {
											@Override
											public void Found(final long ELO_CM, final long ELO_ALL) {
												// A rating of 0 is published as 1500 and anything
												// else as is, so 0 gives 1500 and 1620 stays 1620;
												// MY_ELO_ALL and MY_ELO_CM are set only after their
												// write succeeds.
												snapshot.getRef().child("c_elo_all").setValue((ELO_ALL==0) ? 1500:ELO_ALL).addOnSuccessListener(new OnSuccessListener() {
													@Override
													public void onSuccess(Object o) {
														MY_ELO_ALL = (ELO_ALL==0) ? 1500:ELO_ALL;
														TavlaApplication.log("","");
													}
												});
												snapshot.getRef().child("c_elo_cm").setValue((ELO_CM==0) ? 1500:ELO_CM).addOnSuccessListener(new OnSuccessListener() {
													@Override
													public void onSuccess(Object o) {
														MY_ELO_CM = (ELO_CM==0) ? 1500:ELO_CM;
														TavlaApplication.log("","");
													}
												});
												// The opponent's ratings come from the server's
												// children; only positive numbers are taken, and
												// whole numbers arrive from the database as Long.
												Query query = snapshot.getRef().child("s_elo_cm");
												ValueEventListener vel = new ValueEventListener() {
													@Override
													public void onDataChange(final DataSnapshot snapshot) {
														if(selfFB==currentFB && snapshot.getValue()!=null && (Long) snapshot.getValue()>0){
															OP_ELO_CM = (Long) snapshot.getValue();
														}
													}
													@Override
													public void onCancelled(DatabaseError e) {
													}
												};
												query.addValueEventListener(vel);
												FB_GETELO = vel;
												query = snapshot.getRef().child("s_elo_all");
												vel = new ValueEventListener() {
													@Override
													public void onDataChange(final DataSnapshot snapshot) {
														if(selfFB==currentFB && snapshot.getValue()!=null && (Long) snapshot.getValue()>0){
															OP_ELO_ALL = (Long) snapshot.getValue();
														}
													}
													@Override
													public void onCancelled(DatabaseError e) {
													}
												};
												query.addValueEventListener(vel);
												FB_GETELO2 = vel;
											}
									});
							}catch(Exception ex){

							}
						}
						// Server branch, the mirror of the client one: reads "cn" and "cot",
						// writes to s_elo_* and watches c_elo_*.
						if(server_id!=null && server_id.equalsIgnoreCase(myid)){
							isServerVAR = true;
							try{
								opponent_id = client_id;
								opponent_name = snapshot.child("cn").getValue().toString();
								OP_TIME =  Long.parseLong(snapshot.child("cot").getValue().toString());
							}catch(Exception ex){
								opponent_name = "";
								opponent_id = "";
							}
							try{
								TavlaActivity.getInstance().elo.getUserEloRating(String.valueOf(VidGame),
										myid,
										new TavlaActivity.FindELObyUser() {
											@Override
											public void Found(final long ELO_CM, final long ELO_ALL) {
												snapshot.getRef().child("s_elo_all").setValue((ELO_ALL==0) ? 1500:ELO_ALL).addOnSuccessListener(new OnSuccessListener() {
													@Override
													public void onSuccess(Object o) {
														MY_ELO_ALL = (ELO_ALL==0) ? 1500:ELO_ALL;
														TavlaApplication.log("","");
													}
												});
												snapshot.getRef().child("s_elo_cm").setValue((ELO_CM==0) ? 1500:ELO_CM).addOnSuccessListener(new OnSuccessListener() {
													@Override
													public void onSuccess(Object o) {
														MY_ELO_CM = (ELO_CM==0) ? 1500:ELO_CM;
														TavlaApplication.log("","");
													}
												});
												Query query = snapshot.getRef().child("c_elo_cm");
												ValueEventListener vel = new ValueEventListener() {
													@Override
													public void onDataChange(final DataSnapshot snapshot) {
														if(selfFB==currentFB && snapshot.getValue()!=null && (Long) snapshot.getValue()>0){
															OP_ELO_CM = (Long) snapshot.getValue();
														}
													}
													@Override
													public void onCancelled(DatabaseError e) {
													}
												};
												query.addValueEventListener(vel);
												FB_GETELO = vel;
												query = snapshot.getRef().child("c_elo_all");
												vel = new ValueEventListener() {
													@Override
													public void onDataChange(final DataSnapshot snapshot) {
														if(selfFB==currentFB && snapshot.getValue()!=null && (Long) snapshot.getValue()>0){
															OP_ELO_ALL = (Long) snapshot.getValue();
														}
													}
													@Override
													public void onCancelled(DatabaseError e) {
													}
												};
												query.addValueEventListener(vel);
												FB_GETELO2 = vel;
											}
									});
							}catch(Exception ex){

							}

						}
						TavlaActivity.getInstance().board.last_opponent.id = opponent_id;
						TavlaActivity.getInstance().board.last_opponent.name = opponent_name;
						if(TavlaActivity.getInstance().friends_db_ref!=null){
							// Reads the opponent's record under friends_db_ref: "v" becomes
							// game_ver (0 when absent), "t" the token ("0" when absent), and "st"
							// and "c" are checked below.
							TavlaActivity.getInstance().friends_db_ref.child("u").child(opponent_id).get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
								@Override
								public void onComplete(Task<DataSnapshot> task) {
									if(task.isSuccessful()){
										try{
											TavlaActivity.getInstance().board.last_opponent.game_ver = (Long) ((HashMap)task.getResult().getValue()).get("v");
										}catch(Exception ex){
											TavlaActivity.getInstance().board.last_opponent.game_ver = 0L;
										}
										try{
											TavlaActivity.getInstance().board.last_opponent.token = (String) ((HashMap)task.getResult().getValue()).get("t");
										}catch(Exception ex){
											TavlaActivity.getInstance().board.last_opponent.token = "0";
										}
										try{
											String status = (String) ((HashMap)task.getResult().getValue()).get("st");
											// An opponent status of "none" while still searching
											// or starting ends the search with a disconnect
											// message.
											if(status!=null && status.equalsIgnoreCase("none") && (FBMultiState == FBMultiSearching || FBMultiState== FBMultiGameStarting)){
												searchhidedisconnect();
												TavlaActivity.getInstance().show_message_("",TavlaApplication.getTavlaString(R.string.id_You_were_disconnected_due_to_connection_error), null,false,null);
											}
										}catch(Exception ex){

										}
										if(task.getResult().getValue()!=null && ((HashMap)task.getResult().getValue()).get("c") != null){
											String country = (String) ((HashMap)task.getResult().getValue()).get("c");
											// Only two-letter codes load a flag: flags/<code>.png
											// from Firebase Storage, fetched by Glide at 64 x 64
											// into board.opponent_country_flag.
											if(country.length()==2){
												// When this player's CountryID is RU, the opponent's
												// flag code is replaced by "ru".
												if(TavlaActivity.CountryID.toUpperCase().equals("RU")) country = "ru";
												try{
													FirebaseStorage storage = FirebaseStorage.getInstance();
													storage.getReference().child("flags/"+country.toLowerCase()+".png").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
														@Override
														public void onSuccess(Uri downloadUrl) {
															try{

																TavlaActivity act = TavlaActivity.getInstance();
																// COUNTRY FLAG :
																Glide.with(act).asBitmap()
																		.load(downloadUrl)
																		.override(64,64).into(new CustomTarget<Bitmap>() {
																	@Override
																	public void onResourceReady(Bitmap opponent_country_flag, Transition<? super Bitmap> transition) {
																		TavlaActivity.getInstance().board.opponent_country_flag = opponent_country_flag;
																	}
																	@Override
																	public void onLoadCleared(Drawable placeholder) {
																	}
																});

															}catch(Exception ex){

															}
														}
													}).addOnFailureListener(new OnFailureListener() {
														@Override
														public void onFailure(Exception exception) {
															TavlaApplication.log("","");
														}
													}).addOnCanceledListener(new OnCanceledListener() {
														@Override
														public void onCanceled() {
															TavlaApplication.log("","");
														}
													});
												}catch(Exception ex){
													ex.printStackTrace();
												}
											}
										}
									}
								}
							});
						}

						TavlaActivity.getInstance().board.opponent_name = opponent_name;
					} catch(Exception e){
						// Any exception while reading the room skips all setup below, and the
						// dialog stays as it is.
						return;
					}
					if(playerexists){
						TavlaActivity.getInstance().mMultiplayer=true;
						TavlaActivity.getInstance().board.setOnline(1);
						TavlaActivity.getInstance().recieve_single_char = 0;
						try{
							TavlaActivity.getInstance().runOnUiThread(new Runnable() {
								public void run() {
									if(isOnlineTimer!=null){
										isOnlineTimer.cancel();
									}
									// 20*60*1000 is 1,200,000 ms, twenty minutes, ticking every
									// online_presence; the timer is configured and started on the
									// UI thread after any earlier one is cancelled.
									isOnlineTimer = new OnlineCountDownTimer(20*60*1000,TavlaActivity.online_presence);
									isOnlineTimer.cancel();
									isOnlineTimer.isServer = isServer();
									isOnlineTimer.Ref = FB_DB_ONLINE;
									isOnlineTimer.Room = room;
									isOnlineTimer.start();
								}
							});
						}catch(Exception ex){

						}

						// leave the search dialog when the opponent goes offline
						try{
							Query query = TavlaActivity.getInstance().friends_db_ref.child("u").child(opponent_id).child("a");
							ValueEventListener vel = new ValueEventListener() {
								@Override
								public void onDataChange(final DataSnapshot snapshot) {
									// While a dialog is still open, an opponent "a" value of "0"
									// ends the search.
									if(snapshot.getValue()!=null && ((String) snapshot.getValue()).equalsIgnoreCase("0") && isDialogShown){
										searchhidedisconnect();
									}
								}
								@Override
								public void onCancelled(DatabaseError e) {
								}
							};
							query.addValueEventListener(vel);
							FB_OPPONENT_STATUS = vel;
						}catch(Throwable ex){

						}

						// Once matched, the player leaves the search queue; a friend game has no entry.
						if(!waitingPlayer.equalsIgnoreCase("")) FB_DB_ONLINE.child("wr2").child("vg"+VidGame).child(waitingPlayer).setValue(null);
						if(!room.equalsIgnoreCase("")){
							if(isServer()) {
								// Each side records its app version in the room, in "sv" or "cv".
								FB_DB_ONLINE.child(room).child("sv").setValue(TavlaActivity.app_version);
							}else {
								FB_DB_ONLINE.child(room).child("cv").setValue(TavlaActivity.app_version);
							}
						}
						if(isServer()){
							// Server presence: losing the connection writes a server timestamp
							// into "ss". The "cs" listener has an empty body and is kept only so
							// ClearAllandStop can remove it.
							FB_DB_ONLINE.child(room).child("ss").onDisconnect().setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener() {
								@Override
								public void onComplete(Task task) {

								}
							});
							Query query = FB_DB_ONLINE.child(room).child("cs");
							ValueEventListener vel = new ValueEventListener() {
								@Override
								public void onDataChange(final DataSnapshot snapshot) {
								}
								@Override
								public void onCancelled(DatabaseError e) {
								}
							};
							query.addValueEventListener(vel);
							FB_LISTENING_ONLINE_STATUS = vel;
							Query query2 = FB_DB_ONLINE.child(room).child("cd");
							ValueEventListener vel2 = new ValueEventListener() {
								@Override
								public void onDataChange(final DataSnapshot snapshot) {
									if(selfFB!=currentFB) return;
									if(snapshot.getValue()!=null){
										// The client writes "start" into "cd" when it joins; the
										// server answers one second later by closing the dialog,
										// writing VidGame as text into "sd" (VidGame 2 gives "2")
										// and starting the game. Any other "cd" value is game
										// data.
										if(((String) snapshot.getValue()).equalsIgnoreCase("start")){
											FBMultiState = FBMultiGameStarting;
											if(player_name!=null){player_name.setText(opponent_name);}
											if(img!=null){img.clearAnimation();}
											if(img!=null){img.setImageResource(R.drawable.search_users_found);}
											// The body runs on a Timer thread one second later,
											// after the found-opponent image and name have been
											// set.
											new Timer().schedule(new TimerTask() {
												@Override
												public void run() {
													searchhide();
													TavlaActivity.getInstance().recieve_single_char = 1;
													FB_DB_ONLINE.child(room).child("sd").setValue(String.valueOf(VidGame));
													TavlaActivity.getInstance().board.startOnlineGame(VidGame);
												}
											}, 1 * 1000);
											return;
										}
										RecieveData((String) snapshot.getValue());
									}
								}
								@Override
								public void onCancelled(DatabaseError e) {
									MainGamePanel.ShowFastMessage("0-"+e.getMessage(), 1);
								}
							};
							query2.addValueEventListener(vel2);
							FB_PLAYING_ROOM = vel2;
						} else {
							// Client side: shows the opponent at once and sends "start", the cue
							// the server's "cd" watcher waits for.
							FBMultiState = FBMultiGameStarting;
							if(player_name!=null){player_name.setText(opponent_name);}
							if(img!=null){img.clearAnimation();}
							if(img!=null){img.setImageResource(R.drawable.search_users_found);}
							FB_DB_ONLINE.child(room).child("cd").setValue("start").addOnSuccessListener(new OnSuccessListener() {
								@Override
								public void onSuccess(Object o) {
								}} ).addOnFailureListener(new OnFailureListener() {
								public void onFailure(Exception e) {

								}} );
							// Client presence: losing the connection writes a timestamp into "cs";
							// the "ss" listener below has an empty body.
							FB_DB_ONLINE.child(room).child("cs").onDisconnect().setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener() {
								@Override
								public void onComplete(Task task) {

								}
							});
							Query query = FB_DB_ONLINE.child(room).child("ss");
							ValueEventListener vel = new ValueEventListener() {
								@Override
								public void onDataChange(final DataSnapshot snapshot) {
								}
								@Override
								public void onCancelled(DatabaseError e) {
								}
							};
							query.addValueEventListener(vel);
							FB_LISTENING_ONLINE_STATUS = vel;
							TavlaApplication.log("FBMultiplayer","client_begin : OK");
							Query query2 = FB_DB_ONLINE.child(room).child("sd");
							ValueEventListener vel2 = new ValueEventListener() {
								@Override
								public void onDataChange(final DataSnapshot snapshot) {
									if(selfFB!=currentFB) return;
									// A number from 0 to game_count-1 is the server's start reply,
									// so the dialog closes: "2" with game_count 5 closes it, while
									// a value such as "1,2" fails to parse and does not. Every
									// non-empty value, the start reply included, then goes to
									// RecieveData.
									if(snapshot.getValue()!=null && snapshot.getValue().toString().length()>0 ){
										try{
											int i = Integer.parseInt((String) snapshot.getValue());
											if(!isServer()) if(i>-1 && i<MainGamePanel.game_count) searchhide();
										}catch(Exception e){

										}
										RecieveData((String) snapshot.getValue());
									}
								}
								@Override
								public void onCancelled(DatabaseError e) {
									MainGamePanel.ShowFastMessage("0-"+e.getMessage(), 1);
								}
							};
							query2.addValueEventListener(vel2);
							FB_PLAYING_ROOM = vel2;
						}
					}
				}
			});
	}

	/**
	 * Dismisses the dialog on the UI thread; dismissal runs the dialog's listener, which nulls the
	 * view fields and resets isDialogShown.
	 */
	public void searchhide(){
		TavlaActivity.ExecCodeUI(new MainGamePanel.ExecCode() {
			public void Exec() {
				try{
					if(MessageAlert!=null) MessageAlert.dismiss();
				}catch(Throwable ex){

				}
				MessageAlert = null;
			}});	
	}	
	
	/**
	 * The usual exit: marks the state free, cleans up with finished set to isDialogShown, then
	 * closes the dialog. isDialogShown is read before the dismissal that sets it to false.
	 */
	public void searchhidedisconnect(){
		FBMultiState = FBMultiFree;
		ClearAllandStop(false,isDialogShown);
		searchhide();
	}
	
	/**
	 * Handles data from the other side; nothing is handled while APP_STATE is 5. Data starting
	 * with "9,0,00" makes this side's finish flag become 1 when the connection drops and closes
	 * the dialog; all data then goes to ReadOnlineData.
	 */
	public void RecieveData(String data){
		if(TavlaActivity.APP_STATE==5) return;
		TavlaApplication.log(TavlaActivity.devicename+"-RecieveData" , data);
		if(data.startsWith("9,0,00")){
			if(isServer()){
				FB_DB_ONLINE.child(room).child("sf").onDisconnect().setValue(1);
			}else{
				FB_DB_ONLINE.child(room).child("cf").onDisconnect().setValue(1);
			}
			searchhide();
		}
		TavlaActivity.getInstance().ReadOnlineData(data);
	}

	/**
	 * Sends on this side's channel: the server writes "sd" and the client "cd", the children the
	 * other side watches. Each send replaces the single value there, and nothing is sent before a
	 * room exists.
	 */
	public void SendData(final String data){
			if(FB_DB_ONLINE!= null && !room.equalsIgnoreCase("")){
					if(isServer()){
						FB_DB_ONLINE.child(room).child("sd").setValue(data).addOnCompleteListener(new OnCompleteListener() {
							@Override
							public void onComplete(Task task) {
								// Results are ignored while APP_STATE is 5.
								if(TavlaActivity.APP_STATE==5) return;
								// A failed write is retried once; if the retry also fails, the
								// session ends and the opponent is reported gone with
								// otherleft(true).
								if(!task.isSuccessful()){
									FB_DB_ONLINE.child(room).child("sd").setValue(data).addOnCompleteListener(new OnCompleteListener() {
										@Override
										public void onComplete(Task task) {
											if(task.isSuccessful()){
												// After a stored write containing "2,5,00,00", with
												// online 1 and screen 2, the board runs
												// done_player(true) and RushShow.
												if(MainGamePanel.online==1 && data.contains("2,5,00,00") && TavlaActivity.getInstance().board.current_screen==2) {
													TavlaActivity.getInstance().board.done_player(true);
													TavlaActivity.getInstance().board.RushShow();
												}
											}else{
												searchhidedisconnect();
												TavlaActivity.getInstance().otherleft(true);
											}	
										}
									});
								}else{
									TavlaApplication.log("FBMultiplayer-data","data_send : "+data);
									if(MainGamePanel.online==1 && data.contains("2,5,00,00") && TavlaActivity.getInstance().board.current_screen==2) {
										TavlaActivity.getInstance().board.done_player(true);
										TavlaActivity.getInstance().board.RushShow();
									}
								}
							}
						});
					}else {
						FB_DB_ONLINE.child(room).child("cd").setValue(data).addOnCompleteListener(new OnCompleteListener() {
							@Override
							public void onComplete(Task task) {
								if(TavlaActivity.APP_STATE==5) return;
								if(!task.isSuccessful()){
									FB_DB_ONLINE.child(room).child("cd").setValue(data).addOnCompleteListener(new OnCompleteListener() {
										@Override
										public void onComplete(Task task) {
											if(task.isSuccessful()){
												if(MainGamePanel.online==1 && data.contains("2,5,00,00") && TavlaActivity.getInstance().board.current_screen==2) {
													TavlaActivity.getInstance().board.done_player(true);
													TavlaActivity.getInstance().board.RushShow();
												}
											}else{
												searchhidedisconnect();
												TavlaActivity.getInstance().otherleft(true);
											}

										}
									});
								}else{
									TavlaApplication.log("FBMultiplayer-data","data_send : "+data);
									if(MainGamePanel.online==1&& data.contains("2,5,00,00") && TavlaActivity.getInstance().board.current_screen==2) {
										TavlaActivity.getInstance().board.done_player(true);
										TavlaActivity.getInstance().board.RushShow();
									}
								}
							}
						});
					}
			}
	}
	/**
	 * Static accessors that expose private fields of a given instance to other code.
	 */
	public static String getFriendshipCode(FireRealtimeMultiplayer Fb){
		return Fb.friendship_code;
	}
	public static FireRealtimeMultiplayer getSelfFB(FireRealtimeMultiplayer Fb){
		return Fb.selfFB;
	}
	public static String getWaitingPlayer(FireRealtimeMultiplayer Fb){
		return Fb.waitingPlayer;
	}
}
