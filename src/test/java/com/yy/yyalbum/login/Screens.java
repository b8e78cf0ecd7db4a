package com.yy.yyalbum.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yy.yyalbum.TestSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Moving between the sign-in screens in the tests: the next started screen, timed waits, a tap by text. */
final class Screens {
    private Screens() {
    }

    /**
     * Drains the queue of started activities (Robolectric keeps one for the whole app, for
     * startActivity and startActivityForResult alike) and returns the class names in order.
     */
    static List<String> started() {
        final List<String> names = new ArrayList<String>();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
            // An implicit intent has no component, so its action is listed instead.
            names.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        }
        return names;
    }

    /** Waits until an activity of cls is started (what was started before it is dropped) and returns its intent. */
    static Intent waitStarted(Class<? extends Activity> cls) {
        final Intent[] found = new Intent[1];
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        TestSession.waitFor(() -> {
            // Stops at the first match and leaves later intents queued. Everything before the
            // match is consumed and lost. found is an array because the lambda can only capture
            // effectively final locals.
            for (Intent i; found[0] == null && (i = app.getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        // waitFor returns even when it runs out of time, so the failure is raised here.
        if (found[0] == null) {
            throw new AssertionError(cls.getName() + " not started");
        }
        return found[0];
    }

    /** Waits until an activity of cls is started, then creates and shows it with its intent. */
    static <T extends Activity> T open(Class<T> cls) {
        // The screen is built with the intent actually started, so it sees the extras the app put
        // on it.
        final T a = Robolectric.buildActivity(cls, waitStarted(cls)).setup().get();
        idle(0);
        return a;
    }

    /** Runs the main looper on for ms of its clock. */
    static void idle(long ms) {
        // With 0, only tasks already due run and the clock does not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the view under root that shows text. */
    static void tap(View root, CharSequence text) {
        final View v = find(root, text.toString());
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        // The search is depth first in child order. The whole text must match, and the first hit
        // wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
