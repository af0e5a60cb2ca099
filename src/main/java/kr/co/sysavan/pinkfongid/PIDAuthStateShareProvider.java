/*
 * Shares a key/value store, kept in a private SharedPreferences file, between this app and other
 * installed apps that pass verifySignature. SSContentProviderImpl serves this app's store at the
 * authority "<package>.pidassp" under path keyvalue_v1. Callers find peers by resolving activities
 * for ACTION_PIDASSP_SHAREDDATA and keeping only packages whose signature verifies. They then read
 * from peers with queryPrefer or push to them with updateToAll. The provider checks each calling
 * app's signature the same way before answering, and the __UPDATE_TIME__ entry lets a reader pick
 * the newest copy among several peers.
 */
package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PIDAuthStateShareProvider {
    private static final String TAG = "PID";

    private static final String PREF_NAME = "pidauthstateshareprovider";

    /**
     * Path segment used to build peer URIs in queryPrefer and updateToAll, and matched by the
     * provider's query and insert.
     */
    static final String SUBPATH_KEYVALUE_V1 = "keyvalue_v1";
    /**
     * Cursor layout shared by query and cursorToContentValues: column 0 holds the key and column
     * 1 holds the value.
     */
    static final String[] COLUMN_NAMES_KEYVALUE_V1 = { "k", "v" };

    /**
     * Intent action used only to discover peer packages through queryIntentActivities.
     */
    private static final String ACTION_PIDASSP_SHAREDDATA = "kr.co.sysavan.action.PIDASSP";

    // 데이터 중 시간값에 해당하는 키의 이름
    static final String KEYNAME_UPDATETIME = "__UPDATE_TIME__";

    /**
     * Holds uppercase, colon-separated MD5 strings. It is filled once by the static block and
     * afterwards only read by verifySignature.
     */
    private static final HashSet<String> gKnownSignatures = new HashSet<>();

    /**
     * Uppercasing with a fixed locale makes entries compare equal to the uppercase strings that
     * verifySignature builds, whatever case is passed in.
     */
    private static void addCertificatedSignatureMD5(String md5Str) {
        gKnownSignatures.add(md5Str.toUpperCase(Locale.US));
    }

    // 공유를 허용하는 앱 서명의 MD5 해시
    static {
        addCertificatedSignatureMD5("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8");
        addCertificatedSignatureMD5("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75");
        addCertificatedSignatureMD5("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3");
        addCertificatedSignatureMD5("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5");
        addCertificatedSignatureMD5("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3");
        addCertificatedSignatureMD5("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8");
        addCertificatedSignatureMD5("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24");
        addCertificatedSignatureMD5("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD");
        addCertificatedSignatureMD5("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D");
        addCertificatedSignatureMD5("82:1D:E9:E9:2E:56:29:13:61:C7:28:BA:1F:9D:5B:2B");
        addCertificatedSignatureMD5("19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D");
        addCertificatedSignatureMD5("0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57");
    }

    /**
     * Merges into the store: keys not in contentValues keep their old values. Only Strings, whole
     * numbers (stored as long) and Double or Float (stored as float) are written, and any other
     * value type or null is skipped without notice. For example, {"n": 5} is written as
     * putLong("n", 5L) and is read back as a Long. apply() writes to disk asynchronously, but the
     * new values are visible in memory at once.
     */
    public static synchronized void setSharedValue(Context context, ContentValues contentValues, boolean setUpdateTime) {
        SharedPreferences.Editor preferenceEditor;
        preferenceEditor = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        Set<String> keys = contentValues.keySet();
        for ( String key : keys ) {
            Object value = contentValues.get(key);
            if ( value instanceof String ) {
                preferenceEditor.putString( key, (String)value );
                continue;
            }
            if ( (value instanceof Long) || (value instanceof Integer) ) {
                preferenceEditor.putLong( key, ((Number)value).longValue() );
                continue;
            }
            if ( (value instanceof Double) || (value instanceof Float) ) {
                preferenceEditor.putFloat( key, ((Number)value).floatValue() );
                continue;
            }
        }
        // When setUpdateTime is false, any __UPDATE_TIME__ already inside contentValues is stored
        // as given. The provider's insert relies on this to keep the sender's timestamp.
        if ( setUpdateTime ) preferenceEditor.putLong(KEYNAME_UPDATETIME,System.currentTimeMillis());
        preferenceEditor.apply();
    }

    /**
     * Reads a full snapshot and then picks one key. A key that is missing or holds null returns
     * defaultVal. The cast to T is unchecked, so a stored type that differs from T only fails
     * where the caller uses the result.
     */
    public static synchronized <T> T getSharedValue( Context context, String key, T defaultVal ) {
        ContentValues contentValues = getSharedValues(context);
        if ( null == contentValues.get(key) ) {
            return defaultVal;
        } else {
            return (T)contentValues.get(key);
        }
    }

    /**
     * Builds a fresh copy of the whole store on every call. Each entry has its own try/catch, so
     * one entry that fails is logged and the rest are still copied. Preference types other than
     * strings and numbers are left out.
     */
    static synchronized ContentValues getSharedValues( Context context ) {
        ContentValues result = new ContentValues();
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            Map<String,?> attrsMap = preferences.getAll();
            Iterator<?> iter = attrsMap.entrySet().iterator();
            while( iter.hasNext() ) {
                try {
                    Map.Entry<String, ?> item = (Map.Entry<String, ?>) iter.next();
                    String attrName = item.getKey();
                    Object attrValue = item.getValue();
                    if (attrValue instanceof String) {
                        result.put(attrName, (String) attrValue);
                    } else if ((attrValue instanceof Long) || (attrValue instanceof Integer)) {
                        result.put(attrName, (Long) attrValue);
                    } else if ((attrValue instanceof Float) || (attrValue instanceof Double)) {
                        result.put(attrName, ((Float) attrValue));
                    }
                } catch ( Exception e ) {
                    Log.e(TAG,"",e);
                }
            }
        } catch ( Exception e ) {
            Log.e(TAG,"",e);
        }
        return result;
    }

    // 특정 패키지명으로 공유정보를 제공하는 컨텐트프로바이더의 Authority를 구하기 위해 사용
    private static String getPIDASSPAuthorityFromPkgName(String pkgName) {
        // For example, package "a.b" gives authority "a.b.pidassp". The same rule names this app's
        // own provider in getAuthorityName.
        return pkgName + ".pidassp";
    }

    // PID 를 포함하고 있는 것이 확인되고 공유데이터를 제공할 것으로 예상되는 패키지의 목록을 구한다.
    private static List<ResolveInfo> getPIDCertificatedPkgInfos(Context context) {
        // 결과값으로 사용할 리스트
        List<ResolveInfo> resultList = new ArrayList<ResolveInfo>();
        // 공유데이터를 위한 액션을 지원할 것으로 예상되는 activity 리스트를 구한다.
        Intent tmpIntent = new Intent(ACTION_PIDASSP_SHAREDDATA);
        // Returns one ResolveInfo per matching activity, so a package with several matching
        // activities appears more than once and is not deduplicated here.
        List<ResolveInfo> list = context.getApplicationContext().getPackageManager().queryIntentActivities(tmpIntent,0);
        // 자신을 제외한 패키지명만 추출하기 위해서 자기패키지명 구하기.
        String thisPkgName = context.getPackageName();
        // 리스트에서 패키지이름에 따라 서명이 일치하는 것들만 걸러낸다.
        for ( ResolveInfo ri : list ) {
            // 이 리스트안에는 activity 정보가 들어옴. 이를 통해 apk 패키지명 나옴
            String pkgName = ri.activityInfo.packageName;
            // Excludes this app itself, with the package names compared without regard to case.
            if ( thisPkgName.equalsIgnoreCase(pkgName) ) continue;         // 자기패키지명 제외
            if ( verifySignature(context,pkgName) ) {
                resultList.add(ri);
            } else {
                Log.e(TAG,"Not certificated unknown package : "+pkgName);
            }
        }
        return resultList;
    }

    /**
     * Returns an empty array, not null, when the lookup fails, for example for an unknown package.
     * On API 28 and later it reads the signers of the current APK contents; earlier versions use
     * the older signature field.
     */
    private static Signature[] getSignatures(Context context, String packageName) {
        Signature[] result = new Signature[0];
        try {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
                result = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            } else {
                //noinspection deprecation
                result = context.getPackageManager().getPackageInfo(packageName,PackageManager.GET_SIGNATURES).signatures;
            }
        } catch ( Exception e ) {
            Log.e(TAG,"",e);
        }
        return result;
    }

    /**
     * Accepts a package in one of two ways. The first is when it has exactly one signer and that
     * signer equals this app's first signer. The second is when any of its signers has an MD5
     * digest found in gKnownSignatures. An empty signer array matches neither test, and any
     * exception is logged and counts as a rejection.
     */
    private static boolean verifySignature(Context context, String packageName) {
        try {
            Signature[] targetSigns = getSignatures(context, packageName);
            Signature[] thisSigns = getSignatures(context,context.getPackageName());
            if ( targetSigns != null && thisSigns != null && targetSigns.length == 1 ) {
                if ( targetSigns[0].equals(thisSigns[0]) ) return true;
            }

            if ( targetSigns == null ) return false;

            for ( Signature sign : targetSigns ) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(sign.toByteArray());

                byte messageDigest[] = md.digest();

                StringBuilder hexString = new StringBuilder();
                // Formats the 16 digest bytes as two-digit hex pairs joined by 15 colons, 47
                // characters in all.
                for (int i = 0; i < messageDigest.length; i++) {
                    if ( i != 0 ) {
                        hexString.append(":");
                    }
                    // Masking keeps each byte in 0..255, so byte -1 becomes "ff" rather than the
                    // sign-extended "ffffffff".
                    int appendInt = messageDigest[i] & 0xFF;
                    String appendStr = Integer.toHexString(appendInt);
                    // Pads single-digit values, so 0x0B gives "b", then "0b", then "0B" after
                    // uppercasing.
                    if ( appendStr.length() == 1 ) {
                        hexString.append("0");
                    }
                    hexString.append(appendStr);
                }

                String signMD5 = hexString.toString().toUpperCase(Locale.US);
                if ( gKnownSignatures.contains(signMD5) ) return true;
            }
        } catch ( Exception e ) {
            Log.e(TAG,"",e);
        }
        return false;
    }

    // Cursor 의 내용을 ContentValues 형으로 변환
    private static ContentValues cursorToContentValues( Cursor cursor ) {
        ContentValues cv = new ContentValues();
        if ( cursor != null ) {
            while( cursor.moveToNext() ) {
                String key = cursor.getString(0);
                int valueType = cursor.getType(1);
                switch ( valueType ) {
                    case Cursor.FIELD_TYPE_BLOB:
                        cv.put(key,cursor.getBlob(1));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        cv.put(key,cursor.getFloat(1));
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        cv.put(key,cursor.getLong(1));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                    default:
                        cv.put(key,cursor.getString(1));
                        break;
                }
            }
        }
        return cv;
    }

    // 인증된 앱들 중 최대 3개까지 쿼리하고 그 중 가장 최신값을 가져온다.
    public static ContentValues queryPrefer(Context context) {
        // 결과 추출
        ContentValues result = null;
        // Starting at -1 means the first peer that answers always wins, even with no update time,
        // because a missing time counts as 0. A later peer replaces it only when its time is
        // strictly greater, so on a tie the peer that came earlier in the shuffled order is kept.
        long resultUpdateTime = -1;

        List<ResolveInfo> pidCertificatedPkgInfos = getPIDCertificatedPkgInfos(context);
        // 리스트를 섞는다.
        Collections.shuffle(pidCertificatedPkgInfos);
        // 최대 3개의 데이터를 비교해서 가장 최신값을 가져온다.
        int queryLimit = Math.min(pidCertificatedPkgInfos.size(), 3);
        // Counts only peers that returned a cursor, so null answers do not use up the limit. For
        // example, with 5 peers where the first two return null, all 5 are queried before three
        // answers are counted.
        int queryCount = 0;

        for ( ResolveInfo resolveInfo : pidCertificatedPkgInfos ) {
            String pkgName = resolveInfo.activityInfo.packageName;
            String targetUriStr = "content://" + getPIDASSPAuthorityFromPkgName(pkgName) + "/" + SUBPATH_KEYVALUE_V1;
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query( Uri.parse(targetUriStr), null, null, null, null);
                if ( cursor != null ) {
                    queryCount++;
                    ContentValues tmpData = cursorToContentValues(cursor);
                    long tmpUpdateTime = 0;
                    // A missing or non-numeric update time leaves tmpUpdateTime at 0.
                    if ( tmpData.getAsLong(KEYNAME_UPDATETIME) != null ) tmpUpdateTime = tmpData.getAsLong(KEYNAME_UPDATETIME);
                    if ( tmpUpdateTime > resultUpdateTime ) {
                        result = tmpData;
                        resultUpdateTime = tmpUpdateTime;
                    }
                }
            } catch ( Throwable e ) {
                // A failing peer is logged and skipped, and the loop goes on to the next one.
                Log.e(TAG,"",e);
            } finally {
                if ( cursor != null ) cursor.close();
            }

            // With no verified peers the loop never runs, and the method returns null. It also
            // returns null when no peer returned a cursor.
            if ( queryCount >= queryLimit ) break;
        }
        return result;
    }

    /**
     * Immutable record of one key and value together with the package it came from.
     */
    public static class QueryResultItem {
        final String pkgName;
        final String key;
        final String value;
        public QueryResultItem(String pkgName, String key, String value) {
            this.pkgName = pkgName;
            this.key = key;
            this.value = value;
        }
    }

    public static class QueryResultItemList extends ArrayList<QueryResultItem> {
        /**
         * The package name is dropped in the result. When two items share a key, the one later in
         * the list overwrites the earlier one.
         */
        public Map<String,String> toMap() {
            Map<String,String> map = new HashMap<>();
            for ( QueryResultItem item : this ) {
                map.put(item.key,item.value);
            }
            return map;
        }
    }

    // PID 를 포함하고 있는 것이 확인되고 공유데이터를 제공할 것으로 예상되는 패키지들에 데이터를 설정한다.
    static void updateToAll(Context context, ContentValues values) {
        // Sends values to every verified peer, with no shuffle and no limit. Each insert has its
        // own try/catch, so one failing peer does not stop the rest, and the returned URIs are
        // ignored.
        List<ResolveInfo> pidCertificatedPkgInfos = getPIDCertificatedPkgInfos(context);
        for ( ResolveInfo resolveInfo : pidCertificatedPkgInfos ) {
            String pkgName = resolveInfo.activityInfo.packageName;
            String targetUriStr = "content://" + getPIDASSPAuthorityFromPkgName(pkgName) + "/" + SUBPATH_KEYVALUE_V1;
            try {
                context.getContentResolver().insert( Uri.parse(targetUriStr), values);
            } catch ( Throwable e ) {
                Log.e(TAG,"",e);
            }
        }
    }

    /**
     * Serves this app's own store to verified callers and accepts writes into it.
     */
    public static final class SSContentProviderImpl extends ContentProvider {
        protected static final int URIMATCHCODE_KEYVALUE_V1_ALL = 1;

        private String getAuthorityName() {
            return getPIDASSPAuthorityFromPkgName(getContext().getPackageName());
        }
        /**
         * Returns -1 unless the authority equals this app's "<package>.pidassp", compared without
         * regard to case. After a leading slash is stripped, the path is matched by prefix, so
         * "/keyvalue_v1/x" also gives URIMATCHCODE_KEYVALUE_V1_ALL.
         */
        private int getUriMatchCode(Uri uri) {
            if ( !getAuthorityName().equalsIgnoreCase(uri.getAuthority()) ) {
                return -1;
            } else {
                String path = uri.getPath();
                if ( !TextUtils.isEmpty(path) && (path.charAt(0) == '/') ) {
                    path = path.substring(1);
                }
                if ( path != null ) {
                    if ( path.startsWith(SUBPATH_KEYVALUE_V1) ) return URIMATCHCODE_KEYVALUE_V1_ALL;
                }
            }
            return -1;
        }
        
        /**
         * The calling UID is mapped to a name that verifySignature then looks up. If that name is
         * not a package it can resolve, the signature lookup comes back empty and the caller is
         * rejected.
         */
        boolean verifyCaller() {
            String callerPkgName = getContext().getPackageManager().getNameForUid(Binder.getCallingUid());
            return verifySignature(getContext(),callerPkgName);
        }

        @Override
        public boolean onCreate() {
            // No setup is needed, because each query and insert reads or writes SharedPreferences
            // directly.
            return true;
        }

        @Nullable
        @Override
        public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
            // A rejected caller gets null, the same as an unmatched URI. queryPrefer treats null
            // as no answer and does not count it.
            if ( !verifyCaller() ) return null;

            int uriMatchCode = getUriMatchCode(uri);
            if ( uriMatchCode == URIMATCHCODE_KEYVALUE_V1_ALL ) {
                // Rows follow the key order of the ContentValues. Each value keeps its Java type,
                // so cursorToContentValues on the reading side gets matching field types back.
                MatrixCursor matrixCursor = new MatrixCursor(COLUMN_NAMES_KEYVALUE_V1);
                ContentValues contentValues = getSharedValues(getContext());
                for ( String key : contentValues.keySet() ) {
                    matrixCursor.addRow( new Object[]{key, contentValues.get(key)} );
                }
                return matrixCursor;
            }
            return null;
        }

        @Nullable
        @Override
        public String getType(@NonNull Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }

        @Nullable
        @Override
        public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
            if ( !verifyCaller() ) return null;
            
            // Unlike query, insert requires the path to equal keyvalue_v1 exactly before it
            // writes. It passes false for setUpdateTime so the sender's __UPDATE_TIME__ is kept.
            String path = uri.getPath();
            if (!TextUtils.isEmpty(path) && path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.equals(SUBPATH_KEYVALUE_V1)) {
                setSharedValue(getContext(), values, false);
            }
            // The resync is attempted, and the uri returned, whether or not the path matched. It
            // only happens when an instance already exists in this process.
            PinkfongID instance = PinkfongID.tryGetInstance();
            if (instance != null) {
                instance.syncFromSharedValue();
            }
            return uri;
        }

        @Override
        public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
            // Deleting is not supported: nothing is removed and 0 rows are reported.
            return 0;
        }

        @Override
        public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
            // Updating is not supported: nothing changes and 0 rows are reported.
            return 0;
        }
    }

    // PID 의 Intent 필터용 activity.
    public static final class FilterActivity extends Activity {
    }

}
