/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served): records the topics this
 * app instance subscribes to, so a host playing FCM knows whom to deliver a topic message to.
 */
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final FirebaseApp app;
    private final Set<String> topics = new HashSet<>();

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(name(topic));
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(name(topic));
    }

    /** The subscribed topics, without the "/topics/" prefix (for the host). */
    public Set<String> getSubscribedTopics() {
        return topics;
    }

    private static String name(String topic) {
        return topic.startsWith("/topics/") ? topic.substring("/topics/".length()) : topic;
    }
}
