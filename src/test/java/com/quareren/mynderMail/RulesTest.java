/*
 * Exercises Util and GlobalState directly under Robolectric, without AppHost's mail server or
 * permission grants. Util is built over a created About activity, and the application object is
 * cast to GlobalState. Each test checks return values only.
 */
package com.quareren.mynderMail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/** The rules under sending and the options: addresses, the To fallback, trackers and option keys. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Util is given a created About activity, whose creation only inflates a layout.
     */
    private final Util util = new Util(Robolectric.buildActivity(About.class).create().get());

    @Test
    public void emailIsValidFollowsItsPattern() {
        assertTrue(util.emailIsValid("me@example.com"));
        assertTrue(util.emailIsValid("first.last+tag@mail.example.org"));
        // A domain without a dot-separated ending, or with a one-letter ending as in the next
        // case, is rejected.
        assertFalse(util.emailIsValid("me@example"));
        assertFalse(util.emailIsValid("me@example.c"));
        assertFalse(util.emailIsValid("Phone owner"));
        assertFalse(util.emailIsValid("@example.com"));
    }

    @Test
    public void onlyTheToAddressFallsBackToFrom() {
        util.saveOptionString(R.string.opt_email_address_from, "me@example.com");
        // With only From stored, the To lookup returns From. The label key has no fallback and
        // returns empty.
        assertEquals("me@example.com", util.getEmail(R.string.opt_email_address_to));
        assertEquals("", util.getEmail(R.string.opt_email_address_from_label));

        util.saveOptionString(R.string.opt_email_address_to, "you@example.com");
        assertEquals("you@example.com", util.getEmail(R.string.opt_email_address_to));
    }

    @Test
    public void eachTrackerNameHasOneTrackerButEcommerceNone() {
        GlobalState state = (GlobalState) app;
        Object appTracker = state.getTracker(GlobalState.TrackerName.APP_TRACKER);
        assertNotNull(appTracker);
        assertSame(appTracker, state.getTracker(GlobalState.TrackerName.APP_TRACKER));
        assertNotSame(appTracker, state.getTracker(GlobalState.TrackerName.GLOBAL_TRACKER));
        assertNotNull(state.getTracker(GlobalState.TrackerName.GLOBAL_TRACKER));
        // The e-commerce name has no tracker, so getTracker gives null for it.
        assertNull(state.getTracker(GlobalState.TrackerName.ECOMMERCE_TRACKER));
    }

    @Test
    public void everyOptionKeyHasATextOfItsOwn() throws Exception {
        Set<String> keys = new HashSet<>();
        int count = 0;
        for (Field field : R.string.class.getFields()) {
            if (field.getName().startsWith("opt_")) {
                count++;
                // The fields are static ints, so getInt takes null. The text of each resource, not
                // the field name, goes into the set, so two keys sharing a text would shrink the
                // set below the count.
                keys.add(app.getString(field.getInt(null)));
            }
        }
        assertEquals(8, count);
        assertEquals(count, keys.size());
    }
}
