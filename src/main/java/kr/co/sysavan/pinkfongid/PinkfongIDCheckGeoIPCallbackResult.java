/*
 * Holds one checkGeoIP outcome in final fields, built only through the static result factory;
 * PIDGeoIPCallbackSerializer turns it into JSON.
 */
package kr.co.sysavan.pinkfongid;

/**
 * checkGeoIP 의 결과: 사용 가능 여부와 국가 코드, 실패했을 때의 오류.
 */
public class PinkfongIDCheckGeoIPCallbackResult {
    public final boolean available;
    public final String countryCode;
    public final Exception error;

    private PinkfongIDCheckGeoIPCallbackResult(boolean available, String countryCode, Exception error) {
        this.available = available;
        this.countryCode = countryCode;
        this.error = error;
    }

    public static PinkfongIDCheckGeoIPCallbackResult result(boolean available, String countryCode, Exception error) {
        return new PinkfongIDCheckGeoIPCallbackResult(available, countryCode, error);
    }
}
