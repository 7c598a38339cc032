package com.zenvavan.glocomgo.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavan.glocomgo.App;
import com.snetconnect.mobile6.R;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.Extension;

import app.util.Logger;

/**
 * Tracks who is typing in each room. Each list is ordered by expiry, soonest first, because every
 * entry gets now + 7 s and is appended at the tail. Only the head has a pending timeout. When it
 * fires, the head is removed and the next head is scheduled. Every change records the room's last
 * typing time in the database.
 */
public class TypingIndicatorManager {

    public static final String TAG = "y3";

    /**
     * equals and hashCode use only userID, so indexOf with a placeholder finds a user whatever its
     * name or expiry.
     */
    public class TypingUser {
        String userID;
        String name;
        long expireTime;


        public TypingUser(String userID, long expireTime, String name) {
            this.userID = userID;
            this.expireTime = expireTime;
            this.name = name;
        }

        // Return remaining time until expiration interval, in ms
        public long getRemainingMillis() {
            return expireTime - System.currentTimeMillis();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TypingUser that = (TypingUser) o;
            return Objects.equals(userID, that.userID);
        }

        @Override
        public int hashCode() {
            return Objects.hash(userID);
        }

        @Override
        public String toString() {
            return "TypingUser{" +
                    "userID='" + userID + '\'' +
                    ", name='" + name + '\'' +
                    ", expireTime=" + expireTime +
                    '}';
        }
    }

    private ConcurrentHashMap<String, CopyOnWriteArrayList<TypingUser>> typingUsers;
    private TypingHandler handler = new TypingHandler(Looper.getMainLooper());

    public TypingIndicatorManager() {
        typingUsers = new ConcurrentHashMap<>();
        reset();
    }

    /**
     * For example, typing reported at 1,000,000 ms expires at 1,007,000 ms.
     */
    private long computeExpireTime() {
        // The expiration interval is 7s
        return System.currentTimeMillis() + 7000L;
    }

    /**
     * The list must not be empty, since get(0) would throw. A negative remaining time is clamped
     * to 0, so an overdue head times out at once. The user id and expiry go into the message so
     * that removeExpiredUser can ignore a timeout that no longer matches the head.
     */
    private void scheduleTimeout(String roomId, CopyOnWriteArrayList<TypingUser> typingUsers) {
        // - Set a timer to remove the first user when it expires
        TypingUser user = typingUsers.get(0);
        long expireInMs = user.getRemainingMillis();

        if (expireInMs < 0) {
            expireInMs = 0;
        }
        cancelTimeout(roomId);

        Message message = handler.obtainMessage(TypingHandler.TIMEOUT, roomId);
        Bundle dataForMessage = new Bundle();
        dataForMessage.putString("user_id", user.userID);
        dataForMessage.putLong("expire_time", user.expireTime);
        message.setData(dataForMessage);
        handler.sendMessageDelayed(message, expireInMs);
        Logger.debug(TAG, "Timeout interval set to " + (expireInMs) + "s for " + user);
    }

    private void cancelTimeout(final String roomID) {
        if (handler == null || TextUtils.isEmpty(roomID)) {
            return;
        }
        handler.removeMessages(TypingHandler.TIMEOUT, roomID);
    }

    /**
     * The head renewed its typing: it moves to the tail with its new expiry, and the new head is
     * scheduled. The list must not be empty.
     */
    private void replaceFirstUser(String roomId, CopyOnWriteArrayList<TypingUser> typingUsers, TypingUser user) {
        // - Remove the first element in typing users
        // - Append the current user to the end of the list
        typingUsers.remove(0);
        typingUsers.add(user);
        scheduleTimeout(roomId, typingUsers);
    }

    /**
     * Cancels the timeouts of all rooms. The typing lists themselves are kept.
     */
    private void cancelTimeoutMessage() {
        if (handler != null) {
            handler.removeMessages(TypingHandler.TIMEOUT);
        }
    }

    private void recordTypingTime(String roomId) {
        // record typing time for the room
        App.getInstance().roomDb.getChatDao()
                .setLastTypingTime(roomId, System.currentTimeMillis());
    }

    /**
     * Runs on the main looper. The list update is handed to the background executor, where
     * addTypingUser also runs.
     */
    private void dispatchTimeout(Message msg) {
        Bundle data = msg.getData();

        Object obj = msg.obj;
        if (obj instanceof String && data != null) {
            String roomId = (String) obj;
            App.getInstance().getExecutors().background().execute(()-> {
                removeExpiredUser(roomId, data);
            });
        }
    }

    private void removeExpiredUser(String roomId, Bundle data) {
        CopyOnWriteArrayList<TypingUser> typingUsers = this.typingUsers.get(roomId);
        if (typingUsers == null || typingUsers.isEmpty()) {
            return;
        }
        // verify if the expired user is still the first user in the list
        TypingUser user = typingUsers.get(0);

        long expireTime = data.getLong("expire_time", -1);
        String userId = data.getString("user_id", null);
        // Only a timeout whose user id and expiry still match the head is acted on. Otherwise the
        // head changed after this message was posted, and the current head has its own timeout.
        if (user == null || user.expireTime != expireTime || !Objects.equals(user.userID, userId)) {
            // - The expired user is no longer on the top of the list
            // - Ignore this timeout
            return;
        }

        typingUsers.remove(user);
        if (typingUsers.isEmpty()) {
            this.typingUsers.remove(roomId);
        } else {
            this.typingUsers.put(roomId, typingUsers);
            scheduleTimeout(roomId, typingUsers);
        }

        recordTypingTime(roomId);

    }

    /**
     * Removes a head whose expiry passed more than 60 s ago. For example, expireTime 1,007,000 is
     * removed once now exceeds 1,067,000. At most one user per room is removed in each call.
     */
    private void expireStaleUsers() {
        Set<Map.Entry<String, CopyOnWriteArrayList<TypingUser>>> typingUsersSet = typingUsers.entrySet();
        for (Map.Entry<String, CopyOnWriteArrayList<TypingUser>> event : typingUsersSet) {
            String roomId = event.getKey();
            CopyOnWriteArrayList<TypingUser> usersByRoom = event.getValue();
            if (usersByRoom == null || usersByRoom.isEmpty()) {
                continue;
            }

            TypingUser user = usersByRoom.get(0);
            // remove a user whose typing state expired more than a minute ago
            if (System.currentTimeMillis() - user.expireTime > 60000L) {
                usersByRoom.remove(user);
                if (usersByRoom.isEmpty()) {
                    typingUsers.remove(roomId);
                } else {
                    typingUsers.put(roomId, usersByRoom);
                    scheduleTimeout(roomId, usersByRoom);
                }
                recordTypingTime(roomId);
            }
        }
    }

    private void addTypingUser(String roomId, String userID) {
        //-  Search the roomId in the typing users list
        CopyOnWriteArrayList<TypingUser> usersByRoom = typingUsers.get(roomId);
        String name = "";
        // The display name comes from the database and is an empty string when no extension or
        // name is found.
        Extension extension = App.getInstance().roomDb.getExtensionsDao().getByUserId(userID);
        if (extension != null && extension.getName() != null) {
            name = extension.getName();
        }
        long expireTime = computeExpireTime();
        TypingUser user = new TypingUser(userID, expireTime, name);

        //- If the list doesn't exist in the cache then this is the first user that is starting to type
        //-- Create a new list and append the current user to it
        //-- Put the list into the cache
        if (usersByRoom == null) {
            usersByRoom = new CopyOnWriteArrayList<>();
            usersByRoom.add(user);
            scheduleTimeout(roomId, usersByRoom);
            Logger.debug(TAG, "User started typing from empty list: " + user);

        } else {
            // The match is by user id only, so a repeat typing event finds the existing entry.
            int idx = usersByRoom.indexOf(user);
            //- The list exists in the cache, but the current user is not part of the list
            //-- Append the current user to the end of the list
            if (idx == -1) {
                usersByRoom.add(user);
                Logger.debug(TAG, "User started typing: " + user);

                //- If the current user is the first user in the list
                //-- Replace his expiration time with the more recent one
            } else if (idx == 0) {
                replaceFirstUser(roomId, usersByRoom, user);
                Logger.debug(TAG, "First user continued typing: " + user);

                //- Our user is subsequently continuing to type
            } else {
                //-- Remove the old TypingUser instance and append the new one
                usersByRoom.remove(idx);
                usersByRoom.add(user);
                Logger.debug(TAG, "Subsequent continued typing: " + user);
            }
        }
        //- Put the updated list back into the cache
        typingUsers.put(roomId, usersByRoom);
        recordTypingTime(roomId);
    }


    // -------------------
    // PUBLIC FUNCTIONALITY
    // -------------------

    /**
     * Call this method when user {@code userID} is typing in room {@code roomId}.
     *
     * @param roomId
     * @param userID
     */
    public void userTyping(@NonNull final String roomId, String userID) {
        App.getInstance().getExecutors().background().execute(()-> {
            addTypingUser(roomId, userID);
        });

    }

    /**
     * Removes user {@code userId} from the users typing in room {@code roomID}.
     *
     * @param roomID
     */
    public void removeTypingUser(@NonNull final String roomID, final String userId) {
        CopyOnWriteArrayList<TypingUser> usersByRoom = typingUsers.get(roomID);
        if (usersByRoom == null) {
            // no user is typing in this room
            return;
        }
        // The placeholder's expiry and name don't matter, because equality compares userID only.
        int idx = usersByRoom.indexOf(new TypingUser(userId, 0, ""));

        if (idx == -1) {
            // user that is trying to be removed is not in the list of the typing user
            return;
        }
        usersByRoom.remove(idx);
        // if canceled user is indeed first in the list, cancel it's timeout and set a new one for the next in line;
        if (idx == 0) {
            // the user that stopped typing was the first in the list
            // - Cancel the timeout for his expiration
            cancelTimeout(roomID);
        }
        // The head's timeout is reposted whether or not the head changed. An emptied room is
        // dropped from the map, so getTypingText returns null for it.
        if (usersByRoom.isEmpty()) {
            typingUsers.remove(roomID);
        } else {
            typingUsers.put(roomID, usersByRoom);
            scheduleTimeout(roomID, usersByRoom);
        }

        recordTypingTime(roomID);

    }

    public void expireStaleUsersAsync() {
        App.getInstance().getExecutors().background().execute(()-> expireStaleUsers());
    }

    @Nullable
    public String getTypingText(@Nullable String roomID) {
        // Returns null when nobody is typing. One user gives the named message; two or more give
        // the count, e.g. 3 for three users.
        if (roomID == null) {
            return null;
        }
        CopyOnWriteArrayList<TypingUser> currentUsersTyping = typingUsers.get(roomID);
        if (currentUsersTyping == null || currentUsersTyping.isEmpty()) {
            return null;
        }
        TypingUser firstUser = currentUsersTyping.get(0);
        if (currentUsersTyping.size() == 1 && firstUser != null) {
            return App.getInstance().getString(R.string.user_is_typing, firstUser.name);
        } else {
            return App.getInstance().getString(R.string.users_are_typing, currentUsersTyping.size());
        }
    }


    public void reset() {
        // Only pending timeouts are cancelled; the typing lists are left as they are.
        cancelTimeoutMessage();
    }

    private class TypingHandler extends Handler {

        static final int TIMEOUT = 1;

        public TypingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg == null || msg.obj == null) {
                // ignore message
                return;
            }
            switch (msg.what) {
                case TIMEOUT:
                    dispatchTimeout(msg);
                    break;
            }
        }
    }
}
