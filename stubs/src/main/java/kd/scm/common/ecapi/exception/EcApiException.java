// Stand-in for the supply-chain library's failure of an e-commerce platform API.
package kd.scm.common.ecapi.exception;

public class EcApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EcApiException(String message) {
        super(message);
    }
}
