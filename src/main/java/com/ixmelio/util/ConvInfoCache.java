package com.ixmelio.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixmelio.data.conversation.Conversation;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads conversations' info (conversationInfo/<key>) once and keeps it, so chats, notifications
 * and sharing get a conversation's members in the same order.
 */
public class ConvInfoCache {
    private static ConvInfoCache instance;

    private final Map<String, Conversation> conversations = new HashMap<>();
    private final Map<String, List<Callback>> pending = new HashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private ConvInfoCache() {
    }

    public static synchronized ConvInfoCache getInstance(Context context) {
        if (instance == null)
            instance = new ConvInfoCache();
        return instance;
    }

    /**
     * Gives the callback the conversation on the main thread after this returns, as a read would:
     * the kept one, else once it is read; null when the conversation does not exist or cannot be
     * read.
     */
    public void fetchConversation(final String convKey, final Callback callback) {
        final Conversation conversation = conversations.get(convKey);
        if (conversation != null) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoaded(conversation);
                }
            });
            return;
        }
        List<Callback> callbacks = pending.get(convKey);
        if (callbacks != null) {
            callbacks.add(callback);
            return;
        }
        callbacks = new ArrayList<>();
        callbacks.add(callback);
        pending.put(convKey, callbacks);
        FirebaseRefs.conversationInfoRef(convKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Conversation conversation = null;
                if (snapshot.hasChild("members")) {
                    List<Conversation.Member> members = new ArrayList<>();
                    for (DataSnapshot member : snapshot.child("members").getChildren())
                        members.add(new Conversation.Member(member.getKey(),
                                member.child("name").getValue(String.class)));
                    conversation = new Conversation(snapshot.child("title").getValue(String.class), members);
                    conversations.put(convKey, conversation);
                }
                deliver(convKey, conversation);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                deliver(convKey, null);
            }
        });
    }

    private void deliver(String convKey, Conversation conversation) {
        List<Callback> callbacks = pending.remove(convKey);
        if (callbacks != null)
            for (Callback callback : callbacks)
                callback.onLoaded(conversation);
    }

    /** Forgets the conversation and drops the callbacks still waiting for it. */
    public void removeListener(String convKey) {
        conversations.remove(convKey);
        pending.remove(convKey);
    }

    public interface Callback {
        void onLoaded(Conversation conversation);
    }
}
