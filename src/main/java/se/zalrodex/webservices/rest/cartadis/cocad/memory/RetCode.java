package se.zalrodex.webservices.rest.cartadis.cocad.memory;

/**
 * COCAD answer: 200 is success, -1 no answer.
 */
public class RetCode {

    private int ret_code = -1;

    public int getRet_code() {
        return ret_code;
    }
}
