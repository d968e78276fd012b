package com.dalteria.core.domain;

import com.dalteria.BackendTest;
import com.dalteria.CompositionRoot;
import com.dalteria.backend.BackendServer;
import com.dalteria.core.dto.comments.Comment;
import com.dalteria.core.dto.geofence.Region;
import com.dalteria.core.dto.insertions.Channel;
import com.dalteria.core.dto.userprofile.UpdateUserProfile;
import com.dalteria.core.dto.userprofile.UserProfile;
import com.dalteria.core.model.requests.facebook.FbAdditionalUserDataField;
import com.dalteria.core.utils.SharedPreferenceUtil;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import io.reactivex.Single;
import retrofit2.HttpException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Issue 3: the managers' jobs through CompositionRoot against the backend replacement. */
public class ManagersTest extends BackendTest {

    private UserManager users() {
        return CompositionRoot.getUserContactManager(app);
    }

    private ChannelManager channels() {
        return CompositionRoot.getChannelManager(app);
    }

    private InsertionManager insertions() {
        return CompositionRoot.getInsertionManager(app);
    }

    /** Stores the token as the login screens do, so the next calls carry it. */
    private void useToken(String token) {
        SharedPreferenceUtil.addToSharedPreferencesByKey("current.user.access.token", token);
        CompositionRoot.unsetAuthenticatedClientProvider();
    }

    private void signIn(String username, String password) {
        useToken(users().authentication(username, password).blockingGet().getAccessToken());
    }

    private static Class<?> errorOf(Single<?> call) {
        try {
            call.blockingGet();
        } catch (RuntimeException e) {
            return e.getClass();
        }
        fail("no error");
        return null;
    }

    @Test
    public void loginThenProfile() {
        signIn("mario", "password1");
        UserProfile profile = users().getProfile().blockingGet();
        assertEquals("Mario", profile.getFirstname());
        assertEquals(1, (int) profile.getUserId());
        assertTrue(users().getFirebaseToken().blockingGet().length() > 0);
    }

    @Test
    public void loginErrorsMapToTheirExceptions() {
        assertEquals(UserManager.InvalidUserNamePasswordException.class, errorOf(users().authentication("nobody", "password1")));
        assertEquals(UserManager.InvalidPasswordException.class, errorOf(users().authentication("mario", "wrong")));
    }

    @Test
    public void registrationThenLoginAndTakenUsername() {
        assertTrue(users().registration("Anna", "Neri", "anna@mail.example", "anna", "secret12", "it").blockingGet().getId() > 0);
        signIn("anna", "secret12");
        assertEquals("Neri", users().getProfile().blockingGet().getLastname());
        assertEquals(UserManager.InvalidUserNamePasswordException.class,
                errorOf(users().registration("Other", "Neri", "other@mail.example", "anna", "secret12", "it")));
    }

    @Test
    public void socialLoginRegistersAnUnknownAccountOn1008() {
        Profile fb = new Profile("fb-new-local", "Sara", "Galli", "Sara Galli");
        AccessToken fbToken = new AccessToken("fb-access-local", "app", "fb-new-local", Collections.singletonList("email"));
        FbAdditionalUserDataField extra = new FbAdditionalUserDataField();
        extra.setEmail("sara@mail.example");
        String first = users().facebookAuthentication(fb, fbToken, extra).blockingGet().getAccessToken();
        useToken(first);
        assertEquals("Sara", users().getProfile().blockingGet().getFirstname());
        // registered now: the same account signs in without registering again
        assertTrue(users().facebookAuthentication(fb, fbToken, extra).blockingGet().getAccessToken().length() > 0);

        TwitterSession tw = new TwitterSession(new TwitterAuthToken("tw-new-local-token", "tw-secret"), 7777, "new_tw");
        useToken(users().twitterAuthentication(tw).blockingGet().getAccessToken());
        assertEquals("new_tw", users().getProfile().blockingGet().getUsername());
    }

    @Test
    public void profileUpdateNeedsAFreeEmailAndThePersonalCode() {
        signIn("mario", "password1");
        UpdateUserProfile update = new UpdateUserProfile();
        update.setFirstname("Mario");
        update.setLastname("Rossi");
        update.setEmail("operator@mail.example");
        assertEquals(UserManager.EmailAlreadyRegisteredException.class, errorOf(users().editProfile(update)));
        update.setEmail("mario.new@mail.example");
        assertEquals(UserManager.InvalidPersonalCodeException.class, errorOf(users().editProfile(update)));
        update.setPersonalCode("0000");
        assertEquals(UserManager.InvalidPersonalCodeException.class, errorOf(users().editProfile(update)));
        update.setPersonalCode("4321");
        assertEquals("mario.new@mail.example", users().editProfile(update).blockingGet().getEmail());
        assertEquals("mario.new@mail.example", users().getProfile().blockingGet().getEmail());
    }

    @Test
    public void searchPagesThroughChannelsAndEndsWithNoContent() {
        useToken("guest-token-local");
        Function<Integer, List<Integer>> page = offset -> channels().searchChannels(null, 45.4642, 9.19, 20000, 2, offset, null)
                .blockingGet().stream().map(Channel::getId).collect(Collectors.toList());
        List<Integer> first = page.apply(0);
        List<Integer> second = page.apply(2);
        assertEquals(2, first.size());
        assertFalse(second.isEmpty());
        assertTrue(Collections.disjoint(first, second));
        assertEquals(ChannelManager.ChannelsNoContentException.class,
                errorOf(channels().searchChannels(null, 45.4642, 9.19, 20000, 2, 100, null)));
        assertEquals("Caffe Brera", channels().searchChannels(null, 45.4642, 9.19, 20000, 20, 0, "brera").blockingGet().get(0).getName());
    }

    @Test
    public void followAndUnfollow() {
        signIn("mario", "password1");
        int subscription = channels().subscribeChannel(2).blockingGet().getId();
        assertTrue(myChannelIds().contains(2));
        assertTrue(channels().unsubscribeChannel(subscription).blockingGet());
        assertFalse(myChannelIds().contains(2));
    }

    private List<Integer> myChannelIds() {
        return channels().getMyChannels().blockingGet().stream().map(Channel::getId).collect(Collectors.toList());
    }

    @Test
    public void likeTogglesTheInsertionsLike() {
        signIn("luca", "password1");
        int before = insertions().getInsertionDetail(101, 1).blockingGet().getLikesNumber();
        assertTrue(insertions().likeInsertion(101, false).blockingGet());
        assertTrue(insertions().getInsertionDetail(101, 1).blockingGet().isUserIsLiker());
        assertEquals(before + 1, insertions().getInsertionDetail(101, 1).blockingGet().getLikesNumber());
        insertions().likeInsertion(101, true).blockingGet();
        assertFalse(insertions().getInsertionDetail(101, 1).blockingGet().isUserIsLiker());
    }

    @Test
    public void commentSendAndDelete() {
        signIn("mario", "password1");
        assertTrue(channels().commentStatus(1).blockingGet());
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
        List<Region> near = CompositionRoot.getGeofenceManager(app).regionMonitoring(45.4719, 9.1881, 50).blockingGet();
        assertTrue(near.stream().anyMatch(r -> r.getId() == 201));
        assertTrue(near.stream().noneMatch(r -> r.getChannelId() == 6));
    }

    @Test
    public void upgradeRuleAndGuestTokenMapToTheirErrors() {
        useToken("guest-token-local");
        Throwable guest = null;
        try {
            channels().subscribeChannel(2).blockingGet();
        } catch (HttpException e) {
            guest = e;
        }
        assertEquals(401, ((HttpException) guest).code());
        BackendServer.state().settings().addProperty("forceUpgrade", true);
        assertEquals(AppManager.PreconFailedException.class, errorOf(channels().getCategories()));
        assertEquals(AppManager.PreconFailedException.class, errorOf(insertions().getInsertions(0, 10)));
        assertEquals(AppManager.PreconFailedException.class, errorOf(users().authentication("mario", "password1")));
    }
}
