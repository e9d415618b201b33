/*
 * Tests RouteRequest on its own: the kind it gives each link, its parameters, whether it may open
 * at once or must wait, and its parcel round trip. It also checks how the main activity shares a
 * guide. appLink builds an app-scheme link with program 1, card 12 and the given target and guide.
 * Guide links open directly only for the downloaded guide 101. A link to guide 102 is deferred
 * until applyLocation clears or keeps that flag.
 */
package navigation;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Parcel;

import com.meldetec.rutando.tecnogetafe.JGMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import action.RouteRequest;
import app.guide2.Guide;
import testing.AppTest;

public class NavigationRulesTest extends AppTest {

    private static RouteRequest appLink(String target, int guide) {
        return new RouteRequest("tecnogetafe://guide/" + target + "?program=1&guide=" + guide + "&card=12");
    }

    @Test
    public void tellsTheKindOfALink() {
        assertEquals(0, new RouteRequest("http://www.example.com/").getKind());
        // Scheme matching ignores case, since an upper-case HTTPS link is still kind 0.
        assertEquals(0, new RouteRequest("HTTPS://www.example.com/a").getKind());
        assertEquals(1, new RouteRequest("mailto:info@example.com").getKind());
        RouteRequest phone = new RouteRequest("tel:+34900000000");
        assertEquals(2, phone.getKind());
        // Phone links keep the number after the scheme, while app links such as the card link
        // below have none.
        assertEquals("+34900000000", phone.getPhone());
        assertNull(appLink("card", 101).getPhone());
        assertEquals(3, appLink("program", 0).getKind());
        assertEquals(5, appLink("guide", 101).getKind());
        assertEquals(6, appLink("card", 101).getKind());
        assertEquals(8, appLink("poi", 101).getKind());
        // An unknown target and a link with no path both fall back to kind 4.
        assertEquals(4, appLink("map", 101).getKind());
        assertEquals(4, new RouteRequest("tecnogetafe://guide").getKind());
        // Query parameters are read as integers: card 12 and guide 101.
        assertEquals(12, appLink("card", 101).getParams().getInt("card"));
        assertEquals(101, appLink("card", 101).getParams().getInt("guide"));
    }

    @Test
    public void findsTheTargetAfterThePathToken() {
        Uri uri = Uri.parse("tecnogetafe://app/open/guide/poi?guide=101");
        // fromUri takes the target from the path segment after the given token: poi follows guide,
        // giving kind 8. A token that is absent from the path gives 4.
        assertEquals(8, RouteRequest.fromUri(uri, "guide").getKind());
        assertEquals(4, RouteRequest.fromUri(uri, "trail").getKind());
        // The token can also be the host: with trail as host, the following card segment gives
        // kind 6.
        assertEquals(6, RouteRequest.fromUri(Uri.parse("tecnogetafe://trail/card"), "trail").getKind());
    }

    @Test
    public void opensGuideLinksOnlyToDownloadedTrails() {
        RouteRequest downloaded = appLink("guide", 101);
        assertTrue(downloaded.canOpenDirectly(null));
        assertFalse(downloaded.isDeferred());
        RouteRequest downloadable = appLink("card", 102);
        assertFalse(downloadable.canOpenDirectly(null));
        assertTrue(downloadable.isDeferred());
        // applyLocation with false returns false and clears the deferred flag.
        assertFalse(downloadable.applyLocation(null, false));
        assertFalse(downloadable.isDeferred());
        RouteRequest comingSoon = appLink("poi", 104);
        assertFalse(comingSoon.canOpenDirectly(null));
        // Guide 104 is neither openable nor deferred, and unknown guide 999 is not openable.
        assertFalse(comingSoon.isDeferred());
        assertFalse(appLink("guide", 999).canOpenDirectly(null));
        RouteRequest web = new RouteRequest("https://www.example.com/");
        // A web link returns true from applyLocation with true, yet it never opens directly.
        assertTrue(web.applyLocation(null, true));
        assertFalse(web.canOpenDirectly(null));
    }

    @Test
    public void survivesAParcel() {
        RouteRequest request = appLink("card", 102);
        // applyLocation with true leaves the request deferred, and the parcel must carry that
        // flag.
        request.applyLocation(null, true);
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // The read position must return to the start before the copy is created from the parcel.
        parcel.setDataPosition(0);
        RouteRequest copy = RouteRequest.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(request.getUrl(), copy.getUrl());
        assertEquals(6, copy.getKind());
        assertEquals(102, copy.getParams().getInt("guide"));
        assertTrue(copy.isDeferred());
    }

    @Test
    public void keepsASharedGuideUntilItsLastUserLetsGo() {
        JGMainActivity activity = Robolectric.buildActivity(JGMainActivity.class).setup().get();
        Guide guide = activity.acquireGuide(101);
        // acquireGuide returns the same object for the same id while it is held, and each acquire
        // is paired with its own release.
        assertSame(guide, activity.acquireGuide(101));
        activity.releaseGuide(guide);
        assertNotNull(guide.getAccessRules());
        activity.releaseGuide(guide);
        // The access rules are dropped only after the second release, and a later acquire creates
        // a new Guide.
        assertNull(guide.getAccessRules());
        assertNotSame(guide, activity.acquireGuide(101));
    }
}
