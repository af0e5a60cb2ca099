package kr.co.sysavan.pinkfongid;

/**
 * PinkfongID 작업의 결과를 전달받는 콜백.
 */
public interface PinkfongIDCallback {
    /**
     * Receives the result of the PinkfongID operation this callback was passed to.
     */
    void execute(PinkfongIDCallbackResult result);
}
