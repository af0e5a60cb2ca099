package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Runs each command on the main looper.
     */
    public static class MainThreadExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    }

    /**
     * 시작한 쪽에 곧바로 실패 결과(RESULT_CANCELED, intent 없음)를 돌려주고 끝나는 액티비티.
     */
    public static class TemoFailAcitivty extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * @return the stream's content as UTF-8 text, or null without a stream
     */
    public static String readInputStream(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * utm_source: the app that sends the user.
     */
    public static String getUTMSource(String packageName) {
        return packageName;
    }

    /**
     * utm_medium: the app's platform.
     */
    public static String getUTMMeidum(String packageName) {
        return "android";
    }

    /**
     * @param section base64url encoded JSON section of a JWT
     */
    public static JSONObject parseJwtSection(String section) throws JSONException {
        byte[] json = Base64.decode(section, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return new JSONObject(new String(json, StandardCharsets.UTF_8));
    }
}
