package com.ixmelio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the host for the tests and the start command: starts the activities that intents name,
 * hands their results back, reads the database and the views on a screen.
 */
public final class Screens {

    private Screens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // ButterKnife turns clicks back on from the main looper; a test that ended right after
            // a click left them off for the tests after it
            ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
            // the app's sounds are read through MediaPlayer, which needs their media info here
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent of the next activity that the given one started. */
    public static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from, intent);
        return intent;
    }

    /** Hands the finished child's result back to the parent that started it with request. */
    public static void answer(Activity parent, Intent request, Activity child) {
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /**
     * Signs in on the sign-in screen as a user would, through the sign-in stand-in's phone
     * screen, and returns the screen that opens then.
     */
    public static Activity signIn(SignInActivity signIn, String phone) {
        click(signIn, signIn.getString(R.string.try_again));
        Intent pickerRequest = started(signIn);
        Activity picker = start(pickerRequest);
        click(picker, signIn.getString(R.string.provider_name_phone));
        Intent phoneRequest = started(picker);
        Activity phoneScreen = start(phoneRequest);
        views(phoneScreen, EditText.class).get(0).setText(phone);
        click(phoneScreen, phoneScreen.getString(android.R.string.ok));
        answer(picker, phoneRequest, phoneScreen);
        answer(signIn, pickerRequest, picker);
        return start(started(signIn));
    }

    /** Shows the dialog on the activity and checks that it is showing. */
    public static <D extends DialogFragment> D show(FragmentActivity host, D dialog) {
        dialog.show(host.getSupportFragmentManager(), dialog.getClass().getSimpleName());
        idle();
        assertTrue(dialog.getClass().getSimpleName(), dialog.getDialog().isShowing());
        return dialog;
    }

    public static void click(Activity activity, CharSequence text) {
        for (TextView view : views(activity, TextView.class)) {
            if (text.toString().contentEquals(view.getText())) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" on " + activity);
    }

    /** The views of the given type on the activity's window, in layout order. */
    public static <V extends View> List<V> views(Activity activity, Class<V> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    /** The views of the given type in the tree under root, in layout order. */
    public static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /** The texts of the views with the given id under root, sorted. */
    public static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class))
            if (view.getId() == id)
                texts.add(view.getText().toString());
        Collections.sort(texts);
        return texts;
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** The value at a database path, read once as the app reads it. */
    public static DataSnapshot read(String path) {
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        idle();
        return result[0];
    }

    /** One line per view: its class, its id and its text, indented by depth. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        describe(activity.getWindow().getDecorView(), "  ", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getVisibility() != View.VISIBLE)
            out.append(" (hidden)");
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made in code has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" \"").append(((TextView) view).getText()).append('"');
        out.append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
    }
}
