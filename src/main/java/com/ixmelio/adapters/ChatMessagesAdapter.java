/*
 * Binds a Firebase query of chat posts to a RecyclerView, choosing an incoming or outgoing, text
 * or image row for each post by comparing the sender's uid with the current user's.
 * getItemViewType picks the row kind, createMessageHolder inflates the matching layout and
 * registers the adapter as the holder's click listener, and bindMessage fills in the time, the
 * sender and the content. On the first bind it clears the conversation's unread counter when asked
 * to, and it dismisses the conversation's notification. Image and user clicks open dialog
 * fragments, and cleanup recycles every holder still reachable through its weak reference.
 */
package com.ixmelio.adapters;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmelio.ChatNotificationManager;
import com.ixmelio.R;
import com.ixmelio.firebase.FirebaseRecyclerAdapter;
import com.ixmelio.fragments.CompetitionInfoDialogFragment;
import com.ixmelio.fragments.ImageViewerDialogFragment;
import com.ixmelio.fragments.ProfileFragment;
import com.ixmelio.model.Post;
import com.ixmelio.data.conversation.Conversation;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.viewholders.Chat.IncomingViewHolder;
import com.ixmelio.viewholders.Chat.OutgoingViewHolder;
import com.google.firebase.database.Query;
import com.google.firebase.storage.StorageReference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChatMessagesAdapter extends FirebaseRecyclerAdapter implements OutgoingViewHolder.ChatListener {

    private static final String logTag = LogTags.tag("ChatMessagesAdapter");

    /**
     * Weak references to every holder created here. cleanup can release the holders still alive,
     * and the list does not stop discarded holders from being collected.
     */
    private List<WeakReference<OutgoingViewHolder>> viewHolders = new ArrayList<>();

    private AppCompatActivity activity;

    /**
     * Conversation members, looked up using each post's id as the index. The member's uid decides
     * incoming versus outgoing, and the list size marks group chats, which have more than two
     * members.
     */
    private List<Conversation.Member> members;

    private String currentUid;

    /**
     * Localized word for yesterday, read once here and passed to every date format call.
     */
    private String yesterdayLabel;

    /**
     * Offset passed to the Post date formatting and to the competition dialog.
     */
    private double timeOffset;

    /**
     * When true, the first bind writes 0 to the user's unread counter for this chat and then
     * clears the flag, so the write happens once per adapter.
     */
    private boolean resetUnread;

    /**
     * Cleared on the first bind, so the conversation's notification is dismissed only once.
     */
    private boolean initialLoad = true;

    public ChatMessagesAdapter(AppCompatActivity activity, Class<Post> model, Query ref, int boundary, boolean descending,
                               List<Conversation.Member> members, String currentUid, double timeOffset, boolean resetUnread) {
        super(model, R.layout.item_incoming_image_message, OutgoingViewHolder.class, ref, boundary, descending);
        this.activity = activity;
        this.members = members;
        this.currentUid = currentUid;
        this.timeOffset = timeOffset;
        this.resetUnread = resetUnread;
        this.yesterdayLabel = activity.getString(R.string.date_header_yesterday);
    }

    @Override
    protected void onSyncChanged(boolean synced) {
    }

    /**
     * Maps a post to one of the four Type constants. Text posts and unknown types give a text row,
     * while image, shared user image and competition posts give an image row. A row is incoming
     * when the sender's uid differs from currentUid; for example, a TYPE_COMP post from another
     * member yields INCOMING_IMAGE (1).
     */
    @Override
    public int getItemViewType(int position) {

        Post post = (Post)getItem(position);

        Conversation.Member m = members.get(post.getId());

        boolean incoming = !m.getUid().equals(currentUid);

        int postType = post.getType();

        switch (postType) {
            case Post.TYPE_TEXT:
                return incoming ? Type.INCOMING_TEXT : Type.OUTGOING_TEXT;
            case Post.TYPE_IMAGE:
                return incoming ? Type.INCOMING_IMAGE : Type.OUTGOING_IMAGE;
            case Post.TYPE_USER_IMAGE:
                return incoming ? Type.INCOMING_IMAGE : Type.OUTGOING_IMAGE;
            case Post.TYPE_COMP:
                return incoming ? Type.INCOMING_IMAGE : Type.OUTGOING_IMAGE;
            default:
                return incoming ? Type.INCOMING_TEXT : Type.OUTGOING_TEXT;
        }
    }

    @Override
    protected void populateViewHolder(RecyclerView.ViewHolder h, Object item, int position) {
        bindMessage((OutgoingViewHolder)h, (Post)item, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder h) {
        recycleHolder((OutgoingViewHolder)h);
    }

    /**
     * Inflates the layout for the view type. Incoming types get an IncomingViewHolder, which
     * bindMessage relies on when it casts, and unknown types fall back to the outgoing image
     * layout.
     */
    public OutgoingViewHolder createMessageHolder(ViewGroup parent, int viewType) {

        OutgoingViewHolder h;
        View view;

        switch (viewType) {
            case Type.INCOMING_TEXT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_incoming_text_message, parent, false);
                h = new IncomingViewHolder(view);
                break;

            case Type.INCOMING_IMAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_incoming_image_message, parent, false);
                h = new IncomingViewHolder(view);
                break;

            case Type.OUTGOING_TEXT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_outgoing_text_message, parent, false);
                h = new OutgoingViewHolder(view);
                break;

            case Type.OUTGOING_IMAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_outgoing_image_message, parent, false);
                h = new OutgoingViewHolder(view);
                break;

            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_outgoing_image_message, parent, false);
                h = new OutgoingViewHolder(view);
                break;
        }

        // The adapter receives image and user clicks from every holder it creates.
        h.setChatListener(this);

        viewHolders.add(new WeakReference<>(h));

        return h;
    }

    protected void bindMessage(OutgoingViewHolder h, Post post, int position) {

        int type = getItemViewType(position);

        // The conversation id is the parent key of the post's database ref, and the post id is the
        // ref's own key; both feed the storage paths below.
        String cid = getRef(position).getParent().getKey();
        String pid = getRef(position).getKey();

        // Done on the first bind because cid is only known from an item's ref.
        if (resetUnread) {
            resetUnread = false;
            Log.d(logTag, "resetting unread counter");
            FirebaseRefs.userChatRef(currentUid, cid).child("unread").setValue(0);
        }

        if (initialLoad) {
            initialLoad = false;
            ChatNotificationManager.dismissNotification(activity, cid);
        }

        // The first row shows its full creation date. Each later row passes the previous post's
        // creation time to getAggregatedDate, which formats the date relative to that earlier
        // post.
        h.setMessageTime(position > 0 ? post.getAggregatedDate(((Long) ((Post) getItem(position - 1)).getCreatedAt()).longValue(),
                yesterdayLabel, timeOffset) : post.getCreatedDate(yesterdayLabel, timeOffset));

        Conversation.Member m = members.get(post.getId());

        // Only incoming rows show the sender; the flag is true for chats with three or more
        // members.
        if (Type.isIncoming(type)) {
            ((IncomingViewHolder)h).setChatUser(m, members.size() > 2);
        }

        // TYPE_IMAGE loads the conversation file stored under the post id. TYPE_USER_IMAGE loads
        // the sender's shared photo and labels it with the shared user. TYPE_COMP labels the row
        // with the competition id and title. Any other type sets no content here.
        switch (post.getType()) {
            case Post.TYPE_TEXT:
                h.setMessageText(post.getText());
                break;
            case Post.TYPE_IMAGE:
                h.setMessageImage(FirebaseRefs.conversationFileRef(cid, pid));
                break;
            case Post.TYPE_USER_IMAGE:
                h.setMessageImage(FirebaseRefs.sharedPicRef(m.getUid(), post.getSharedPhoto()));
                h.setUsername(post.getSharedUid(), post.getName());
                break;
            case Post.TYPE_COMP:
                h.setUsername(post.getCompId(), post.getCompTitle());
                break;
        }

    }

    /**
     * The base adapter does its recycling first, then the holder releases its own resources.
     */
    public void recycleHolder(OutgoingViewHolder h) {
        super.onViewRecycled(h);
        h.recycleViewHolder();
    }

    @Override
    public void cleanup() {
        // Stops the base adapter, then releases the holders that have not been collected and drops
        // every reference.
        super.cleanup();
        for (WeakReference<OutgoingViewHolder> ref : viewHolders) {
            OutgoingViewHolder h = ref.get();
            if (h != null) {
                h.recycleViewHolder();
            }
        }
        viewHolders.clear();
    }

    /**
     * Opens the full-size viewer for the tapped post. TYPE_IMAGE uses the conversation file, and
     * any other type uses the sender's shared photo.
     */
    @Override
    public void onImageClick(int position) {
        String cid = getRef(position).getParent().getKey();
        String pid = getRef(position).getKey();
        Post post = (Post)getItem(position);
        StorageReference ref;
        if (post.getType() == Post.TYPE_IMAGE) {
            ref = FirebaseRefs.conversationFileRef(cid, pid);
        } else {
            ref = FirebaseRefs.sharedPicRef(members.get(post.getId()).getUid(), post.getSharedPhoto());
        }
        Log.d(logTag, ref.toString());
        ImageViewerDialogFragment fragment =
                ImageViewerDialogFragment.newInstance(ref.toString());

        // Looks up the platform fragment manager, the same one that show() adds to. An earlier
        // viewer under this tag is removed in the same transaction, so only one viewer is open.
        Fragment f = activity.getFragmentManager().findFragmentByTag("tag_bigimage_fragment");
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

        if (f != null) {
            ft.remove(f);
        }

        fragment.show(ft, "tag_bigimage_fragment");
    }

    /**
     * Competition posts open a competition info dialog for the given id, and any other type opens
     * a profile dialog for that uid. As in onImageClick, an existing dialog with the same tag is
     * removed first.
     */
    @Override
    public void onUserClick(int position, String uid) {
        String tag;
        DialogFragment fragment;
        Post post = (Post)getItem(position);
        switch (post.getType()) {
            case Post.TYPE_COMP:
                fragment = CompetitionInfoDialogFragment.newInstance(uid, null, timeOffset);
                tag = "tag_competition_fragment";
                break;
            default:
                fragment = ProfileFragment.newInstance(uid);
                tag = "tag_profile_fragment";
                break;
        }
        android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        android.support.v4.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);

        if (f != null) {
            ft.remove(f);
        }

        fragment.show(ft, tag);
    }

    /**
     * Inverse of the incoming check in getItemViewType.
     */
    public boolean isOwnMessage(int position) {
        return members.get(((Post)getItem(position)).getId()).getUid().equals(currentUid);
    }

    /**
     * Row kinds returned by getItemViewType: values 0 and 1 are incoming, 2 and 3 are outgoing.
     */
    private static class Type {

        public static final int INCOMING_TEXT = 0;
        public static final int INCOMING_IMAGE = 1;
        public static final int OUTGOING_TEXT = 2;
        public static final int OUTGOING_IMAGE = 3;

        public static boolean isIncoming(int type) {
            return type == INCOMING_TEXT || type == INCOMING_IMAGE;
        }

    }
}
