package kr.co.sysavan.pinkfongid;

/**
 * checkGeoIP 의 결과를 전달받는 콜백.
 */
public interface PinkfongIDCheckGeoIPCallback {
    void execute(PinkfongIDCheckGeoIPCallbackResult result);
}
