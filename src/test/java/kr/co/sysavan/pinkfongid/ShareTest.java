/*
 * Tests how PinkfongID shares its session with sibling apps through PIDAuthStateShareProvider.
 * sibling installs a package with a chosen signer, an activity with the share action's filter and
 * a SiblingProvider at the package's .pidassp authority. It returns the provider's live values so
 * tests can seed and inspect them. The tests cover taking the newer session on sync and writing
 * back after login, and keeping both sessions when update times are equal. They also cover
 * ignoring a package with another signer, the app's provider answering or refusing callers by
 * package name, and which value types the store keeps.
 */
package kr.co.sysavan.pinkfongid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import example.AndroidHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

public class ShareTest extends SdkHost {
    /**
     * A signer different from the app's own, so a package signed with it is refused.
     */
    private static final Signature OTHER_SIGNER = new Signature(new byte[] {0x30, 0x09});

    /** A sibling app's provider: its own shared values, answered and taken as SSContentProviderImpl does. */
    public static class SiblingProvider extends ContentProvider {
        /**
         * Kept in the instance and returned by sibling, so the test and the SDK read and write the
         * same map.
         */
        final ContentValues values = new ContentValues();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row per key, using the key and value columns PIDAuthStateShareProvider defines.
            MatrixCursor cursor = new MatrixCursor(PIDAuthStateShareProvider.COLUMN_NAMES_KEYVALUE_V1);
            for (String key : values.keySet()) {
                cursor.addRow(new Object[] {key, values.get(key)});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues inserted) {
            // Stores whatever is inserted, with no caller check.
            values.putAll(inserted);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Installs a sibling app signed by signer; returns its shared values. */
    private ContentValues sibling(String packageName, Signature signer) throws Exception {
        ShadowPackageManager packageManager = shadowOf(host.unity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signer};
        info.signingInfo = AndroidHost.signingInfo(signer);
        packageManager.installPackage(info);
        // Registered so that a query for the share action finds this package.
        ComponentName filterActivity = new ComponentName(packageName, packageName + ".FilterActivity");
        packageManager.addActivityIfNotPresent(filterActivity);
        packageManager.addIntentFilterForActivity(filterActivity, new IntentFilter("kr.co.sysavan.action.PIDASSP"));
        ProviderInfo provider = new ProviderInfo();
        // The authority is the package name plus .pidassp, the same form
        // providerAnswersOnlyAcceptedCallers uses for the app's own provider.
        provider.authority = packageName + ".pidassp";
        return Robolectric.buildContentProvider(SiblingProvider.class).create(provider).get().values;
    }

    /**
     * A session as shared: refresh token, user id, an email derived from the id, and the update
     * time under __UPDATE_TIME__.
     */
    private static ContentValues session(String refreshToken, long userId, long updateTime) {
        ContentValues values = new ContentValues();
        values.put("REFRESH_TOKEN", refreshToken);
        values.put("USERID", userId);
        values.put("EMAIL", userId + "@example.com");
        values.put("__UPDATE_TIME__", updateTime);
        return values;
    }

    private Signature ownSigner() throws Exception {
        // The app's own signer as AndroidHost set it, so a sibling signed with it is accepted.
        return host.unity.getPackageManager().getPackageInfo(host.unity.getPackageName(), 0).signatures[0];
    }

    @Test
    public void siblingsShareTheNewestSession() throws Exception {
        ContentValues sibling = sibling("kr.co.sysavan.sibling", ownSigner());
        // One second in the past; the app has no session yet, so sync takes the sibling's, update
        // time included, as the assertions check.
        long siblingTime = System.currentTimeMillis() - 1000;
        sibling.putAll(session("sibling-rt", 5, siblingTime));
        pid.sync();
        assertEquals("sibling-rt", pid.getRefreshToken());
        assertEquals(5, pid.getUserID());
        assertEquals("5@example.com", pid.getUserEmail());
        assertEquals(siblingTime, (long) PIDAuthStateShareProvider.getSharedValue(host.unity, "__UPDATE_TIME__", 0L));

        // After login, the sibling's store holds the new refresh token and the user id 1001 from
        // settings, so the SDK writes its session to an accepted sibling.
        login();
        assertEquals(pid.getRefreshToken(), sibling.getAsString("REFRESH_TOKEN"));
        assertEquals(1001L, (long) sibling.getAsLong("USERID"));
    }

    @Test
    public void equalUpdateTimesCopyNothing() throws Exception {
        ContentValues sibling = sibling("kr.co.sysavan.sibling", ownSigner());
        // Both sessions have update time 1000, and sync changes neither side, as the two
        // assertions check.
        sibling.putAll(session("sibling-rt", 5, 1000));
        PIDAuthStateShareProvider.setSharedValue(host.unity, session("own-rt", 6, 1000), false);
        pid.sync();
        assertEquals("own-rt", pid.getRefreshToken());
        assertEquals("sibling-rt", sibling.getAsString("REFRESH_TOKEN"));
    }

    @Test
    public void refusedSiblingIsNeitherReadNorWritten() throws Exception {
        // With another signer, the stranger's newer session is not taken, and login leaves its
        // token unchanged.
        ContentValues stranger = sibling("com.example.stranger", OTHER_SIGNER);
        stranger.putAll(session("stranger-rt", 5, System.currentTimeMillis() - 1000));
        pid.sync();
        assertFalse(pid.isAuthorized());
        login();
        assertEquals("stranger-rt", stranger.getAsString("REFRESH_TOKEN"));
    }

    @Test
    public void providerAnswersOnlyAcceptedCallers() throws Exception {
        sibling("kr.co.sysavan.sibling", ownSigner());
        sibling("com.example.stranger", OTHER_SIGNER);
        Uri uri = Uri.parse("content://" + host.unity.getPackageName() + ".pidassp/keyvalue_v1");
        PIDAuthStateShareProvider.setSharedValue(host.unity, session("own-rt", 6, 1000), false);

        // Calls now appear to come from uid 20001, which the package manager names as the
        // stranger; both query and insert return null, and the own refresh token stays.
        ShadowBinder.setCallingUid(20001);
        shadowOf(host.unity.getPackageManager()).setNameForUid(20001, "com.example.stranger");
        assertNull(host.unity.getContentResolver().query(uri, null, null, null, null));
        assertNull(host.unity.getContentResolver().insert(uri, session("stranger-rt", 5, 2000)));
        assertEquals("own-rt", PIDAuthStateShareProvider.getSharedValue(host.unity, "REFRESH_TOKEN", ""));

        // The same uid named as the accepted sibling: the query returns every stored pair as
        // strings, e.g. update time 1000 as "1000", and an insert with update time 2000 replaces
        // the session that pid reports.
        shadowOf(host.unity.getPackageManager()).setNameForUid(20001, "kr.co.sysavan.sibling");
        ContentValues answered = new ContentValues();
        try (Cursor cursor = host.unity.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                answered.put(cursor.getString(0), cursor.getString(1));
            }
        }
        assertEquals("own-rt", answered.getAsString("REFRESH_TOKEN"));
        assertEquals("1000", answered.getAsString("__UPDATE_TIME__"));
        host.unity.getContentResolver().insert(uri, session("sibling-rt", 5, 2000));
        assertEquals("sibling-rt", pid.getRefreshToken());
        assertEquals(5, pid.getUserID());
    }

    @Test
    public void sharedValuesKeepStringsLongsAndFloats() {
        // One value of each type: string, int, double, boolean and byte array.
        ContentValues values = new ContentValues();
        values.put("s", "text");
        values.put("i", 3);
        values.put("d", 1.5d);
        values.put("b", true);
        values.put("bytes", new byte[] {1});
        PIDAuthStateShareProvider.setSharedValue(host.unity, values, false);
        ContentValues kept = PIDAuthStateShareProvider.getSharedValues(host.unity);
        // Only strings, integers as longs and doubles as floats are kept: 3 comes back as 3L and
        // 1.5 as 1.5f, the boolean and the bytes are dropped, and this call stores no
        // __UPDATE_TIME__, so three keys remain.
        assertEquals("text", kept.get("s"));
        assertEquals(3L, kept.get("i"));
        assertEquals(1.5f, kept.get("d"));
        assertFalse(kept.containsKey("b"));
        assertFalse(kept.containsKey("bytes"));
        assertFalse(kept.containsKey("__UPDATE_TIME__"));
        assertEquals(3, kept.size());
    }
}
