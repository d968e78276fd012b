/*
 * Runs UserManager, ChannelManager, InsertionManager and the geofence manager from CompositionRoot
 * with blockingGet and checks both their results and the exception types they map backend errors
 * to. useToken writes an access token to shared preferences and unsets the authenticated client
 * provider so the next manager built sends it; signIn authenticates and passes the returned token
 * to useToken. errorOf runs a Single and returns the exception it throws, failing when the call
 * succeeds. Some tests change BackendServer.state() directly, such as turning on forceUpgrade.
 */
package com.dalteria.core.domain;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.dto.comments.Comment;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.insertions.Insertion;
import com.dalteria.core.dto.userprofile.UpdateUserProfile;
import com.dalteria.core.model.requests.facebook.FbAdditionalUserDataField;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.facebook.AccessToken;
import com.facebook.Profile;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import io.reactivex.Single;
import retrofit2.HttpException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The managers' jobs through CompositionRoot against the backend replacement. */
public class ManagersTest extends BackendTest {

    // fetched for each call, as the screens do, so a new token is used
    private UserManager users() {
        return CompositionRoot.getUserManager(app);
    }

    private ChannelManager channels() {
        return CompositionRoot.getChannelManager(app);
    }

    private InsertionManager insertions() {
        return CompositionRoot.getInsertionManager(app);
    }

    private void useToken(String token) {
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", token);
        // The token is written before the provider is unset, so the client built next reads the
        // new token.
        CompositionRoot.unsetAuthenticatedClientProvider();
    }

    private void signIn(String username) {
        useToken(users().authentication(username, "password1").blockingGet().getAccessToken());
    }

    /**
     * blockingGet rethrows an unchecked error as it is and wraps a checked one in a
     * RuntimeException, so the instanceof checks in the tests hold only for errors the managers
     * raise unchecked.
     */
    private static Throwable errorOf(Single<?> call) {
        try {
            call.blockingGet();
        } catch (RuntimeException e) {
            return e;
        }
        throw new AssertionError("no error");
    }

    @Test
    public void loginAndItsErrors() {
        signIn("mario");
        assertEquals("Mario", users().getProfile().blockingGet().getFirstname());
        assertTrue(users().getFirebaseToken().blockingGet().length() > 0);
        // An unknown username and a wrong password for a known one map to two different exception
        // types.
        assertTrue(errorOf(users().authentication("nobody", "password1")) instanceof UserManager.InvalidUserNamePasswordException);
        assertTrue(errorOf(users().authentication("mario", "wrong")) instanceof UserManager.InvalidPasswordException);
    }

    @Test
    public void registrationThenLoginAndATakenUsername() {
        assertTrue(users().registration("Anna", "Neri", "anna@mail.example", "anna", "password1", "it").blockingGet().getId() > 0);
        signIn("anna");
        assertEquals("Neri", users().getProfile().blockingGet().getLastname());
        // A second registration with a taken username fails with the same exception as a bad
        // login.
        assertTrue(errorOf(users().registration("Eva", "Neri", "eva@mail.example", "anna", "password1", "it"))
                instanceof UserManager.InvalidUserNamePasswordException);
    }

    @Test
    public void facebookLoginRegistersAnUnknownAccountOn1008() {
        Profile profile = new Profile("fb-new-local", "Sara", "Galli", "Sara Galli");
        AccessToken token = new AccessToken("fb-access-local", "app", "fb-new-local", Collections.singletonList("email"));
        FbAdditionalUserDataField extra = new FbAdditionalUserDataField();
        extra.setEmail("sara@mail.example");
        // The first call is for a Facebook id the backend does not know; the manager registers it
        // and still returns a usable access token.
        useToken(users().facebookAuthentication(profile, token, extra).blockingGet().getAccessToken());
        assertEquals("Sara", users().getProfile().blockingGet().getFirstname());
        // Repeating the call for the now-registered account logs in and gives a non-empty token.
        assertTrue(users().facebookAuthentication(profile, token, extra).blockingGet().getAccessToken().length() > 0);
    }

    @Test
    public void profileUpdateNeedsAFreeEmailAndThePersonalCode() {
        signIn("mario");
        UpdateUserProfile update = new UpdateUserProfile();
        update.setFirstname("Mario");
        update.setLastname("Rossi");
        update.setEmail("operator@mail.example");
        // This email already belongs to another account, so the check fails before the personal
        // code is looked at.
        assertTrue(errorOf(users().editProfile(update)) instanceof UserManager.EmailAlreadyRegisteredException);
        update.setEmail("mario.new@mail.example");
        // With a free email the update fails next on the personal code: first when none is set,
        // then with 0000; only 4321 is accepted.
        assertTrue(errorOf(users().editProfile(update)) instanceof UserManager.InvalidPersonalCodeException);
        update.setPersonalCode("0000");
        assertTrue(errorOf(users().editProfile(update)) instanceof UserManager.InvalidPersonalCodeException);
        update.setPersonalCode("4321");
        users().editProfile(update).blockingGet();
        assertEquals("mario.new@mail.example", users().getProfile().blockingGet().getEmail());
    }

    @Test
    public void searchPagesThroughChannels() {
        useToken("guest-token-local");
        // The argument 2 is the page size: offsets 0 and 2 return disjoint pages, and offset 100
        // lies past the end and maps to ChannelsNoContentException.
        List<Integer> first = search(0, null);
        List<Integer> second = search(2, null);
        assertEquals(2, first.size());
        assertTrue(!second.isEmpty() && Collections.disjoint(first, second));
        assertTrue(errorOf(channels().searchChannels(null, 45.4642, 9.19, 20000, 2, 100, null)) instanceof ChannelManager.ChannelsNoContentException);
        // Search text narrows the same area to the single channel with id 1.
        assertEquals(Collections.singletonList(1), search(0, "brera"));
    }

    private List<Integer> search(int offset, String text) {
        return channels().searchChannels(null, 45.4642, 9.19, 20000, 2, offset, text).blockingGet()
                .stream().map(Channel::getId).collect(Collectors.toList());
    }

    @Test
    public void followAndUnfollow() {
        signIn("mario");
        // Unsubscribing takes the subscription's id returned here, not the channel id 2.
        int subscription = channels().subscribeChannel(2).blockingGet().getId();
        assertTrue(myChannelIds().contains(2));
        assertTrue(channels().unsubscribeChannel(subscription).blockingGet());
        assertFalse(myChannelIds().contains(2));
    }

    private List<Integer> myChannelIds() {
        return channels().getMyChannels().blockingGet().stream().map(Channel::getId).collect(Collectors.toList());
    }

    @Test
    public void likeAndUnlike() {
        signIn("luca");
        int before = insertions().getInsertionDetail(101, 1).blockingGet().getLikesNumber();
        // The boolean is false to like and true to remove the like, as this call and the one after
        // it show; a like raises the count by exactly one.
        assertTrue(insertions().likeInsertion(101, false).blockingGet());
        Insertion liked = insertions().getInsertionDetail(101, 1).blockingGet();
        assertTrue(liked.isUserIsLiker() && liked.getLikesNumber() == before + 1);
        insertions().likeInsertion(101, true).blockingGet();
        assertFalse(insertions().getInsertionDetail(101, 1).blockingGet().isUserIsLiker());
    }

    @Test
    public void commentSendAndDelete() {
        signIn("mario");
        assertTrue(channels().commentStatus(1).blockingGet());
        // The comment is deleted by the id the send returned.
        int id = channels().sendComment(101, "See you at the tasting").blockingGet().getId();
        assertTrue(commentTexts().contains("See you at the tasting"));
        assertTrue(channels().deleteComment(id).blockingGet());
        assertFalse(commentTexts().contains("See you at the tasting"));
    }

    private List<String> commentTexts() {
        return insertions().getInsertionComments(101).blockingGet().stream().map(Comment::getText).collect(Collectors.toList());
    }

    @Test
    public void regionsNearAPoint() {
        useToken("guest-token-local");
        // A 50 radius around this point includes region 201 but not 205.
        List<Integer> near = CompositionRoot.getGeofenceManager(app).regionMonitoring(45.4719, 9.1881, 50).blockingGet()
                .stream().map(r -> r.getId()).collect(Collectors.toList());
        assertTrue(near.contains(201) && !near.contains(205));
    }

    @Test
    public void guestTokenAndUpgradeRuleMapToTheirErrors() {
        useToken("guest-token-local");
        // A guest token on a call that needs a user gives the raw retrofit HttpException with code
        // 401, not a mapped type.
        assertEquals(401, ((HttpException) errorOf(channels().subscribeChannel(2))).code());
        // Once forceUpgrade is on, every call here maps to PreconFailedException, authentication
        // included.
        BackendServer.state().settings().addProperty("forceUpgrade", true);
        assertTrue(errorOf(channels().getCategories()) instanceof AppManager.PreconFailedException);
        assertTrue(errorOf(insertions().getInsertions(0, 10)) instanceof AppManager.PreconFailedException);
        assertTrue(errorOf(users().authentication("mario", "password1")) instanceof AppManager.PreconFailedException);
    }
}
